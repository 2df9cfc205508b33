/*
 * Runs the M-Pesa checkout for a topic on the main dispatcher. It shows a progress dialog, asks
 * the view model for an invoice id and then checks that invoice's status until it reaches an
 * outcome. Paid, failed, cancelled, any other HTTP code and any exception each close the progress
 * dialog and the caller's dialog mydialog. Only a paid invoice navigates to MainActivity. The
 * local isDone flag, set by the outcome branches, decides whether another status check follows.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.AlertDialog
import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.goToActivity
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.showAlertDialog
import cytavik.stream_app_final.Tafa.Activities.MainActivity
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi
import cytavik.stream_app_final.Tafa.Shared.ViewModel

internal class TopicsAdapterShowMpesaDialogClosure4x2(
    private val adapter: TopicsAdapter,
    private val amount: Double,
    private val mpesanumber: String,
    private val topicId: String,
    private val userid: String,
    private val mydialog: AlertDialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main)
        {
            val dialog = ProgressDialog(adapter.activity)
            dialog.setTitle("Tafa Checkout")
            dialog.setMessage("Processing Payment...")

            // The toast and the progress dialog appear before checkoutTopic is called, so the user
            // sees feedback while the request runs.
            adapter.activity.makeLongToast("You will receive an M-pesa Prompt Shortly")
            dialog.show()

            val model: ViewModel = adapter.activity.myViewModel(adapter.activity)
            // amount is truncated by toInt, so 150.75 is sent as 150.
            val payment = CheckOutTopic(
                amount = amount.toInt(),
                phone_number = mpesanumber,
                topic = topicId,
                user = userid
            )
            val invoiceId = model.checkoutTopic(payment)
            // With no invoice id there is nothing to check, so the else branch closes both dialogs
            // without any message.
            if (invoiceId != "")
            {
                withContext(Dispatchers.Main){
                    try
                    {
                        // Each final branch sets this flag, and while it stays false the end of
                        // runCode starts another check.
                        var isDone = false

                        // Checks the invoice and checks again until it is paid, cancelled or rejected
                        suspend fun runCode()
                        {
                            try
                            {
                                // Each call fetches the invoice's current status through MyApi,
                                // and the branches below map the HTTP code and status to an
                                // outcome.
                                val response = MyApi.invoke().checkInvoiceStatus(invoiceId)
                                if(response.code() == 200)
                                {
                                    // The null-safe String?.equals returns false for a missing
                                    // body, details or status, so such a reply skips the PAID and
                                    // PENDING branches and ends in the failure branch.
                                    if (response.body()?.details?.status.equals("PAID"))
                                    {
                                        isDone = true

                                        dialog.dismiss()
                                        if(mydialog.isShowing)
                                        {
                                            mydialog.dismiss()
                                        }
                                        adapter.activity.makeLongToast("Payment was Successful")

                                        // This is the only branch that navigates to MainActivity,
                                        // and it runs after both dialogs are closed and the
                                        // success toast is shown.
                                        adapter.activity.goToActivity(adapter.activity, MainActivity::class.java)
                                    }
                                    else if(response.body()?.details?.status.equals("PENDING"))
                                    {

                                    }
                                    else
                                    {
                                        // failed, expired or no status: the payment is over
                                        adapter.activity.showAlertDialog("Payment Failed")
                                        isDone = true
                                        dialog.dismiss()
                                        if(mydialog.isShowing)
                                        {
                                            mydialog.dismiss()
                                        }
                                    }

                                }
                                else if (response.code() == 400)
                                {
                                    // HTTP 400 is treated as a cancelled payment rather than a
                                    // failed one.
                                    adapter.activity.showAlertDialog("Payment Cancelled")

                                    isDone = true

                                    dialog.dismiss()
                                    if(mydialog.isShowing)
                                    {
                                        mydialog.dismiss()
                                    }
                                }
                                else
                                {
                                    // Any other HTTP code ends the checks and shows the response's
                                    // string form in the alert.
                                    adapter.activity.showAlertDialog("Payment $response")
                                    isDone = true
                                    if(mydialog.isShowing)
                                    {
                                        mydialog.dismiss()
                                    }
                                    dialog.dismiss()
                                }

                                // Only a PENDING status reaches this point with isDone still
                                // false, so runCode calls itself and checks again at once, with
                                // each check adding a nested call.
                                if (!isDone)
                                {
                                    runCode()
                                }
                            }
                            catch (e: java.lang.Exception)
                            {
                                // An exception during a check ends the checks, because this catch
                                // closes both dialogs and does not call runCode again.
                                adapter.activity.makeLongToast(e.toString())

                                dialog.dismiss()
                                if(mydialog.isShowing)
                                {
                                    mydialog.dismiss()
                                }
                            }
                        }

                        runCode()
                    }
                    catch (e: java.lang.Exception)
                    {
                        adapter.activity.makeLongToast(e.toString())

                        if(mydialog.isShowing)
                        {
                            mydialog.dismiss()
                        }
                        dialog.dismiss()
                    }
                }
            }
            else{
                if(mydialog.isShowing)
                {
                    mydialog.dismiss()
                }
                dialog.dismiss()
            }
        }
    }
}
