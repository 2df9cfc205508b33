/*
 * Builds the analytics session objects that report playback to a stats server, plus the
 * identifiers they carry. A streaming session gathers a playback-context JSON, screen details and
 * an "android:<package>" client id. It then constructs SessionBase, whose constructor immediately
 * queues the session-creation request. Download sessions reuse the same context builder forced to
 * offline mode. The viewer id lives in private shared preferences, so it persists across launches.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates streaming and download session handlers and client identifiers.
 */
public final class AnalyticsFactory {
  public static ClientSessionHandler createSession(Context context,
                                                   String mediaId,
                                                   String playbackInfo,
                                                   String otp,
                                                   String signature,
                                                   boolean streamingMode,
                                                   String viewerId)
      throws ClientSessionHandler.SessionException {
    JSONObject playbackContext = buildPlaybackJson(playbackInfo, otp, signature, streamingMode);
    JSONObject deviceInfo = DeviceInfo.getScreenInfo(context);
    String clientId = getClientId(context);

    return new SessionBase(context, playbackContext, mediaId, deviceInfo,
        clientId, viewerId);
  }

  public static ClientSessionHandler createDownloadSession(Context context,
                                                           String mediaId,
                                                           String playbackInfo,
                                                           String otp,
                                                           String signature,
                                                           String viewerId,
                                                           DownloadRequest request,
                                                           String localFile) throws ClientSessionHandler.SessionException {
    JSONObject playbackContext = buildPlaybackJson(playbackInfo, otp,
        signature, false);
    // Unlike createSession, no screen details are gathered for downloads.
    JSONObject deviceInfo = null;
    String clientId = getClientId(context);

    return new DownloadSessionHandler(context, playbackContext, mediaId,
        deviceInfo, clientId, viewerId, request, localFile);
  }

  private static String generateId() {
    // A UUID string is 36 characters including four dashes, so removing them leaves 32 hex digits,
    // the length getViewerId checks for.
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static JSONObject buildPlaybackJson(String playbackInfo,
                                              String otp,
                                              String signature,
                                              boolean streamingMode) {
    JSONObject playbackCtx = new JSONObject();
    try {
      String mode = streamingMode? "streaming": "offline";
      playbackCtx.put("playbackInfo", playbackInfo);
      playbackCtx.put("otp", otp);
      playbackCtx.put("signature", signature);
      playbackCtx.put("sourceType", mode);
    } catch (JSONException e) {
      // A put failure is only logged, so the caller may receive a context missing the later keys.
      DeviceInfo.logError("CSEI", Log.getStackTraceString(e));
    }
    return playbackCtx;
  }

  public static String getClientId(Context context) {
    if (context == null) {
      // Unlike getViewerId, a null context still yields a usable id instead of throwing.
      return "android:NA";
    }

    String pkg = context.getPackageName();
    if (pkg == null) {
      pkg = "NA";
    }
    return "android:" + pkg;
  }

  public static String getViewerId(Context context) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }

    String cstat = "clipstat_viewer";
    final String prefs = "com_ralronia_aegis";
    SharedPreferences sharedPrefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
    String viewerId = sharedPrefs.getString(cstat, null);
    // A missing or malformed stored value (any length other than 32) is replaced by a fresh id and
    // saved. apply writes asynchronously, so the returned id is usable before the write lands.
    if (viewerId == null || viewerId.length() != 32) {
      viewerId = AnalyticsFactory.generateId();
      sharedPrefs.edit().putString(cstat, viewerId).apply();
    }

    return viewerId;
  }

  /**
   * Receives the session id parsed from the server's reply, or null when the request or parsing
   * failed. NetworkHandler calls it on its own network thread.
   */
  interface SessionCallback {
    void onSessionId(String sessionId);
  }
}
