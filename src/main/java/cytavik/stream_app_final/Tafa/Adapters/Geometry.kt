/*
 * Data holder pairing a list of coordinates with a type string.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Geometry(
    val coordinates: List<Double>,
    val type: String
)
