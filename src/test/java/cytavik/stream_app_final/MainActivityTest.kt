/*
 * Runs MainActivity under Robolectric against the servers StandIns starts and drives it as a user
 * would. mainScreen creates a user, launches the activity and returns it with its trending list
 * once that list has an adapter, and each test begins there. The tests check the list sizes and
 * the extras of the intents that row clicks start. For a free trending video, they also check that
 * VideoViewerActivity gets an OTP and plays the clip on the decoders MediaDevice registers.
 */
package cytavik.stream_app_final

import android.util.Base64
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cytavik.stream_app_final.Tafa.Activities.MainActivity
import cytavik.stream_app_final.Tafa.Activities.TopicsActivity
import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity
import cytavik.stream_app_final.Tafa.Adapters.SubjectFreeAdapter
import cytavik.stream_app_final.Tafa.Adapters.TopicsAdapter
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import com.google.android.exoplayer2.Player
import java.util.concurrent.TimeUnit.MILLISECONDS
import stubs.MediaDevice
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * This runs before every test rather than once per class, because the codec registrations do
     * not outlast a test and the playback test needs them.
     */
    @Before fun device() = MediaDevice.install()

    private fun mainScreen(): Pair<MainActivity, RecyclerView> {
        newUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val trending = main.findViewById<RecyclerView>(R.id.trendingvideosRecyclerView)
        // Every test reads or clicks this list next, so returning before its adapter is set would
        // fail them on a null adapter.
        waitFor("trending videos") { trending.adapter != null }
        return main to trending
    }

    @Test
    fun freeSubjectsAndTrendingVideosFillTheirListsAndASubjectOpensItsTopics() {
        val (main, trending) = mainScreen()
        val subjects = main.findViewById<RecyclerView>(R.id.subjectFreeRecyclerView)
        // A set subjects adapter does not show that the form ids below are filled, so the wait
        // also covers threeid.
        waitFor("free subjects and form ids") { subjects.adapter != null && main.threeid != "" }
        assertEquals(listOf("frm-2", "frm-3"), listOf(main.twoid, main.threeid))
        assertEquals(2, trending.adapter!!.itemCount)
        assertEquals(1, subjects.adapter!!.itemCount)

        subjects.adapter!!.bound(subjects, 0).itemView.performClick()
        // nextStartedActivity removes the intent it returns, so a later call sees only activities
        // started after this one.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TopicsActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("sub-bio", "Biology", "Form 2"),
            listOf("subjectid", "subjectname", "formname").map { intent.getStringExtra(it) })
    }

    @Test
    fun theSubjectsOfForms2And3AreListedAndAPaidSubjectOpensItsTopicsWithAUnitToPayFor() {
        val (main, _) = mainScreen()
        val (two, three) = listOf(R.id.formTwoRecyclerView, R.id.formThreeRecyclerView).map { main.findViewById<RecyclerView>(it) }
        waitFor("the forms' subjects") { two.adapter != null && three.adapter != null }
        assertEquals(1, two.adapter!!.itemCount)
        val math = (three.adapter as SubjectFreeAdapter).bound(three, 0)
        assertEquals(listOf("Mathematics", 2), listOf(math.subjectname.text, three.adapter!!.itemCount))

        math.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(listOf("sub-math", "Form 3"), listOf("subjectid", "formname").map { intent.getStringExtra(it) })
        // Builds TopicsActivity from the intent the click produced, so the topics page gets
        // exactly the extras MainActivity sent.
        val topics = Robolectric.buildActivity(TopicsActivity::class.java, intent).setup().get()
        waitFor("topics") { topics.findViewById<View>(R.id.spin_kit).visibility == View.GONE }
        val list = topics.findViewById<RecyclerView>(R.id.topiclistRecyclerView)
        val units = (list.adapter as TopicsAdapter).bound(list, 0).unitsRecyclerView
        // Unit 1 of the first Mathematics topic is unpaid, so its click opens the checkout dialog
        // instead of a video.
        units.adapter!!.bound(units, 1).itemView.performClick()
        checkoutDialog()
    }

    @Test
    fun aTrendingVideoPlaysWithAFreshOtpOnlyWhenTheUserMayWatchIt() {
        val (main, trending) = mainScreen()
        val adapter = trending.adapter as TrendingVideoAdapter
        adapter.bound(trending, 1).itemView.performClick()   // a paid unit's video
        waitFor("refusal") { latestAlert() == "Pay for this video's unit to watch it" }
        // The refused video must start no viewer.
        assertNull(shadowOf(main).nextStartedActivity)

        adapter.bound(trending, 0).itemView.performClick()   // a free video
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor("video viewer") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VideoViewerActivity::class.java.name, intent.component!!.className)
        val viewer = Robolectric.buildActivity(VideoViewerActivity::class.java, intent).setup().get()
        assertEquals(32, viewer.otp.length)
        assertEquals("{\"videoId\": \"vid-free-1\"}", String(Base64.decode(viewer.playbackInfo, Base64.DEFAULT)))
        waitFor("playback") {
            // Advances the main looper by 10 ms on each check, so the player's messages posted
            // there keep running during the wait.
            ShadowLooper.idleMainLooper(10, MILLISECONDS)
            viewer.player.playbackState == Player.STATE_READY && viewer.player.currentTime > 0
        }
        assertEquals("Introduction to Photosynthesis", viewer.player.currentMedia.title)
        // Compares whole hundreds only: 10043 / 100 * 100 gives 10000, as does any duration from
        // 10000 to 10099.
        assertEquals(10_000, viewer.player.duration / 100 * 100)
    }
}
