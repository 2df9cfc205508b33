/*
 * Holds one unit price record, with its amount, period and dates all kept as strings.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class UnitPricesItem(
    val amount: String,
    val date_created: String,
    val date_deleted: Any,
    val date_updated: String,
    val id: String,
    val period: String,
    val period_type: String,
    val unit: Unit
)
