/*
 * Fetches the trending video list from the activity's view model when run as a suspending block.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoDetail

internal class MainActivityInitTrendingVideosTrendingVideoListClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> List<TrendingVideoDetail> {
    /**
     * Being suspend, it can only be called from a coroutine or another suspend function.
     */
    override suspend fun invoke(scope: CoroutineScope): List<TrendingVideoDetail> {
        val viewModel = activity.myViewModel(activity)
        return viewModel.getTrendingVideos()
    }
}
