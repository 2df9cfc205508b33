package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * View holding the player's controls
 */
class VdoPlayerControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * A track offered in the track options sheet, with its position in the list
     */
    open class TrackHolder(val track: Any?, val index: Int) {
        override fun toString(): String = track.toString()
    }
}
