/*
 * Named list type whose elements are FormAmountItem, inheriting every ArrayList operation.
 */
package cytavik.stream_app_final.Tafa.Adapters

class FormAmount : ArrayList<FormAmountItem>()
