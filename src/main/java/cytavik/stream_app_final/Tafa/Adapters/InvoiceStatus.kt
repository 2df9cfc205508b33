/*
 * Wraps an invoice's callBackDetails, which may be null.
 */
package cytavik.stream_app_final.Tafa.Adapters

class InvoiceStatus(val details: callBackDetails?)
