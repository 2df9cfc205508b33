/*
 * A subject's plan: amount, period and subject, each possibly null.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class SubjectPlanList(
    val amount: String?,
    val period: String?,
    val subject: String?
)
