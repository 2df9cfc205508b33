/*
 * Polls a payment invoice's status through MyApi and closes the checkout UI once a final answer
 * arrives. checkInvoice starts runInvoiceCode with a finished flag set to false. Every outcome
 * except a PENDING status sets the flag, dismisses both dialogs and reports the result. PENDING
 * leaves the flag false, so runInvoiceCode calls itself again. An exception in either function
 * ends polling with a toast and dismisses the dialogs.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.app.AlertDialog
import android.app.ProgressDialog
import java.util.concurrent.atomic.AtomicReference
import cytavik.stream_app_final.Extensions.goToActivity
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.showAlertDialog
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi

suspend fun TopicsActivity.checkInvoice(progressDialog: ProgressDialog, alertDialog: AlertDialog, invoiceId: String){
    try {
        // The same AtomicReference is passed to every recursive call, so any branch that sets it
        // to true stops the chain.
        runInvoiceCode(invoiceId, AtomicReference<Boolean?>(false), progressDialog, alertDialog, this)
    } catch (e: Exception) {
        this.makeLongToast(e.toString())
        progressDialog.dismiss()
        if (alertDialog.isShowing) {
            alertDialog.dismiss()
        }
    }
}

// Keeps querying the invoice status until the payment is settled, cancelled or fails
private suspend fun runInvoiceCode(invoiceId: String, finished: AtomicReference<Boolean?>, progress: ProgressDialog, alert: AlertDialog, activity: TopicsActivity) {
    try{
        val api = MyApi()
        val resp = api.checkInvoiceStatus(invoiceId)
        if (resp.code() == 200) {
            val reply = resp.body()
            // A null body or null details falls to the else branch, so a 200 reply with no status
            // counts as a failure.
            when(reply?.details?.status){
                "PAID" -> {
                    finished.set(true)
                    progress.dismiss()
                    if (alert.isShowing) {
                        alert.dismiss()
                    }
                    activity.makeLongToast("Payment was Successful")
                    activity.goToActivity(activity, MainActivity::class.java)
                }
                "PENDING" -> {
                    Unit
                }
                else -> { // failed, expired or no status: the payment is over
                    activity.showAlertDialog("Payment Failed")
                    finished.set(true)
                    progress.dismiss()
                    if (alert.isShowing) {
                        alert.dismiss()
                    }
                }
            }
        } else if (resp.code() == 400) {
            activity.showAlertDialog("Payment Cancelled")
            finished.set(true)
            progress.dismiss()
            if (alert.isShowing) {
                alert.dismiss()
            }
        } else {
            // Any other code, for example 500, shows the whole response text and ends polling.
            activity.showAlertDialog("Payment $resp")
            finished.set(true)
            progress.dismiss()
            if (alert.isShowing) {
                alert.dismiss()
            }
        }
        // Only the PENDING branch gets here with the flag still false, and the next query starts
        // at once, with no wait.
        if (finished.get() != true) {
            runInvoiceCode(invoiceId, finished, progress, alert, activity)
        }
    }catch (e: Exception){
        activity.makeLongToast(e.toString())
        progress.dismiss()

        if (alert.isShowing) {
            alert.dismiss()
        }
    }
}
