/*
 * Keeps the login token and user id in private shared preferences; saveSession writes them and
 * logout wipes them.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.content.Context
import cytavik.stream_app_final.Tafa.Adapters.LoginResponse

// The logged-in user, kept across starts of the app
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("tafa_session", Context.MODE_PRIVATE)

    /**
     * Both read "" before any login and after logout.
     */
    val token: String get() = prefs.getString("token", "") ?: ""
    val userId: String get() = prefs.getString("user", "") ?: ""

    fun saveSession(login: LoginResponse) =
        prefs.edit().putString("token", login.token).putString("user", login.user.id).apply()

    fun logout(): Boolean = prefs.edit().clear().commit()
}
