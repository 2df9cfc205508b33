/*
 * Gets the form id for the activity's formname by passing a view model from myViewModel to
 * getFormId; the scope argument is not used.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope

import cytavik.stream_app_final.Extensions.getFormId
import cytavik.stream_app_final.Extensions.myViewModel

internal class TopicsActivityInitallFormidClosure2x1(
    private val context: TopicsActivity
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        val viewModel = context.myViewModel(context)
        return context.getFormId(viewModel, context.formname)
    }
}
