/*
 * Builds a new track holder, constructed from null and 0, whose label reads "Default" wherever it
 * is shown as text.
 */
package com.ralronia.aegis.ui.view

/**
 * Creates the default [VdoPlayerControlView.TrackHolder], shown as "Default"
 */
internal object DefaultTrackFactory : () -> VdoPlayerControlView.TrackHolder {
    override fun invoke(): VdoPlayerControlView.TrackHolder =
        object : VdoPlayerControlView.TrackHolder(null, 0) {
            override fun toString(): String = "Default"
        }
}
