/*
 * Asks the view model whether the activity's subject is subscribed under the given form id, and
 * returns that flag.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import cytavik.stream_app_final.Extensions.myViewModel

internal class TopicsActivityInitallIsSubjectSubscribedClosure2x1(
    private val context: TopicsActivity,
    private val formid: Deferred<String>
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val viewModel = context.myViewModel(context)
        // Suspends until formid completes, so the subscription query never runs without a form id.
        return viewModel.isSubjectsubscribed(formid.await(), context.subjectid)
    }
}
