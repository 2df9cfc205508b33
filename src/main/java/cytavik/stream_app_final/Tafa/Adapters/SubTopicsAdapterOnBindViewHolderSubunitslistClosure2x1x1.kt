/*
 * A coroutine block that returns the unit's videos from fetchvideosperunitname of the view model
 * built for the adapter's activity. Its result, null included, passes straight through.
 */
package cytavik.stream_app_final.Tafa.Adapters

import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.Extensions.myViewModel

// Fetches the videos of a paid unit
internal class SubTopicsAdapterOnBindViewHolderSubunitslistClosure2x1x1(
    private val adapter: SubTopicsAdapter,
    private val unitId: String
) : suspend (CoroutineScope) -> Videosperunitname? {

    override suspend fun invoke(scope: CoroutineScope): Videosperunitname? {
        return adapter.activity.myViewModel(adapter.activity).fetchvideosperunitname(unitId)
    }
}
