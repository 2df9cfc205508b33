/*
 * Holds a form, id, name and subject, each nullable, so any may be absent.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Detail(
    val form: Form?,
    val id: String?,
    val name: String?,
    val subject: SubUnits?
)
