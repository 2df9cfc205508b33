/*
 * Prepares one playback request: it resolves the video metadata, the stream format, any offline
 * key request and the resume position, then hands them to a SpecListener as a
 * PlaybackController.Builder or reports one error. prepare picks the video id, chooses between
 * stored offline data and an online fetch, and opens an analytics session. On API 18 and above it
 * first reports DRM info on a worker thread and then continues on the main looper. The online path
 * fetches metadata through MetaFetcher and may run a SafetyNet attestation. The offline path reads
 * stored metadata on a worker thread. Both paths meet in startLoad or notifyError, and the
 * released flag drops results that arrive after release.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.google.android.exoplayer2.offline.Download;
import com.google.common.base.Charsets;
import com.ralronia.aegis.core.analytics.AnalyticsFactory;
import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.attest.SafetyNetHandler;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.MetaFetcher;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for both the metadata fetch and the SafetyNet check, so the two onError
 * overloads are told apart only by their parameter types.
 */
public final class LoadSpecPreparer implements MetaFetcher.Callback, SafetyNetHandler.Callback {

    private static final String TAG = "LoadSpecPreparer";

    /**
     * Receives the outcome of prepare; token is the value passed to prepare, handed back so the
     * caller can match a result to its request.
     */
    interface SpecListener {

        /**
         * The analytics argument is null when analytics is disabled or session creation failed in
         * prepare.
         */
        void onSpecReady(Object token, PlaybackController.Builder controllerInfoBuilder, StreamFormat format, ClientSessionHandler analytics);

        /**
         * Called instead of onSpecReady; the description carries the error code, the message and
         * the HTTP status, which is -1 where no HTTP response was involved.
         */
        void onSpecError(Object token, ErrorDescription error);
    }

    private final Context context;
    private final VdoInitParams initParams;
    private final PlaybackState playbackState;
    private final DbAdapter dbAdapter;

    /**
     * Set by prepare and passed back on every listener call.
     */
    private Object token;
    /**
     * Download record found for the spec id; while it stays null, offline metadata and key data
     * come from dbAdapter instead.
     */
    private Download download = null;
    /**
     * True when the download's request data carries saved_offline; such media takes the offline
     * metadata path even if offlinePlayback is false.
     */
    private boolean savedOffline = false;
    /**
     * Set by release; prepare then throws, and the main-thread continuations and the fetch and
     * attestation callbacks return without acting.
     */
    private boolean released = false;
    /**
     * True when offline playback was requested but no saved download is usable, and otp plus
     * playbackInfo allow fetching metadata online instead.
     */
    private boolean fallbackOnline = false;
    private ClientSessionHandler analytics;
    /**
     * Kept so reportFetchError can include the requested URL in the error details.
     */
    private String metaUrl;

    private final SpecListener callback;

    private final MetaFetcher metaFetcher;
    /**
     * Stored before the released check in onSuccess, so the SafetyNet callbacks can later pass it
     * to startLoad or notifyError.
     */
    private String metaResponse;


    /**
     * Only stores dependencies; no work starts until prepare.
     */
    public LoadSpecPreparer(Context context, VdoInitParams initParams, PlaybackState playbackState, DbAdapter dbAdapter, SpecListener callback) {
        this.context = context;
        this.initParams = initParams;
        this.playbackState = playbackState;
        this.dbAdapter = dbAdapter;
        this.callback = callback;
        this.metaFetcher = new MetaFetcher();
    }

    public void prepare(Context context, Object token) {
        if (released) {
            throw new IllegalStateException();
        }
        this.token = token;

        String spec;

        try {
            // Offline requests use mediaId directly; online ones extract the video id from
            // playbackInfo, which can throw any of the caught exceptions.
            spec = getSpecSource(initParams);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
            // A malformed playbackInfo ends preparation here with INVALID_INIT_PARAMS, before any
            // analytics session is created.
            HttpErrorDetails httpDetails = new HttpErrorDetails("InvalidPI",
                    -1, null, e.getMessage());
            PlaybackError error = new PlaybackError(ErrorCodes.INVALID_INIT_PARAMS,
                    ErrorMessages.getMessage(ErrorCodes.INVALID_INIT_PARAMS), httpDetails);
            notifyError(error, null);
            return;
        }

        // savedOffline is still false on a first call, so this block then runs only when
        // offlinePlayback is set.
        if (initParams.offlinePlayback || savedOffline) {
            // Falls back online when no download is stored or the download is not marked
            // saved_offline; loadDownload runs first, so savedOffline already reflects the
            // download when the second test is made.
            if (!loadDownload(spec, context) || !savedOffline) {
                // Fallback needs the credentials for an online fetch; without them the offline
                // path is kept.
                if (initParams.otp != null && initParams.playbackInfo != null) {
                    fallbackOnline = true;
                }
            }
        }

        if (!initParams.disableAnalytics) {
            try {
                // The boolean argument marks the session as online unless offline playback was
                // requested; a SessionException only leaves analytics null.
                analytics = AnalyticsFactory.createSession(context, spec, initParams.playbackInfo,
                        initParams.otp, initParams.signature, !initParams.offlinePlayback,
                        AnalyticsFactory.getViewerId(context));
            } catch (ClientSessionHandler.SessionException e) {
                VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
            }
        }

        // report drm info on a background thread, then continue loading on the main thread
        if (Build.VERSION.SDK_INT >= 18) {
            HandlerThread thread = new HandlerThread("LoadSpecPreparer-cdm");
            thread.start();
            new Handler(thread.getLooper()).post(() -> initCdm(spec));
            // quitSafely still lets the already posted initCdm run before the looper stops, so the
            // thread ends after that one task.
            thread.quitSafely();
        } else {
            // Below API 18 the DRM report is skipped and loading continues directly on the calling
            // thread.
            startOnlineLoad(spec, initParams.playerConfigId);
        }
    }

    /**
     * Returns true only when a download record exists for spec, setting download and savedOffline
     * as side effects; a null spec or an IOException yields false.
     */
    private boolean loadDownload(String spec, Context context) {
        if (spec == null) {
            return false;
        }

        DownloadTracker tracker = DownloadUtil.getDownloadTracker(context);
        try {
            download = tracker.getDownload(spec);
            if (download == null) {
                return false;
            }
            savedOffline = isSavedOffline(download);
            return true;
        } catch (IOException e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Runs on the worker thread; the finally block makes loading continue on the main looper even
     * when collecting or reporting DRM info throws.
     */
    private void initCdm(String spec) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            EventReporter.reportDrmInfo(analytics, VdoUtils.getDrmInfo());
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        } finally {
            mainHandler.post(() -> fetchMeta(spec));
        }
    }

    /**
     * Moves prepareSpec off the main thread because it reads the database or parses stored
     * download data; quitSafely lets that single task finish.
     */
    private void prepareOnThread(String videoId) {
        HandlerThread thread = new HandlerThread("LoadSpecPreparer");
        thread.start();
        new Handler(thread.getLooper()).post(() -> prepareSpec(videoId));
        thread.quitSafely();
    }

    /**
     * Without a download, metadata and annotation code come from dbAdapter by id; otherwise both
     * are parsed from the download's request data. A null meta without an exception later maps to
     * OFFLINE_MEDIA_NOT_FOUND, while an exception selects one of the other offline error codes.
     * Either result is posted back to the main looper.
     */
    private void prepareSpec(String spec) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String dssMeta = null, annotationCode = null;
        Exception error = null;
        try {
            if (download == null) {
                dssMeta = dbAdapter.getDssMeta(spec);
            } else {
                dssMeta = readDssMeta();
            }
            if (download == null) {
                annotationCode = dbAdapter.getAnnotationCode(spec);
            } else {
                annotationCode = readAnnotationCode();
            }

            VdoUtils.logDebug(TAG, "got : " + dssMeta);
        } catch (Exception e) {
            error = e;
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        }

        // Copied into final locals so the posted lambdas can capture them.
        final String meta = dssMeta;
        final String annotation = annotationCode;
        final Exception loadError = error;
        if (meta != null) {
            mainHandler.post(() -> proceedWithSpec(meta, annotation));
        } else {
            mainHandler.post(() -> reportError(loadError));
        }
    }

    /**
     * Main-thread continuation after the DRM report; it is skipped if release came first.
     */
    private void fetchMeta(String spec) {
        if (released) {
            return;
        }
        startOnlineLoad(spec, initParams.playerConfigId);
    }

    /**
     * Worker threads and a running SafetyNet check are not stopped here; their results are dropped
     * by the released checks.
     */
    public void release() {
        released = true;
        metaFetcher.stop();
    }

    /**
     * Chooses the metadata source: offline or saved media without fallback reads stored metadata
     * for mediaId and returns, while everything else fetches metadata over the network.
     */
    private void startOnlineLoad(String spec, String playerConfigId) {
        if (initParams.offlinePlayback || savedOffline) {
            if (fallbackOnline) {
                // fall through
            } else {
                // offline meta
                if (Build.VERSION.SDK_INT < 18) {
                    // Offline metadata loading is not supported below API 18 and fails with a
                    // RuntimeException instead of an error callback.
                    throw new RuntimeException("Api level " + Build.VERSION.SDK_INT + " not supported");
                }

                prepareOnThread(initParams.mediaId);
                return;
            }
        }

        // online meta, or offline meta on fallback
        metaUrl = VdoUtils.resolveHost("https://dev.video-platform.example/api/meta/") + spec;
        // A non-empty playerConfigId appends a player segment, so id abc with config p1 ends the
        // URL in abc/player/p1.
        if (playerConfigId != null && !playerConfigId.isEmpty()) {
            metaUrl  += "/player/" + playerConfigId;
        }
        // Results arrive through onSuccess or onError(int, String, Throwable).
        metaFetcher.start(metaUrl,initParams, this);
    }

    @Override
    public void onSuccess(Object o, int responseCode, String response) {
        // meta received
        VdoUtils.logDebug(TAG, "received");
        metaResponse = response;

        if (released) {
            return;
        }

        // The metadata is not parsed here; startLoad receives it afterwards, either at once or
        // after attestation.
        checkSafetyNet(response);
    }

    @Override
    public void onError(Object o, int responseCode, String responseBody, Throwable error) {
        // meta error
        VdoUtils.logInfo(TAG, "not received " + (error != null ? error.toString() : ""));

        if (released) {
            return;
        }

        reportFetchError(responseCode, responseBody, error);
    }

    @Override
    public void onResult(AttestationResult attestationResult) {
        // safetynet success
        VdoUtils.logDebug(TAG, "SNResponse: " + attestationResult.getToken().length());

        if (released) {
            return;
        }

        // Uses the metadata saved in onSuccess; annotation code exists only on the offline path,
        // so null is passed.
        startLoad(metaResponse, null, attestationResult);
    }

    @Override
    public void onError(PlaybackError error) {
        // safetynet error
        VdoUtils.logInfo(TAG, "SN failure " + error.detail.toString());

        if (released) {
            return;
        }
        // An attestation failure is reported together with the already fetched metadata.
        notifyError(error, metaResponse);
    }

    private static String getSpecSource(VdoInitParams initParams) throws UnsupportedEncodingException, JSONException,
            IllegalArgumentException {
        if (initParams.offlinePlayback) {
            return initParams.mediaId;
        }
        return VdoUtils.extractVideoId(initParams.playbackInfo);
    }

    /**
     * Used for offline DASH when no download record exists; the key id and the manifest path must
     * both be stored, otherwise IllegalStateException leads startLoad to report INTERNAL_DB_ERROR.
     */
    private static String buildOfflineKeyRequest(DbAdapter dbAdapter, String mediaId) throws JSONException, SQLiteException, IllegalStateException {
        String keyId = dbAdapter.getKeyId(mediaId);
        String manifest = dbAdapter.getManifestPath(mediaId);
        if (keyId == null || manifest == null) {
            throw new IllegalStateException("Invalid entry");
        }

        JSONObject keyRequest = new JSONObject();
        keyRequest.put("ext_manf", manifest);
        keyRequest.put("ext_kt", "ksid");
        keyRequest.put("ext_k", keyId);
        return keyRequest.toString();
    }

    /**
     * Used for offline DASH with a download record. Saved-offline media gets an empty JSON object;
     * otherwise the download's keySetId is Base64 encoded into the same fields as
     * buildOfflineKeyRequest, with an empty manifest value.
     */
    private String buildKeyRequest() throws JSONException, SQLiteException, IllegalStateException {
        if (savedOffline) {
            // return empty json
            return new JSONObject().toString();
        }

        String keyId = android.util.Base64.encodeToString(download.request.keySetId, Base64.DEFAULT);
        if (keyId == null) {
            throw new IllegalStateException("Invalid entry");
        }

        JSONObject keyRequest = new JSONObject();
        keyRequest.put("ext_manf", "");
        keyRequest.put("ext_kt", "ksid");
        keyRequest.put("ext_k", keyId);
        return keyRequest.toString();
    }

    /**
     * Walks the allowed techs in order and returns the first playable one. A dash entry is taken
     * unless it has a Widevine license URL and the device lacks Widevine L1 or L3; a JSONException
     * while reading that URL counts as no DRM. For example, dash then hlse on a DRM stream without
     * Widevine yields HLSE. Null means no allowed tech was playable.
     */
    private static StreamFormat selectTechnology(String videoMeta,
                                                 String techPref[]) throws JSONException {
        VideoMeta meta = new VideoMeta(videoMeta);
        String[] techs = meta.getTechs();
        techs = VdoUtils.filterAllowed(techs, techPref);
        VdoUtils.logDebug(TAG, Arrays.toString(techs));

        for (String tech : techs) {
            if ("dash".equals(tech)) {
                boolean isDrmStream = false;
                try {
                    isDrmStream = meta.getWidevineLicenseUrl() != null;
                } catch (JSONException e) {
                    // no-op
                }

                if (!isDrmStream || VdoUtils.isWidevineL1OrL3()) {
                    return StreamFormat.DASH;
                }
            } else if ("hlse".equals(tech)) {
                return StreamFormat.HLSE;
            }
        }

        return null;
    }

    /**
     * Parses the download's request data as UTF-8 JSON and reads saved_offline; unparseable data
     * counts as not saved.
     */
    public boolean isSavedOffline(Download download) {
        JSONObject dlSpec = null;
        try {
            dlSpec = new JSONObject(
                    new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        }

        return dlSpec != null ? dlSpec.optBoolean("saved_offline", false) : false;
    }

    private void reportUnsupported(String videoMeta) {
        VdoUtils.logInfo(TAG, "not supported");
        HttpErrorDetails httpDetails = new HttpErrorDetails("UnsupportedTech", -1,
                null, null);
        int errorCode = ErrorCodes.NO_SUPPORTED_MEDIA_DELIVERY_FORMAT;
        PlaybackError error = new PlaybackError(errorCode,
                ErrorMessages.getMessage(errorCode), httpDetails);
        notifyError(error, videoMeta);
    }

    private void reportError(Exception e) {
        if (released) {
            return;
        }
        reportLoadError(e);
    }

    /**
     * No exception means no stored metadata was found; a JSONException means the stored data is
     * malformed; any other exception is a general loading failure.
     */
    private void reportLoadError(Exception e) {
        int errorCode;
        if (e == null) {
            errorCode = ErrorCodes.OFFLINE_MEDIA_NOT_FOUND;
        } else if (e instanceof JSONException) {
            errorCode = ErrorCodes.OFFLINE_META_DATA_BAD_FORMAT;
        } else {
            errorCode = ErrorCodes.ERROR_LOADING_OFFLINE_META;
        }

        HttpErrorDetails httpDetails = new HttpErrorDetails(e != null ? e.getClass().getSimpleName() : "NoOfflineMeta", -1, null,
                e != null ? e.getMessage() : null);
        PlaybackError error = new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode),
                httpDetails);
        notifyError(error, null);
    }

    /**
     * Status ranges take precedence over the exception type: 404 gives INVALID_REQUEST, 503 gives
     * SERVER_ERROR, and only a status outside 400 to 599 with an IOException gives
     * NETWORK_IO_ERROR.
     */
    private void reportFetchError(int statusCode, String responseBody, Throwable e) {
        int errorCode;
        if (statusCode >= 400 && statusCode < 500) {
            errorCode = ErrorCodes.ERROR_GETTING_META_INVALID_REQUEST;
        } else if (statusCode >= 500 && statusCode < 600) {
            errorCode = ErrorCodes.ERROR_GETTING_META_SERVER_ERROR;
        } else if (e instanceof IOException) {
            errorCode = ErrorCodes.ERROR_GETTING_META_NETWORK_IO_ERROR;
        } else {
            errorCode = ErrorCodes.ERROR_GETTING_META;
        }
        HttpErrorDetails httpDetails = new HttpErrorDetails(e != null ? e.getClass().getSimpleName() : "MetaFetchFailure", statusCode,
                this.metaUrl, responseBody);
        PlaybackError error = new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode),
                httpDetails);
        notifyError(error, null);
    }

    /**
     * A null or empty exception message is replaced by the standard parse-error message, which
     * also becomes the reported error message.
     */
    private void reportParseError(Exception e, String videoMeta) {
        String errorMessage = e.getMessage();
        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = ErrorMessages.getMessage(ErrorCodes.META_DATA_BAD_FORMAT_PARSE_ERROR);
        }

        HttpErrorDetails httpDetails = new HttpErrorDetails(e.getClass()
                .getSimpleName(), -1, null, errorMessage);
        PlaybackError error = new PlaybackError(ErrorCodes.META_DATA_BAD_FORMAT_PARSE_ERROR, errorMessage,
                httpDetails);
        notifyError(error, videoMeta);
    }

    /**
     * Failures while reporting to analytics are only logged, so onSpecError is still delivered.
     */
    private void notifyError(PlaybackError error, String videoMeta) {
        try {
            EventReporter.reportLoadError(analytics, TAG, VdoUtils.getNetworkTypeName(context), error);
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        }
        ErrorDescription errorDescription = new ErrorDescription(error.errorCode,
                error.errorMessage, error.detail.statusCode);
        callback.onSpecError(token, errorDescription);
    }

    /**
     * Without a SafetyNet API key loading starts immediately with no attestation; otherwise the
     * handler reports back through onResult or onError(PlaybackError).
     */
    private void checkSafetyNet(String meta) {
        if (VdoUtils.isNullOrEmpty(initParams.safetyNetApiKey)) {
            startLoad(meta, null, null);
        } else {
            safetyNetChecker = new SafetyNetHandler(context,
                    initParams.safetyNetApiKey, initParams.otp);
            safetyNetChecker.start(this);
        }
    }

    private SafetyNetHandler safetyNetChecker;

    private void proceedWithSpec(String dssMeta, String annotationCode) {
        if (released) {
            return;
        }
        startLoad(dssMeta, annotationCode, null);
    }

    /**
     * The request data holds a dlspec string that is itself JSON containing dss.meta; a missing
     * key throws JSONException, which prepareSpec turns into OFFLINE_META_DATA_BAD_FORMAT.
     */
    private String readDssMeta() throws JSONException {
        JSONObject dlSpec = download != null ? new JSONObject(
                new String(download.request.data, Charsets.UTF_8)) : null;
        String dlSpecVal = dlSpec != null ? dlSpec.getString("dlspec") : null;
        if (dlSpecVal != null) {
            dlSpec = new JSONObject(dlSpecVal);
            return dlSpec.getString("dss.meta");
        }
        return null;
    }

    /**
     * Reads annotationCode from the top level of the same request data, not from inside dlspec.
     */
    private String readAnnotationCode() throws JSONException {
        JSONObject dlSpec = download != null ? new JSONObject(
                new String(download.request.data, Charsets.UTF_8)) : null;
        return dlSpec != null ? dlSpec.getString("annotationCode") : null;

    }

    /**
     * Sends the raw metadata and a video summary to the session and does nothing without one.
     * Duration is sent in whole seconds, so 90500 ms gives 90 and a non-positive value gives 0;
     * techs that fail to parse are sent as an empty array.
     */
    private static void attachSession(ClientSessionHandler sessionHandler,
                                      String videoMeta, VdoInitParams initParams) throws JSONException,
            UnsupportedEncodingException, IllegalArgumentException {
        if (sessionHandler != null) {
            EventReporter.reportMeta(sessionHandler, videoMeta);

            String videoId = initParams.offlinePlayback ? initParams.mediaId :
                    VdoUtils.extractVideoId(initParams.playbackInfo);
            VideoMeta meta = new VideoMeta(videoMeta);
            String[] techs = new String[0];
            try {
                techs = meta.getTechs();
            } catch (JSONException e) {
                // no-op
            }
            long videoDurationMs = meta.getDurationMillis();
            int videoDuration =
                    videoDurationMs > 0 ? (int) (videoDurationMs / 1000) : 0;
            EventReporter.reportVideoInfo(sessionHandler, videoId, meta.getTitle(), videoDuration, techs);
        }
    }

    /**
     * Common end point of the online, SafetyNet and offline paths.
     */
    private void startLoad(String videoMeta, String annotationCode, AttestationResult sn) {

        try {
            // Analytics problems are logged and never stop the load.
            attachSession(analytics, videoMeta, initParams);
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        }

        StreamFormat format;
        // Offline media without fallback is always DASH, so the tech list in the stored metadata
        // is not consulted.
        if (initParams.offlinePlayback && !fallbackOnline) {
            format = StreamFormat.DASH;
        } else {
            try {
                format = selectTechnology(videoMeta, initParams.techOverride);
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
                reportParseError(e, videoMeta);
                return;
            }
        }

        if(format == null) {
            reportUnsupported(videoMeta);
            return;
        }

        try {
            EventReporter.reportTech(analytics, format.getLabel());
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
        }

        int playbackTime = 0;
        String captionsOverride = null;
        Track[] overrideTracks = null;

        // Resumes from a previous playback state when one is given; the position is narrowed to
        // int milliseconds.
        PlaybackState state = playbackState;
        if (state != null) {
            playbackTime = (int) state.playbackTimeMs;
            captionsOverride = state.captionsOverride;
            overrideTracks = state.nonAdaptiveSelectedTracks;
        }

        String keyRequest = null;
        // A key request is built only for offline DASH; online streams leave it null.
        if (StreamFormat.DASH == format && initParams.offlinePlayback && !fallbackOnline) {
            try {
                keyRequest = download == null ? buildOfflineKeyRequest(dbAdapter, initParams.mediaId) : buildKeyRequest();
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                VdoUtils.logInfo(TAG, android.util.Log.getStackTraceString(e));
                reportFailure(e, videoMeta);
                return;
            }
        }
        // Marked capable only for media not saved offline that has both otp and playbackInfo.
        boolean playbackCapable = !savedOffline && initParams.otp != null && initParams.playbackInfo != null;
        PlaybackController.Builder spec = new PlaybackController.Builder(initParams, videoMeta, sn,
                playbackTime, captionsOverride, overrideTracks, null, annotationCode,
                keyRequest, download, savedOffline, playbackCapable);
        callback.onSpecReady(token, spec, format, analytics);
    }

    /**
     * Reports key-request build failures as INTERNAL_DB_ERROR, with the exception class and
     * message as details.
     */
    private void reportFailure(Exception e, String videoMeta) {
        HttpErrorDetails httpDetails = new HttpErrorDetails(e.getClass()
                .getSimpleName(), -1, null, e.getMessage());
        PlaybackError error = new PlaybackError(
                ErrorCodes.INTERNAL_DB_ERROR,
                ErrorMessages.getMessage(ErrorCodes.INTERNAL_DB_ERROR),
                httpDetails);
        notifyError(error, videoMeta);
    }


}
