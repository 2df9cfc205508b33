/*
 * Obtains an offline Widevine license for one download and records it in the database.
 * fetchLicense first runs fetchCredentials, which asks for SafetyNet attestation only when
 * config.licenseUrl holds JSON with an snv_ak key. It then runs requestLicense, which calls
 * downloadLicense and maps every failure to a DownloadException code. downloadLicense reads the
 * DASH manifest at config.localeCode, takes the DRM-bearing format of the first period and hands
 * it to a LicenseDownloader built from config.mediaUrl and config.licenseUrl. The key set id is
 * stored Base64-encoded, and isLicenseMissing reports whether one is stored yet.
 */
package com.ralronia.aegis.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.attest.SafetyNetTokenStore;
import com.ralronia.aegis.core.playback2.LicenseSession;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseStep {

    private final Context context;
    private final DbAdapter store;
    private final DownloadParams config;

    public LicenseStep(Context context, DbAdapter store, DownloadParams params) {
        this.context = context;
        this.store = store;
        this.config = params;
    }

    /**
     * All network and DRM work happens before any write, so a failure there leaves the database
     * untouched.
     */
    public void fetchLicense() throws DownloadException {
        AttestationResult credentials = fetchCredentials(context, config);
        Pair<byte[], String> licensePair = requestLicense(context, config, credentials);
        byte[] keySetId = licensePair.first;
        String annCode = licensePair.second;

        try {
            // Base64.DEFAULT wraps lines and ends the string with a newline, which is stored as it
            // is.
            String ksid = Base64.encodeToString(keySetId, Base64.DEFAULT);
            store.setKeyId(ksid, config.mediaId);
            // A null code leaves any annotation code stored earlier in place.
            if (annCode != null) {
                store.setAnnotationCode(annCode, config.mediaId);
            }
            VdoUtils.logDebug("OffLicDlStep", "lic done");
        } catch (JSONException | SQLiteException e) {
            throw new DownloadException(
                    1040, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public boolean isLicenseMissing() throws DownloadException {
        boolean hasId;
        try {
            hasId = store.hasKeyId(config.mediaId);
        } catch (SQLiteException e) {
            throw new DownloadException(
                    1040, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // Any stored key id counts as present; its content is not checked.
        return !hasId;
    }

    /*
    exceptions
        1060     if api level is < 18 | drm not supported | drm session error
        1050     connection or response error
        license session errors keep their own error code
    */

    public static Pair<byte[],String> requestLicense(Context context, DownloadParams config, AttestationResult credentials)
            throws DownloadException {
        byte[] keySetId;
        String annCode;
        try {
            // Offline Widevine needs API 18; the IllegalStateException handler below reports this
            // as 1060.
            if (Build.VERSION.SDK_INT < 18) {
                throw new IllegalStateException("Minimum Api level 18 required");
            }

            final Pair<byte[], String> licensePair = downloadLicense(context, config, credentials);
            keySetId = licensePair.first;
            annCode = licensePair.second;
        } catch (DrmSession.DrmSessionException e) {
            // Default code for DRM session failures that carry no more specific cause.
            int error = 1060;
            int subError = -1;
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            // A LicenseError anywhere in the cause chain takes priority, and its own code and HTTP
            // status are passed on, e.g. code 2036 with status 400 becomes DownloadException(2036,
            // 400, message).
            LicenseSession.LicenseError licenseError = findLicenseError(e);
            if (licenseError != null) {
                // For 2036 the stored SafetyNet token is also cleared before the error is
                // rethrown.
                if (licenseError.code == 2036) {
                    SafetyNetTokenStore.getInstance().clearToken(context);
                }
                error = licenseError.code;
                subError = licenseError.httpStatus;
                msg = licenseError.message;
                if (msg == null) {
                    msg = licenseError.getClass().getSimpleName();
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    subError = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;
                    msg = "License denied: " + subError;
                }
                error = 1050;
            }
            // When a LicenseError was found it is attached as the cause in place of the wrapping
            // session exception.
            throw new DownloadException(error, subError, msg, licenseError != null ? licenseError : e);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            int error = 1060;
            int subError = -1;
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DownloadException(error, subError, msg, e);
        } catch (IOException | JSONException e) {
            throw new DownloadException(
                    1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw new DownloadException(
                    1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        return Pair.create(keySetId, annCode);
    }

    /*
    exceptions
        1050    bad input json
        1051    credentials error
     */
    public static AttestationResult fetchCredentials(Context context, DownloadParams config)
            throws DownloadException {
        // Both stay null unless licenseUrl parses as JSON with an snv_ak key; in that case otp is
        // required too.
        String otpParam = null, snvAkParam = null;
        if (config.licenseUrl != null) {
            try {
                final JSONObject inputParams = new JSONObject(config.licenseUrl);
                if (inputParams.has("snv_ak")) {
                    otpParam = inputParams.getString("otp");
                    snvAkParam = inputParams.getString("snv_ak");
                }
            } catch (JSONException e) {
                throw new DownloadException(
                        1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        AttestationResult credentials = null;
        // Without snv_ak there is no attestation, and null credentials are returned without error.
        if (snvAkParam != null) {
            LicenseFetcher fetcher = new LicenseFetcher(context, snvAkParam, otpParam);
            try {
                credentials = fetcher.awaitCredentials();
            } catch (LicenseFetcher.CredentialsException e) {
                throw new DownloadException(1051, -1, e.error.errorMessage, e);
            }
        }
        return credentials;
    }

    /*
    exceptions
        (api level < 18 already eliminated)
        UnsupportedDrmException
        DrmSessionException             session error, drm/playback error

        IOException: for connection err or request err
        InterruptedException: for req err
        JSONException: for bad request data
        IllegalStateException: for null key set id
     */
    public static Pair<byte[],String> downloadLicense(Context context, DownloadParams config, AttestationResult credentials)
            throws IOException, InterruptedException, UnsupportedDrmException,
            DrmSession.DrmSessionException, IllegalStateException, JSONException {

        VdoUtils.logDebug("OffLicDlStep", "get lic");
        // extract data from manifest to get Format
        String userAgent = VdoUtils.buildUserAgent(context, "OffLicDlStep");
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);

        // The manifest URL is config.localeCode; only period 0 is searched for the format that
        // carries DRM init data.
        final DashManifest manifest = DashUtil.loadManifest(httpDataSourceFactory.createDataSource(), Uri.parse(config.localeCode));

        final Format trackFormat = DashUtil.loadFormatWithDrmInitData(httpDataSourceFactory.createDataSource(), manifest.getPeriod(0));
        final LicenseDownloader licenseDownloader;    // create and download license
        // config.mediaUrl serves as the license URL and config.licenseUrl as the request data,
        // which puts LicenseDownloader in its otp mode whenever licenseUrl is not null.
        licenseDownloader = new LicenseDownloader(context, httpDataSourceFactory, config.mediaUrl, config.licenseUrl, credentials);
        final byte[] keySetId = licenseDownloader.downloadLicense(trackFormat);
        // requestLicense reports a null key set id as 1060.
        if (keySetId == null) {
            throw new IllegalStateException("null ks");
        }
        VdoUtils.logDebug("OffLicDlStep", "ksid " + keySetId.length + " bytes");
        String annCode = licenseDownloader.getAnnotationCode();
        VdoUtils.logDebug("OffLicDlStep", "ac " + annCode);
        // Only logged; the durations are neither stored nor checked.
        Pair<Long, Long> times = licenseDownloader.getLicenseDuration(keySetId);
        VdoUtils.logDebug("OffLicDlStep", "duration license " + times.first + ", playback " + times.second);
        // Reached only on success, after the helper's last use.
        licenseDownloader.release();
        return Pair.create(keySetId, annCode);
    }

    /**
     * Searches from the cause of ex, not ex itself, and returns the first LicenseError found, or
     * null when the chain ends without one.
     */
    public static LicenseSession.LicenseError findLicenseError(DrmSession.DrmSessionException ex) {
        // find a license session error in the cause chain
        Throwable cause = ex.getCause();
        while (cause != null) {
            if (cause instanceof LicenseSession.LicenseError) {
                return (LicenseSession.LicenseError) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }
}
