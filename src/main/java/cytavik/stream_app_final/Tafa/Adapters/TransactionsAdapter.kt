/*
 * Binds each transaction to a row showing its units, status and date, all as the text they came
 * with.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import cytavik.stream_app_final.R

// The user's transactions; the spinner goes once they are here
class TransactionsAdapter(context: Context, private val transactions: List<Detail_Transaction>, spinKit: SpinKitView) :
    RecyclerView.Adapter<TransactionsAdapter.ViewHolder>() {

    /**
     * The spinner is hidden as soon as the adapter is built, whether or not the list holds any
     * transactions.
     */
    init {
        spinKit.visibility = View.GONE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val transactionunits: TextView = view.findViewById(R.id.transactionunits)
        val transactionstatus: TextView = view.findViewById(R.id.transactionstatus)
        val transactiondate: TextView = view.findViewById(R.id.transactiondate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false))

    override fun getItemCount() = transactions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = transactions[position]
        // Units are joined with ", ": two units A and B show "A, B", and an empty list shows
        // nothing.
        holder.transactionunits.text = transaction.units.joinToString()
        holder.transactionstatus.text = transaction.status
        holder.transactiondate.text = transaction.transaction_date
    }
}
