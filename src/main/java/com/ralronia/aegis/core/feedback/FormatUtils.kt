/*
 * Formats playback times and file sizes for display, maps player setting names to icon and label
 * resources, and drives the about and feedback dialogs. Feedback flows from showFeedbackDialog
 * through buildReportJson, which joins the report classes into a JSON string, to postReportAsync.
 * postReportAsync hands sendReport to a short-lived background thread that posts the JSON and logs
 * the reply read by readResponseBody. Each dialog keeps its own state in its listeners, and
 * nothing else is shared between calls.
 */
package com.ralronia.aegis.core.feedback

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.BuildConfig
import com.ralronia.aegis.R
import com.ralronia.aegis.core.sheet.ReportOptions
import com.ralronia.aegis.core.util.VdoUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

internal object FormatUtils {
    /**
     * Builds "HH:MM:SS" when there is at least one hour and "MM:SS" otherwise, dropping leftover
     * milliseconds. For example, 3725000 ms is 3725 s: 1 hour, (3725 - 3600) / 60 = 2 minutes and
     * 5 seconds, giving "01:02:05". 65000 ms gives "01:05".
     */
    fun formatDuration(timeInMilliSeconds: Int): String {
        val totalSeconds = timeInMilliSeconds / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds - (hours * 60 * 60)) / 60
        val seconds = totalSeconds - ((hours * 60 * 60) + (minutes * 60))
        var time = ""
        time += if (hours > 0) (if (hours < 10) "0$hours" else hours.toString()) + ":" else ""
        time += (if (minutes > 0) (if (minutes < 10) "0$minutes" else minutes.toString()) + ":" else "00" + ":")
        time += if (seconds < 10) "0$seconds" else seconds
        return time
    }

    /**
     * Returns the drawable for a setting name, or 0 when nothing matches. Each test asks whether
     * the name is a substring of the literal, and the first match wins. So "caption" gets the
     * captions icon even though it is also part of "captionSearch", and "spe" matches speed.
     */
    fun iconForSetting(settingName: String): Int {
        if ("captions".contains(settingName)) {
            return R.drawable.ic_outline_closed_caption_off_24
        }
        if ("aboutPlayer".contains(settingName)) {
            return R.drawable.ic_about
        }
        if ("speed".contains(settingName)) {
            return R.drawable.ic_video_speed
        }
        if ("quality".contains(settingName)) {
            return R.drawable.ic_outline_high_quality_24
        }
        if ("chapters".contains(settingName)) {
            return R.drawable.ic_chapters
        }
        if ("clearOfflineVideos".contains(settingName)) {
            return R.drawable.ic_outline_delete_forever_24
        }
        if ("feedback".contains(settingName)) {
            return R.drawable.ic_feedabck
        }
        if ("captionSearch".contains(settingName)) {
            return R.drawable.ic_caption_search
        }
        if ("saveOffline".contains(settingName)) {
            return R.drawable.ic_outline_save_offline_24
        }
        return 0
    }

    /**
     * Uses the same substring tests in the same order as iconForSetting, so a name gets the label
     * that pairs with its icon; with no match it falls back to R.string.vdo_nothing.
     */
    fun labelForSetting(settingName: String): Int {
        if ("captions".contains(settingName)) {
            return R.string.vdo_captions
        }
        if ("aboutPlayer".contains(settingName)) {
            return R.string.vdo_about_player
        }
        if ("speed".contains(settingName)) {
            return R.string.vdo_video_speed
        }
        if ("quality".contains(settingName)) {
            return R.string.vdo_video_quality
        }
        if ("chapters".contains(settingName)) {
            return R.string.vdo_chapters
        }
        if ("clearOfflineVideos".contains(settingName)) {
            return R.string.vdo_clear_offline_videos
        }
        if ("feedback".contains(settingName)) {
            return R.string.vdo_feedback
        }
        if ("captionSearch".contains(settingName)) {
            return R.string.vdo_caption_search
        }
        if ("saveOffline".contains(settingName)) {
            return R.string.vdo_save_offline
        }
        return R.string.vdo_nothing
    }

    /**
     * Returns the index of the value nearest to comp; the array must be non-empty because index 0
     * is read first. With [0.5, 1.0, 1.5] and comp 1.2 the distances are 0.7, 0.2 and 0.3, so the
     * result is 1.
     */
    @JvmStatic
    fun indexOfClosest(refArray: FloatArray, comp: Float): Int {
        var minDiff = abs(refArray[0] - comp)
        var minIndex = 0
        for (i in 1 until refArray.size) {
            val absDiff = abs(refArray[i] - comp)
            // Strict less-than keeps the earlier index on a tie, so comp 0.75 against 0.5 and 1.0
            // returns 0.
            if (absDiff < minDiff) {
                minDiff = absDiff
                minIndex = i
            }
        }
        return minIndex
    }

    fun showAboutDialog(context: Context) {
        val aboutDialog = BottomSheetDialog(context, R.style.NoBackgroundDialogTheme)
        aboutDialog.setContentView(R.layout.vdo_about_player_dialog_view)
        val closeButton = aboutDialog.findViewById<ImageView?>(R.id.iv_close)
        val tvVersion = aboutDialog.findViewById<AppCompatTextView?>(R.id.tvVersion)
        if (closeButton != null) {
            closeButton.setOnClickListener { aboutDialog.dismiss() }
        }
        if (tvVersion != null) {
            tvVersion.text = BuildConfig.VDO_VERSION_NAME
        }
        // The sheet container is looked up in the show listener because it is attached only once
        // the dialog shows; setting STATE_EXPANDED there opens the sheet at full height.
        aboutDialog.setOnShowListener {
            val bottomSheet =
                aboutDialog.findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)
            val bottomSheetBehavior: BottomSheetBehavior<FrameLayout> =
                BottomSheetBehavior.from(
                    bottomSheet!!
                )
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
        aboutDialog.show()
    }

    /**
     * Stacks a reason picker over a two-line text box in an alert dialog. Submit turns the picked
     * reason, typed text, mOtp and mPlaybackInfo into a JSON report and posts it in the
     * background; Discard only closes the dialog.
     */
    fun showFeedbackDialog(
        context: Context,
        mOtp: String,
        mPlaybackInfo: String
    ) {
        // Index into ReportOptions.reasonIds, updated by the picker listener; it stays 0, the
        // first reason, if the wheel is never moved.
        var mCause = 0
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val param =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        param.setMargins(50, 0, 50, 0)
        val paramNumberPicker =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                400
            )
        paramNumberPicker.setMargins(50, 0, 50, 0)
        val mNumberPicker = NumberPicker(context)
        mNumberPicker.setLayoutParams(paramNumberPicker)
        mNumberPicker.setMaxValue((ReportOptions.reasonIds.size - 1))
        mNumberPicker.setMinValue(0)
        val reasonIds = ReportOptions.reasonIds
        val values = ArrayList<String?>(reasonIds.size)
        var index = 0
        val len = reasonIds.size
        while (index < len) {
            values.add(context.getString(reasonIds[index]))
            ++index
        }
        mNumberPicker.setDisplayedValues(values.toTypedArray())
        mNumberPicker.setWrapSelectorWheel(true)
        mNumberPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener { _: NumberPicker?, _: Int, newVal: Int -> mCause = newVal })
        val input = EditText(context)
        input.setLayoutParams(param)
        input.setBackgroundResource(R.drawable.input_box_bg)
        input.setTextSize(16f)
        input.setHint(context.getResources().getString(R.string.vdo_enter_your_feedback))
        input.setMaxLines(2)
        layout.addView(mNumberPicker)
        layout.addView(input)
        AlertDialog.Builder(context)
            .setPositiveButton(
                R.string.vdo_submit,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    val selectedCause = context.getString(ReportOptions.reasonIds[mCause])
                    // The report is posted without waiting, and the dialog closes straight after,
                    // so the user sees no result.
                    postReportAsync(
                        buildReportJson(
                            selectedCause,
                            input.getText().toString(),
                            mOtp,
                            mPlaybackInfo
                        )
                    )
                    dialog!!.dismiss()
                })
            .setNegativeButton(
                R.string.vdo_discard,
                DialogInterface.OnClickListener({ dialog, which -> dialog!!.dismiss() })
            )
            .setView(layout)
            .setTitle(R.string.vdo_feedback_about_player)
            .setIcon(R.drawable.logo_thumb)
            .show()
    }

    /**
     * Nests ReportDetails and TrackingInfo in a ReportPayload and returns the text from their
     * toString overrides. mPlaybackInfo fills both videoID and the tracking playbackInfo field.
     */
    private fun buildReportJson(
        selectedCause: String,
        feedbackMessage: String,
        mOtp: String,
        mPlaybackInfo: String
    ): String {
        val trackingInfo = TrackingInfo(mOtp, mPlaybackInfo)
        val reportDetails = ReportDetails(selectedCause, feedbackMessage)
        val reportPayload = ReportPayload(mPlaybackInfo, trackingInfo, reportDetails)
        return reportPayload.toString()
    }

    /**
     * Runs sendReport on a new HandlerThread for each call, keeping network work off the caller's
     * thread.
     */
    private fun postReportAsync(json: String?) {
        val handlerThread: HandlerThread = HandlerThread("DefaultRH:NetworkThread")
        handlerThread.start()
        val networkHandler: Handler =
            Handler(handlerThread.getLooper(), Handler.Callback { _: Message ->
                try {
                    this.sendReport(json)
                } catch (e: IOException) {
                    Log.e("Utils", "Report $e") // no network or no server: the report is dropped
                    true
                }
            })
        networkHandler.sendEmptyMessage(0)
        // quitSafely lets the message already queued by sendEmptyMessage run before the looper
        // stops, so the thread sends once and then ends.
        handlerThread.quitSafely()
    }

    /**
     * Posts the JSON and blocks in getResponseCode until the server replies, then logs the body.
     * It returns true for any status. IOExceptions from connecting or writing reach the handler
     * callback.
     */
    private fun sendReport(json: String?): Boolean {
        val url: URL
        url = URL(VdoUtils.resolveHost("https://www.feedback-service.example/api/playback/report"))
        val connection = url.openConnection() as HttpURLConnection
        connection.setDoOutput(true)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("Content-Type", "application/json")
        // The body must be fully written and closed before getResponseCode, which sends the
        // request and waits for the reply.
        val wr = OutputStreamWriter(connection.getOutputStream())
        wr.write(json)
        wr.flush()
        wr.close()

        connection.connect()

        val httpResponse: Int = connection.getResponseCode()
        val responseMsg: String? = connection.getResponseMessage()
        try {
            val responseBody = readResponseBody(connection)
            Log.e("Utils", "Response $responseBody")
        } catch (e: IOException) {
            Log.e("Utils", "Response $e")
        }
        return true
    }

    /**
     * Reads from the input stream for a 2xx status and from the error stream otherwise, since
     * getInputStream throws for error statuses. Lines are appended without their breaks, so a
     * multi-line body comes back as one line.
     */
    @Throws(IOException::class)
    private fun readResponseBody(connection: HttpURLConnection): String {
        val responseString = StringBuilder()
        val inputStream: InputStream
        if ((connection.getResponseCode().toString() + "").startsWith("2")) {
            inputStream = BufferedInputStream(connection.getInputStream())
        } else {
            inputStream = BufferedInputStream(connection.getErrorStream())
        }
        // read the response
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line: String?
        while ((reader.readLine().also { line = it }) != null) {
            responseString.append(line)
        }
        inputStream.close()
        return responseString.toString()
    }

    /**
     * Turns a seconds count given as text into "MM:SS", dropping whole hours. For example, "3725"
     * is 62 minutes, wrapped by % 60 to 2, plus 5 seconds, giving "02:05". Null or non-numeric
     * input throws inside the try and yields "00:00".
     */
    fun formatMinutesSeconds(startTime: String?): String {
        return try {
            val startTimeInSeconds = if (startTime != null) startTime.toInt() else null
            val minutes: Any = startTimeInSeconds!! / 60 % 60
            val seconds: Any = startTimeInSeconds % 60
            String.format("%02d:%02d", minutes, seconds)
        } catch (e: Exception) {
            "00:00"
        }
    }

    /**
     * Bytes are bitsPerSec times length / 1000, divided by 8. With 800000 and 60000 that is 800000
     * * 60 / 8 = 6000000 bytes, about 5.72 MB. Integer division makes a length under 1000 give 0
     * and "-", the only case where context may be null.
     */
    fun formatFileSize(context: Context?, bitsPerSec: Int, length: Long): String {
        // size in bytes
        val size = bitsPerSec * (length / 1000) / 8L
        if (size == 0L) return "-"
        val sizeInMb = size / (1024 * 1024f)
        // Sizes under one MB all show the 1 MB string, sizes under 1000 MB show in megabytes, and
        // larger sizes show in gigabytes after dividing by 1024.
        if (sizeInMb < 1.0f) {
            return String.format(context!!.getString(R.string.vdo_size_1_mb, 1))
        } else if (sizeInMb < 1000.0f) {
            return String.format(context!!.getString(R.string.vdo_size_mb, sizeInMb))
        } else {
            return String.format(
                context!!.getString(
                    R.string.vdo_size_gb,
                    (sizeInMb / 1024).toDouble()
                )
            )
        }
    }
}
