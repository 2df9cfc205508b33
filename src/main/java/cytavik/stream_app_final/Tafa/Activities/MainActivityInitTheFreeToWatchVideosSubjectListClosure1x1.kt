/*
 * Fetches the subject list for the free-to-watch section from the activity's view model when run
 * as a suspending block.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Tafa.Adapters.RetroSubjects

internal class MainActivityInitTheFreeToWatchVideosSubjectListClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> RetroSubjects {
    override suspend fun invoke(scope: CoroutineScope): RetroSubjects {
        // myViewModel is called again on every invocation and not stored.
        val viewModel = activity.myViewModel(activity)
        return viewModel.getSubjects("")
    }
}
