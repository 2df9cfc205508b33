/*
 * Tests the app's login, sign-up and forgot-password screens in Robolectric against the backend,
 * using the package's helpers. newUser registers an account, waitFor runs the main looper until a
 * condition holds for up to about 15 s, and latestAlert reads the latest alert dialog's message.
 * logIn builds a LoginActivity, fills email and password and clicks the login button. Tests then
 * inspect the activity's next started intent, field errors, toasts or dialogs.
 */
package cytavik.stream_app_final

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.webkit.WebView
import cytavik.stream_app_final.Tafa.Activities.MainActivity
import cytavik.stream_app_final.Tafa.Activities.WebViewActivity
import cytavik.stream_app_final.Tafa.Authentication.LoginActivity
import cytavik.stream_app_final.Tafa.Authentication.SignUpActivity
import cytavik.stream_app_final.Tafa.Shared.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() = StandIns.start()
    }

    /**
     * Returns the activity, not its result, so callers can inspect what it started, showed or set
     * as field errors.
     */
    private fun logIn(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.kaemail).setText(email)
        login.findViewById<EditText>(R.id.kapassword).setText(password)
        login.findViewById<TextView>(R.id.loginbutton).performClick()
        return login
    }

    @Test
    fun goodCredentialsOpenTheMainScreenAndAreRemembered() {
        // login = false registers the user without saving a session, so a token found afterwards
        // must come from this login.
        val login = logIn(newUser(login = false), PASSWORD)
        // peekNextStartedActivity leaves the intent queued, so the following nextStartedActivity
        // call can still take and check it.
        waitFor("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertNotEquals("", SessionManager(login).token)
        // The login screen finishes after opening the main screen, so it is not left behind it.
        assertEquals(true, login.isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndEmptyFieldsAreRefused() {
        val login = logIn(newUser(login = false), "wrong")
        // The alert must show the server's own message, and no activity is started for a wrong
        // password.
        waitFor("the server's message") { latestAlert() == "Invalid email or password" }
        assertNull(shadowOf(login).nextStartedActivity)

        // An empty password is refused on the screen itself. The password field gets the required
        // error, the filled email field gets none, and mydialog is not showing.
        val empty = logIn("someone@tafa.example", "")
        assertEquals("This field is required", empty.findViewById<EditText>(R.id.kapassword).error)
        assertNull(empty.findViewById<EditText>(R.id.kaemail).error)
        assertEquals(false, empty.mydialog.isShowing)
    }

    @Test
    fun signUpRegistersANewUserWhoCanThenLogIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.dontHaveAccount).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, intent.component!!.className)

        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        val county = signUp.findViewById<Spinner>(R.id.spinnerCounty)
        // The county list fills in later, so the test waits for the spinner's adapter before
        // reading its first item and selecting index 3.
        waitFor("counties") { county.adapter != null }
        assertEquals("Mombasa", county.adapter.getItem(0))
        county.setSelection(3)
        // nanoTime makes the email unique, so registration does not clash with accounts from
        // earlier runs.
        val email = "new${System.nanoTime()}@tafa.example"
        // confirmpassword is set to secret2 on purpose, so that after school is fixed the mismatch
        // check is the next one to fail.
        val values = mapOf(R.id.firstname to "Achieng", R.id.lastname to "Mwangi", R.id.signupemail to email,
            R.id.signupphone to "0711222333", R.id.school to "Kenya High", R.id.signuppassword to "secret1",
            R.id.confirmpassword to "secret2")
        values.forEach { (id, text) -> signUp.findViewById<EditText>(id).setText(text) }
        // Clearing school before the first click shows the required error on that field before any
        // other check.
        signUp.findViewById<EditText>(R.id.school).setText("")
        signUp.findViewById<TextView>(R.id.signupbutton).performClick()
        assertEquals("This field is required", signUp.findViewById<EditText>(R.id.school).error)

        signUp.findViewById<EditText>(R.id.school).setText("Kenya High")
        signUp.findViewById<TextView>(R.id.signupbutton).performClick()
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())

        // With all fields valid, registration opens the login screen, and the new email and
        // secret1 then log in through to the main screen.
        signUp.findViewById<EditText>(R.id.confirmpassword).setText("secret1")
        signUp.findViewById<TextView>(R.id.signupbutton).performClick()
        waitFor("registration") { shadowOf(signUp).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(signUp).nextStartedActivity.component!!.className)

        val again = logIn(email, "secret1")
        waitFor("log in") { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun forgotPasswordOpensTheBackendsPasswordPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.forgotpassword).performClick()
        val intent = shadowOf(login).nextStartedActivity
        // Forgot password starts another activity but leaves the login screen open, unlike a
        // successful login.
        assertEquals(false, login.isFinishing)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // Opening the started intent in WebViewActivity must make its WebView load the backend's
        // password reset page.
        assertEquals("http://127.0.0.1:8701/password/reset/", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
