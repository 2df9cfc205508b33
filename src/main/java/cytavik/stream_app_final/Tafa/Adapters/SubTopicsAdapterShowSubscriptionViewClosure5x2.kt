/*
 * Switches to Dispatchers.Main and runs SubTopicsAdapterShowSubscriptionViewClosure5x2x1 there as
 * the withContext block. It passes on all seven captured values unchanged.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.AlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every constructor value is only forwarded to the next step. None is read here.
 */
internal class SubTopicsAdapterShowSubscriptionViewClosure5x2(
    private val adapter: SubTopicsAdapter,
    private val subunitamount: Double,
    private val mpesanumber: String,
    private val unitid: String,
    private val userid: String,
    private val mydialog: AlertDialog,
    private val subunitname: String
) : suspend (CoroutineScope) -> Unit {

    // Hands the subscription step over to the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(
            Dispatchers.Main,
            SubTopicsAdapterShowSubscriptionViewClosure5x2x1(
                adapter,
                subunitamount,
                mpesanumber,
                unitid,
                userid,
                mydialog,
                subunitname
            )
        )
    }
}
