/*
 * Sends analytics JSON over HTTP on a dedicated background HandlerThread, so callers never block
 * on the network. Each send wraps the URL, body and optional callback in a PendingRequest and
 * queues it as a message. handleMessage then runs it on that thread in one of two ways. It is
 * either a PUT whose JSON reply yields a "session" id for the callback, or a POST with no
 * callback. Subclasses add request headers through configureConnection, and close shuts the thread
 * down.
 */
package com.ralronia.aegis.core.analytics;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkHandler implements SessionChannel, Handler.Callback {
  /**
   * MSG_PUT carries a session-creation request with a callback; MSG_POST carries an update with
   * none.
   */
  static final int MSG_POST = 2;
  static final int MSG_PUT = 1;

  private final HandlerThread thread;
  private final Handler handler;

  /**
   * The thread is started before the Handler is built because getLooper returns null for a thread
   * that has not started.
   */
  NetworkHandler() {
    thread = new HandlerThread("DefaultRH:NetworkThread");
    thread.start();
    handler = new Handler(thread.getLooper(), this);
  }

  @Override
  public void sendMessageWithListener(String baseUrl, String body,
                                      AnalyticsFactory.SessionCallback callback)
      throws MalformedURLException {
    // The URL is parsed on the caller's thread, so a malformed address throws here rather than on
    // the network thread.
    URL url = new URL(baseUrl);
    PendingRequest rqst = new PendingRequest(url, body, callback);
    Message message = handler.obtainMessage(MSG_PUT, rqst);
    message.sendToTarget();
  }

  @Override
  public void close() {
    // quitSafely (API 18+) still runs messages already due, while quit drops everything pending,
    // so on older devices queued reports may be lost.
    if (Build.VERSION.SDK_INT >= 18) {
      thread.quitSafely();
    } else {
      thread.quit();
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_PUT: {
        PendingRequest rqst = (PendingRequest) msg.obj;
        try {
          putRequest(rqst.url, rqst.body, rqst.callback);
        } catch (IOException e) {
          DeviceInfo.logError("DefaultRH", "put err: " + Log.getStackTraceString(e));
          // On failure the callback still fires with null, so the session learns that no id will
          // come.
          if (rqst.callback != null) {
            invokeCallback(null, rqst.callback);
          }
        }
        return true;
      }
      case MSG_POST: {
        PendingRequest rqst = (PendingRequest) msg.obj;
        try {
          postRequest(rqst.url, rqst.body);
        } catch (IOException e) {
          DeviceInfo.logError("DefaultRH", "patch err: " + Log.getStackTraceString(e));
        }
        return true;
      }
    }
    // Unknown codes return false, so the Handler's own handleMessage receives the message.
    return false;
  }

  @Override
  public void sendMessage(String baseUrl, String body) throws MalformedURLException {
    URL url = new URL(baseUrl);
    PendingRequest rqst = new PendingRequest(url, body, null);
    Message message = handler.obtainMessage(MSG_POST, rqst);
    message.sendToTarget();
  }

  private void putRequest(URL url, String body, AnalyticsFactory.SessionCallback callback) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("PUT");
    conn.setRequestProperty("Content-Type", "application/json");
    // The hook runs after the standard settings and before the body is written, the last point at
    // which headers can still be set.
    configureConnection(conn);
    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
    out.write(body);
    out.flush();
    out.close();
    conn.connect();

    final int responseCode = conn.getResponseCode();
    DeviceInfo.logInfo("DefaultRH", "put response code = " + responseCode);
    if (callback != null) {
      DeviceInfo.logInfo("DefaultRH", "response msg = " + responseCode + " " + conn.getResponseMessage());
      DeviceInfo.logInfo("DefaultRH", "response content type = " + conn.getContentType());
      String sessionId;
      try {
        // Example: a reply of {"session":"abc"} yields "abc"; a non-JSON body or a missing key
        // lands in the catch and the callback gets null.
        String response = readResponse(conn);
        DeviceInfo.logInfo("DefaultRH", "response = " + response);
        sessionId = parseSessionId(response);
      } catch(IOException | JSONException err) {
        DeviceInfo.logError("DefaultRH", Log.getStackTraceString(err));
        invokeCallback(null, callback);
        return;
      }
      invokeCallback(sessionId, callback);
    }
  }

  private void postRequest(URL url, String body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");
    configureConnection(conn);
    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
    out.write(body);
    out.flush();
    out.close();
    conn.connect();

    final int responseCode = conn.getResponseCode();
    DeviceInfo.logInfo("DefaultRH", "post response code = " + responseCode);
    DeviceInfo.logInfo("DefaultRH", "response msg = " + responseCode + " " + conn.getResponseMessage());
    DeviceInfo.logInfo("DefaultRH", "response content type = " + conn.getContentType());
    // The POST reply is read only for logging; its content is not used.
    try {
      String response = readResponse(conn);
      DeviceInfo.logInfo("DefaultRH", "response = " + response);
    } catch(IOException err) {
      DeviceInfo.logError("DefaultRH", Log.getStackTraceString(err));
    }
  }

  private void invokeCallback(String sessionId, AnalyticsFactory.SessionCallback callback) {
    // Exceptions from the callback are caught so they cannot escape handleMessage and end the
    // network thread.
    try {
      callback.onSessionId(sessionId);
    } catch(Exception err) {
      DeviceInfo.logError("DefaultRH", "init callback failure " + Log.getStackTraceString(err));
    }
  }

  /**
   * The default adds nothing; DownloadNetworkHandler overrides it to tag requests with a
   * Session-Type header.
   */
  protected void configureConnection(HttpURLConnection conn) {
  }

  private String readResponse(HttpURLConnection urlConnection) throws IOException {
    StringBuilder response = new StringBuilder();
    String success = String.valueOf(urlConnection.getResponseCode());
    InputStream in;
    // Status codes in the 200s are read from the input stream, others from the error stream, which
    // holds the server's error body.
    if(success.startsWith("2")) {
      in = new BufferedInputStream(urlConnection.getInputStream());
    } else {
      // get the response when there's an error
      in = new BufferedInputStream(urlConnection.getErrorStream());
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String inputLine;
    // Lines are joined without newline separators.
    while ((inputLine = reader.readLine()) != null) {
      response.append(inputLine);
    }
    in.close();
    return response.toString();
  }

  private String parseSessionId(String responseString) throws JSONException {
    JSONObject response = new JSONObject(responseString);
    return response.getString("session");
  }

  private static class PendingRequest {

    URL url;
    String body;
    AnalyticsFactory.SessionCallback callback;

    PendingRequest(URL url, String body, AnalyticsFactory.SessionCallback callback) {
      this.url = url;
      this.body = body;
      this.callback = callback;
    }
  }

}
