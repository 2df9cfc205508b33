/*
 * Immutable pair of an invoice string and its status string.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class callBackDetails(val invoice:String,val status:String)
