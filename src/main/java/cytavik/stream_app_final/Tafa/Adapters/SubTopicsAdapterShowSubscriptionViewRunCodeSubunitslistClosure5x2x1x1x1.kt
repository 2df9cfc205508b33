package cytavik.stream_app_final.Tafa.Adapters

import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.Extensions.myViewModel

// Fetches the videos of the given unit through the activity's view model.
internal class SubTopicsAdapterShowSubscriptionViewRunCodeSubunitslistClosure5x2x1x1x1(
    private val adapter: SubTopicsAdapter,
    private val unitId: String
) : suspend (CoroutineScope) -> Videosperunitname? {

    override suspend fun invoke(scope: CoroutineScope): Videosperunitname? {
        // The view model is looked up on each call through the adapter's activity.
        val model = adapter.activity.myViewModel(adapter.activity)
        // A null result is passed straight to the caller.
        return model.fetchvideosperunitname(unitId)
    }
}
