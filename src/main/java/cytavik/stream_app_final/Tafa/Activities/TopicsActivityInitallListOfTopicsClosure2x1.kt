/*
 * Fetches the topic list for the activity's subject under the given form id through the view model
 * from myViewModel.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Tafa.Adapters.Topics

internal class TopicsActivityInitallListOfTopicsClosure2x1(
    private val context: TopicsActivity,
    private val formid: Deferred<String>
) : suspend (CoroutineScope) -> Topics {

    override suspend fun invoke(scope: CoroutineScope): Topics {
        val viewModel = context.myViewModel(context)
        // Awaiting formid first means the topic fetch waits for the form id lookup to finish,
        // whichever coroutine produces it.
        return viewModel.fetchTopicList(formid.await(), context.subjectid)
    }
}
