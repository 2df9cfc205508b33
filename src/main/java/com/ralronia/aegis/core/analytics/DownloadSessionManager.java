/*
 * Process-wide registry that maps a key to its analytics session and routes download lifecycle
 * events into it. Each public method first creates the session lazily from license token params
 * stored in the service spec (playbackInfo and otp). It then builds a small JSON status record and
 * passes it to the session's onEvent. A downloadRemoved event also ends the session, drops it from
 * the map and deletes its stored database row. Both public methods do all their work while holding
 * the instance lock.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.offline.Download;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.db.DownloadServiceSpec;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DownloadSessionManager instance;

    /**
     * Keyed by download request id in saveDownloadEvent and by media id in saveStatusEvent; read
     * and written only inside the synchronized(this) blocks of the public methods.
     */
    private final Map<String, ClientSessionHandler> sessions = new HashMap<>();

    private DownloadSessionManager() {
    }

    public static DownloadSessionManager getInstance() {
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    /**
     * Does nothing when a session already exists for the id, when spec is null, or when the spec
     * has no dss.lictokenparams value. That value must be JSON with string fields playbackInfo and
     * otp; otherwise getString throws, the error is logged and no session is made.
     */
    private void createSessionFromToken(Context context, String id, DownloadServiceSpec spec,
                                        DownloadRequest request, String downloadLocation) {
        final boolean sessionExists = sessions.containsKey(id);
        if (sessionExists || spec == null) {
            return;
        }
        String paramsStr = spec.getValue("dss.lictokenparams");
        if (paramsStr == null) {
            return;
        }
        try {
            JSONObject tokenParams = new JSONObject(paramsStr);
            createSession(context, id,
                    tokenParams.getString("playbackInfo"),
                    tokenParams.getString("otp"),
                    null,
                    AnalyticsFactory.getViewerId(context),
                    request,
                    downloadLocation);
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Signature is always null on the token path; a SessionException from the factory is logged
     * and nothing is stored, so the next event for this id tries creation again.
     */
    private void createSession(Context context, String id, String playbackInfo, String otp,
                               String signature, String viewerId,
                               DownloadRequest request, String downloadLocation) {
        try {
            ClientSessionHandler sessionHandler = AnalyticsFactory.createDownloadSession
                    (context, id, playbackInfo, otp, signature, viewerId, request, downloadLocation);
            sessions.put(id, sessionHandler);
        } catch (ClientSessionHandler.SessionException e) {
            VdoUtils.logInfo("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    /**
     * The session is created under download.request.id, while the event is delivered to the
     * session registered under status.mediaInfo.mediaId.
     */
    public void saveDownloadEvent(Context context, Download download, String eventName, DownloadRequest request) {
        synchronized (this) {
            createSessionFromToken(context, download.request.id,
                    DownloadServiceSpec.fromDownload(download), request,
                    DownloadStatus.getDownloadStatus(download).localStorageFolder);
            DownloadStatus status = DownloadStatus.getDownloadStatus(download);
            try {
                JSONObject data = new JSONObject();
                data.put("status", status.status);
                data.put("totalSizeBytes", status.totalSizeBytes);
                data.put("bytesDownloaded", status.bytesDownloaded);
                data.put("downloadPercent", status.downloadPercent);
                data.put("lastModifiedTimestamp", status.lastModifiedTimestamp);
                DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventName);
                // Nested lock on the same monitor; Java monitors are reentrant, so this does not
                // block the thread that already holds it.
                synchronized (this) {
                    ClientSessionHandler sessionHandler = sessions.get(status.mediaInfo.mediaId);
                    if (sessionHandler != null) {
                        sessionHandler.onEvent(eventName, data.toString());
                    }
                }
                // handle removeDownload explicitly
                if (eventName.equals("downloadRemoved")) {
                    // onSessionEnd runs before the map entry is removed, and the database row is
                    // deleted whether or not a session was registered.
                    String id = download.request.id;
                    if (sessions.containsKey(id)) {
                        Objects.requireNonNull(sessions.get(id)).onSessionEnd();
                        sessions.remove(id);
                    }
                    // cleanup
                    removeEntry(context, id);
                }
            } catch (JSONException e) {
                DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Removes the stored media-to-session row, so a later DownloadSessionHandler for the same key
     * finds no stored id and requests a new one.
     */
    private void removeEntry(Context context, String id) {
        DbAdapter store = DbAdapter.getInstance(context);
        store.deleteSession(id);
    }

    /**
     * Same flow as saveDownloadEvent, but creation and lookup both use status.mediaInfo.mediaId,
     * and the caller supplies the spec, request and location. The record carries reason fields
     * instead of sizes, and no session is ended here.
     */
    public void saveStatusEvent(Context context, DownloadStatus status, String eventName,
                                DownloadServiceSpec spec, DownloadRequest playbackparams,
                                String downloadlocation) {
        synchronized (this) {
            createSessionFromToken(context, status.mediaInfo.mediaId, spec, playbackparams, downloadlocation);
            try {
                // save the event
                JSONObject data = new JSONObject();
                data.put("status", status.status);
                data.put("reason", status.reason);
                data.put("reasonDescription", status.reasonDescription);
                data.put("lastModifiedTimestamp", status.lastModifiedTimestamp);
                DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventName);
                synchronized (this) {
                    ClientSessionHandler sessionHandler = sessions.get(status.mediaInfo.mediaId);
                    if (sessionHandler != null) {
                        sessionHandler.onEvent(eventName, data.toString());
                    }
                }
            } catch (JSONException e) {
                DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
            }
        }
    }
}
