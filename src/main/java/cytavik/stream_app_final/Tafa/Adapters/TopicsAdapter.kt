/*
 * Shows each topic of a subject with a pay button and a nested list of its units, drawn by
 * SubTopicsAdapter. The pay button is hidden when the whole subject is subscribed. Otherwise it
 * opens a checkout dialog whose pay-now button starts the topic's checkout on an IO coroutine.
 * That checkout gets the typed number, the topic id, the session's user id and the dialog.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cytavik.stream_app_final.Extensions.mytext
import cytavik.stream_app_final.Extensions.sessionManager
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Activities.TopicsActivity

// The topics of a subject, each with its units; a topic can be paid for unless the subject is subscribed
class TopicsAdapter(
    private val context: Context,
    private val color: String,
    private val topics: Topics,
    val activity: TopicsActivity,
    formid: String,
    subjectid: String,
    private val colorname: String,
    private val isSubjectSubscribed: Boolean
) : RecyclerView.Adapter<TopicsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val topicname: TextView = view.findViewById(R.id.topicname)
        val topicpay: Button = view.findViewById(R.id.topicpay)
        val unitsRecyclerView: RecyclerView = view.findViewById(R.id.unitsRecyclerView)
    }

    /**
     * Inflates with the constructor's context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_topic, parent, false))

    override fun getItemCount() = topics.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val topic = topics[position]
        holder.topicname.text = topic.name
        // color tints the topic name and colorname fills the pay button. Both must be strings
        // Color.parseColor accepts, such as "#3F51B5", or it throws IllegalArgumentException.
        holder.topicname.setTextColor(Color.parseColor(color))
        holder.topicpay.setBackgroundColor(Color.parseColor(colorname))
        holder.topicpay.text = "Pay KES ${topic.amount}"
        holder.topicpay.visibility = if (isSubjectSubscribed) View.GONE else View.VISIBLE
        // The amount text is converted only when tapped: "150" gives 150.0, while text that is not
        // a number throws NumberFormatException.
        holder.topicpay.setOnClickListener { showMpesaDialog(topic.id, topic.name, topic.amount.toDouble()) }
        holder.unitsRecyclerView.adapter = SubTopicsAdapter(activity, topic.units)
    }

    fun showMpesaDialog(topicId: String, topicName: String, amount: Double) {
        val customLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_checkout, null)
        val mydialog = AlertDialog.Builder(activity).setView(customLayout).create()
        CoroutineScope(Dispatchers.IO).launch(block = TopicsAdapterShowMpesaDialogClosure(topicName, this, customLayout, amount))
        customLayout.findViewById<Button>(R.id.paynow).setOnClickListener {
            // The number is read at each tap, so it is whatever the field holds at that moment.
            val mpesanumber = mytext(activity, customLayout.findViewById(R.id.mpesanumber))
            CoroutineScope(Dispatchers.IO).launch(block = TopicsAdapterShowMpesaDialogClosure4x2(this, amount, mpesanumber,
                topicId, activity.sessionManager().userId, mydialog))
        }
        mydialog.show()
    }
}
