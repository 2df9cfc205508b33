/*
 * Gets an offline license in two steps on the calling thread: it first fetches attestation
 * credentials, then requests the license with them. The license bytes and id go to
 * onLicenseReceived. A DownloadException from either step goes to onError instead, and no license
 * is delivered.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Pair;

import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.db.DownloadException;
import com.ralronia.aegis.core.db.DownloadParams;
import com.ralronia.aegis.core.db.LicenseStep;
import com.ralronia.aegis.core.util.VdoUtils;

public class OfflineLicenseHelper2 {
    private final Context context;
    private final DownloadParams licenseRequest;
    private final LicenseCallback callback;

    /**
     * @param context a non-null context object
     * @param licenseRequest the {@code DownloadParams} for the license request
     * @param callback the callback instance on which results must be received
     */
    public OfflineLicenseHelper2(Context context, DownloadParams licenseRequest, LicenseCallback callback) {
        this.context = context;
        this.licenseRequest = licenseRequest;
        this.callback = callback;
    }

    /**
     * Pulls an offline-enabled license.
     */
    public void requestLicense() {
        try {
            // Credentials must come first because the license request takes the attestation result
            // as input.
            AttestationResult attestationResult = LicenseStep.fetchCredentials(context, licenseRequest);
            final Pair<byte[], String> licenseResponse =
                    LicenseStep.requestLicense(context, licenseRequest, attestationResult);
            final byte[] licenseData = licenseResponse.first;
            final String licenseId = licenseResponse.second;
            // The callback runs on the calling thread, before the debug log line.
            callback.onLicenseReceived(licenseData, licenseId);
            VdoUtils.logDebug("OffLicHlpr", "lic done");
        } catch (DownloadException e) {
            // Only DownloadException is routed to the callback; other exceptions propagate to the
            // caller of requestLicense.
            callback.onError(e);
        }
    }

    interface LicenseCallback {
        void onLicenseReceived(byte[] license, String licenseId);

        void onError(DownloadException e);
    }
}
