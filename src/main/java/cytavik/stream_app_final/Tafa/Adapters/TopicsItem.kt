/*
 * A topic: its price as text, id, name and units.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class TopicsItem(
    val amount: String,
    val id: String,
    val name: String,
    val units: UnitPricesObject
)
