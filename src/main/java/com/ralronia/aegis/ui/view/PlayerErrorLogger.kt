/*
 * Listens to a player and prints the stack trace of every playback error it reports.
 */
package com.ralronia.aegis.ui.view

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class PlayerErrorLogger : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        error.printStackTrace()
    }
}
