/*
 * Gson maps the JSON key details onto a nested UserDetailed object.
 */
package cytavik.stream_app_final.Tafa.Adapters

import com.google.gson.annotations.SerializedName

data class UserDetails (
    @SerializedName("details")
    val details : UserDetailed
)
