/*
 * Carries what is needed to download one DASH video beyond the base DownloadOptions: per-track
 * URLs parallel to the tracks, raw metadata, manifest and poster URLs, two payload strings,
 * captions, chapters and a trickplay URL.
 */
package com.ralronia.aegis.core.db;

import com.ralronia.aegis.core.playback.Chapter;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.DownloadOptions;

import java.util.List;

public final class ManifestDownloadOptions extends DownloadOptions {

    public final String trickplayUrl;
    /**
     * Index i holds the URL of the track at index i in tracks.
     */
    public final String[] trackUrls;
    public final String metadata;
    public final String manifestUrl;
    public final String posterUrl;
    public final String payload;
    public final String authPayload;
    public final List<VideoMeta.Caption> captions;
    public final List<Chapter> chapters;

    public ManifestDownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] tracks,
                                   String[] trackUrls, String metadata, String manifestUrl,
                                   String posterUrl, String payload, String authPayload,
                                   List<VideoMeta.Caption> captions, List<Chapter> chapters) {
        super(mediaId, mediaInfo, tracks);
        // Arrays and lists are stored as given, so later changes by the caller show through here.
        this.trackUrls = trackUrls;
        this.metadata = metadata;
        this.manifestUrl = manifestUrl;
        this.posterUrl = posterUrl;
        this.payload = payload;
        this.authPayload = authPayload;
        this.captions = captions;
        this.chapters = chapters;

        // The trickplay URL is the same fixed address for every instance, passed through
        // VdoUtils.resolveHost.
        this.trickplayUrl = VdoUtils.resolveHost("https://cdn.example/trickplay/sample-trickplay-0-1fps-160x90-2kbps.mp4");
    }
}
