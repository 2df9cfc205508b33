/*
 * Wraps a single LoginResponse in a mutable details property.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class theResponse(
    var details:LoginResponse
)
