/*
 * Immutable checkout record with form and user; unlike the other checkout records, amount is a
 * String here.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class CheckoutForm(
    val amount: String,
    val phone_number: String,
    val form: String,
    val user: String
)
