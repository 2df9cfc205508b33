/*
 * Runs an HTTP GET for a URL on its own HandlerThread and hands the status and body back on the
 * looper of the thread that called start. start stores the URL, user data and listener and posts
 * runFetch to the worker. fetch reads the response, and postSuccess or postError hop to
 * callbackHandler, where notifySuccess and notifyError call the listener while holding the
 * instance lock. Because stop clears the listener under that same lock and quits the worker,
 * results queued after stop are dropped.
 */
package com.ralronia.aegis.core.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ralronia.aegis.core.util.VdoUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetaFetcher {

    /**
     * Both methods receive the userData given to start; responseCode is the HTTP status, or -1
     * when none was read, and response may be null on error.
     */
    public interface Callback {
        void onSuccess(Object userData, int responseCode, String response);
        void onError(Object userData, int responseCode, String response, Throwable error);
    }

    private final Handler workerHandler;
    private final HandlerThread thread = new HandlerThread("MF");
    /**
     * Built in start from the caller's looper, so callbacks run on the thread that called start,
     * and that thread needs a Looper.
     */
    private Handler callbackHandler;
    private Callback listener = null;
    private String url;
    private Object userData;

    public MetaFetcher() {
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    /**
     * Reports runtime failures that fetch does not catch itself with code -1, so the exception
     * does not escape and end the worker thread.
     */
    private void runFetch() {
        try {
            fetch();
        } catch (RuntimeException e) {
            VdoUtils.logInfo("MF", Log.getStackTraceString(e));
            postError(-1, null, e);
        }
    }

    public synchronized void start(String url, Object userData, Callback listener) {
        callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        this.userData = userData;
        this.listener = listener;
        workerHandler.post(this::runFetch);
    }

    public synchronized void stop() {
        listener = null;
        thread.quit();
    }

    private void postSuccess(int code, String response) {
        callbackHandler.post(() -> notifySuccess(code, response));
    }

    private void fetch() {
        VdoUtils.logDebug("MF", "trying " + url);
        // Stays -1 if opening the connection or reading the status throws, so onError then reports
        // -1.
        int code = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            code = connection.getResponseCode();
            VdoUtils.logDebug("MF", "resp code " + code);
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes to onError with the error body if the server sent one.
            if (code == 200) {
                InputStream inputStream = connection.getInputStream();
                String resp = readStream(inputStream);
                // The JSON parse only pretty-prints the log; a body that is not JSON is logged raw
                // and still delivered unchanged.
                try {
                    VdoUtils.logDebug("MF", "resp: \n" + new JSONObject(resp).toString(2));
                } catch (JSONException ex) {
                    VdoUtils.logDebug("MF", "resp " + resp);
                } catch (NullPointerException ex) {
                    VdoUtils.logDebug("MF", "resp " + resp);
                }
                postSuccess(code, resp);
            } else {
                VdoUtils.logInfo("MF", "meta failed: " + code);
                InputStream errorStream = connection.getErrorStream();
                String resp = errorStream != null ? readStream(errorStream) : null;
                postError(code, resp, null);
            }
        } catch (IOException|IllegalArgumentException e) {
            VdoUtils.logInfo("MF", "error: " + e.toString() + "\n" + Log.getStackTraceString(e));
            postError(code, null, e);
        }
    }

    private void postError(int code, String response, Throwable error) {
        callbackHandler.post(() -> this.notifyError(code, response, error));
    }

    private String readStream(InputStream stream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine strips line terminators, so a multi-line body comes back joined with no
        // separators.
        while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
        }
        bufferedReader.close();
        return result.toString();
    }

    private void notifySuccess(int code, String response) {
        synchronized (MetaFetcher.this) {
            if (listener != null)
                listener.onSuccess(userData, code, response);
        }
    }

    private void notifyError(int code, String response, Throwable error) {
        synchronized (MetaFetcher.this) {
            if (listener != null)
                listener.onError(userData, code, response, error);
        }
    }
}
