/*
 * Attaches an already-built TrendingVideoAdapter to the activity's trending RecyclerView when run
 * as a suspending block.
 */
package cytavik.stream_app_final.Tafa.Activities

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoAdapter

internal class MainActivityInitTrendingVideosClosure1x1(
    private val activity: MainActivity,
    private val trendingVideoAdapter: TrendingVideoAdapter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs against the activity's current layout, so the view must already exist there, and it
        // must run on the main thread.
        activity.findViewById<RecyclerView>(R.id.trendingvideosRecyclerView).adapter = trendingVideoAdapter
    }
}
