/*
 * Runs an M-Pesa checkout for one unit as a suspend block that is given a CoroutineScope. It shows
 * a progress dialog, asks the view model for an invoice, and polls that invoice's status on the
 * main dispatcher. A paid invoice closes both dialogs, finishes the activity, loads the subunits
 * through another closure and hands them to the adapter's showUnitVideos. Every path that ends the
 * checkout dismisses the progress dialog and also myDialog if it is still showing.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.AlertDialog
import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Extensions.showAlertDialog
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi

/**
 * subunitAmount is sent as an Int, so any fraction is dropped: 49.9 is charged as 49.
 */
class SubTopicsAdapterShowSubscriptionViewClosure5x2x1(val adapter: SubTopicsAdapter,
                               private val subunitAmount: Double,
                               private val mpesaNumber: String,
                               private val unitId: String,
                               private val userId: String,
                               private val myDialog: AlertDialog,
                               private val subunitName: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        val dialog = ProgressDialog(adapter.activity)
        dialog.setTitle("Tafa Checkout")
        dialog.setMessage("Processing Payment...")

        makeLongToast(
            adapter.activity,
            "You will receive an M-pesa Prompt Shortly"
        )

        dialog.show()

        // checkoutUnit suspends until the checkout request returns an invoice id; an empty id
        // means there is no invoice to poll.
        val myModel = adapter.activity.myViewModel(adapter.activity)
        val invoiceId = myModel.checkoutUnit(
            CheckOutUnit(
                subunitAmount.toInt(),
                mpesaNumber,
                unitId,
                userId
            )
        )
        // With no invoice id, polling is skipped and only the dialogs are closed.
        if (invoiceId != ""){
            withContext(Dispatchers.Main){

                // paid works as a stop flag: failure and cancel paths set it to true as well, so
                // polling ends on any final status.
                var paid = false

                // Polls the invoice status until it is paid, cancelled or fails
                suspend fun runCode() : Unit {

                    // Each call makes one status request, and when the status is still pending it
                    // calls itself again. An exception in any round ends the loop.
                    try {
                        val myApi = MyApi()
                        val response = myApi.checkInvoiceStatus(invoiceId)
                        if (response.code() == 200){
                            val statusResponse = response.body()
                            val status = statusResponse?.details?.status

                            // Kotlin's nullable equals makes a null status compare as not equal,
                            // so a missing body or details falls into the final else and is
                            // treated as a failure.
                            if (status.equals("PAID")){
                                paid = true
                                dialog.dismiss()
                                /**
                                 *  Payment was Successful
                                 *
                                 * **/

                                makeLongToast(
                                    adapter.activity,
                                    "Payment was Successful"
                                )

                                // Dismiss Dialog and Proceed
                                if (myDialog.isShowing){
                                    myDialog.dismiss()
                                }


                                // Now Go Back a screen and load the units
                                val subunitslist = async(
                                    block = SubTopicsAdapterShowSubscriptionViewRunCodeSubunitslistClosure5x2x1x1x1(adapter, unitId)
                                )

                                // The activity is finished before the subunit list is awaited. The
                                // async job runs in the withContext scope, so the await waits
                                // until the list is loaded.
                                adapter.activity.finish()
                                val unitsArray = subunitslist.await()

                                // The progress dialog passed here has already been dismissed
                                // above.
                                adapter.showUnitVideos(
                                    unitId,unitsArray,dialog, subunitName
                                )

                            }else if (status.equals("PENDING")){

                            }else{
                                // failed, expired or no status: the payment is over
                                showAlertDialog(adapter.activity, "Payment Failed")
                                paid = true
                                dialog.dismiss()
                                if (myDialog.isShowing){
                                    myDialog.dismiss()
                                }
                            }

                        }else if (response.code() == 400){
                            // An HTTP 400 from the status check is reported as a cancelled
                            // payment.
                            showAlertDialog(
                                adapter.activity,
                                "Payment Cancelled"
                            )
                            paid = true
                            dialog.dismiss()
                            if (myDialog.isShowing){
                                myDialog.dismiss()
                            }
                        }else{
                            // Any other status code shows the response object's text in the alert.
                            showAlertDialog(
                                adapter.activity,
                                "Payment $response"
                            )
                            paid = true
                            dialog.dismiss()

                            if (myDialog.isShowing){
                                myDialog.dismiss()
                            }
                        }

                        // PENDING is the only outcome that leaves paid false. The next request is
                        // sent as soon as this one returns, with no wait, and each round adds one
                        // more nested call.
                        if (!paid){
                            // Call this Function Again
                            runCode()
                        }


                    } catch (ex: Exception) {

                        // Errors are shown as a toast with the exception text, and polling stops
                        // because this branch does not call runCode again.
                        makeLongToast(
                            adapter.activity,
                            ex.toString()
                        )
                        dialog.dismiss()

                        if (myDialog.isShowing){
                            myDialog.dismiss()
                        }

                    }
                }

                // This outer catch only handles exceptions that escape runCode's own handler, such
                // as one thrown while reporting an earlier error.
                try {
                    runCode()
                } catch (ex: Exception) {

                    makeLongToast(
                        adapter.activity,
                        ex.toString()
                    )
                    dialog.dismiss()

                    if (myDialog.isShowing){
                        myDialog.dismiss()
                    }

                }
            }
        }else {
            // A failed checkout shows no message here; it only closes the dialogs.
            dialog.dismiss()
            if (myDialog.isShowing) {
                myDialog.dismiss()
            }
        }

    }

}
