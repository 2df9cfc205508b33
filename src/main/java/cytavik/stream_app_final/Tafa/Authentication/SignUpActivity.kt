/*
 * Sign-up screen: loads the county list into a spinner on an IO coroutine. On the sign-up tap it
 * checks the fields, compares the two passwords and sends a User to registeruser while a progress
 * dialog shows.
 */
package cytavik.stream_app_final.Tafa.Authentication

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.myDialog
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.mytext
import cytavik.stream_app_final.Extensions.validated
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.User

class SignUpActivity : AppCompatActivity() {
    lateinit var mydialog: SpotsDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        initall()
    }

    private fun initall() {
        // Must exist before the listener runs, since it is shown and then passed to registeruser.
        mydialog = myDialog(this)
        val model = myViewModel(this, this)
        val spinnerCounty = findViewById<Spinner>(R.id.spinnerCounty)
        CoroutineScope(Dispatchers.IO).launch { model.getCounties(spinnerCounty) }
        findViewById<Button>(R.id.signupbutton).setOnClickListener {
            // The order fixes the indices used below: 0 first name, 1 last name, 2 email, 3 phone,
            // 4 school, 5 password, 6 confirmation.
            val fields = mutableListOf<EditText>(findViewById(R.id.firstname), findViewById(R.id.lastname),
                findViewById(R.id.signupemail), findViewById(R.id.signupphone), findViewById(R.id.school),
                findViewById(R.id.signuppassword), findViewById(R.id.confirmpassword))
            if (validated(this, fields)) {
                val list = fields.map { mytext(this, it) }
                // A mismatch stops here with a toast and sends nothing.
                if (list[5] != list[6]) {
                    makeLongToast("Passwords do not match")
                } else {
                    mydialog.setMessage("Creating your account").also { mydialog.show() }
                    // code: the phone number's country calling code
                    val user = User(list[2], list[0], list[1], list[3], list[5], list[6],
                        spinnerCounty.selectedItem?.toString() ?: "", "254", list[4])
                    // The User takes email, first name, last name, phone, password, confirmation,
                    // county ("" with none chosen), "254" and school. registeruser dismisses the
                    // dialog and opens the login screen on success.
                    CoroutineScope(Dispatchers.IO).launch { model.registeruser(user, mydialog) }
                }
            }
        }
    }
}
