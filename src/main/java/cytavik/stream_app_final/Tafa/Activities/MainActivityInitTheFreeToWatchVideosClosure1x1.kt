/*
 * Attaches an already-built SubjectFreeAdapter to the activity's free-to-watch RecyclerView when
 * run as a suspending block.
 */
package cytavik.stream_app_final.Tafa.Activities

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.SubjectFreeAdapter

internal class MainActivityInitTheFreeToWatchVideosClosure1x1(
    private val activity: MainActivity,
    private val subjectFreeToWatchAdapter: SubjectFreeAdapter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Android views may only be touched on the main thread, and the view must already be in
        // the activity's current layout.
        activity.findViewById<RecyclerView>(R.id.subjectFreeRecyclerView).adapter = subjectFreeToWatchAdapter
    }
}
