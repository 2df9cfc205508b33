/*
 * Session handler for a single media download. On start it adds the selected audio and video
 * tracks and the download location to the session payload. It then reuses a session id stored in
 * the database for that media id, or sends the payload and waits for a new id. This work runs as
 * tasks posted to handler, and initSession schedules resumeSession after 50 ms. A newly obtained
 * id is applied, the flusher task is posted, and the media-to-session mapping is saved so later
 * sessions can resume it.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session handler for download sessions.
 */
public class DownloadSessionHandler extends SessionBase {

    private final String downloadLocation;
    private final DownloadRequest request;
    private final DbAdapter store;

    /**
     * The database adapter is fetched here; request and downloadLocation may be null, in which
     * case addDownloadParams writes nothing or omits the location.
     */
    DownloadSessionHandler(Context context, JSONObject embedInfo, String mediaId,
                           JSONObject dims, String refUrl, String viewerId,
                           DownloadRequest request, String downloadLocation) throws SessionException {
        super(context, embedInfo, mediaId, dims, refUrl, viewerId);
        store = DbAdapter.getInstance(context);
        this.request = request;
        this.downloadLocation = downloadLocation;
    }

    /**
     * The database write is posted to handler instead of running on the caller's thread.
     */
    private void postEntry(final String mediaId, final String sessionId) {
        handler.post(() -> createEntry(mediaId, sessionId));
    }

    private void applySessionId(String sessionId) {
        setSessionId(sessionId);
        handler.post(flusher);
    }

    /**
     * Callback passed to sendRequest; a null id is logged and dropped, so no id is applied and no
     * database entry is written.
     */
    private void onSessionId(String sessionId) {
        if (sessionId == null) {
            Log.e("DownloadSH", "sessid not obtained");
            return;
        }
        DeviceInfo.logDebug("DownloadSH", "sessid obtained = " + sessionId);
        // The id is applied under this object's lock, and the entry write is posted after the lock
        // is released.
        synchronized (this) {
            applySessionId(sessionId);
        }
        postEntry(mediaId, sessionId);
    }

    private void sendDefaultRequest() {
        try {
            DeviceInfo.logDebug("DownloadSH", "sending " + sessionJson.toString());
            sendRequest(sessionJson.toString(), this::onSessionId);
        } catch (IOException e) {
            VdoUtils.logInfo("DownloadSH", Log.getStackTraceString(new SessionException("Error creating default csh", e)));
        }
    }

    private void resumeSession() {
        // Track params are added before the stored-id lookup, so the payload already includes them
        // if a new session has to be requested.
        addDownloadParams();

        // look for a stored session id for this media
        String sessionId = null;
        // A SQLiteException is logged and treated the same as having no stored id, which leads to
        // a fresh request.
        try {
            sessionId = store.getSessionId(mediaId);
        } catch (SQLiteException e) {
            VdoUtils.logInfo("DownloadSH", Log.getStackTraceString(e));
        }
        if (sessionId != null) {
            applySessionId(sessionId);
        } else {
            sendDefaultRequest();
        }
    }

    private void addDownloadParams() {
        if (request == null) {
            return;
        }
        JSONObject jsonTracks = new JSONObject();
        try {
            Track audio = null, video = null;
            // If several selected tracks share a type, the last one in selection order wins;
            // tracks of any other type are ignored.
            for (int trackIndex : request.downloadSelections.selectedTrackIndices) {
                Track track = request.downloadSelections.downloadOptions.availableTracks[trackIndex];
                if (track.type == Track.TYPE_AUDIO) {
                    audio = track;
                }
                if (track.type == Track.TYPE_VIDEO) {
                    video = track;
                }
            }
            // Both the audio and video objects are always written, left empty when no track of
            // that type was selected.
            JSONObject audioTrack = new JSONObject();
            if (audio != null) {
                audioTrack.put("bitrateKbps", audio.bitrate);
                audioTrack.put("language", audio.language);
            }
            JSONObject videoTrack = new JSONObject();
            if (video != null) {
                videoTrack.put("bitrateKbps", video.bitrate);
                videoTrack.put("height", video.height);
                videoTrack.put("width", video.width);
            }
            jsonTracks.put("audio", audioTrack);
            jsonTracks.put("video", videoTrack);

            sessionJson.put("selectedTracks", jsonTracks);
            if (downloadLocation != null) {
                sessionJson.put("downloadLocation", downloadLocation);
            }
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadSH", Log.getStackTraceString(e));
        }
    }

    /**
     * Calls initThread, installs DownloadNetworkHandler as the transport, then schedules
     * resumeSession on handler to run 50 ms later.
     */
    @Override
    protected void initSession() throws SessionException {
        initThread();
        transport = new DownloadNetworkHandler();
        handler.postDelayed(this::resumeSession, 50);
    }

    /**
     * A false return from saveSession is only logged; the session keeps the id it was given.
     */
    private void createEntry(String mediaId, String sessionId) {
        if (!store.saveSession(mediaId, sessionId)) {
            VdoUtils.logInfo("DownloadSH", "failed creating entry");
        }
    }
}
