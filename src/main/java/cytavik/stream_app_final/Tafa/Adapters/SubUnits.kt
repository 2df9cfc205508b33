/*
 * Holds a subunit's id, name and description as immutable values.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class SubUnits(
    val description: String,
    val id: String,
    val name: String
)
