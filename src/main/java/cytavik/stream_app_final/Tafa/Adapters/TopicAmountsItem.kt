/*
 * Holds one record's amount, period and topic as plain strings, with data-class equality and
 * copying.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class TopicAmountsItem(
    val amount: String,
    val period: String,
    val topic: String
)
