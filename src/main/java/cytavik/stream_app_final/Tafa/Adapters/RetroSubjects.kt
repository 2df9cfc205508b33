/*
 * Wraps a non-null list of Detail items under details.
 */
package cytavik.stream_app_final.Tafa.Adapters

class RetroSubjects(val details: List<Detail>)
