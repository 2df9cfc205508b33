package cytavik.stream_app_final.Extensions

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity
import cytavik.stream_app_final.Tafa.Shared.SessionManager
import cytavik.stream_app_final.Tafa.Shared.ViewModel

// Each value of an extension function type is called both ways: `context.makeLongToast(text)` and
// `makeLongToast(context, text)`

// Opens the screen in place of the app's open ones
val goToActivity: Context.(Activity, Class<*>) -> Unit = { activity, screen ->
    startActivity(Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    activity.finish()
}

// Opens the screen over the current one
val goToActivity_Unfinished: Context.(Activity, Class<*>) -> Unit = { activity, screen ->
    activity.startActivity(Intent(this, screen))
}

// Created at once, so that its message can be set before it shows
fun myDialog(context: Context) = SpotsDialog(context).apply { create() }

val myViewModel: Context.(Activity) -> ViewModel = { activity -> ViewModel(activity) }

fun mytext(context: Context, field: EditText) = field.text.toString().trim()

// Marks each empty field; true when all are filled
fun validated(context: Context, fields: List<EditText>): Boolean {
    val empty = fields.filter { mytext(context, it).isEmpty() }
    empty.forEach { it.error = context.getString(R.string.field_required) }
    return empty.isEmpty()
}

val makeLongToast: Context.(String) -> Unit = { message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show() }

val showAlertDialog: Activity.(String) -> Unit = { message ->
    AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show()
}

fun Context.sessionManager() = SessionManager(this)

// The backend's id of the form with this name, "" when there is none
suspend fun Activity.getFormId(viewModel: ViewModel, formname: String) =
    viewModel.getForms().firstOrNull { it.name == formname }?.id ?: ""

suspend fun Activity.fetchFormId(form: String) = getFormId(myViewModel(this), "Form $form")

fun Activity.populateSpinner(spinner: Spinner, items: List<String>) {
    spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
}

// Asks the backend for a fresh playback OTP and opens the video with it
fun Activity.playVideos(videoId: String, videoLabel: String) {
    CoroutineScope(Dispatchers.IO).launch {
        val info = myViewModel(this@playVideos).getPlaybackInfo(videoId)
        if (info.otp != "") withContext(Dispatchers.Main) {
            startActivity(Intent(this@playVideos, VideoViewerActivity::class.java)
                .putExtra("otp", info.otp).putExtra("playbackinfo", info.playbackInfo))
        }
    }
}
