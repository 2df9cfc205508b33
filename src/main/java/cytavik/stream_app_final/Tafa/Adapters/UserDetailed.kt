/*
 * Holds a user's id, name, username and account status, all as strings.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class UserDetailed(
    val account_status: String,
    val id: String,
    val name: String,
    val username: String
)
