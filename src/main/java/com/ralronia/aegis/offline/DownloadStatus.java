/*
 * Builds snapshots of one video's download state, either through a factory per status or by
 * translating an ExoPlayer Download entry. The factories fill reason with PERCENTAGE_UNSET, except
 * the paused and failed ones, which carry a reason supplied by the caller.
 * getDownloadStatus(Download) decodes the request's UTF-8 JSON payload for title, poster, folder,
 * offline flag and duration, and maps the ExoPlayer state through getStatus. getState and
 * getStatus translate between the two sets of state codes in opposite directions. After
 * construction only lastPlayedAt and isSavedOffline can still change.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.offline.Download;
import com.google.common.base.Charsets;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the download status for a particular video.
 */
public final class DownloadStatus {

    /**
     * Creates a DownloadStatus object for a video with "not found" state.
     *
     * This indicates that the given media cannot be found in the list of downloaded videos.
     */
    public static DownloadStatus createForNotFound(MediaInfo mediaInfo) {
        // A not-found entry has no folder, description or poster, a zero timestamp, zero sizes and
        // zero percent, and is never marked as saved offline.
        return new DownloadStatus(mediaInfo,
                null,
                VdoDownloadManager.STATUS_NOT_FOUND,
                PERCENTAGE_UNSET,
                null,
                0,
                0,
                0,
                0,
                null,
                false);
    }

    /**
     * Creates a DownloadStatus object for a pending download.
     */
    public static DownloadStatus createForPending(MediaInfo mediaInfo,
                                                  String localStorageFolder,
                                                  long addedTimestamp,
                                                  long estimatedSizeInBytes,
                                                  boolean isSavedOffline) {
        // Bytes downloaded and percent start at zero and no poster is known yet; the added time
        // fills the lastModifiedTimestamp slot.
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                VdoDownloadManager.STATUS_PENDING,
                PERCENTAGE_UNSET,
                null,
                addedTimestamp,
                estimatedSizeInBytes,
                0,
                0,
                null,
                isSavedOffline); // estimated size used as total size
    }

    /**
     * Creates a DownloadStatus object for a running download.
     */
    public static DownloadStatus createForRunning(MediaInfo mediaInfo,
                                                  String localStorageFolder,
                                                  long lastModifiedTimestamp,
                                                  long totalSizeInBytes,
                                                  long bytesDownloaded,
                                                  int downloadPercent,
                                                  String poster,
                                                  boolean isSavedOffline) {
        // No reason code applies while running, so reason is PERCENTAGE_UNSET; the caller computes
        // and passes the percent.
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                VdoDownloadManager.STATUS_DOWNLOADING,
                PERCENTAGE_UNSET,
                null,
                lastModifiedTimestamp,
                totalSizeInBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline);
    }

    /**
     * Creates a DownloadStatus object for a paused download.
     */
    public static DownloadStatus createForPaused(MediaInfo mediaInfo,
                                                 String localStorageFolder,
                                                 int reason,
                                                 long lastModifiedTimestamp,
                                                 long totalSizeInBytes,
                                                 long bytesDownloaded,
                                                 int downloadPercent,
                                                 String poster,
                                                 boolean isSavedOffline) {
        // Unlike the running and completed factories, this one stores the caller's reason code, so
        // listeners can tell why the download stopped.
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                VdoDownloadManager.STATUS_PAUSED,
                reason,
                null,
                lastModifiedTimestamp,
                totalSizeInBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline);
    }

    /**
     * Creates a DownloadStatus object for a completed download.
     */
    public static DownloadStatus createForCompleted(MediaInfo mediaInfo,
                                                    String localStorageFolder,
                                                    long lastModifiedTimestamp,
                                                    long totalSizeInBytes,
                                                    long bytesDownloaded,
                                                    int downloadPercent,
                                                    String poster,
                                                    boolean isSavedOffline) {
        // The percent is stored exactly as passed and is not forced to 100 here, unlike the
        // completed case in getDownloadStatus(Download).
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                VdoDownloadManager.STATUS_COMPLETED,
                PERCENTAGE_UNSET,
                null,
                lastModifiedTimestamp,
                totalSizeInBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline);
    }

    /**
     * Creates a DownloadStatus object for a failed download.
     */
    public static DownloadStatus createForFailed(MediaInfo mediaInfo,
                                                 String localStorageFolder,
                                                 int reason,
                                                 String reasonDescription,
                                                 long lastModifiedTimestamp,
                                                 long totalSizeBytes,
                                                 long bytesDownloaded,
                                                 int downloadPercent,
                                                 String poster,
                                                 boolean isSavedOffline) {
        // This is the only factory that sets reasonDescription; VdoDlService.reportFailure passes
        // its JSON details string there with a total size of -1.
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                VdoDownloadManager.STATUS_FAILED,
                reason,
                reasonDescription,
                lastModifiedTimestamp,
                totalSizeBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline);
    }

    /**
     * Builds the status from the Download entry alone and then sets lastPlayedAt to null, so
     * results from this overload always have no play time; the Context argument is not read here.
     */
    public static DownloadStatus getDownloadStatus(Context context, Download download) {
        DownloadStatus result = getDownloadStatus(download);
        result.setLastPlayedAt(null);
        return result;
    }


    /**
     * Holds -1. In this file it fills the reason field when a status has no reason code.
     */
    public static final int PERCENTAGE_UNSET = -1;

    /**
     * Public and mutable; in this file it is set only through the private setter, which the
     * Context overload calls with null.
     */
    public Date lastPlayedAt;

    public final MediaInfo mediaInfo;

    public final String localStorageFolder;

    /**
     * The current status of the download.
     */
    public final int status;

    /**
     * The reason code for the current status, or {@link #PERCENTAGE_UNSET} if none.
     */
    public final int reason;

    /**
     * Error details if the download failed.
     **/
    public final String reasonDescription;

    /**
     * Holds the estimated size for pending entries, the Download's contentLength when built from
     * ExoPlayer, and -1 for failures reported by VdoDlService.
     */
    public final long totalSizeBytes;

    /**
     * Zero for pending and not-found entries; otherwise taken from the caller or from
     * Download.getBytesDownloaded().
     */
    public final long bytesDownloaded;

    /**
     * The current completion percentage for the download.
     */
    public final int downloadPercent;

    /**
     * The timestamp for the last time the state of the download was updated.
     */
    public final long lastModifiedTimestamp;

    /**
     * Poster image url.
     */
    public final String poster;

    /**
     * Whether the download is saved for offline or downloaded for DRM
     */
    public boolean isSavedOffline;

    /**
     * The parameter order differs from the order of the assignments: the timestamp comes before
     * the sizes, and totalSizeInBytes is stored in totalSizeBytes. lastPlayedAt is left null.
     */
    public DownloadStatus(MediaInfo mediaInfo,
                          String localStorageFolder,
                          int status,
                          int reason,
                          String reasonDescription,
                          long lastModifiedTimestamp,
                          long totalSizeInBytes,
                          long bytesDownloaded,
                          int downloadPercent,
                          String poster,
                          boolean isSavedOffline) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalSizeInBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.poster = poster;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.isSavedOffline = isSavedOffline;
    }

    /**
     * Private, so outside this class lastPlayedAt can only be changed by writing the public field
     * directly.
     */
    private void setLastPlayedAt(Date lastPlayedAt) {
        this.lastPlayedAt = lastPlayedAt;
    }

    /**
     * Maps a download status to an ExoPlayer state. Any status without its own case falls to
     * STATE_FAILED, including STATUS_FAILED and STATUS_NOT_FOUND. For example, STATUS_PAUSED
     * becomes STATE_STOPPED.
     */
    public static int getState(int state) {
        switch (state) {
            case VdoDownloadManager.STATUS_PENDING:
                return Download.STATE_QUEUED;
            case VdoDownloadManager.STATUS_DOWNLOADING:
                return Download.STATE_DOWNLOADING;
            case VdoDownloadManager.STATUS_PAUSED:
                return Download.STATE_STOPPED;
            case VdoDownloadManager.STATUS_COMPLETED:
                return Download.STATE_COMPLETED;
            case VdoDownloadManager.STATUS_REMOVING:
                return Download.STATE_REMOVING;
            case VdoDownloadManager.STATUS_RESTARTING:
                return Download.STATE_RESTARTING;
            default:
                return Download.STATE_FAILED;
        }
    }

    /**
     * Maps an ExoPlayer download state to a download status.
     */
    public static int getStatus(int state) {
        // The reverse of getState, except for not-found: getState(STATUS_NOT_FOUND) gives
        // STATE_FAILED, which maps back here to STATUS_FAILED. Unknown ExoPlayer states become
        // STATUS_NOT_FOUND.
        switch (state) {
            case Download.STATE_COMPLETED:
                return VdoDownloadManager.STATUS_COMPLETED;
            case Download.STATE_FAILED:
                return VdoDownloadManager.STATUS_FAILED;
            case Download.STATE_DOWNLOADING:
                return VdoDownloadManager.STATUS_DOWNLOADING;
            case Download.STATE_QUEUED:
                return VdoDownloadManager.STATUS_PENDING;
            case Download.STATE_STOPPED:
                return VdoDownloadManager.STATUS_PAUSED;
            case Download.STATE_REMOVING:
                return VdoDownloadManager.STATUS_REMOVING;
            case Download.STATE_RESTARTING:
                return VdoDownloadManager.STATUS_RESTARTING;
            default:
                return VdoDownloadManager.STATUS_NOT_FOUND;
        }
    }

    /**
     * Keys to the metadata in the download entry
     */
    private static final String ARG_TITLE = "title";
    /**
     * These keys are read from the JSON payload stored in the ExoPlayer request's data bytes.
     */
    private static final String ARG_POSTER_PATH = "posterPath";
    private static final String ARG_LOCAL_STORAGE_FOLDER = "localStorageFolder";
    /**
     * Read with optBoolean, so an entry without this key counts as not saved offline.
     */
    private static final String ARG_SAVED_OFFLINE = "saved_offline";
    /**
     * Read only by getScrubPreviewUrl, through optString.
     */
    private static final String ARG_SCRUB_PATH = "scrub_path";

    /**
     * Translates one ExoPlayer Download into a DownloadStatus. Media id and description come from
     * the request's media item; the other fields come from the JSON payload and the Download's own
     * counters.
     */
    public static DownloadStatus getDownloadStatus(Download download) {
        com.google.android.exoplayer2.offline.DownloadRequest request = download.request;
        // Only the description is taken from this metadata; the title comes from the JSON payload.
        MediaMetadata metadata = request.toMediaItem().mediaMetadata;
        int state = getStatus(download.state);
        JSONObject requestData = null;
        try {
            // The request data is decoded as UTF-8 JSON. If parsing fails, the exception is
            // logged, requestData stays null, and every payload field keeps its default below.
            requestData = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }

        String title = null, posterPath = null, localStorageFolder = null;
        // -1 marks an unknown duration when the payload or its nested meta cannot be read.
        long duration = -1;
        boolean isSavedOffline = false;
        if (requestData != null){
            // A single try covers all the reads, so the first missing key stops the rest. For
            // example, a payload without posterPath keeps its title but leaves folder null,
            // isSavedOffline false and duration -1.
            try {
                title = requestData.getString(ARG_TITLE);
                posterPath = requestData.getString(ARG_POSTER_PATH);
                localStorageFolder = requestData.getString(ARG_LOCAL_STORAGE_FOLDER);
                isSavedOffline = requestData.optBoolean(ARG_SAVED_OFFLINE, false);
                // The "dlspec" value is itself a JSON string; its "dss.meta" entry is passed to
                // VideoMeta, which supplies the duration in milliseconds.
                duration = new VideoMeta(new JSONObject(requestData.getString("dlspec")).getString("dss.meta"))
                        .getDurationMillis();
            } catch (JSONException e) {
                VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
            }
        }

        // The float percent is rounded and capped at 100; for example, 42.6 becomes 43.
        int percentDownloaded = Math.min(Math.round(download.getPercentDownloaded()), 100);
        // A completed download always reports 100, even when the rounded figure is lower, such as
        // 98.2 rounded to 98.
        if (percentDownloaded < 100 && download.state == Download.STATE_COMPLETED){
            percentDownloaded = 100;
        }
        // Media built here is always of TYPE_OFFLINE, with its id taken from the request's media
        // item rather than from the payload.
        MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_OFFLINE,
                request.toMediaItem().mediaId,
                title,
                metadata.description != null ? metadata.description.toString(): null,
                duration);
        // The reason is the fixed value 1001 for every state, not PERCENTAGE_UNSET as in the
        // factories. updateTimeMs becomes the last-modified timestamp.
        return new DownloadStatus(mediaInfo,
                localStorageFolder,
                state,
                1001,
                null,
                download.updateTimeMs,
                download.contentLength,
                download.getBytesDownloaded(),
                percentDownloaded,
                posterPath,
                isSavedOffline);
    }

    /**
     * Returns the scrub path stored in the request payload. Both a payload that is not valid JSON
     * and a missing key give an empty string, because optString returns "" when the key is absent.
     */
    public static String getScrubPreviewUrl(Download download){
        JSONObject requestData = null;
        try {
            requestData = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }
        if (requestData != null){
            return requestData.optString(ARG_SCRUB_PATH);
        }
        return "";
    }
}
