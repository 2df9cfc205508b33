/*
 * Gson model of a reply whose "details" array holds videos, with nullable entries.
 */
package cytavik.stream_app_final.Tafa.Adapters

import com.google.gson.annotations.SerializedName

class Videosperunitname(
    @SerializedName("details")
    val details: List<YourVideo?>
)
