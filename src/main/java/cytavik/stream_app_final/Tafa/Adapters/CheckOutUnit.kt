/*
 * Immutable checkout record pairing an Int amount and phone number with unit and user.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class CheckOutUnit(
    val amount: Int,
    val phone_number: String,
    val unit: String,
    val user: String
)
