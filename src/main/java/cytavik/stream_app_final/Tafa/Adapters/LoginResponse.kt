/*
 * Login reply holding the session token and the user's details.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class LoginResponse(
    val token: String,
    val user: UserDetailed
)
