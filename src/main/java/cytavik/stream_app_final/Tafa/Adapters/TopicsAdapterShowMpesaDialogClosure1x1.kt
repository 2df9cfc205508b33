/*
 * Fills the checkout dialog: the message goes into its text view, and the amount goes into its
 * amount field as "KES : " plus the Double's text, so 150 shows "KES : 150.0".
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.R

// Fills the topic's M-Pesa dialog with the payment text and amount
internal class TopicsAdapterShowMpesaDialogClosure1x1(
    private val customLayout: View,
    private val message: Spanned,
    private val amount: Double
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        customLayout.findViewById<TextView>(R.id.myloveTextDialog).text = message
        customLayout.findViewById<EditText>(R.id.amountedit).setText("KES : $amount")
    }
}
