/*
 * Shows the contact layout; the screen has no logic beyond setting its content view.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cytavik.stream_app_final.R

class ContactUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
    }
}
