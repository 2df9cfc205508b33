/*
 * Builds the greeting for the M-Pesa payment dialog of a topic. It fetches the user's profile
 * through the view model and wraps the user's name and the topic name in HTML font tags. It then
 * hands the styled text, the layout and the amount to TopicsAdapterShowMpesaDialogClosure1x1 on
 * the main dispatcher.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.text.Html
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.myViewModel

internal class TopicsAdapterShowMpesaDialogClosure(
    private val topicName: String,
    private val adapter: TopicsAdapter,
    private val customLayout: View,
    private val amount: Double
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        // The fetch is started with async and awaited on the next line, so the profile is loaded
        // before the message is built.
        val userProfileDetails = scope.async {
            val model = adapter.activity.myViewModel(adapter.activity)
            model.getUserProfileDetails()
        }
        val userDetails  = userProfileDetails.await().details
        val message = Html.fromHtml("Dear <font color=2131099816>" + userDetails!!.name + "</font>, enter your M-Pesa phone number below to subscribe to <font color=2131099816>" + topicName + "</font>. Press <font color=2131099816>Pay Now</font> button to initiate payment. You will receive a prompt notification on your phone, enter your pin and press OK to complete payment")
        // The next closure runs on Dispatchers.Main because Android views in customLayout may only
        // be touched on the UI thread.
        withContext(Dispatchers.Main, TopicsAdapterShowMpesaDialogClosure1x1(customLayout, message, amount))
    }
}
