/*
 * Reports a thrown network error by closing a showing progress dialog, then logging and toasting
 * the throwable's message, which prints as "null" when absent.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.util.Log

import dmax.dialog.SpotsDialog

import cytavik.stream_app_final.Extensions.makeLongToast

fun showNetworkFailure(
    model: ViewModel,
    dialog: SpotsDialog?,
    e: Throwable,
) {
    when {
        dialog != null && dialog.isShowing -> dialog.dismiss()
    }
    Log.d( "----------", "networkResponseFailure: KERROR - ${e.message}" )
    makeLongToast( model.activity, "Error! ${e.message}" )
}
