package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * Options available for download for the given media.
 */
public class DownloadOptions {

    /**
     * You may construct DownloadOptions objects for offline playback using the following constructor.
     */
    public DownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] availableTracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        // The track array is stored as passed, without copying, so later changes to the caller's
        // array show through here.
        this.availableTracks = availableTracks;
    }

    public final String mediaId;
    public final MediaInfo mediaInfo;
    public final Track[] availableTracks;

}
