// Stand-in for the Kotlin Android Extensions plugin's synthetic accessors of layout activity_profile_user_details
// (the plugin can't be had): each property is findViewById of the view with its name.
package kotlinx.android.synthetic.main.activity_profile_user_details

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import cytavik.stream_app_final.R

val Activity.settingsImageviewprofile: ImageView get() = findViewById(R.id.settingsImageviewprofile)
val Activity.myname: TextView get() = findViewById(R.id.myname)
val Activity.mycounty: TextView get() = findViewById(R.id.mycounty)
val Activity.myschool: TextView get() = findViewById(R.id.myschool)
val Activity.myphone: TextView get() = findViewById(R.id.myphone)
val Activity.myjoiningdate: TextView get() = findViewById(R.id.myjoiningdate)
val Activity.userprofiledetailsrecyclerview: RecyclerView get() = findViewById(R.id.userprofiledetailsrecyclerview)
val Activity.yourvideos_spin_kit: SpinKitView get() = findViewById(R.id.yourvideos_spin_kit)
