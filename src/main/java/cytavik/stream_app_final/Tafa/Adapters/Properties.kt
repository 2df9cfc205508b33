/*
 * Holds one name, as listed in the details of MyCounty.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Properties(val name: String)
