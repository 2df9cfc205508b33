/*
 * Wraps the list of transaction details in one object.
 */
package cytavik.stream_app_final.Tafa.Adapters

class Transactions(val details: List<Detail_Transaction>)
