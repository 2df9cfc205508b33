/*
 * Builds download options for a DASH video on a private worker thread and hands the result or an
 * error back on the thread that asked. requestOptions queues a task that stores the request values
 * in fields and runs loadOptions. loadOptions parses the metadata, checks that a DASH option with
 * a Widevine license URL is usable, downloads and parses the manifest, and assembles a
 * ManifestDownloadOptions. Each outcome goes through postOptions or postError to the caller's
 * Handler. The delivery methods lock on this and skip a cleared callback, so nothing is delivered
 * after release.
 */
package com.ralronia.aegis.core.db;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.ralronia.aegis.core.playback.Chapter;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class DashOptionsFetcher {

    private static final String TAG = "DOptF";

    /**
     * The worker runs queued tasks one after another, so loadOptions never runs twice at once, and
     * the request fields it reads are set by the same task.
     */
    private final HandlerThread workerThread = new HandlerThread("OpF");
    private final Handler workerHandler;

    /**
     * Set on the worker for each request, and points at the Looper of the thread that called
     * requestOptions.
     */
    private Handler callbackHandler;
    /**
     * Guarded by this: written in requestOptions and release, read in deliverOptions and
     * deliverError.
     */
    private OptionsDownloader.Callback callback = null;

    private String playbackInfo;
    private String otp;
    private String signature;
    private String metadata;

    private void fetchOptionsSafely() {
        try {
            loadOptions();
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            // NumberFormatException counts as IllegalArgumentException here, so bad numbers in the
            // metadata map to the bad-format code. Any other IOException, such as a failed
            // manifest download, maps to the manifest error.
            int code = (e instanceof JSONException) ||
                    (e instanceof IllegalArgumentException) ||
                    (e instanceof UnsupportedEncodingException) ?
                    ErrorCodes.META_DATA_BAD_FORMAT_OPTIONS_FETCHER : ErrorCodes.ERROR_GETTING_MANIFEST;
            ErrorDescription ed = new ErrorDescription(code, ErrorMessages.getMessage(code), -1);
            postError(ed, e);
        }
    }

    public DashOptionsFetcher() {
        // The thread must be started before getLooper, which returns the looper only once the
        // thread runs.
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    public synchronized void requestOptions(String playbackInfo, String otp,
                                            String signature, String meta,
                                            OptionsDownloader.Callback callback) {
        // Captured on the calling thread, which must have a Looper; results are posted back to
        // that thread.
        final Handler handler = new Handler(Looper.myLooper());
        // A later request replaces the callback at once, so results of an earlier request that is
        // still queued go to the newest callback.
        this.callback = callback;

        // the worker loads one request at a time, each with its own values
        workerHandler.post(() -> {
            callbackHandler = handler;
            this.playbackInfo = playbackInfo;
            this.otp = otp;
            this.signature = signature;
            this.metadata = meta;
            fetchOptionsSafely();
        });

    }

    public synchronized void release() {
        callback = null;
        // quit drops tasks that are still queued, so a pending request is never loaded. Clearing
        // the callback first stops results that were already posted from being delivered.
        workerThread.quit();
    }

    private void loadOptions() throws JSONException, IOException, IllegalArgumentException {
        final VideoMeta videoMeta = new VideoMeta(metadata);

        final String selectedTech = findSupportedType(videoMeta);
        // findSupportedType returns only "dash" or null, so this rejects videos with no usable
        // DASH and Widevine option.
        if (selectedTech == null || !selectedTech.equals("dash")) {
            ErrorDescription ed = new ErrorDescription(ErrorCodes.NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT,
                    ErrorMessages.getMessage(ErrorCodes.NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT),
                    -1);
            postError(ed, null);
            return;
        }

        final String manifestUrl = videoMeta.getManifestUrl(selectedTech);
        if (manifestUrl == null) {
            ErrorDescription ed = new ErrorDescription(
                    ErrorCodes.META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED,
                    ErrorMessages.getMessage(
                            ErrorCodes.META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED),
                    -1);
            postError(ed, null);
            return;
        }
        // buildPlaybackRequest encodes the playback request, which goes into the license URL as
        // its auth token. It throws IllegalArgumentException when both signature and otp are null.
        final String authLicenseUrl = VdoUtils.replaceAuthToken(videoMeta.getWidevineLicenseUrl(),
                buildPlaybackRequest(playbackInfo, otp, signature));

        // The poster is optional: a poster list that fails to parse is logged and leaves posterUrl
        // null, and only the first URL is kept.
        String posterUrl = null;
        try {
            String[] posterUrls = videoMeta.getPosterUrls();
            if (posterUrls.length > 0) {
                posterUrl = posterUrls[0];
            }
        } catch (JSONException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }

        // fetch manifest
        final DashManifest manifest = loadDashManifest(manifestUrl);

        final DashOptionsParser parser = new DashOptionsParser();
        final TrackBundle trackBundle = parser.parse(manifest);

        // An identity check works here because the parser returns the shared EMPTY instance for
        // every rejected manifest.
        if (trackBundle == TrackBundle.EMPTY) {
            ErrorDescription ed = new ErrorDescription(ErrorCodes.META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED,
                    ErrorMessages.getMessage(ErrorCodes.META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED),
                    -1);
            postError(ed, null);
            return;
        }

        final String videoId = VdoUtils.extractVideoId(playbackInfo);
        final MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, videoId,
                videoMeta.getTitle(), videoMeta.getDescription(),
                videoMeta.getDurationMillis());
        // Unlike the base64 auth token, this payload is plain JSON text and carries the otp, never
        // the signature.
        final String newPayload = new JSONObject().put("otp", otp)
                .put("playbackInfo", playbackInfo)
                .toString();

        final ArrayList<VideoMeta.Caption> captions = new ArrayList<>();
        videoMeta.addCaptions(captions);

        final ArrayList<Chapter> chapters = new ArrayList<>();
        videoMeta.addChapters(chapters);

        // The license URL with its token goes in the payload position and the otp JSON in the
        // authPayload position. trackUrls stays index-aligned with tracks.
        postOptions(new ManifestDownloadOptions(videoId, mediaInfo, trackBundle.tracks,
                trackBundle.trackUrls, metadata,
                manifestUrl, posterUrl, authLicenseUrl, newPayload, captions, chapters));
    }

    private void postOptions(DownloadOptions options) {
        // Runs deliverOptions on the requesting thread, not the worker.
        callbackHandler.post(() -> deliverOptions(options));
    }

    private static DashManifest loadDashManifest(String url) throws IOException {
        // A fresh data source is made for each call. DashUtil.loadManifest blocks until the
        // manifest is downloaded and parsed, which is why it runs only on the worker.
        DefaultHttpDataSource.Factory dsFactory = new DefaultHttpDataSource.Factory().setUserAgent("OpF");
        return DashUtil.loadManifest(dsFactory.createDataSource(), Uri.parse(url));
    }

    private void deliverOptions(DownloadOptions options) {
        synchronized (this) {
            // Null after release, so late results are dropped.
            if (callback != null) {
                callback.onOptionsReceived(options);
            }
        }
    }

    private void postError(ErrorDescription ed, Throwable t) {
        // Like postOptions, this delivers on the requesting thread.
        callbackHandler.post(() -> deliverError(ed));
    }

    private void deliverError(ErrorDescription ed) {
        synchronized (this) {
            if (callback != null) {
                callback.onOptionsNotReceived(ed);
            }
        }
    }

    private String findSupportedType(VideoMeta meta) throws JSONException {
        final String[] techs = meta.getTechs();
        VdoUtils.logDebug(TAG, Arrays.toString(techs));
        for (String tech : techs) {
            // A "dash" entry counts only if the metadata has a Widevine license URL and the device
            // passes VdoUtils.isWidevineL1OrL3. A JSON error while reading the URL counts as no
            // URL.
            if ("dash".equals(tech)) {
                boolean cenc = false;
                try {
                    cenc = meta.getWidevineLicenseUrl() != null;
                } catch (JSONException ignored) {
                }

                if (cenc && VdoUtils.isWidevineL1OrL3()) {
                    return "dash";
                }
            }
        }
        // Returns null when no entry qualifies, including when the tech list is empty.
        return null;
    }

    private static String buildPlaybackRequest(String playbackInfo, String otp, String signature)
            throws JSONException, UnsupportedEncodingException, IllegalArgumentException {

        JSONObject json = new JSONObject();
        // either signature or otp is required
        if (signature != null) {
            // signature wins when both signature and otp are given.
            json.put("signature", signature);
        } else if (otp != null) {
            json.put("otp", otp);
        } else {
            throw new IllegalArgumentException();
        }
        json.put("playbackInfo", playbackInfo);
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one
        // line, so the token can sit inside a URL.
        return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);

    }
}
