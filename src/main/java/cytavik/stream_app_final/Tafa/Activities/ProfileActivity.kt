/*
 * Shows the signed-in user's profile and transaction history, and offers a settings menu for
 * navigation and logout. onCreate inflates the layout and then calls initall, which wires the menu
 * and starts a background coroutine. The coroutine fetches the profile details and shows them,
 * then fetches the transactions and fills the list. Each fetch is awaited as soon as it starts, so
 * the two requests run one after the other rather than together.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_profile_user_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.goToActivity
import cytavik.stream_app_final.Extensions.goToActivity_Unfinished
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.sessionManager
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.Transactions
import cytavik.stream_app_final.Tafa.Adapters.TransactionsAdapter
import cytavik.stream_app_final.Tafa.Adapters.UserProfileDetails
import cytavik.stream_app_final.Tafa.Authentication.LoginActivity

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initall runs, because initall reads the synthetic views
        // from this layout.
        setContentView(R.layout.activity_profile_user_details)

        initall()
    }

    private fun initall() {

        // A new PopupMenu is built and inflated on every tap, anchored to the tapped view.
        settingsImageviewprofile.setOnClickListener { view ->
            val popupmenu = PopupMenu(this, view)
            popupmenu.inflate(R.menu.pop_menu)

            // Handled items return true. Ids that match no branch fall through to the false at the
            // end, which leaves the click unconsumed.
            popupmenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.contact -> {

                        goToActivity_Unfinished(this, ContactUsActivity::class.java)
                        return@setOnMenuItemClickListener true
                    }

                    R.id.logout -> {

                        logoutUser(this)

                        return@setOnMenuItemClickListener true
                    }

                    R.id.myprofile -> {

                        // This starts another instance of this same activity class.
                        goToActivity_Unfinished(this, ProfileActivity::class.java)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.myvideos -> {

                        goToActivity_Unfinished(this, YourVideos::class.java)
                        return@setOnMenuItemClickListener true
                    }
                    else -> {
                    }
                }
                false
            }
            popupmenu.show()
        }



        // The work runs on the IO dispatcher. Views are touched only inside the
        // withContext(Dispatchers.Main) blocks.
        CoroutineScope(Dispatchers.IO).launch {

            val userprofiledetails: UserProfileDetails = async { this@ProfileActivity.myViewModel(this@ProfileActivity).getUserProfileDetails() }.await()


            // If details is null, every one of these values becomes null too.
            val name = userprofiledetails.details?.name
            val county = userprofiledetails.details?.county
            val school = userprofiledetails.details?.school
            val phone = userprofiledetails.details?.phone
            val date_created = userprofiledetails.details?.date_created


            withContext(Dispatchers.Main) {

                myname.text = name
                mycounty.text = county
                myschool.text = school
                myphone.text = phone
                myjoiningdate.text = date_created


            }




            // The transactions request starts only after the profile fields have been posted to
            // the views.
            val transactionsdata: Transactions = async { this@ProfileActivity.myViewModel(this@ProfileActivity).getTransactions() }.await()


                withContext(Dispatchers.Main) {


                    userprofiledetailsrecyclerview.layoutManager = LinearLayoutManager(this@ProfileActivity)

                    // The list gets its own recycled view pool and keeps up to 100 off-screen item
                    // views cached.
                    userprofiledetailsrecyclerview.setRecycledViewPool(RecyclerView.RecycledViewPool())
                    userprofiledetailsrecyclerview.setItemViewCacheSize(100)

                    // The adapter receives the transaction details and the yourvideos_spin_kit
                    // view from this layout.
                    val adapter = TransactionsAdapter(this@ProfileActivity, transactionsdata.details, yourvideos_spin_kit)
                    userprofiledetailsrecyclerview.adapter = adapter

                }




        }

    }




    private fun logoutUser(activity: ProfileActivity) {

        // Navigation depends on the result of logout. If logout returns false, there is no toast
        // or navigation and the user stays on this screen.
        val wasSuccessful: Boolean = activity.sessionManager().logout()

        if (wasSuccessful) {
            // if user has been loggedout successfully, return to login interface
            activity.makeLongToast("You have been logged out successfully")


            activity.goToActivity(activity, LoginActivity::class.java )

        }


    }



}
