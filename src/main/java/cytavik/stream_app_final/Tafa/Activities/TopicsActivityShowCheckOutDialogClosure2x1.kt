/*
 * Suspending function object that fills the checkout dialog's layout. It loads the user profile
 * through the view model in a child coroutine of the given scope and builds an HTML-styled message
 * with the user's name and subjectname. It then switches to the main thread to set the message and
 * amount views.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.R

internal class TopicsActivityShowCheckOutDialogClosure2x1(
    private val subjectname: String,
    private val activity: TopicsActivity,
    private val customLayout: View,
    private val amount: Double
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val deferred = scope.async {
            val model = activity.myViewModel(activity)
            model.getUserProfileDetails()
        }
        // The !! throws if the profile reply has no details, before any view is changed.
        val details = deferred.await().details!!
        val fromHtml = Html.fromHtml("Dear <font color=2131099816>${details.name}</font>, enter your M-Pesa phone number below to subscribe to <font color=2131099816>$subjectname</font>. Press <font color=2131099816>Pay Now</font> button to initiate payment. You will receive a prompt notification on your phone, enter your pin and press OK to complete payment")
        withContext(Dispatchers.Main){
            customLayout.findViewById<TextView>(R.id.myloveTextDialog).text = fromHtml
            // The amount prints as a Kotlin Double, for example 500.0 shows as "KES : 500.0".
            customLayout.findViewById<EditText>(R.id.amountedit).setText("KES : $amount")
        }
    }
}
