/*
 * Holds version details, which may be null, so callers must check before use.
 */
package cytavik.stream_app_final.Tafa.Adapters

class AppVersion(val details: VersionDetails?)
