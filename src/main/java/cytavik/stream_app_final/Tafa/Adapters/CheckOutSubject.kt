/*
 * Immutable checkout record pairing an Int amount and phone number with subject, form and user.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class CheckOutSubject(
    val amount: Int,
    val phone_number: String,
    val subject: String,
    val form: String,
    val user: String
)
