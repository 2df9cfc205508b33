/*
 * User profile record of eight non-null strings; as a data class, equality compares all eight.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Details_UserProfile(
    val account_status: String,
    val county: String,
    val date_created: String,
    val id: String,
    val name: String,
    val phone: String,
    val school: String,
    val username: String
)
