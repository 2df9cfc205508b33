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
    public final String[] trackUrls;
    public final String metadata;
    public final String manifestUrl;
    public final String initialUrl;
    public final String payload;
    public final String authPayload;
    public final List<VideoMeta.Caption> videoTracks;
    public final List<Chapter> audioTracks;

    public ManifestDownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] tracks,
                                   String[] trackUrls, String metadata, String manifestUrl,
                                   String initialUrl, String payload, String authPayload,
                                   List<VideoMeta.Caption> videoTracks, List<Chapter> audioTracks) {
        super(mediaId, mediaInfo, tracks);
        this.trackUrls = trackUrls;
        this.metadata = metadata;
        this.manifestUrl = manifestUrl;
        this.initialUrl = initialUrl;
        this.payload = payload;
        this.authPayload = authPayload;
        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;

        this.trickplayUrl = VdoUtils.resolveHost("https://cdn.example/trickplay/sample-trickplay-0-1fps-160x90-2kbps.mp4");
    }
}
