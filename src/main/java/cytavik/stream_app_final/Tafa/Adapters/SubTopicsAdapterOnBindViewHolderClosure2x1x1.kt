/*
 * Ends the wait for an unpaid unit. It closes the progress dialog, then has the adapter show its
 * subscription view with the unit id, subunit name and amount.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope

// An unpaid unit: offers its payment
internal class SubTopicsAdapterOnBindViewHolderClosure2x1x1(
    private val subunitAmount: Double,
    private val adapter: SubTopicsAdapter,
    private val progressDialog: ProgressDialog,
    private val unitId: String,
    private val subunitName: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        progressDialog.dismiss()
        adapter.showSubscriptionView(unitId, subunitName, subunitAmount)
    }
}
