/*
 * Wraps a single fetchFormId call on the given activity, with argument "2", as a suspending
 * function value.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import cytavik.stream_app_final.Extensions.fetchFormId

/**
 * Its type lets it serve where a suspending CoroutineScope block is expected.
 */
internal class MainActivityCallTheFormIdsTwoidClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return activity.fetchFormId("2")
    }
}
