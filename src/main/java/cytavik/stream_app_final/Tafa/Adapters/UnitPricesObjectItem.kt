/*
 * Holds one price: a string amount and period tied to a TheUnit.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class UnitPricesObjectItem (
    val amount: String,
    val period: String,
    val unit: TheUnit
    )
