/*
 * Holds editable sign-up fields, including both password and confirm_password, all as strings.
 */
package cytavik.stream_app_final.Tafa.Adapters

data class User(
    var email: String,
    var first_name: String,
    var last_name: String,
    var phone : String,
    var password: String,
    var confirm_password: String,
    var county: String,
    var code: String,
    var school: String

)
