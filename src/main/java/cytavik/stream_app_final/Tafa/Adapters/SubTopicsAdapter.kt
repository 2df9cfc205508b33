/*
 * RecyclerView adapter for a topic's units. Each row shows a name and a KES price, and a tap shows
 * a progress dialog and starts an IO coroutine with the unit's paid flag. showSubscriptionView
 * builds the checkout dialog and hands the typed number to a payment block. showUnitVideos only
 * dismisses the progress dialog when there are no videos, else passes them on.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytavik.stream_app_final.Extensions.mytext
import cytavik.stream_app_final.Extensions.sessionManager
import cytavik.stream_app_final.R

// The units of a topic: a paid unit plays its videos, an unpaid one asks for its payment
class SubTopicsAdapter(val activity: Activity, private val units: UnitPricesObject) :
    RecyclerView.Adapter<SubTopicsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val unitname: TextView = view.findViewById(R.id.unitname)
        val unitamount: TextView = view.findViewById(R.id.unitamount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_unit, parent, false))

    /**
     * The units object is sized and indexed like a list, so each row position maps onto one of its
     * entries.
     */
    override fun getItemCount() = units.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subunit = units[position]
        holder.unitname.text = subunit.unit.name
        // Shown as "KES " followed by the amount, so an amount of 150 reads "KES 150".
        holder.unitamount.text = "KES ${subunit.amount}"
        holder.itemView.setOnClickListener {
            // A new progress dialog is made on each tap. The IO block is given it, so closing it
            // is left to that block or to showUnitVideos.
            val progressDialog = ProgressDialog(activity)
            progressDialog.setMessage("Loading ${subunit.unit.name}...")
            progressDialog.show()
            // The paid flag is wrapped in an AtomicReference, which gives the block a holder it
            // can read and replace across threads. The amount is passed as a Double.
            CoroutineScope(Dispatchers.IO).launch(block = SubTopicsAdapterOnBindViewHolderClosure2x1(AtomicReference(subunit.unit.paid),
                this, subunit.unit.id, progressDialog, subunit.unit.name, subunit.amount.toDouble()))
        }
    }

    fun showSubscriptionView(unitId: String, subunitName: String, subunitAmount: Double) {
        // Inflated with a null parent because the dialog owns the view. This is the same checkout
        // layout the subject checkout uses.
        val customLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_checkout, null)
        val mydialog = AlertDialog.Builder(activity).setView(customLayout).create()
        // This block is given the layout, unit name and amount. It is started before the dialog
        // shows and is not awaited.
        CoroutineScope(Dispatchers.IO).launch(block = SubTopicsAdapterShowSubscriptionViewClosure2(subunitName, this, customLayout, subunitAmount))
        customLayout.findViewById<Button>(R.id.paynow).setOnClickListener {
            // The number is read when the button is tapped, not when the dialog opens, so any
            // edits made before the tap count.
            val mpesanumber = mytext(activity, customLayout.findViewById(R.id.mpesanumber))
            // Each tap starts a new payment coroutine, and the dialog is handed to it along with
            // the unit id and the user id.
            CoroutineScope(Dispatchers.IO).launch(block = SubTopicsAdapterShowSubscriptionViewClosure5x2(this, subunitAmount, mpesanumber,
                unitId, activity.sessionManager().userId, mydialog, subunitName))
        }
        mydialog.show()
    }

    fun showUnitVideos(unitId: String, videos: Videosperunitname?, progressDialog: ProgressDialog, subunitName: String) {
        // A null list only dismisses the progress dialog, with no message. Otherwise the progress
        // dialog stays up and is passed on with the videos.
        if (videos == null) progressDialog.dismiss()
        else CoroutineScope(Dispatchers.IO).launch(block = SubTopicsAdapterShowUnitVideosClosure2(videos, this, subunitName, progressDialog))
    }
}
