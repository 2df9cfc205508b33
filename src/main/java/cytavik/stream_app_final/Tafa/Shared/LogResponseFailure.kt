/*
 * Reports a failure string by closing a progress dialog that is showing, showing the text in an
 * alert, then logging it at debug level.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.util.Log

import dmax.dialog.SpotsDialog

import cytavik.stream_app_final.Extensions.showAlertDialog

fun logResponseFailure(
    model: ViewModel,
    dialog : SpotsDialog?,
    responseString: String,
)= responseString.let { error ->
    when  {
        dialog != null && dialog.isShowing -> dialog.dismiss()
    }
    model.activity.showAlertDialog( error )
    Log.d( "----------", "networkResponseFailure: KERROR - $error" )
}
