/*
 * Runs a SafetyNet attestation and delivers a result or an error to a callback on the looper
 * thread that called start. If Play services are missing, start posts error 1271. Otherwise a
 * token saved in SafetyNetTokenStore is reused as the fallback without any request. If no token is
 * saved, attestation is requested with a nonce made from the given string plus the current time.
 * The request's success and failure listeners post the result or error 1270 through the same
 * handler.
 */
package com.ralronia.aegis.core.attest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback2.HttpErrorDetails;
import com.ralronia.aegis.core.playback2.PlaybackError;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SafetyNetHandler implements
    OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener {
  private final Context context;
  private final String apiKey;

  /**
   * Set in start and used by every post, so start must run before any outcome can be delivered.
   */
  private Handler handler;
  private final String nonce;

  private Callback listener;

  public SafetyNetHandler(Context context, String apiKey, String nonce) {
    this.context = context;
    this.apiKey = apiKey;
    this.nonce = nonce;
  }

  public interface Callback {
    void onResult(AttestationResult result);
    void onError(PlaybackError e);
  }

  /**
   * Initiates SafetyNet attestation
   * <p>
   * On calling this method, this instance registers the callback. One of the callback methods
   * (either {@link Callback#onError(PlaybackError)} or
   * {@link Callback#onResult(AttestationResult)}) may be called in future on the thread this
   * method was called.
   * <p>
   * If the call returns successfully, it is guaranteed that exactly one callback is made in future.
   * If an exception is thrown, no callbacks are made.
   * <p>
   * Callbacks are queued to be called on this thread, this method returns immediately.
   *
   * @param callback callback implementation
   */
  public void start(Callback callback) {
    // The handler is bound to the caller's looper, so outcomes arrive on that thread; the calling
    // thread needs a Looper.
    this.handler = new Handler(Looper.myLooper());
    this.listener = callback;

    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        == ConnectionResult.SUCCESS) {
      // A saved token skips attestation: it becomes the fallback with a null JWS token, so
      // getToken returns it and toString adds its prefix.
      String rvk = SafetyNetTokenStore.getInstance().loadToken(context);
      if (rvk != null) {
        postResult(new AttestationResult(null, rvk));
      } else {
        attest2();
      }
    } else {
      // Missing Play services are reported as error 1271, with details naming SafetyNet and the
      // text "not available".
      HttpErrorDetails httpErrorDetails = new HttpErrorDetails(
          "SafetyNet", -1, null, "not available");
      PlaybackError playbackError = new PlaybackError(
          1271,
          ErrorMessages.getMessage(1271),
          httpErrorDetails);
      postError(playbackError);
    }
  }

  @Override
  public void onFailure(Exception e) {
    VdoUtils.logInfo("SNHandler", Log.getStackTraceString(e));
    // For an ApiException the status code is put before the stack trace so the details carry it;
    // other exceptions carry only the trace.
    String errorDetails = (e instanceof ApiException)
        ? "Code " + ((ApiException)e).getStatusCode() + ", " + Log.getStackTraceString(e)
        : Log.getStackTraceString(e);
    HttpErrorDetails details = new HttpErrorDetails("SafetyNet", -1, null, errorDetails);
    PlaybackError error = new PlaybackError(
        1270,
        ErrorMessages.getMessage(1270),
        details);
    postError(error);
  }

  @Override
  public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
    // The JWS string becomes the primary token, with no fallback.
    String token = attestationResponse.getJwsResult();
    postResult(new AttestationResult(token, null));
  }

  private void attest2() {
    // This instance is registered as both listeners, so the outcome comes back through onSuccess
    // or onFailure.
    byte[] nonce = buildNonce();
    SafetyNet.getClient(context)
        .attest(nonce, apiKey)
        .addOnSuccessListener(this)
        .addOnFailureListener(this);
  }

  /**
   * The nonce is the UTF-8 bytes of the configured string followed by the decimal digits of the
   * current millis, e.g. "abc" at 42 ms gives the bytes of "abc42".
   */
  private byte[] buildNonce() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      stream.write(nonce.getBytes("UTF8")); //throws UnsupportedEncodingException
      stream.write(String.valueOf(System.currentTimeMillis()).getBytes("UTF8")); // UEE
    } catch (IOException e) {
      return null;
    }
    return stream.toByteArray();
  }

  private void postError(final PlaybackError error) {
    // Posting rather than calling directly keeps delivery on the start thread when the Task
    // listener runs elsewhere, and keeps the callback asynchronous even in the immediate cases in
    // start.
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyError(error);
      }
    });
  }

  private void postResult(final AttestationResult result) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyResult(result);
      }
    });
  }

  /**
   * Both notify methods lock this instance, so an error and a result are never delivered at the
   * same moment from two threads.
   */
  private synchronized void notifyError(PlaybackError e) {
    if (listener != null) {
      listener.onError(e);
    }
  }

  private synchronized void notifyResult(AttestationResult result) {
    if (listener != null) {
      listener.onResult(result);
    }
  }
}
