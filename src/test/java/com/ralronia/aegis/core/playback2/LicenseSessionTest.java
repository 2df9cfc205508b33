/*
 * Checks LicenseSession as the DRM callback between ExoPlayer and the licence server, with a
 * recording Server in place of the network. Online, a key request is wrapped into a Base64 JSON
 * body carrying the OTP, playback info, tech, href and attestation statement, and the licence
 * bytes are taken from the reply's license field. Offline, a key request fails as expired without
 * reaching the server. A refused request becomes a LicenseError carrying the server's code,
 * message and HTTP status, and the session's retry policy gives it no retry.
 */
package com.ralronia.aegis.core.playback2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseSessionTest {

    /**
     * Encoded without line breaks, so it can be compared as it is with the playbackInfo field of
     * the sent body.
     */
    private static final String PLAYBACK_INFO = Base64.encodeToString(
            "{\"videoId\":\"v1\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    /** sends key requests nowhere: keeps them and answers with the given reply */
    private static final class Server implements MediaDrmCallback {
        /**
         * Every key request the session forwards, in order, so a test can inspect what was sent or
         * check that nothing was.
         */
        final List<ExoMediaDrm.KeyRequest> requests = new ArrayList<>();
        final byte[] reply;
        final IOException error;

        Server(String reply, IOException error) {
            this.reply = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            this.error = error;
        }

        @Override
        public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
            // No test here expects provisioning, so any such call fails loudly.
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
            requests.add(request);
            if (error != null) {
                // The failure travels as the cause of a MediaDrmCallbackException, the way an HTTP
                // error reaches a MediaDrmCallback.
                throw new MediaDrmCallbackException(new DataSpec(Uri.EMPTY), Uri.EMPTY, Collections.emptyMap(), 0, error);
            }
            return reply;
        }
    }

    private static LicenseSession session(Server server, boolean offline, List<String> tags) {
        // The first flag selects offline mode; reply bodies the session passes on land in tags,
        // and rvk-1 is the value later expected as attestationStmt.
        return new LicenseSession(offline, true, VdoInitParams.createParamsWithOtp("otp-1", PLAYBACK_INFO),
                new AttestationResult(null, "rvk-1"), "http://lic.example/lic", server, tags::add, "https://tafa.example");
    }

    @Test
    public void keyRequestIsWrappedAndLicenceTakenFromTheReply() throws Exception {
        String reply = "{\"license\":\"" + Base64.encodeToString(new byte[] {7, 8}, Base64.NO_WRAP)
                + "\",\"annotationCode\":\"YQ==\"}";
        Server server = new Server(reply, null);
        List<String> tags = new ArrayList<>();

        // The DRM request data is 1, 2, 3; the reply's license field decodes to 7, 8, the bytes
        // the session must return.
        byte[] license = session(server, false, tags)
                .executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1, 2, 3}, ""));

        assertArrayEquals(new byte[] {7, 8}, license);
        assertEquals(Collections.singletonList(reply), tags);
        ExoMediaDrm.KeyRequest sent = server.requests.get(0);
        assertEquals("http://lic.example/lic", sent.getLicenseServerUrl());
        // The sent data is Base64 of the JSON body; DEFAULT decoding also accepts the unwrapped
        // form.
        JSONObject body = new JSONObject(new String(Base64.decode(sent.getData(), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("otp-1", body.getString("otp"));
        assertEquals(PLAYBACK_INFO, body.getString("playbackInfo"));
        // The Widevine UUID is named wv in the body.
        assertEquals("wv", body.getString("tech"));
        assertEquals("https://tafa.example", body.getString("href"));
        assertEquals("rvk-1", body.getString("attestationStmt"));
        // The original DRM request travels Base64-encoded inside the JSON.
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(body.getString("licenseRequest"), Base64.DEFAULT));

        // offline playback asks for a key only to renew a stored licence: it has expired
        Server plain = new Server("raw", null);
        try {
            session(plain, true, tags).executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {4}, ""));
            fail();
        } catch (MediaDrmCallbackException e) {
            assertTrue(e.getCause() instanceof KeysExpiredException);
        }
        // The expiry is raised before any request reaches the server.
        assertTrue(plain.requests.isEmpty());
    }

    @Test
    public void refusedLicenceIsALicenseErrorNotRetried() {
        byte[] body = "{\"errorCode\":2036,\"errorMessage\":\"re-verify\"}".getBytes(StandardCharsets.UTF_8);
        // A 403 whose body carries the server's error code and message; no reply bytes are given.
        Server server = new Server(null, new HttpDataSource.InvalidResponseCodeException(403, "Forbidden", null,
                Collections.emptyMap(), new DataSpec(Uri.EMPTY), body));
        LicenseSession.LicenseError error = null;
        try {
            session(server, false, new ArrayList<>())
                    .executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1}, ""));
        } catch (MediaDrmCallbackException e) {
            // If nothing is thrown, error stays null and the assertions below fail; a cause of
            // another type fails the cast.
            error = (LicenseSession.LicenseError) e.getCause();
        }

        assertEquals(LicenseSession.RequestType.KEY, error.type);
        assertEquals(2036, error.code);
        assertEquals("re-verify", error.message);
        assertEquals(403, error.httpStatus);
        // The HTTP exception is not chained as the cause.
        assertNull(error.getCause());

        // The LicenseError is wrapped in an IOException as a DRM load's error at its first
        // failure, which is how the retry policy receives it.
        LoadErrorHandlingPolicy.LoadErrorInfo info = new LoadErrorHandlingPolicy.LoadErrorInfo(
                new LoadEventInfo(0, new DataSpec(Uri.EMPTY), 0), new MediaLoadData(C.DATA_TYPE_DRM),
                new IOException(error), 1);
        // TIME_UNSET means the load is not retried.
        assertEquals(C.TIME_UNSET, new LicenseSession.RetryPolicy().getRetryDelayMsFor(info));
    }
}
