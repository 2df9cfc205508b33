/*
 * Record tying an amount to a form and period, all kept as strings.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class FormAmountItem(
    val amount: String,
    val form: String,
    val period: String
)
