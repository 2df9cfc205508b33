/*
 * Pairs a Geometry and a Properties value with a type string in one record.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Feature(
    val geometry: Geometry,
    val properties: Properties,
    val type: String
)
