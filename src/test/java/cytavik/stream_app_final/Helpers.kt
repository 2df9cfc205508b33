package cytavik.stream_app_final

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import cytavik.stream_app_final.Tafa.Adapters.User
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi
import cytavik.stream_app_final.Tafa.Shared.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

const val PHONE = "0712345678"
const val PASSWORD = "pass1234"

// Registers a new user through the app's API; with login = true the session holds their token
fun newUser(login: Boolean = true, phone: String = PHONE): String = runBlocking {
    val email = "learner${System.nanoTime()}@tafa.example"
    MyApi().userRegister(User(email, "Wanjiru", "Kamau", phone, PASSWORD, PASSWORD, "Nakuru", "254", "Alliance High School"))
    if (login) SessionManager(RuntimeEnvironment.getApplication())
        .saveSession(MyApi().userLogin(email, PASSWORD).body()!!.details)
    email
}

// Runs the main looper until `done` holds, for at most 15 s
fun waitFor(what: String, done: () -> Boolean) {
    // 750 rounds with 20 ms sleeps make the 15 s. Time spent idling comes on top.
    repeat(750) {
        // Runs the tasks posted to the main looper, so replies from background threads reach the
        // UI before `done` is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

// The customer on this phone will accept the next M-Pesa prompt: the backend marks that invoice paid
fun customerPays(phone: String = PHONE) {
    val body = """{"phone_number":"$phone"}""".toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(MyApi.BASE_URL + "test/invoices/paid").post(body).build()
    // use closes the response. Any status other than 200 fails the test.
    assertEquals(200, OkHttpClient().newCall(request).execute().use { it.code })
}

/**
 * Null when no alert has been shown or it has no message.
 */
fun latestAlert(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/**
 * == true turns a missing or non-progress dialog into false.
 */
fun paymentShowing(): Boolean = (ShadowDialog.getLatestDialog() as? ProgressDialog)
    ?.let { it.isShowing && shadowOf(it).message.toString() == "Processing Payment..." } == true

// The checkout dialog once it shows the user's name
fun checkoutDialog(): Dialog {
    // Kept outside the lambda so the last dialog seen is returned. waitFor returns only after
    // `done` held, so it is non-null at the !!.
    var dialog: Dialog? = null
    waitFor("checkout dialog") {
        dialog = ShadowDialog.getLatestDialog()
        dialog?.isShowing == true && dialog?.findViewById<TextView>(R.id.myloveTextDialog)?.text?.contains("Wanjiru Kamau") == true
    }
    return dialog!!
}

fun pay(dialog: Dialog, phone: String = PHONE) {
    dialog.findViewById<EditText>(R.id.mpesanumber).setText(phone)
    dialog.findViewById<Button>(R.id.paynow).performClick()
}

// The bound view holder of item `i`
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.bound(parent: ViewGroup, i: Int): VH =
    createViewHolder(parent, getItemViewType(i)).also { bindViewHolder(it, i) }
