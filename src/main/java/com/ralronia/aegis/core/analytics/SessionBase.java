/*
 * Reports one playback session to the stats server. The constructor starts a private HandlerThread
 * and sends the session JSON through a NetworkHandler. When the reply's session id arrives, the
 * update endpoint is set and a flusher task begins running every five seconds. Player callbacks
 * such as onVideoInfo, onEvent, onBeat and onSecondWatched only record pending state under the
 * object lock. Each flush turns that state into a JSON Patch array, clears it and POSTs the array
 * to the endpoint, and onSessionEnd stops the cycle with one last flush and shuts both threads
 * down.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionBase extends ClientSessionHandler {

    /**
     * Runs on the session thread. It reschedules itself five seconds later even when a flush
     * throws, and stops only once closed is set, which is why closed is volatile.
     */
    protected final Runnable flusher = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (SessionBase.this) {
                    flush();
                }
            } catch(Exception err) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
            } finally {
                if (!closed) {
                    handler.postDelayed(this, 5000);
                }
            }
        }
    };

    private volatile HandlerThread thread;
    protected Handler handler;

    /**
     * Update URL for this session, set together with the session id; flush does nothing until an
     * id exists.
     */
    private String endpoint;

    // pending partial patches
    private CoverageTracker coverageTracker;
    /**
     * Each non-null field here becomes one patch in the next flush and is reset to null after it.
     */
    private JSONObject widevineInfo;
    private String technology;
    private String userId;
    private String[] tags;
    private JSONObject videoInfo;
    private JSONObject errorInfo;
    /**
     * Tracks whether the full coverage array for the current tracker has been sent; a new video
     * resets it.
     */
    private boolean coverageSent = false;

    private volatile boolean closed = false;
    /**
     * Beats, events and traces accumulate between flushes, and each becomes an append ("/-")
     * patch.
     */
    private final ArrayList<JSONObject> beats = new ArrayList<>();
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private final ArrayList<JSONObject> traces = new ArrayList<>();
    /**
     * Holds the latest count per coverage block changed since the last flush, keyed by block
     * index; repeated seconds in one block keep only the newest count.
     */
    private final Map<Integer, Integer> coverage = new HashMap<>();

    protected SessionChannel transport;

    SessionBase(Context context, JSONObject playbackContext, String mediaId,
                JSONObject deviceInfo, String clientId, String viewerId)
            throws SessionException {
        super(context, playbackContext, mediaId, deviceInfo, clientId, viewerId);
        initSession();
    }

    /**
     * Called on the NetworkHandler thread. A null id means creation failed, so the flusher is
     * never started and nothing is ever sent.
     */
    private void onSessionCreated(String sessionId) {
        if (sessionId == null) {
            Log.e("DefaultSH", "sessid not obtained");
            return;
        }
        DeviceInfo.logDebug("DefaultSH", "sessid obtained = " + sessionId);
        synchronized (this) {
            setSessionId(sessionId);
            // Starting the flusher only after the id is stored guarantees its first flush has an
            // endpoint.
            handler.post(flusher);
        }
    }

    private static JSONObject techPatch(String plyr) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tech")
                .put("value", plyr);
    }

    private static JSONObject mediaPatch(JSONObject info) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/media")
                .put("value", info);
    }

    /**
     * Patches follow JSON Patch (RFC 6902) form: scalar fields use "add" at a fixed path, list
     * items are appended, and coverage uses "replace" on single array slots. Returns null when
     * nothing is pending, so flush can skip the request.
     */
    private String buildPatchBody() throws JSONException {
        JSONArray patches = new JSONArray();
        if (widevineInfo != null) {
            patches.put(widevinePatch(widevineInfo));
        }

        if (videoInfo != null) {
            patches.put(mediaPatch(videoInfo));
        }

        if (technology != null) {
            patches.put(techPatch(technology));
        }

        if (userId != null) {
            patches.put(userIdPatch(userId));
        }

        if (tags != null) {
            patches.put(tagsPatch(tags));
        }

        if (errorInfo != null) {
            patches.put(errorPatch(errorInfo));
        }

        if (!events.isEmpty()) {
            for(JSONObject event: events) {
                patches.put(eventsPatch(event));
            }
        }

        if (!traces.isEmpty()) {
            for(JSONObject trace: traces) {
                patches.put(tracesPatch(trace));
            }
        }

        if (!beats.isEmpty()) {
            for (JSONObject beat: beats) {
                patches.put(beatsPatch(beat));
            }
        }

        if (!coverage.isEmpty()) {
            // Under JSON Patch a replace needs an existing target, so the whole array is added
            // once per tracker before any per-block replace. Example: a 45-second video gives 3
            // blocks of 20 s, and watching second 41 yields a replace at /coverage/coveredArray/2.
            if (!coverageSent) {
                // add patch to set the whole coverage array once
                patches.put(coveragePatch(20, coverageTracker.getCounts()));
                coverageSent = true;
            }

            // add patches to update coverage array progressively
            for(Map.Entry<Integer, Integer> entry: coverage.entrySet()) {
                patches.put(coverageUpdatePatch(entry.getKey(), entry.getValue()));
            }
        }

        return patches.length() == 0? null: patches.toString();
    }

    /**
     * send batched updates
     */
    private void flush() {
        if (!hasSessionId()) {
            return;
        }
        final String patchBody;
        try {
            synchronized (this) {
                // Building and clearing happen in one locked step, so a callback cannot add data
                // between them and have it discarded unsent.
                patchBody = buildPatchBody();
                // clear partial patches
                widevineInfo = null;
                technology = null;
                userId = null;
                tags = null;
                videoInfo = null;
                errorInfo = null;
                events.clear();
                traces.clear();
                beats.clear();
                coverage.clear();
            }
        } catch(JSONException err) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
            return;
        }
        if (patchBody == null) {
            // empty patch body; no updates
            return;
        }

        // sendMessage only queues the request; the POST runs on the NetworkHandler thread.
        try {
            transport.sendMessage(endpoint, patchBody);
        } catch(IOException e) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(e));
        }
    }

    protected synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        // Example: the update URL plus id "abc" gives ".../update/abc".
        endpoint = ApiUrls.getUpdateUrl() + this.sessionId;
    }

    protected void initThread() {
        thread = new HandlerThread("DefaultSH");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The thread must exist before the request goes out, because onSessionCreated posts the
     * flusher to its handler.
     */
    protected void initSession() throws SessionException {
        initThread();
        try {
            transport = new NetworkHandler();
            DeviceInfo.logDebug("DefaultSH", "sending " + sessionJson.toString());
            // Session creation uses the callback form (a PUT); later updates use the plain form (a
            // POST).
            sendRequest(sessionJson.toString(), this::onSessionCreated);
        } catch (IOException e) {
            throw new SessionException("Error creating default csh", e);
        }
    }

    protected void sendRequest(String body, AnalyticsFactory.SessionCallback callback)
            throws IOException {
        transport.sendMessageWithListener(ApiUrls.getBaseUrl(), body, callback);
    }

    @Override
    public void onTech(String tech) {
        if (closed) {
            return;
        }
        synchronized (this) {
            // The inherited field keeps the value after flushes; technology is only the pending
            // copy.
            this.tech = tech;
            technology = tech;
        }
    }

    private static JSONObject tracesPatch(JSONObject t) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/traces/-")
                .put("value", t);
    }

    @Override
    public void onDrmInfo(JSONObject drmInfo) {
        if (closed) {
            return;
        }
        synchronized (this) {
            // A later call before the next flush replaces, rather than adds to, the pending DRM
            // info.
            widevineInfo = drmInfo;
        }
    }

    private static JSONObject widevinePatch(JSONObject wvInfo) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/device/cdm/widevine")
                .put("value", wvInfo);
    }

    private static JSONObject eventsPatch(JSONObject event) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/events/-")
                .put("value", event);
    }

    private static JSONObject userIdPatch(String userId) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/userId")
                .put("value", userId);
    }

    private static JSONObject beatsPatch(JSONObject beat) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/beats/-")
                .put("value", beat);
    }

    @Override
    public void onVideoInfo(String mediaId, String mediaTitle,
                                 int duration, String[] keys) {
        if (closed) {
            return;
        }

        JSONArray mediaKeys = new JSONArray();
        if (keys != null) {
            for(String key: keys) {
                mediaKeys.put(key);
            }
        }

        // duration is the length the coverage tracker is sized for, and the keys go under "tech".
        final JSONObject info = new JSONObject();
        try {
            info.put("id", mediaId)
                    .put("title", mediaTitle)
                    .put("duration", duration)
                    .put("tech", mediaKeys);
        } catch(JSONException err) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
            return;
        }
        synchronized (this) {
            videoInfo = info;
            // A new video starts a fresh tracker, discards unsent block updates for the old one
            // and forces the full array to be sent again.
            coverageTracker = new CoverageTracker(duration);
            coverageSent = false; // the new array is sent whole
            coverage.clear();
        }
    }

    private static JSONObject errorPatch(JSONObject errorInfo) throws JSONException {
        return new JSONObject()
                .put("op", "add")
                .put("path", "/error")
                .put("value", errorInfo);
    }

    @Override
    public void onTags(String userId, String[] tags) {
        if (closed) {
            return;
        }
        synchronized (this) {
            // Null arguments leave earlier pending values in place, so user id and tags can be set
            // in separate calls.
            if (userId != null) {
                this.userId = userId;
            }
            if (tags != null) {
                this.tags = tags;
            }
        }
    }

    @Override
    public void onEventWithData(JSONObject eventData, String eventName, String data) {
        if (closed) {
            return;
        }
        final JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("name", eventName)
                    .put("time", elapsedMillis());
            if (data != null) {
                eventObj.put("payload", data);
            }
        } catch(JSONException err) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
            return;
        }
        synchronized (this) {
            events.add(eventObj);
            // The event data also becomes the pending /error patch, replacing any earlier one.
            errorInfo = eventData;
        }
    }

    @Override
    public void onSecondWatched(int position) {
        if (closed) {
            return;
        }

        // Seconds reported before onVideoInfo are ignored, since no tracker exists to size the
        // blocks.
        if (coverageTracker == null) {
            // video info data missing, cannot track coverage
            return;
        }

        synchronized (this) {
            // track throws for positions outside 1..duration, and that exception is not caught
            // here.
            Pair<Integer, Integer> update = coverageTracker.track(position);
            coverage.put(update.first, update.second);
        }
    }

    @Override
    public void onBeat(String beat) {
        synchronized (this) {
            if (closed) {
                return;
            }
            final JSONObject beatObj;
            try {
                // Beat strings must be JSON objects; anything else is logged and dropped.
                beatObj = new JSONObject(beat);
                DeviceInfo.logDebug("DefaultSH", "save beat: " + beatObj.toString());
            } catch(JSONException err) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
                return;
            }
            synchronized (this) {
                beats.add(beatObj);
            }
        }
    }

    @Override
    public void onEvent(String action, String data) {
        synchronized (this) {
            if (closed) {
                return;
            }

            final JSONObject event = new JSONObject();
            try {
                event.put("name", action)
                        .put("time", elapsedMillis());
                if (data != null) {
                    event.put("payload", data);
                }
            } catch (JSONException err) {
                DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
                return;
            }
            DeviceInfo.logInfo("DefaultSH", "save event " + action);
            synchronized (this) {
                events.add(event);
            }
        }
    }

    /**
     * Repeat calls return early because closed is already set. Removing the flusher first keeps it
     * from running again. The final flush then queues any pending data before the transport thread
     * is told to quit, and quitSafely lets that queued POST still run on API 18+.
     */
    @Override
    public synchronized void onSessionEnd() {
        DeviceInfo.logDebug("DefaultSH", "close");
        if (closed) {
            return;
        }
        closed = true;
        try {
            handler.removeCallbacks(flusher);
            flush();
            transport.close();
            if (Build.VERSION.SDK_INT >= 18) {
                thread.quitSafely();
            } else {
                thread.quit();
            }
        } catch (Exception err) {
            DeviceInfo.logError("DefaultSH", Log.getStackTraceString(err));
        } finally {
            // Cleared even on error; the flusher stops rescheduling because closed is already
            // true.
            transport = null;
        }
    }

    /**
     * secondsPerBlock is sent as "length" beside the counts, matching the 20-second blocks
     * CoverageTracker uses.
     */
    private static JSONObject coveragePatch(int secondsPerBlock, int[] counts) throws JSONException {
        JSONArray coveredArray = new JSONArray();
        for (int i: counts) {
            coveredArray.put(i);
        }
        JSONObject coverage = new JSONObject()
                .put("length", secondsPerBlock)
                .put("coveredArray", coveredArray);
        return new JSONObject()
                .put("op", "add")
                .put("path", "/coverage")
                .put("value", coverage);
    }

    private static JSONObject tagsPatch(String[] tags) throws JSONException {
        JSONArray tagsArray = new JSONArray();
        for(String tag: tags) {
            tagsArray.put(tag);
        }
        return new JSONObject()
                .put("op", "add")
                .put("path", "/tags")
                .put("value", tagsArray);
    }

    /**
     * Replaces one slot of the coverage array; index is the block number from CoverageTracker.
     */
    private static JSONObject coverageUpdatePatch(Integer index, Integer count) throws JSONException {
        return new JSONObject()
                .put("op", "replace")
                .put("path", "/coverage/coveredArray/" + index)
                .put("value", count);
    }
}
