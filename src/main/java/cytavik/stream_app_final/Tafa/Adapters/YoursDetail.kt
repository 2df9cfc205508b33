/*
 * Holds an id and name with one YourTopic and its YourVideo list.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class YoursDetail(val id: String, val name: String,val topic: YourTopic, val videos: List<YourVideo>)
