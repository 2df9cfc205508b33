/*
 * Shows the outcome of a subtitle search in a message view and the results adapter. An error makes
 * the message view visible and gives it a localized text for the error kind. Results hide the
 * message view and pass the cues to the adapter. The strings are looked up through the player
 * view's context.
 */
package com.ralronia.aegis.ui.view

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

class SubtitleSearchCallback(
    private val mSearchTextView: AppCompatTextView,
    private val mSearchAdapter: SubtitleSearchAdapter,
    private val playerView: VdoPlayerControlView
) :
    SubtitleSearchListener {
    override fun onError(error: SubtitleSearchListener.Error?) {
        mSearchTextView.visibility = View.VISIBLE
        // A null error, or any kind not listed here, clears the text but leaves the message view
        // visible.
        when (error) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> mSearchTextView.text =
                playerView.context.getString(R.string.vdo_caption_not_selected)

            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> mSearchTextView.text =
                playerView.context.getString(R.string.vdo_unable_to_parse_caption_file)

            SubtitleSearchListener.Error.INVALID_FILE_URL -> mSearchTextView.text =
                playerView.context.getString(R.string.vdo_invalid_file_url)

            SubtitleSearchListener.Error.NETWORK_ERROR -> mSearchTextView.text =
                playerView.context.getString(R.string.vdo_network_error)

            else -> mSearchTextView.text = ""
        }
    }

    override fun onResult(searchResults: List<SubtitleCue>?) {
        mSearchTextView.visibility = View.GONE
        // A null result list is passed to the adapter unchanged.
        mSearchAdapter.setCues(searchResults)
    }
}
