/*
 * Acts as a suspend lambda that awaits the user's profile from the activity's view model. It then
 * builds an HTML message naming the user and subunit, and writes the message and amount into the
 * dialog's views.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.text.Html
import android.widget.EditText
import android.widget.TextView
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.R

// Loads the user's profile and fills the subscription dialog with the payment text and amount.
internal class SubTopicsAdapterShowSubscriptionViewClosure2(
    private val subunitName: String,
    private val adapter: SubTopicsAdapter,
    private val customLayout: View,
    private val subunitAmount: Double
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val userProfileDetails = scope.async {
            val model = adapter.activity.myViewModel(adapter.activity)
            model.getUserProfileDetails()
        }.await()

        // The `!!` on details throws when the profile has no details, which ends the coroutine
        // before any view is changed.
        val fullText = Html.fromHtml("Dear <font color=2131099816>" + userProfileDetails.details!!.name + "</font>, enter your M-Pesa phone number below to subscribe to <font color=2131099816>" + subunitName + "</font>. Press <font color=2131099816>Pay Now</font> button to initiate payment. You will receive a prompt notification on your phone, enter your pin and press OK to complete payment")
        // The two view writes run inside `withContext(Dispatchers.Main)` so that Android views are
        // only changed on the main thread.
        withContext(Dispatchers.Main) {
            customLayout.findViewById<TextView>(R.id.myloveTextDialog).text = fullText
            // For an amount of 150.0 the field reads "KES : 150.0", because a Double's string form
            // keeps the decimal part.
            customLayout.findViewById<EditText>(R.id.amountedit).setText("KES : $subunitAmount")
        }
    }
}
