package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope

// Nothing to continue watching: the card stays hidden
internal class YourVideosContinueWatchingInitClosure1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
