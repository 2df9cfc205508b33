/*
 * Downloads an offline Widevine license through ExoPlayer's OfflineLicenseHelper, whose DRM
 * session manager sends its key requests through a LicenseSession. When request data is given, the
 * constructor reads an otp and playbackInfo from it and cuts the license URL at its first /wv;
 * otherwise it uses the URL as given and passes no params. Responses from the license server reach
 * applyResponse, which keeps an annotation code and saves any re-verify token. Callers run
 * downloadLicense, then read getAnnotationCode or getLicenseDuration, and call release when done.
 */
package com.ralronia.aegis.core.db;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.attest.SafetyNetTokenStore;
import com.ralronia.aegis.core.playback2.LicenseSession;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.player.VdoInitParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseDownloader {

    // downloads an offline widevine license
    private final Context context;

    /**
     * Built once per instance; release must be called to free its DRM resources.
     */
    private final OfflineLicenseHelper licenseHelper;
    /**
     * Null until a server response carries an annotationCode; after that it holds the last one
     * seen.
     */
    private String annotationCode;

    public LicenseDownloader(Context context, HttpDataSource.Factory factory,
                      String licenseUrl, String requestData, AttestationResult credentials) throws JSONException {
        // The presence of request data alone selects the otp mode; its contents are checked only
        // by the JSON reads below.
        final boolean snvOrOtp = requestData != null;
        final String licenseServerUrl = snvOrOtp ? stripWvPath(licenseUrl) : licenseUrl;
        final VdoInitParams params;
        if (snvOrOtp) {
            // Both otp and playbackInfo must be present, or getString throws JSONException out of
            // the constructor.
            final JSONObject requestDataBase64 = new JSONObject(requestData);
            params = VdoInitParams.createParamsWithOtp(
                    requestDataBase64.getString("otp"),
                    requestDataBase64.getString("playbackInfo")
            );
        } else {
            params = null;
        }
        this.context = context;
        this.licenseHelper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setLoadErrorHandlingPolicy(new LicenseSession.RetryPolicy())
                .setKeyRequestParameters(null)
                .build(new LicenseSession(false, snvOrOtp, params, credentials, licenseServerUrl,
                        new HttpMediaDrmCallback(licenseServerUrl, false, factory), this::applyResponse)),
                new DrmSessionEventListener.EventDispatcher());
    }

    /**
     * A response without annotationCode keeps the earlier value instead of clearing it.
     */
    private void applyResponse(String responseJson) {
        try {
            JSONObject playerJson = new JSONObject(responseJson);
            if (playerJson.has("annotationCode")) {
                annotationCode = playerJson.getString("annotationCode");
            }
            if (playerJson.has("reVerifyString")) {
                // save new SafetyNet token
                reportReverify(playerJson.getString("reVerifyString"));
            }
        } catch (JSONException e) {
            VdoUtils.logInfo("OfflineLicenseDownloader", Log.getStackTraceString(e));
            // Parse failures are logged and then rethrown unchecked, wrapping the JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    private static String stripWvPath(String licenseUrl) {
        // Uses the first match: a/b/wv/c becomes a/b, and a URL without /wv throws
        // IllegalArgumentException out of the constructor.
        int position = licenseUrl.indexOf("/wv");
        if (position < 0) {
            throw new IllegalArgumentException();
        }
        return licenseUrl.substring(0, position);
    }

    public void release() {
        licenseHelper.release();
    }

    private void reportReverify(String token) {
        SafetyNetTokenStore.getInstance().saveToken(context, token);
    }

    /*
    Task
        downloads a license for the given format
        returns the newly generated keysetid
     */
    public byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
        // Blocks until the license has been fetched and stored by the DRM framework, then returns
        // its key set id.
        return licenseHelper.downloadLicense(format);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    public Pair<Long,Long> getLicenseDuration(byte[] keySetId) throws DrmSession.DrmSessionException {
        // first is the remaining license time and second the remaining playback time, both in
        // seconds.
        return licenseHelper.getLicenseDurationRemainingSec(keySetId);
    }

}
