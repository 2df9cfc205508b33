/*
 * Gives a mutable list of TopicsItem its own type by extending ArrayList, adding no members.
 */
package cytavik.stream_app_final.Tafa.Adapters

class Topics : ArrayList<TopicsItem>()
