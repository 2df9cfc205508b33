/*
 * Wraps a single version string in one object.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class VersionDetails(val version: String)
