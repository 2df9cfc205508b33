/*
 * A trending video: id, label, thumbnail and the video's own id.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class TrendingVideoDetail(
    val id: String,
    val label: String,
    val thumbnail: String,
    val videoid: String
)
