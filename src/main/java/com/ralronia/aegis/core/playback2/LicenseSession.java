package com.ralronia.aegis.core.playback2;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link MediaDrmCallback} for the licence server. A key request is sent wrapped in the json built
 * by {@link VdoUtils#buildLicenseRequest}; the server replies with json holding the base64 licence
 * ("license") and the session's tags, which are handed to the {@link TagsCallback}. A refused
 * request is answered with an error status and {@code {"errorCode", "subErrorCode", "errorMessage"}}.
 */
public final class LicenseSession implements MediaDrmCallback {

    /**
     * Receives the json reply of the licence server
     */
    public interface TagsCallback {
        void onTags(String responseJson);
    }

    public enum RequestType {
        PROVISION,
        KEY
    }

    /**
     * A failed provision or key request. Its cause is the connection error, if any.
     */
    public static final class LicenseError extends Exception {
        public final RequestType type;
        /** error code sent by the licence server, 0 if none */
        public final int code;
        public final String message;
        /** -1 if there was no http response */
        public final int httpStatus;

        LicenseError(RequestType type, int code, String message, int httpStatus, Throwable cause) {
            super(type + " " + code + " " + message, cause);
            this.type = type;
            this.code = code;
            this.message = message;
            this.httpStatus = httpStatus;
        }
    }

    /**
     * Retries failed licence requests, except those the licence server refused.
     */
    public static final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {
        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            Throwable cause = loadErrorInfo.exception.getCause();
            if (cause instanceof LicenseError && ((LicenseError) cause).code > 0) {
                return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

    private final boolean offline;
    private final boolean wrapRequest;
    private final VdoInitParams params;
    private final AttestationResult attestation;
    private final String licenseUrl;
    private final MediaDrmCallback drmCallback;
    private final TagsCallback tagsCallback;
    private final String href;

    public LicenseSession(boolean offline, boolean wrapRequest, VdoInitParams params,
                          AttestationResult attestation, String licenseUrl,
                          MediaDrmCallback drmCallback, TagsCallback tagsCallback) {
        this(offline, wrapRequest, params, attestation, licenseUrl, drmCallback, tagsCallback, null);
    }

    /**
     * @param offline playback of a stored licence, which is only asked to be renewed once it has
     *                expired or is about to: that key request fails with {@link KeysExpiredException}
     * @param wrapRequest whether key requests are wrapped for the licence server, else they go
     *                    unwrapped to {@code drmCallback}
     * @param drmCallback sends the requests over http
     * @param href origin url sent with the key request
     */
    public LicenseSession(boolean offline, boolean wrapRequest, VdoInitParams params,
                          AttestationResult attestation, String licenseUrl,
                          MediaDrmCallback drmCallback, TagsCallback tagsCallback, String href) {
        this.offline = offline;
        this.wrapRequest = wrapRequest;
        this.params = params;
        this.attestation = attestation;
        this.licenseUrl = licenseUrl;
        this.drmCallback = drmCallback;
        this.tagsCallback = tagsCallback;
        this.href = href;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        try {
            return drmCallback.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException e) {
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders,
                    e.bytesLoaded, toLicenseError(RequestType.PROVISION, e.getCause()));
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
        if (offline) {
            throw new MediaDrmCallbackException(new DataSpec(Uri.parse(licenseUrl)), Uri.EMPTY,
                    Collections.emptyMap(), 0, new KeysExpiredException());
        }
        if (!wrapRequest) {
            return drmCallback.executeKeyRequest(uuid, request);
        }
        byte[] response;
        try {
            String body = VdoUtils.buildLicenseRequest("wv", params, href,
                    attestation != null ? attestation.getToken() : null, request.getData());
            response = drmCallback.executeKeyRequest(uuid,
                    new ExoMediaDrm.KeyRequest(body.getBytes(StandardCharsets.UTF_8), licenseUrl));
        } catch (MediaDrmCallbackException e) {
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders,
                    e.bytesLoaded, toLicenseError(RequestType.KEY, e.getCause()));
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            throw keyRequestError(e);
        }

        String responseJson = new String(response, StandardCharsets.UTF_8);
        byte[] license;
        try {
            license = Base64.decode(new JSONObject(responseJson).getString("license"), Base64.DEFAULT);
        } catch (JSONException | IllegalArgumentException e) {
            throw keyRequestError(e);
        }
        if (tagsCallback != null) {
            tagsCallback.onTags(responseJson);
        }
        return license;
    }

    private MediaDrmCallbackException keyRequestError(Exception e) {
        return new MediaDrmCallbackException(new DataSpec(Uri.parse(licenseUrl)), Uri.EMPTY,
                Collections.emptyMap(), 0,
                new LicenseError(RequestType.KEY, 0, e.getMessage(), -1, e));
    }

    // the server's own error code when its reply names one, else the http or connection error
    private static LicenseError toLicenseError(RequestType type, Throwable cause) {
        if (!(cause instanceof HttpDataSource.InvalidResponseCodeException)) {
            return new LicenseError(type, 0, cause != null ? cause.getMessage() : null, -1, cause);
        }
        HttpDataSource.InvalidResponseCodeException e = (HttpDataSource.InvalidResponseCodeException) cause;
        try {
            JSONObject reply = new JSONObject(new String(e.responseBody, StandardCharsets.UTF_8));
            return new LicenseError(type, reply.getInt("errorCode"), reply.optString("errorMessage", null),
                    e.responseCode, null);
        } catch (JSONException je) {
            return new LicenseError(type, 0, e.getMessage(), e.responseCode, e);
        }
    }
}
