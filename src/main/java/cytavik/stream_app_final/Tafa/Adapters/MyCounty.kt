/*
 * Wraps a nullable list of Properties, each holding only a name.
 */
package cytavik.stream_app_final.Tafa.Adapters

class MyCounty(val details: List<Properties>?)
