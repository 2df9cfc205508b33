/*
 * Closes a progress dialog that is showing, then shows the message in an alert on the model's
 * activity.
 */
package cytavik.stream_app_final.Tafa.Shared

import dmax.dialog.SpotsDialog

import cytavik.stream_app_final.Extensions.showAlertDialog

fun showMessageDialog(
    model: ViewModel,
    dialog : SpotsDialog?,
    message: String,
)
{
    when {
        dialog != null && dialog.isShowing -> dialog.dismiss()
    }
    model.activity.showAlertDialog( message )
}
