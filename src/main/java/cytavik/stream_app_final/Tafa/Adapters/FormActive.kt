/*
 * Wraps one non-null form string; equality and copy come from that single field.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class FormActive(
    val form: String
)
