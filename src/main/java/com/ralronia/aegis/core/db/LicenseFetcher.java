/*
 * Turns the callback-based SafetyNetHandler into a blocking call. awaitCredentials starts the
 * handler on a private HandlerThread and then waits on a ConditionVariable until onResult or
 * onError opens it. Both callbacks quit that thread, so each instance serves one awaitCredentials
 * call.
 */
package com.ralronia.aegis.core.db;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralronia.aegis.core.attest.AttestationResult;
import com.ralronia.aegis.core.attest.SafetyNetHandler;
import com.ralronia.aegis.core.playback2.PlaybackError;

public class LicenseFetcher implements SafetyNetHandler.Callback {

    private final SafetyNetHandler client;
    private final HandlerThread thread;
    private final ConditionVariable done;
    private AttestationResult credentials;
    private PlaybackError error;

    public LicenseFetcher(Context context, String snvAk, String otp) {
        client = new SafetyNetHandler(context, snvAk, otp);
        done = new ConditionVariable();
        thread = new HandlerThread("SNHC");
        thread.start();
    }

    private void requestCredentials() {
        client.start(this);
    }

    public AttestationResult awaitCredentials() throws CredentialsException {
        // Reset first so that block waits for this request's callback and not for an earlier open.
        done.close();
        new Handler(thread.getLooper()).post(this::requestCredentials);
        done.block();
        // A recorded error takes precedence; otherwise the credentials set by onResult are
        // returned.
        if (error != null) {
            throw new CredentialsException(error);
        } else {
            return credentials;
        }
    }

    @Override
    public void onResult(AttestationResult credentialsResult) {
        credentials = credentialsResult;
        thread.quit();
        done.open();
    }

    @Override
    public void onError(PlaybackError e) {
        error = e;
        thread.quit();
        done.open();
    }

    public static final class CredentialsException extends Exception {
        public final PlaybackError error;
        public CredentialsException(PlaybackError e) {
            error = e;
        }
    }
}
