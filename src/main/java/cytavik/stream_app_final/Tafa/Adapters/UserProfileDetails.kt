/*
 * Wraps profile data in a nullable details field, so callers must handle its absence.
 */
package cytavik.stream_app_final.Tafa.Adapters

class UserProfileDetails(
    val details: Details_UserProfile?
)
