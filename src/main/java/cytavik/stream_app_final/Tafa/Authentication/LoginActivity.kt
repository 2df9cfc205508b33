/*
 * Login screen. The login button shows a progress dialog and checks the email and password fields,
 * then hands their text and the dialog to a view model on a background IO coroutine. Other links
 * open the sign-up screen and a web page, and pressing back finishes the activity.
 */
package cytavik.stream_app_final.Tafa.Authentication

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytavik.stream_app_final.Extensions.goToActivity
import cytavik.stream_app_final.Extensions.goToActivity_Unfinished
import cytavik.stream_app_final.Extensions.myDialog
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.mytext
import cytavik.stream_app_final.Extensions.validated
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Activities.WebViewActivity

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in initall, so it cannot be used before onCreate runs.
     */
    lateinit var mydialog:SpotsDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initall()
    }
    private fun initall() {
        mydialog = myDialog(this)
        findViewById<TextView>(R.id.dontHaveAccount).setOnClickListener {
            goToActivity(this,this,SignUpActivity::class.java)
        }
        findViewById<Button>(R.id.loginbutton).setOnClickListener {
            // The dialog is shown before validation, so the failure branch below must dismiss it.
            mydialog.setMessage("Logging you in").also { mydialog.show() }
            val fields = mutableListOf<EditText>(findViewById(R.id.kaemail), findViewById(R.id.kapassword))
            if (validated(this, fields)) {
                val list = fields.map {
                    mytext(this, it)
                }
                // These indices follow the order of fields: email first, password second.
                val email = list[0]
                val password = list[1]
                // Runs on the IO dispatcher in a new scope that is not tied to the activity
                // lifecycle; the dialog is passed along and is not dismissed here.
                CoroutineScope(Dispatchers.IO).launch {
                    val model = myViewModel(this@LoginActivity, this@LoginActivity)
                    model.loginuser(email, password,mydialog)
                }
            }else{mydialog.dismiss()}

        }
        findViewById<TextView>(R.id.forgotpassword).setOnClickListener {
            goToActivity_Unfinished(this,this,WebViewActivity::class.java)
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
