/*
 * Inflates the player's controls and ties them to the player assigned to player, which this view
 * also listens to for playback events. The play button, seek bar, settings button and caption
 * search box each forward to that player. Option sheets report back through onOptionSelected with
 * a sheet type: 1 speed, 2 chapters, 3 tracks, 4 settings. openSetting needs both a player and the
 * init params that onLoading stores. While the user drags, the seeking flag keeps onProgress from
 * moving the thumb.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.feedback.FormatUtils
import com.ralronia.aegis.core.playback.Chapter
import com.ralronia.aegis.core.sheet.ActionCallback
import com.ralronia.aegis.core.sheet.DeleteDownloadsSheet
import com.ralronia.aegis.media.ErrorDescription
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.DownloadRequest
import com.ralronia.aegis.offline.DownloadSelections
import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.VdoPlayer

/**
 * View holding the player's controls
 */
class VdoPlayerControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), VdoPlayer.PlaybackEventListener, ActionCallback {

    /**
     * A track offered in the track options sheet, with its position in the list
     */
    open class TrackHolder(val track: Any?, val index: Int) {
        /**
         * The sheet shows a holder by its track's text; a null track shows as "null".
         */
        override fun toString(): String = track.toString()
    }

    /** the player these controls drive */
    var player: VdoPlayer? = null
        set(value) {
            // The old player is unregistered before the swap so it stops calling back into this
            // view.
            field?.removePlaybackEventListener(this)
            field = value
            value?.addPlaybackEventListener(this)
        }

    private var initParams: VdoInitParams? = null
    private var seeking = false
    private val playPauseButton: ImageButton
    private val seekBar: CustomAppCompatSeekbar
    private val captionSearch: View
    private val searchMessage: AppCompatTextView
    /**
     * Tapping a search result seeks to the cue's start time in milliseconds.
     */
    private val searchAdapter = SubtitleSearchAdapter(context) { cue -> player?.seekTo(cue.startTime) }

    init {
        LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this)
        playPauseButton = findViewById(R.id.vdo_play_pause)
        seekBar = findViewById(R.id.vdo_seekbar)
        captionSearch = findViewById(R.id.vdo_caption_search)
        searchMessage = findViewById(R.id.vdo_search_message)
        // Toggles play and pause; does nothing while no player is set.
        playPauseButton.setOnClickListener { player?.let { it.playWhenReady = !it.playWhenReady } }
        seekBar.setSeekBarChangeListener(object : CustomAppCompatSeekbar.ChapterSeekListener {
            override fun onSeekStart(seekbar: CustomAppCompatSeekbar, progress: Int) {
                seeking = true
            }

            override fun onSeekProgress(seekBar: CustomAppCompatSeekbar, progress: Int, fromUser: Boolean) {}

            override fun onSeekStop(seekbar: CustomAppCompatSeekbar, progress: Int) {
                seeking = false
                // The seek is sent only when the drag ends. Progress is in milliseconds, because
                // onLoaded sets the bar's max to the media duration.
                player?.seekTo(progress.toLong())
            }

            // Losing focus ends the drag without seeking, so progress updates resume.
            override fun onFocusLost() {
                seeking = false
            }
        })
        // settings() dereferences player with !!, so this button requires a player to be set.
        findViewById<View>(R.id.vdo_settings).setOnClickListener { showSheet(4, "0", settings()) }
        findViewById<RecyclerView>(R.id.vdo_search_results).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = searchAdapter
        }
        // Returning true consumes the editor action; results and messages arrive through
        // SubtitleSearchCallback.
        findViewById<EditText>(R.id.vdo_search_query).setOnEditorActionListener { query, _, _ ->
            player?.searchInSelectedSubtitle(query.text.toString(),
                SubtitleSearchCallback(searchMessage, searchAdapter, this))
            true
        }
    }

    /** the settings offered: the controls the player's config enables, then the ones it collapses in settings */
    private fun settings(): ArrayList<String> {
        val config = player!!.playerOptions
        val items = ArrayList<String>()
        if (config.isShowSpeedControl && player!!.isSpeedControlSupported) items.add("speed")
        if (config.isShowQualityControl) items.add("quality")
        if (config.isShowCaptionsControl) items.add("captions")
        if (config.isShowChapters && config.chapters.isNotEmpty()) items.add("chapters")
        if (config.isEnableCaptionSearch) items.add("captionSearch")
        if (config.isEnableSaveOffline) items.addAll(listOf("saveOffline", "clearOfflineVideos"))
        // Collapsed items are appended in their own order, skipping any already present, including
        // repeats among themselves. For example, [speed, quality] with collapseItems [quality,
        // feedback, feedback] gives [speed, quality, feedback].
        config.collapseItems.filterTo(items) { it !in items }
        return items
    }

    private fun showSheet(sheetType: Int, selection: String, list: ArrayList<*>) {
        val sheet = OptionsSheetFragment.newInstance(sheetType, selection, list)
        sheet.setActionCallback(this)
        show(sheet)
    }

    private fun show(dialog: DialogFragment) =
        dialog.show((context as FragmentActivity).supportFragmentManager, null)

    private fun openSetting(setting: String) {
        // Nothing opens until a player is set and onLoading has delivered the params.
        val p = player ?: return
        val params = initParams ?: return
        when (setting) {
            "speed" -> {
                // An empty speed list in the config falls back to DEFAULT_SPEEDS. The sheet's
                // selection is the index indexOfClosest picks for the current speed.
                val speeds = p.playerOptions.playbackSpeeds.map { it.toFloat() }.ifEmpty { DEFAULT_SPEEDS }
                val selected = FormatUtils.indexOfClosest(speeds.toFloatArray(), p.playbackSpeed)
                showSheet(1, selected.toString(), ArrayList(speeds))
            }
            "quality" -> showTracks(Track.SET_ADAPTIVE, Track.TYPE_VIDEO)
            "captions" -> showTracks(Track.DISABLE_CAPTIONS, Track.TYPE_CAPTIONS)
            "chapters" -> showSheet(2, "0", p.playerOptions.chapters)
            "captionSearch" -> captionSearch.visibility = View.VISIBLE
            "saveOffline" -> show(OptionSelectorDialog(p.currentMedia?.mediaId, params.otp, params.playbackInfo) { options, tracks ->
                VdoDownloadManager.getInstance(context)
                    .saveOffline(DownloadRequest.Builder(DownloadSelections(options, tracks)).build())
            })
            "clearOfflineVideos" -> show(DeleteDownloadsSheet().also {
                // Passes the playing media's id to the delete sheet under this key.
                it.arguments = Bundle().apply { putString("current_playing_media_id", p.currentMedia?.mediaId) }
            })
            "aboutPlayer" -> FormatUtils.showAboutDialog(context)
            "feedback" -> FormatUtils.showFeedbackDialog(context, params.otp!!, params.playbackInfo!!)
        }
    }

    /** a sheet of the player's tracks of a type, led by the choice of none (adaptive video, captions off) */
    private fun showTracks(none: Track, type: Int) {
        val p = player!!
        // Position 0 is always the "none" choice (adaptive or captions off); each track's index is
        // its place in this list.
        val holders = arrayListOf(TrackHolder(none, 0))
        for (track in p.availableTracks) {
            if (track.type == type) holders.add(TrackHolder(track, holders.size))
        }
        val selected = p.selectedTracks.firstOrNull { it.type == type }
        // Adaptive video selects position 0. Otherwise the selected track of this type is chosen,
        // and -1 from no match is raised to 0. For example, with captions off no caption is
        // selected, so the DISABLE_CAPTIONS row is chosen.
        val index = if (type == Track.TYPE_VIDEO && p.isAdaptive) 0
        else holders.indexOfFirst { it.track == selected }.coerceAtLeast(0)
        showSheet(3, index.toString(), holders)
    }

    override fun onOptionSelected(defValue: Any?, index: Int, sheetType: Int?) {
        when (sheetType) {
            1 -> player?.playbackSpeed = (defValue as Number).toFloat()
            // The chapter's start time is taken as seconds and scaled to milliseconds: 90 becomes
            // 90000.
            2 -> player?.seekTo((defValue as Chapter).startTime.toLong() * 1000)
            // Picking row 0 passes SET_ADAPTIVE or DISABLE_CAPTIONS as the single selected track.
            3 -> player?.setSelectedTracks(arrayOf((defValue as TrackHolder).track as Track))
            4 -> openSetting(defValue as String)
        }
    }

    override fun onLoading(initParams: VdoInitParams) {
        this.initParams = initParams
    }

    override fun onLoaded(initParams: VdoInitParams) {
        val p = player ?: return
        val duration = p.currentMedia.duration
        // The seek bar's scale is the duration, truncated to int, so it matches the millisecond
        // progress from onProgress.
        seekBar.max = duration.toInt()
        if (p.playerOptions.isShowChapters) seekBar.setChapters(p.playerOptions.chapters, duration)
    }

    override fun onPlayerStateChanged(ready: Boolean, playbackState: Int) {
        playPauseButton.setImageResource(
            if (ready) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    override fun onProgress(millis: Long) {
        // Skipped during a drag so the thumb stays under the user's finger.
        if (!seeking) seekBar.progress = millis.toInt()
    }

    override fun onSeekTo(millis: Long) = onProgress(millis)

    override fun onLoadError(initParams: VdoInitParams, errorDescription: ErrorDescription) {}
    override fun onError(initParams: VdoInitParams, errorDescription: ErrorDescription) {}
    override fun onMediaEnded(initParams: VdoInitParams) {}
    override fun onTracksChanged(availableTracks: Array<Track>, selectedTracks: Array<Track>) {}
    override fun onPlaybackSpeedChanged(speed: Float) {}
    override fun onBufferUpdate(millis: Long) {}

    private companion object {
        /**
         * Used when the player's config lists no playback speeds.
         */
        val DEFAULT_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
