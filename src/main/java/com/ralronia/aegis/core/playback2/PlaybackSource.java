package com.ralronia.aegis.core.playback2;

import android.view.SurfaceView;

/**
 * Where a player shows the video.
 */
public final class PlaybackSource {

    public final SurfaceView url;

    public PlaybackSource(SurfaceView url) {
        this.url = url;
    }
}
