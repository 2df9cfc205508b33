/*
 * Tests ProfileActivity and YourVideos under Robolectric against the servers StandIns starts.
 * profile() launches the profile screen and waits until its transactions list has an adapter. Each
 * test first prepares state (a new user, a transaction through MyApi or rows in the
 * continue-watching table) and then reads views or clicks. Menu choices and clicks are checked
 * through the intents they queue and through the toast, alert and session token they leave.
 */
package cytavik.stream_app_final

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cytavik.stream_app_final.Tafa.Activities.ContactUsActivity
import cytavik.stream_app_final.Tafa.Activities.ProfileActivity
import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity
import cytavik.stream_app_final.Tafa.Activities.YourVideos
import cytavik.stream_app_final.Tafa.Adapters.CheckOutUnit
import cytavik.stream_app_final.Tafa.Adapters.ContinueWatchingVideo
import cytavik.stream_app_final.Tafa.Adapters.TransactionsAdapter
import cytavik.stream_app_final.Tafa.Authentication.LoginActivity
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi
import cytavik.stream_app_final.Tafa.Shared.SessionManager
import cytavik.stream_app_final.Tafa.Shared.WatchingDatabase
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    private fun profile(): ProfileActivity {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The refused-profile test also comes through here, so the list must get an adapter even
        // when the profile request fails.
        waitFor("transactions") { profile.findViewById<RecyclerView>(R.id.userprofiledetailsrecyclerview).adapter != null }
        return profile
    }

    @Test
    fun theProfileShowsTheUsersDetailsAndTransactions() {
        newUser()
        // checkoutUnit suspends, so runBlocking waits until the backend holds the transaction that
        // the first list row shows below.
        runBlocking { MyApi().checkoutUnit(CheckOutUnit(100, "0799000111", "unit-geo-1", SessionManager(RuntimeEnvironment.getApplication()).userId)) }
        val profile = profile()
        val shown = listOf(R.id.myname, R.id.mycounty, R.id.myschool, R.id.myphone, R.id.myjoiningdate)
            .map { profile.findViewById<TextView>(it).text.toString() }
        // The joining date is today because the user was created at the start of this test.
        assertEquals(listOf("Wanjiru Kamau", "Nakuru", "Alliance High School", PHONE, LocalDate.now().toString()), shown)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.yourvideos_spin_kit).visibility)
        val list = profile.findViewById<RecyclerView>(R.id.userprofiledetailsrecyclerview)
        val row = (list.adapter as TransactionsAdapter).bound(list, 0)
        assertEquals(listOf("Circles", "PENDING"), listOf(row.transactionunits.text, row.transactionstatus.text).map { it.toString() })
        // startsWith instead of equality, so whatever the row shows after the date does not
        // matter.
        assertTrue(row.transactiondate.text.startsWith(LocalDate.now().toString()))
    }

    @Test
    fun theSettingsMenuOpensItsScreensAndLogsOut() {
        newUser()
        val profile = profile()
        profile.findViewById<View>(R.id.settingsImageviewprofile).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the menu's listener directly with the chosen item, as a tap on that item would.
        val choose = { id: Int -> shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id)) }
        // nextStartedActivity takes one intent per item, so an item that starts no screen, or the
        // wrong one, fails at that item.
        for ((id, screen) in mapOf(R.id.contact to ContactUsActivity::class.java, R.id.myprofile to ProfileActivity::class.java,
                R.id.myvideos to YourVideos::class.java)) {
            choose(id)
            assertEquals(screen.name, shadowOf(profile).nextStartedActivity.component!!.className)
        }
        // None of the three items may finish the profile. Only logout does, as checked after it.
        assertFalse(profile.isFinishing)
        choose(R.id.logout)
        assertEquals("You have been logged out successfully", ShadowToast.getTextOfLatestToast())
        val login = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(profile.isFinishing)
        val inPlaceOfAll = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK   // no earlier screen stays open
        // Masking with the two flags checks that both are set while letting any other flags pass.
        assertEquals(inPlaceOfAll, login.flags and inPlaceOfAll)
        assertEquals("", SessionManager(profile).token)
    }

    @Test
    fun aRefusedProfileRequestShowsItsMessageAndLeavesTheScreenOpen() {
        newUser(login = false)
        val profile = profile()
        // The refusal's message appears in an alert while the screen stays open.
        assertEquals("Please log in again", latestAlert())
        assertFalse(profile.isFinishing)
    }

    @Test
    fun continueWatchingShowsTheLastVideoAndPlaysItWithAFreshOtp() {
        newUser()
        val dao = WatchingDatabase(RuntimeEnvironment.getApplication()).getVideoDao()
        // Empties the table first, so the first YourVideos sees no entry whatever may already be
        // stored.
        runBlocking { dao.getAllContinueWatchingVideo().forEach { dao.deleteContinueWatchingVideo(it) } }
        val none = Robolectric.buildActivity(YourVideos::class.java).setup().get()
        // There is no change to wait for while the card stays hidden. A fixed pause followed by
        // idling the main looper lets the activity's load finish before the check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, none.findViewById<View>(R.id.contCard).visibility)

        runBlocking { dao.addContinueWatchingVideo(ContinueWatchingVideo("vid-free-2", "Cell structure")) }
        val videos = Robolectric.buildActivity(YourVideos::class.java).setup().get()
        val card = videos.findViewById<View>(R.id.contCard)
        val label = videos.findViewById<TextView>(R.id.contlabel)
        // The label must show the inserted title, so the card reflects this row.
        waitFor("continue watching card") { card.visibility == View.VISIBLE && label.text.toString() == "Cell structure" }
        card.performClick()
        waitFor("video viewer") { shadowOf(videos).peekNextStartedActivity() != null }
        val intent = shadowOf(videos).nextStartedActivity
        assertEquals(VideoViewerActivity::class.java.name, intent.component!!.className)
        assertEquals(32, intent.getStringExtra("otp")!!.length)
        // Playing the video must leave one row for it, not add a second beside the inserted one.
        waitFor("one entry") { runBlocking { dao.getAllContinueWatchingVideo() }.size == 1 }
    }
}
