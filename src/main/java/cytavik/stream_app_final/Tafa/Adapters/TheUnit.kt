/*
 * A unit's id and name, and whether it is paid.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class TheUnit(
    val id: String,
    val name: String,
    val paid: Boolean
)
