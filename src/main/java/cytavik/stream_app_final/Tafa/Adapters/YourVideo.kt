/*
 * A video's id, the label to show and its videoid.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class YourVideo(
    val id: String,
    val label: String,
    val videoid: String
)
