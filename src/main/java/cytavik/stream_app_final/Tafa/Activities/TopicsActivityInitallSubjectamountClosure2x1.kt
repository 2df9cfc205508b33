/*
 * Suspending function object that waits for the deferred form id. It then asks the activity's view
 * model for the subject plan list matching that form and the activity's current subjectid.
 */
package cytavik.stream_app_final.Tafa.Activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import cytavik.stream_app_final.Extensions.myViewModel
import cytavik.stream_app_final.Tafa.Adapters.SubjectPlanList

internal class TopicsActivityInitallSubjectamountClosure2x1(
    private val activity: TopicsActivity,
    private val formid: Deferred<String>
) : suspend (CoroutineScope) -> SubjectPlanList {

    override suspend fun invoke(scope: CoroutineScope): SubjectPlanList {
        val model = activity.myViewModel(activity)
        return model.getsubjectplanlist(formid.await(), activity.subjectid)
    }
}
