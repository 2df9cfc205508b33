package com.ralronia.aegis.core.playback2;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.text.TextOutput;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

/**
 * A {@link VdoPlayer} playing one prepared load session.
 */
public interface PlaybackController extends VdoPlayer {

    /**
     * Listener notified when the video size changes
     */
    interface SourceFactory {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /**
     * Listener notified of the watermarks to show over the video
     */
    interface ErrorSink {
        void onWatermarkSpecs(WatermarkSpec[] specs);
    }

    /**
     * What a playback session is started with, prepared by {@link LoadSpecPreparer}
     */
    final class Builder {
        /**
         * Every field is final and set only in the constructor, so a request cannot change once
         * passed to prepare.
         */
        final VdoInitParams params;
        /** video meta json */
        final String responseJson;
        /** attestation statement sent with the key request */
        final AttestationResult keyId;
        final int savedResumeMs;
        final String captionLanguage;
        final Track[] tracks;
        /** video meta json for bitrate selection */
        final String metaJson;
        /** base64 watermark specs stored with an offline video */
        final String annotationCode;
        /** offline manifest and key set id json */
        final String extraJson;
        final Download download;
        /** saved offline: streamed media kept in the download cache */
        final boolean streamed;
        /** played from the network although offline playback was asked for */
        final boolean online;

        /**
         * Package-private, so only code in this package can create a request.
         */
        Builder(VdoInitParams params, String responseJson, AttestationResult keyId,
                int savedResumeMs, String captionLanguage, Track[] tracks, String metaJson,
                String annotationCode, String extraJson, Download download, boolean streamed,
                boolean online) {
            this.params = params;
            this.responseJson = responseJson;
            this.keyId = keyId;
            this.savedResumeMs = savedResumeMs;
            this.captionLanguage = captionLanguage;
            this.tracks = tracks;
            this.metaJson = metaJson;
            this.annotationCode = annotationCode;
            this.extraJson = extraJson;
            this.download = download;
            this.streamed = streamed;
            this.online = online;
        }
    }

    /**
     * Starts the session described by the builder
     */
    void prepare(Builder request);

    /**
     * Drops all references, after {@link #release()}
     */
    void dispose();

    void setTextOutput(TextOutput textOutput);

    /**
     * Registers the listener whose onVideoSizeChanged receives the width, height and pixel ratio.
     */
    void setVideoSizeListener(SourceFactory listener);

    /**
     * Registers the listener whose onWatermarkSpecs receives the watermarks to draw.
     */
    void setWatermarkListener(ErrorSink listener);
}
