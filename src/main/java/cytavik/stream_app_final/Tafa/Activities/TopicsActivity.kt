/*
 * Screen for one subject's topics. It reads the subject's id, name, form name and color from the
 * intent, loads the form id, topics, subscription state and price in parallel, and passes them to
 * a main-thread block. It also builds the checkout dialog, which sends the payment and passes the
 * invoice id on to checkInvoice.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.mytext
import cytavik.stream_app_final.Extensions.sessionManager
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.CheckOutSubject
import cytavik.stream_app_final.Tafa.Adapters.TopicsAdapter

class TopicsActivity : AppCompatActivity() {
    /**
     * These are set in onCreate from the intent extras, with "" for a missing extra, before
     * initall runs; reading them earlier throws.
     */
    lateinit var subjectid: String
    lateinit var subjectname: String
    lateinit var formname: String
    lateinit var colorname: String
    var unitsadapter: TopicsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topics)
        subjectid = intent.getStringExtra("subjectid") ?: ""
        subjectname = intent.getStringExtra("subjectname") ?: ""
        formname = intent.getStringExtra("formname") ?: ""
        colorname = intent.getStringExtra("colorname") ?: "#3F51B5"
        title = subjectname
        initall()
    }

    private fun initall() {
        CoroutineScope(Dispatchers.IO).launch {
            // The form id fetch starts first. The other three blocks are handed its Deferred
            // itself rather than its value, and they run concurrently.
            val formid = async(block = TopicsActivityInitallFormidClosure2x1(this@TopicsActivity))
            val listOfTopics = async(block = TopicsActivityInitallListOfTopicsClosure2x1(this@TopicsActivity, formid))
            val isSubjectSubscribed = async(block = TopicsActivityInitallIsSubjectSubscribedClosure2x1(this@TopicsActivity, formid))
            val subjectamount = async(block = TopicsActivityInitallSubjectamountClosure2x1(this@TopicsActivity, formid))
            // A price that is null or not a number gives a null amount: "250" gives 250.0, but
            // "n/a" gives null.
            val amount = AtomicReference<Double?>(subjectamount.await().amount?.toDoubleOrNull())
            withContext(Dispatchers.Main, TopicsActivityInitallClosure2x3(formid, this@TopicsActivity, listOfTopics, isSubjectSubscribed, amount))
        }
    }

    // The subscription's checkout dialog: the user's M-Pesa number starts the payment, then the invoice is polled
    suspend fun showCheckOutDialog(formid: String, subjectid: String, amount: Double, subjectname: String) = withContext(Dispatchers.Main) {
        val customLayout = layoutInflater.inflate(R.layout.dialog_checkout, null)
        val alertDialog = AlertDialog.Builder(this@TopicsActivity).setView(customLayout).create()
        // This block is handed the layout, subject name and amount. It is started before the
        // dialog shows and is not awaited.
        CoroutineScope(Dispatchers.IO).launch(block = TopicsActivityShowCheckOutDialogClosure2x1(subjectname, this@TopicsActivity, customLayout, amount))
        customLayout.findViewById<Button>(R.id.paynow).setOnClickListener {
            val progressDialog = ProgressDialog(this@TopicsActivity)
            progressDialog.setTitle("Tafa Checkout")
            progressDialog.setMessage("Processing Payment...")
            progressDialog.show()
            // The amount is cut to whole units, so 99.9 becomes 99, not 100. The phone number is
            // the trimmed text of the mpesanumber field, read at tap time.
            val payment = CheckOutSubject(amount.toInt(), mytext(this@TopicsActivity, customLayout.findViewById(R.id.mpesanumber)),
                subjectid, formid, sessionManager().userId)
            // An empty invoice id closes both dialogs without a message. Otherwise both dialogs
            // are passed to checkInvoice along with the id.
            CoroutineScope(Dispatchers.Main).launch {
                val invoiceId = myViewModel(this@TopicsActivity).checkoutSubject(payment)
                if (invoiceId != "") checkInvoice(progressDialog, alertDialog, invoiceId) else {
                    progressDialog.dismiss()
                    alertDialog.dismiss()
                }
            }
        }
        // The dialog is shown only after the pay button's listener is set, so the first tap is
        // already handled.
        alertDialog.show()
    }
}
