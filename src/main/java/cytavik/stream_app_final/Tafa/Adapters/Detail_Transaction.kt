/*
 * Transaction record whose units field holds a list of strings beside id, status and date.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class Detail_Transaction(
    val id: String,
    val status: String,
    val transaction_date: String,
    val units: List<String>
)
