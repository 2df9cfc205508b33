package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/**
 * Snapshot of a playback, to resume it with the same position, captions and tracks.
 */
public final class PlaybackState {

    public final VdoInitParams initParams;
    public final long playbackTimeMs;
    /** caption language chosen by the user, "none" if captions were turned off */
    public final String captionsOverride;
    /** selected tracks, if the playback was not adaptive */
    public final Track[] nonAdaptiveSelectedTracks;

    public PlaybackState(VdoInitParams initParams, long playbackTimeMs, String captionsOverride,
                         Track[] nonAdaptiveSelectedTracks) {
        this.initParams = initParams;
        this.playbackTimeMs = playbackTimeMs;
        this.captionsOverride = captionsOverride;
        this.nonAdaptiveSelectedTracks = nonAdaptiveSelectedTracks;
    }
}
