/*
 * Every backend call except getCounties goes through request, which builds a fresh client, runs
 * the call and maps the body with a read function. A refused reply goes to handleResponse and an
 * exception to showNetworkFailure, both on the main thread, before the fallback is returned. The
 * calls expect to run in a background coroutine. loginuser and registeruser switch to the main
 * thread themselves to close their dialog and change screens. The token getter reads the session
 * each time, so a new login applies to the next call.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.app.Activity
import android.widget.Spinner
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response
import cytavik.stream_app_final.Extensions.goToActivity
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.sessionManager
import cytavik.stream_app_final.Tafa.Activities.MainActivity
import cytavik.stream_app_final.Tafa.Adapters.CheckOutSubject
import cytavik.stream_app_final.Tafa.Adapters.CheckOutTopic
import cytavik.stream_app_final.Tafa.Adapters.CheckOutUnit
import cytavik.stream_app_final.Tafa.Adapters.Form
import cytavik.stream_app_final.Tafa.Adapters.PlaybackInfo
import cytavik.stream_app_final.Tafa.Adapters.RetroSubjects
import cytavik.stream_app_final.Tafa.Adapters.SubjectPlanList
import cytavik.stream_app_final.Tafa.Adapters.Topics
import cytavik.stream_app_final.Tafa.Adapters.Transactions
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoDetail
import cytavik.stream_app_final.Tafa.Adapters.User
import cytavik.stream_app_final.Tafa.Adapters.UserProfileDetails
import cytavik.stream_app_final.Tafa.Adapters.Videosperunitname
import cytavik.stream_app_final.Tafa.Authentication.LoginActivity
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi

// The screens' link to the backend: each call returns what the backend sent, or `fallback` once the
// failure has been shown to the user
class ViewModel(val activity: Activity) {

    /**
     * A saved token "abc" gives "Token abc"; with no session it gives "Token " alone.
     */
    private val token get() = "Token " + activity.sessionManager().token

    private suspend fun <T, R> request(dialog: SpotsDialog?, fallback: R, call: suspend MyApi.() -> Response<T>, read: (T) -> R): R =
        try {
            val response = MyApi().call()
            // A successful reply without a body fails the !!, lands in the catch below and is
            // reported as a network failure.
            if (response.isSuccessful) read(response.body()!!) else {
                // The error body must be a JSON object. Other text makes JSONObject throw, and the
                // catch then reports it as a network failure.
                handleResponse(JSONObject(response.errorBody()!!.string()), response.toString(), dialog)
                fallback
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showNetworkFailure(this@ViewModel, dialog, e) }
            fallback
        }

    // A refused request: the server's message if it sent one, else the response itself
    suspend fun handleResponse(error: JSONObject, responseString: String, dialog: SpotsDialog?) = withContext(Dispatchers.Main) {
        if (error.has("message")) showMessageDialog(this@ViewModel, dialog, error.getString("message"))
        else logResponseFailure(this@ViewModel, dialog, responseString)
    }

    suspend fun loginuser(email: String, password: String, dialog: SpotsDialog) {
        // Returns early on failure or when details are null. Otherwise the session is saved before
        // the main screen opens.
        val login = request(dialog, null, { userLogin(email, password) }) { it.details } ?: return
        activity.sessionManager().saveSession(login)
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            activity.goToActivity(activity, MainActivity::class.java)
        }
    }

    suspend fun registeruser(user: User, dialog: SpotsDialog) {
        // Only checks that details came back; the value itself is not used.
        request(dialog, null, { userRegister(user) }) { it.details } ?: return
        withContext(Dispatchers.Main) {
            dialog.dismiss()
            activity.makeLongToast("Your account has been created, log in")
            activity.goToActivity(activity, LoginActivity::class.java)
        }
    }

    /**
     * Not routed through request: handleCountiesResponse gets the raw reply, and only exceptions
     * are caught here, with no dialog to close.
     */
    suspend fun getCounties(spinner: Spinner) = try {
        handleCountiesResponse(this, MyApi().getCounties(), spinner)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showNetworkFailure(this@ViewModel, null, e) }
    }

    /**
     * List calls fall back to an empty list.
     */
    suspend fun getForms(): List<Form> = request(null, listOf(), { getForms() }) { it }

    suspend fun getSubjects(form: String): RetroSubjects = request(null, RetroSubjects(listOf()), { getSubjects(form) }) { it }

    suspend fun getTrendingVideos(): List<TrendingVideoDetail> = request(null, listOf(), { getTrendingVideos() }) { it }

    suspend fun getUserProfileDetails(): UserProfileDetails =
        request(null, UserProfileDetails(null), { getUserProfile(token) }) { it }

    suspend fun getTransactions(): Transactions = request(null, Transactions(listOf()), { getTransactions(token) }) { it }

    suspend fun fetchTopicList(formid: String, subjectid: String): Topics =
        request(null, Topics(), { getTopics(formid, subjectid, token) }) { it }

    /**
     * Only "PAID" counts as subscribed; any other value, or a failed call, gives false.
     */
    suspend fun isSubjectsubscribed(formid: String, subjectid: String): Boolean =
        request(null, false, { getSubjectSubscription(formid, subjectid, token) }) { it.details == "PAID" }

    /**
     * The fallback keeps the subject id but has no amount or period.
     */
    suspend fun getsubjectplanlist(formid: String, subjectid: String): SubjectPlanList =
        request(null, SubjectPlanList(null, null, subjectid), { getSubjectPlan(formid, subjectid) }) { it }

    // Each checkout starts the M-Pesa prompt and gives the invoice to poll, "" when the backend refused it
    suspend fun checkoutSubject(payment: CheckOutSubject): String =
        request(null, "", { checkoutSubject(payment) }) { it.details?.invoice ?: "" }

    suspend fun checkoutTopic(payment: CheckOutTopic): String =
        request(null, "", { checkoutTopic(payment) }) { it.details?.invoice ?: "" }

    suspend fun checkoutUnit(payment: CheckOutUnit): String =
        request(null, "", { checkoutUnit(payment) }) { it.details?.invoice ?: "" }

    /**
     * Gives null on any failure, including a successful reply without a body.
     */
    suspend fun fetchvideosperunitname(unitId: String): Videosperunitname? =
        request(null, null, { getUnitVideos(unitId, token) }) { it }

    // A fresh OTP for the video, "" when the user may not watch it
    suspend fun getPlaybackInfo(videoId: String): PlaybackInfo =
        request(null, PlaybackInfo("", ""), { getPlaybackInfo(videoId, token) }) { it }
}
