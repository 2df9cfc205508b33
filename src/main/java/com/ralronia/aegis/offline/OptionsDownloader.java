/*
 * Fetches download options for a video in two stages. First it sends a metadata request for the
 * video id taken from playbackInfo; on success a DashOptionsFetcher receives the response together
 * with playbackInfo and the stored otp or signature. Both entry points store their inputs in
 * fields that the response listener reads later, and a new request stops any earlier HTTP fetcher.
 * HTTP failures are turned into error codes and reported through the stored Callback, while cancel
 * drops that callback and stops both stages.
 */
package com.ralronia.aegis.offline;

import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.core.db.DashOptionsFetcher;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.MetaFetcher;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Downloads the list of Download Options from a playbackInfo.
 */
public final class OptionsDownloader {

    /**
     * Callback methods to listen for the outcome of options fetch attempt.
     */
    public interface Callback {
        /**
         * @param options the DownloadOptions requested
         * @see OptionsDownloader#downloadOptionsWithOtp(String, String, String, Callback)
         */
        void onOptionsReceived(DownloadOptions options);

        /**
         * @param errorDescription ErrorDescription object indicating reason of failure
         * @see OptionsDownloader#downloadOptionsWithOtp(String, String, String, Callback)
         */
        void onOptionsNotReceived(ErrorDescription errorDescription);
    }

    /**
     * Replaced on every request; the previous instance is stopped first.
     */
    private MetaFetcher httpRequester;
    /**
     * Created only after a successful metadata response, and released before it is replaced or on
     * cancel.
     */
    private DashOptionsFetcher optionsFetcher;

    /**
     * Either fetcher may still be null if no request has started or no response has arrived yet,
     * hence the null checks.
     */
    public void cancel() {
        callback = null; // to ignore any callbacks from httpRequester / optionsFetcher
        if (httpRequester != null) {
            httpRequester.stop();
        }
        if (optionsFetcher != null) {
            optionsFetcher.release();
        }
    }


    /**
     * These fields hold the inputs of the latest request, which the response listener reads later
     * on the main thread.
     */
    private String otp;
    private String signature;
    private String playbackInfo;
    private String playerId;
    private Callback callback;

    /**
     * Fetches a list of DownloadOptions from the server using provided otp.
     *
     * @throws IllegalArgumentException if playbackInfo is invalid.
     */
    public void downloadOptionsWithOtp(String otp, String playbackInfo, String playerId, Callback callback) {
        // The fields are assigned before the video id is parsed, so even a call with invalid
        // playbackInfo overwrites the values of an earlier request.
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.callback = callback;
        this.playerId = playerId;

        String videoId;
        try {
            videoId = VdoUtils.extractVideoId(this.playbackInfo);
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
            // All three parse failures become one IllegalArgumentException, and the original
            // exception is not attached.
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        requestOptions(videoId, this.playerId);

    }

    /**
     * Fetches a list of DownloadOptions from the server using provided signature.
     *
     * @throws IllegalArgumentException if playbackInfo is invalid.
     */
    public void downloadOptionsWithSignature(String signature, String playbackInfo, String playerId, Callback callback) {
        this.signature = signature;
        this.playbackInfo = playbackInfo;
        this.callback = callback;
        this.playerId = playerId;

        String videoId;
        try {
            videoId = VdoUtils.extractVideoId(this.playbackInfo);
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        requestOptions(videoId, this.playerId);

    }

    /**
     * The new MetaFetcher is created synchronously, but its start is posted to the main looper, so
     * the request begins only when the main thread runs the posted task.
     */
    private void requestOptions(final String videoId, final String playerId) {
        if (httpRequester != null) {
            httpRequester.stop();
        }
        httpRequester = new MetaFetcher();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The path is built from the resolved base host and the video id; "/player/<id>"
                // is added only when playerId is non-empty.
                String url = VdoUtils.resolveHost("https://dev.videoplatform.example/api/meta/") + videoId;
                if (playerId != null && !playerId.isEmpty()) {
                    url += "/player/" + playerId;
                }
                // The user data is a fresh Object that the listener below never reads.
                httpRequester.start(url, new Object(), responseListener);
            }
        });

    }

    /**
     * Notify the error to the callback
     */
    private void notifyError(ErrorDescription errorDescription) {
        // Copies the field into a local first, so a cancel that nulls callback between the check
        // and the call cannot cause a null dereference.
        Callback tempCallback = callback;
        if (tempCallback != null) {
            tempCallback.onOptionsNotReceived(errorDescription);
        }
    }

    private MetaFetcher.Callback responseListener = new MetaFetcher.Callback() {

        @Override
        public void onSuccess(Object userData, int httpStatus, String responseData) {
            if (optionsFetcher != null) {
                optionsFetcher.release();
            }
            optionsFetcher = new DashOptionsFetcher();
            // The callback is passed straight to the options fetcher, so results of the second
            // stage bypass notifyError and go to the callback stored at this moment.
            optionsFetcher.requestOptions(playbackInfo, otp, signature, responseData, callback);
        }

        @Override
        public void onError(Object userData, int httpStatus, String responseData, Throwable e) {
            // The HTTP status is checked before the exception type. For example, 404 gives
            // INVALID_REQUEST, 503 gives SERVER_ERROR even when an IOException is present, and
            // status 0 with an IOException gives NETWORK_IO_ERROR; anything else keeps the generic
            // code.
            int errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META;
            if (httpStatus >= 400 && httpStatus < 500) {
                errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST;
            } else if (httpStatus >= 500 && httpStatus < 600) {
                errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR;
            } else if (e instanceof IOException) {
                errorCode = ErrorCodes.ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR;
            }
            // The raw HTTP status travels with the error, so callers can see it even for the
            // generic code.
            ErrorDescription errorDescription = new ErrorDescription(errorCode, ErrorMessages.getMessage(errorCode), httpStatus);
            notifyError(errorDescription);
        }
    };

}
