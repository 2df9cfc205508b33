/*
 * A topic reduced to its id and name.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class YourTopic(val id: String, val name: String)
