/*
 * Immutable checkout record pairing an Int amount and phone number with topic and user.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class CheckOutTopic(
    val amount: Int,
    val phone_number: String,
    val topic: String,
    val user: String
)
