/*
 * Acts as a suspend lambda that branches on a shared paid flag. Unpaid units get a main-thread
 * block built from the amount, adapter, dialog, unit id and name. Paid units have their videos
 * fetched and handed to the adapter.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

// Unpaid units start the payment flow on the main thread; paid ones load and show their videos.
internal class SubTopicsAdapterOnBindViewHolderClosure2x1(
    private val paid: AtomicReference<Boolean?>,
    private val adapter: SubTopicsAdapter,
    private val unitId: String,
    private val progressDialog: ProgressDialog,
    private val subunitName: String,
    private val subunitAmount: Double
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Because the test is `!= true`, a null flag that has not been set yet is treated as
        // unpaid.
        if (paid.get() != true) withContext(Dispatchers.Main, SubTopicsAdapterOnBindViewHolderClosure2x1x1(subunitAmount, adapter, progressDialog, unitId, subunitName)) else {
            // Calling `async` and then `await` at once runs the fetch as a child of scope and
            // suspends until the result arrives.
            val videosPerUnitName =
                scope.async(block = SubTopicsAdapterOnBindViewHolderSubunitslistClosure2x1x1(adapter, unitId)).await()
            adapter.showUnitVideos(unitId, videosPerUnitName, progressDialog, subunitName)
        }
    }
}
