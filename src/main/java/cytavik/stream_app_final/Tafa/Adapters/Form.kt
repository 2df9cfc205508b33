/*
 * Backend form record; getFormId looks one up by its name.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Form(
    val id: String,
    val name: String
)
