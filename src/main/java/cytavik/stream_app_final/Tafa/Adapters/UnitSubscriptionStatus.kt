/*
 * Wraps a subscription status reply carried in a single details string.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class UnitSubscriptionStatus(
    val details: String
)
