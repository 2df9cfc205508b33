/*
 * Tests TopicsActivity under Robolectric against the servers StandIns starts. topics builds the
 * activity from the extras MainActivity sends and waits for its spinner to go. topic and openUnit
 * reach bound rows of the topic list and of a topic's nested unit list. Payment tests open the
 * checkout dialog from a subject card, a topic's pay button or an unpaid unit, and succeed only
 * where customerPays is called before pay. succeeded then returns the started screen's class for
 * the test to compare.
 */
package cytavik.stream_app_final

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import cytavik.stream_app_final.Tafa.Activities.MainActivity
import cytavik.stream_app_final.Tafa.Activities.TopicsActivity
import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity
import cytavik.stream_app_final.Tafa.Activities.checkInvoice
import cytavik.stream_app_final.Tafa.Adapters.TopicsAdapter
import cytavik.stream_app_final.Tafa.Shared.WatchingDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    // TopicsActivity opened for a subject as MainActivity opens it, once its spinner is gone
    private fun topics(subject: String, form: String): TopicsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TopicsActivity::class.java).putExtra("subjectid", subject)
            .putExtra("subjectname", subject).putExtra("formname", form).putExtra("colorname", "#009688")
        val activity = Robolectric.buildActivity(TopicsActivity::class.java, intent).setup().get()
        // The spinner also hides when no topics come back, as for Form 9, so the wait ends in
        // those cases too.
        waitFor("topics") { activity.findViewById<View>(R.id.spin_kit).visibility == View.GONE }
        return activity
    }

    private fun topic(activity: TopicsActivity, i: Int): TopicsAdapter.ViewHolder {
        val list = activity.findViewById<RecyclerView>(R.id.topiclistRecyclerView)
        return (list.adapter as TopicsAdapter).bound(list, i)
    }

    private fun openUnit(activity: TopicsActivity, topic: Int, unit: Int) {
        val units = topic(activity, topic).unitsRecyclerView
        units.adapter!!.bound(units, unit).itemView.performClick()
    }

    /**
     * Waits for the screen a successful payment starts, checks the toast, and returns that
     * screen's class name. This is MainActivity after a subject or topic payment and
     * VideoViewerActivity after a unit payment.
     */
    private fun succeeded(activity: TopicsActivity): String {
        waitFor("success") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Payment was Successful", ShadowToast.getTextOfLatestToast())
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun theTopicsOfASubjectComeFromTheBackend() {
        newUser()
        val math = topics("sub-math", "Form 3")
        assertEquals(2, math.unitsadapter!!.itemCount)
        val algebra = topic(math, 0)
        assertEquals("Algebra", algebra.topicname.text)
        // Algebra shows its pay button because Mathematics is unpaid for this user.
        assertEquals(View.VISIBLE, algebra.topicpay.visibility)
        assertEquals(2, algebra.unitsRecyclerView.adapter!!.itemCount)
        assertEquals(View.GONE, topic(topics("sub-bio", "Form 2"), 0).topicpay.visibility)   // subscribed
        for (none in listOf(topics("sub-math", "Form 9"), topics("sub-chem", "Form 3")))      // no form id, no topics
            assertNull(none.findViewById<RecyclerView>(R.id.topiclistRecyclerView).adapter)
    }

    @Test
    fun payingForASubjectIsCancelledWhileUnpaidAndOpensMainOncePaid() {
        newUser()
        topics("sub-bio", "Form 2").findViewById<View>(R.id.subjectSubscriptionCardView).performClick()
        // Biology is already subscribed, so paying for it is refused with this toast.
        assertEquals("Amount selected is invalid or too little", ShadowToast.getTextOfLatestToast())

        val math = topics("sub-math", "Form 3")
        math.findViewById<View>(R.id.subjectSubscriptionCardView).performClick()
        val unpaid = checkoutDialog()
        // The dialog shows the subject price, 500 here, against 150 for a topic and 100 for a unit
        // in the tests below.
        assertEquals("KES : 500.0", unpaid.findViewById<EditText>(R.id.amountedit).text.toString())
        // Paying without calling customerPays first ends in a cancellation alert and closes the
        // dialog.
        pay(unpaid)
        waitFor("cancellation") { latestAlert() == "Payment Cancelled" }
        assertFalse(unpaid.isShowing)

        math.findViewById<View>(R.id.subjectSubscriptionCardView).performClick()
        customerPays()
        pay(checkoutDialog())
        assertEquals(MainActivity::class.java.name, succeeded(math))
        // A new topics screen shows topic 1's pay button hidden once the subject is paid.
        assertEquals(View.GONE, topic(topics("sub-math", "Form 3"), 1).topicpay.visibility)
    }

    @Test
    fun payingForATopicOpensMainOncePaidAndARefusedCheckoutClosesTheDialogs() {
        newUser()
        val math = topics("sub-math", "Form 3")
        topic(math, 1).topicpay.performClick()
        val refused = checkoutDialog()
        // 12345 is not a valid M-Pesa number, so the checkout is refused and the dialog closes.
        pay(refused, "12345")
        waitFor("refusal") { latestAlert() == "Enter a valid M-Pesa phone number" && !refused.isShowing }
        assertFalse(paymentShowing())

        topic(math, 1).topicpay.performClick()
        val dialog = checkoutDialog()
        assertEquals("KES : 150.0", dialog.findViewById<EditText>(R.id.amountedit).text.toString())
        customerPays()
        pay(dialog)
        assertEquals(MainActivity::class.java.name, succeeded(math))
    }

    @Test
    fun aPaidUnitPlaysItsFirstVideoAndIsRememberedForContinueWatching() {
        newUser()
        val bio = topics("sub-bio", "Form 2")
        // Unit 0 of Biology's first topic needs no payment for this subscribed subject, so the
        // click goes straight to the viewer.
        openUnit(bio, 0, 0)
        waitFor("video viewer") { shadowOf(bio).peekNextStartedActivity() != null }
        val intent = shadowOf(bio).nextStartedActivity
        assertEquals(VideoViewerActivity::class.java.name, intent.component!!.className)
        assertEquals(32, intent.getStringExtra("otp")!!.length)
        assertTrue(intent.getStringExtra("playbackinfo")!!.isNotEmpty())
        val dao = WatchingDatabase(bio).getVideoDao()
        // The started video is stored for continue watching, and it is the only entry.
        waitFor("continue watching") { runBlocking { dao.getAllContinueWatchingVideo() }.map { it.videoid } == listOf("vid-free-1") }
    }

    @Test
    fun anUnpaidUnitIsPaidForThenPlays() {
        newUser()
        val math = topics("sub-math", "Form 3")
        openUnit(math, 0, 1)
        val dialog = checkoutDialog()
        assertEquals("KES : 100.0", dialog.findViewById<EditText>(R.id.amountedit).text.toString())
        customerPays()
        pay(dialog)
        assertEquals(VideoViewerActivity::class.java.name, succeeded(math))
        // After a unit payment, the topics screen finishes behind the viewer.
        assertTrue(math.isFinishing)
    }

    @Test
    fun anInvoiceStatusOtherThan200Or400EndsThePolling() {
        newUser()
        val math = topics("sub-math", "Form 3")
        // Both dialogs are shown first, so the last assertion can see checkInvoice close them.
        val progress = ProgressDialog(math).apply { show() }
        val alert = AlertDialog.Builder(math).create().apply { show() }
        // checkInvoice suspends, and runBlocking makes it return within the test. The backend
        // answers 404 for this invoice, a status that ends the polling, so the call returns
        // instead of polling again.
        runBlocking { math.checkInvoice(progress, alert, "INV-UNKNOWN") }
        // The alert text is passed as the failure message, so a mismatch shows it. It must be the
        // response's text with code 404.
        assertTrue(latestAlert()!!, latestAlert()!!.startsWith("Payment Response{") && "code=404" in latestAlert()!!)
        assertFalse(progress.isShowing || alert.isShowing)
    }
}
