/*
 * Keeps one process-wide manager for offline Widevine DASH downloads, split between a legacy path
 * (enqueue stores a track spec in the database queue and binds VdoDlService) and a newer path
 * (saveOffline and enqueueV2 start VdoDownloadService and hand a MediaItem to the
 * DownloadTracker). Public calls mostly post their work to a worker HandlerThread. Query results
 * come back on the caller's own looper, and most synthesized events come back on the main thread.
 * Adding the first listener binds the service and registers statusListener on the tracker;
 * removing the last one undoes both. Removal marks database rows deleted, notifies listeners and
 * drops tracker downloads with their licenses, while a separate delete thread purges the marked
 * rows' files, system downloads and licenses.
 */
package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.db.DownloadCallbackRegistry;
import com.ralronia.aegis.core.db.DownloadServiceSpec;
import com.ralronia.aegis.core.db.DownloadStatusListener;
import com.ralronia.aegis.core.db.ManifestDownloadOptions;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages creation, modification and querying of offline downloads from DASH streams.
 */
public class VdoDownloadManager {

    /**
     * Log tag for every message from this class, including the VdoUtils debug and error logs.
     */
    private static final String TAG = "VdoDownloadManager";

    public static final int ERROR_CANNOT_RESUME = 1002;
    public static final int ERROR_DATABASE = 1040;
    public static final int ERROR_DEVICE_NOT_FOUND = 1032;
    public static final int ERROR_DOWNLOAD_MANAGER = 1006;
    public static final int ERROR_DRM = 1060;
    public static final int ERROR_FILE_ALREADY_EXISTS = 1033;
    public static final int ERROR_FILE_ERROR = 1031;
    public static final int ERROR_FILE_PERMISSION_DENIED = 1036;
    public static final int ERROR_HTTP_DATA_ERROR = 1015;
    public static final int ERROR_INSUFFICIENT_SPACE = 1035;
    public static final int ERROR_INVALID_DOWNLOAD_SPEC = 1005;
    public static final int ERROR_LICENSE = 1050;
    public static final int ERROR_LICENSE_SAFETYNET_VERIFICATION_FAILED = 1051;
    public static final int ERROR_SERVER_DENIED = 1011;
    public static final int ERROR_SERVER_ERROR = 1012;
    public static final int ERROR_TOO_MANY_REDIRECTS = 1016;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1010;
    public static final int ERROR_UNKNOWN = 1001;

    /**
     * Pause reasons carried in a paused DownloadStatus; in this class only PAUSED_EXPLICIT is set,
     * by pauseListedDownloads when a caller stops downloads.
     */
    public static final int PAUSED_EXPLICIT = 1;
    public static final int PAUSED_QUEUED_FOR_WIFI = 2;
    public static final int PAUSED_UNKNOWN = 3;
    public static final int PAUSED_WAITING_FOR_NETWORK = 4;
    public static final int PAUSED_WAITING_TO_RETRY = 5;

    /**
     * Created lazily inside the synchronized getInstance, so the subFolder passed on the first
     * call is the only one ever applied.
     */
    private static VdoDownloadManager instance = null;

    private final Object lock = new Object();

    /**
     * Tracker from DownloadUtil that backs the newer download path, pause and resume, per-download
     * removal and the statusListener events.
     */
    private DownloadTracker downloadStore;

    /**
     * Guards bindDownloadService and unbindDownloadService so bindService runs once per
     * bind/unbind cycle; volatile because it is set on the caller's thread from addEventListener
     * and on the worker thread from persistPendingSpec.
     */
    private volatile boolean serviceBound = false;
    /**
     * True while statusListener is registered with downloadStore, so addEventListener registers it
     * only once.
     */
    private volatile boolean statusListening = false;
    private Context context;
    /**
     * The worker thread runs queries, enqueue persistence, pause, resume and removal one task at a
     * time. The delete thread runs removeStaleEntries, so slow file, network and license work does
     * not hold up the worker.
     */
    private final HandlerThread workerThread;
    private final HandlerThread deleteThread;
    private final Handler deleteHandler;
    private final Handler workHandler;
    /**
     * Main-looper handler through which synthesized queued, deleted and changed events reach
     * listeners.
     */
    private final Handler mainHandler;
    private final Queue<DownloadServiceSpec> pendingSpecs;
    private final Queue<Object> pendingRemovals;
    /**
     * Binder from VdoDlService; non-null only between onServiceConnected and either
     * unbindDownloadService or onServiceDisconnected.
     */
    private DownloadCallbackRegistry downloadService;
    /**
     * Copy-on-write, so listeners can be iterated on the main thread while another thread adds or
     * removes one; adding the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<EventListener> eventListeners;

    public static final int STATUS_NOT_FOUND = 1;
    public static final int STATUS_PENDING = 2;
    /** Download is running. */
    public static final int STATUS_DOWNLOADING = 3;
    /** Download has been paused. */
    public static final int STATUS_PAUSED = 4;
    /** Download has been completed. */
    public static final int STATUS_COMPLETED = 5;
    /**
     * The status values are not declared in numeric order: REMOVING is 7 and FAILED is 6, so
     * compare by constant, never by position.
     */
    public static final int STATUS_REMOVING = 7;
    /** Download has failed. */
    public static final int STATUS_FAILED = 6;
    public static final int STATUS_RESTARTING = 8;

    /**
     * Register a {@link EventListener} to receive callbacks about changes in download statuses
     *
     * @param eventListener the listener to add
     * @see #removeEventListener(EventListener)
     */
    public void addEventListener(EventListener eventListener) {
        // Each non-null listener triggers a bind, but bindDownloadService returns at once when
        // already bound. The registration check below runs even for a null argument, so it can
        // still attach statusListener when listeners already exist.
        if (eventListener != null) {
            eventListeners.add(eventListener);

            bindDownloadService(context);
        }

        if (!eventListeners.isEmpty()) {
            if (!statusListening) {
                registerStatusListener();
            }
        }
    }

    /**
     * Legacy path: folder, storage and track checks throw on the caller's thread, while the
     * database insert runs later on the worker and its failures are only logged.
     */
    @Deprecated
    public void enqueue(DownloadRequest request) {
        File localDirectory = new File(request.localStorageFolder);
        if (!localDirectory.exists() || !localDirectory.isDirectory()) {
            throw new IllegalArgumentException("Provided download location is not an existing directory");
        }
        if (!isExternalStorageMounted()) {
            throw new IllegalStateException("External storage must be mounted as read and write");
        }

        // Runs before buildDownloadSpec so the spec always holds exactly one audio and one video
        // track.
        validateTrackSelection(request);
        DownloadServiceSpec downloadSpec;
        try {
            downloadSpec = buildDownloadSpec(request);
        } catch (JSONException | ClassCastException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            throw new IllegalArgumentException("Invalid request");
        }

        final MediaInfo info;
        final String mediaId;
        final String downloadLocation;
        try {
            // These keys are read back from the spec that buildDownloadSpec just assembled from
            // the request.
            mediaId = downloadSpec.getValue("dss.mid");
            downloadLocation = downloadSpec.getValue("dss.loc");
            String dlMeta = downloadSpec.getValue("dss.meta");

            // The metadata string is parsed as JSON here; a parse failure is reported to the
            // caller as the same "Invalid request" IllegalArgumentException.
            VideoMeta videoMeta = new VideoMeta(dlMeta);
            info = new MediaInfo(
                    MediaInfo.TYPE_INFO,
                    mediaId,
                    videoMeta.getTitle(),
                    videoMeta.getDescription(),
                    videoMeta.getDurationMillis());
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            throw new IllegalArgumentException("Invalid request");
        }
        // Returns before the entry is queued; listeners hear onQueued only if the insert creates a
        // new row.
        workHandler.post(() -> persistPendingSpec(downloadSpec, info, downloadLocation, mediaId));
    }

    /**
     * Same path as saveOffline, except registerTask is true when passed to
     * downloadStore.startDownload.
     */
    public void enqueueV2(DownloadRequest request) {
        startDownloadTask(request, true);
    }

    /**
     * Returns the last played time for the given list of media ids
     * @param mediaIds the media ids of which last played time wants to be fetched
     * @return A map of <{@code mediaId}, {@code lastPlayedAtTime}>
     */
    public Map<String, Date> getMediaIdLastPlayedTimeMap(String[] mediaIds) {
        // Reads the database synchronously on the caller's thread, unlike query, which goes
        // through the worker.
        return DbAdapter.getInstance(context).getLastPlayedAt(mediaIds);
    }

    public void getSavedMediaItems(Query query, QueryResultListener resultListener) {
        // new Handler() binds to the calling thread's Looper and throws on a thread without one;
        // results are posted back to that thread. Only tracker statuses (offline flag true) are
        // returned.
        Handler handler = new Handler();
        workHandler.post(() -> deliverSavedMediaItems(query, handler, resultListener));
    }

    @Deprecated
    public void pauseAllDownloads(String... mediaIds) {
        stopDownloads(mediaIds);
    }

    /**
     * Queries the download manager for download statuses, using a {@link Query} that may be created
     * to specify mediaId or status criteria. The result of query is provided in the listener
     * provided.
     *
     * @param query          a {@link Query} object, e.g. {@code new Query()}
     * @param resultListener listener that receives the query result
     */
    public void query(Query query, QueryResultListener resultListener) {
        // Same looper requirement as getSavedMediaItems; results combine legacy database rows with
        // tracker statuses.
        Handler handler = new Handler();
        workHandler.post(() -> deliverQueryResults(query, handler, resultListener));
    }

    /**
     * Removes the downloads for the given media ids locally and requests release of the
     * associated offline licenses. The license release is not guaranteed to succeed.
     */
    public void remove(String... mediaIds) {
        // Removal runs on the worker, so this returns before any database or file change.
        workHandler.post(() -> removeMedia(mediaIds));
    }

    /**
     * Unregister a {@link EventListener} from receiving callbacks about status changes.
     *
     * @param eventListener the listener to remove
     * @see #addEventListener(EventListener)
     */
    public void removeEventListener(EventListener eventListener) {
        if (eventListener != null) {
            eventListeners.remove(eventListener);
        }

        // Also runs when a null listener is passed while the set is empty, so the unbind and
        // unregister steps must tolerate a repeat call.
        if (eventListeners.isEmpty()) {
            unbindDownloadService(context);
            unregisterStatusListener();
        }
    }

    @Deprecated
    public void resumeAllDownloads(String... mediaIds) {
        resumeDownloads(mediaIds);
    }

    public void resumeDownload(String mediaId) {
        // Calls the tracker directly on the caller's thread; unlike resumeDownloads, no
        // synthesized onChanged event is posted.
        downloadStore.resumeDownload(mediaId);
    }

    public void resumeDownloads(String... mediaIds) {
        // An empty or missing argument list only logs a warning; no work is posted.
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to resume");
            return;
        }
        HashSet<String> mediaSet = new HashSet<>(Arrays.asList(mediaIds));
        // Nulls are dropped from the working set, but the tracker lookup below still receives the
        // raw array.
        mediaSet.remove(null);
        // idSet holds the media ids the tracker knows among those requested; it supplies the last
        // flag of each synthetic running status. Example: resumeDownloads("a", null, "b") with
        // only "a" tracked gives mediaSet {a, b} and idSet {a}, so "a" gets true and "b" false.
        List<DownloadStatus> pendingDownloads = downloadStore.loadDownloadStatusesByOffline(mediaIds, null, true);
        HashSet<String> idSet = new HashSet<>();
        for (DownloadStatus item : pendingDownloads) {
            idSet.add(item.mediaInfo.mediaId);
        }
        workHandler.post(() -> resumeMatchingDownloads(mediaSet, idSet));
    }


    /**
     * Starts an offline download for the given request.
     *
     * @param request the download request
     * @throws IllegalArgumentException the request does not select exactly one audio and one
     *                                  video track
     * @see DownloadRequest
     */
    public void saveOffline(DownloadRequest request) {
        // Like enqueueV2 but with registerTask false; a ClassCastException from a non-manifest
        // options object is not wrapped here as it is in enqueue.
        startDownloadTask(request, false);
    }

    /**
     * Sets the class used to build download notifications.
     *
     * @param notificationHelperClass class name
     */
    public void setDownloadNotificationHelper(Class<? extends VdoDownloadNotificationHelper> notificationHelperClass) {
        downloadStore.setNotificationHelperClass(notificationHelperClass);
    }

    public void stopDownload(String mediaId) {
        // Tracker pause on the caller's thread, with no synthesized paused event.
        downloadStore.pauseDownload(mediaId);
    }

    /**
     * Stops the active download or mark it as suspended. The download can be resumed later.
     */
    public void stopDownloads(String... mediaIds) {
        // Mirrors resumeDownloads but posts pauseMatchingDownloads; see there for how mediaSet and
        // idSet are built.
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to pause");
            return;
        }
        HashSet<String> mediaSet = new HashSet<>(Arrays.asList(mediaIds));
        mediaSet.remove(null);
        List<DownloadStatus> pendingDownloads = downloadStore.loadDownloadStatusesByOffline(mediaIds, null, true);
        HashSet<String> idSet = new HashSet<>();
        for (DownloadStatus item : pendingDownloads) {
            idSet.add(item.mediaInfo.mediaId);
        }
        workHandler.post(() -> pauseMatchingDownloads(mediaSet, idSet));
    }

    /**
     * Legacy database rows come first, and a database error yields an empty list rather than
     * aborting. Tracker statuses (offline flag false) are then appended without removing
     * duplicates, and the combined list is posted to the caller's handler.
     */
    private void deliverQueryResults(Query query, Handler handler,
                                     QueryResultListener resultListener) {
        List<DownloadStatus> result = null;
        List<DownloadStatus> onlineList = null;
        final DbAdapter dbAdapter = DbAdapter.getInstance(context);
        try {
            result = dbAdapter.getDownloadStatuses(query.mediaIds, query.statuses);
        } catch (SQLiteException | IllegalStateException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            result = new ArrayList<DownloadStatus>();
        }
        onlineList = downloadStore.loadDownloadStatusesByOffline(query.mediaIds, query.statuses, false);
        result.addAll(onlineList);
        postQueryResult(handler, resultListener, result);
    }

    /**
     * Scans every tracker download against each requested id; a null id never matches because
     * equals(null) is false.
     */
    private void deleteDownloadedFiles(String... mediaIds) {
        List<DownloadStatus> downloads = downloadStore.loadDownloadStatuses(null, null);
        for (DownloadStatus item : downloads) {
            for (String mediaId : mediaIds) {
                if (item.mediaInfo.mediaId.equals(mediaId)) {
                    try {
                        // Runs before removeDownload because it reads the keySetId and license URL
                        // from the tracker's stored download; an IOException here skips the
                        // removal for this id.
                        releaseStoredLicense(mediaId);
                        downloadStore.removeDownload(mediaId);
                    } catch (IOException e) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    // the offline license of a download kept with it (enqueueV2), released at its license url
    private void releaseStoredLicense(String mediaId) throws IOException {
        com.google.android.exoplayer2.offline.Download download = downloadStore.getDownload(mediaId);
        // Downloads without an offline key set have no license to release.
        if (download.request.keySetId == null) {
            return;
        }
        try {
            // The license URL comes from the "dss.lic" value of a spec rebuilt from the stored
            // download; any failure in the release is logged and not rethrown.
            releaseOfflineLicense(download.request.keySetId, DownloadServiceSpec.fromDownload(download).getValue("dss.lic"));
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Both filters stay null until set; pause and resume use an unfiltered new Query() and then
     * match ids locally.
     */
    public final static class Query {
        String[] mediaIds = null;
        int[] statuses = null;

        /**
         * Rejects null or empty ids. A null array is accepted and resets the filter to null, while
         * a call with no arguments stores an empty array.
         */
        public Query setFilterByMediaId(String... mediaIds) {
            if (mediaIds != null) {
                for (String id : mediaIds) {
                    if (id == null || id.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;
            return this;
        }

        /**
         * Stored as given, with no check against the STATUS_ constants.
         */
        public Query setFilterByStatus(int... statuses) {
            this.statuses = statuses;
            return this;
        }
    }

    /**
     * Listener to notify about a status change related to mediaId.
     */
    public interface EventListener {
        void onQueued(String mediaId, DownloadStatus status);
        void onCompleted(String mediaId, DownloadStatus status);
        void onChanged(String mediaId, DownloadStatus status);
        void onFailed(String mediaId, DownloadStatus status);
        void onDeleted(String mediaId);
    }

    /**
     * Invoked through the Handler of the thread that called query or getSavedMediaItems.
     */
    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> result);
    }

    public static synchronized VdoDownloadManager getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * The API check runs on every call and throws below level 21; subFolder matters only on the
     * call that creates the instance.
     */
    public static synchronized VdoDownloadManager getInstance(Context context, String subFolder) {
        checkMinApiLevel();

        if (instance == null) {
            instance = new VdoDownloadManager(context, subFolder);
        }
        return instance;
    }

    private void unregisterStatusListener() {
        downloadStore.removeListener(statusListener);
        statusListening = false;
    }

    /**
     * Holds the application context so no Activity is retained by the singleton. Both
     * HandlerThreads are started before their loopers are read, since getLooper needs a started
     * thread. The final cleanup purges any rows the database already marks as deleted.
     */
    private VdoDownloadManager(Context context, String subFolder) {
        this.context = context.getApplicationContext();
        this.eventListeners = new CopyOnWriteArraySet<>();
        this.pendingSpecs = new LinkedList<>();
        this.pendingRemovals = new LinkedList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.workerThread = new HandlerThread("VdoDownloadManager");
        this.workerThread.start();
        this.workHandler = new Handler(workerThread.getLooper());
        this.deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        this.deleteThread.start();
        this.deleteHandler = new Handler(deleteThread.getLooper());

        DownloadUtil.setCustomFolder(subFolder);
        downloadStore = DownloadUtil.getDownloadTracker(this.context);
        scheduleCleanup();
    }

    private void registerStatusListener() {
        downloadStore.addListener(statusListener);
        statusListening = true;
    }

    /**
     * Starting the download service can throw IllegalStateException when the app may not start
     * background services; the fallback then starts it as a foreground service. The Widevine
     * license URI is the options' payload and the media id becomes the MediaItem id, which the
     * tracker uses for later pause, resume and removal.
     */
    private void startDownloadTask(DownloadRequest request, boolean registerTask) {
        validateTrackSelection(request);

        try {
            DownloadService.start(context, VdoDownloadService.class);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(context, VdoDownloadService.class);
        }

        RenderersFactory renderersFactory = DownloadUtil.createRenderersFactory(context);

        // Throws ClassCastException for any other kind of download options.
        ManifestDownloadOptions manifestDownloadOptions = (ManifestDownloadOptions) request.downloadSelections.downloadOptions;

        MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(manifestDownloadOptions.payload)
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(manifestDownloadOptions.mediaId)
                .setUri(manifestDownloadOptions.manifestUrl)
                .setDrmConfiguration(drmConfiguration)
                .build();

        downloadStore.startDownload(mediaItem, renderersFactory, request, registerTask);
    }

    private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only media (MEDIA_MOUNTED_READ_ONLY) fails the
        // enqueue check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void removeMedia(String[] mediaIds) {
        removeMediaItems(mediaIds);
    }

    private void pauseMatchingDownloads(HashSet<String> mediaSet, HashSet<String> idSet) {
        // Runs on the worker, so query's new Handler binds to the worker looper.
        // deliverQueryResults is queued behind this task, so every pauseDownload below finishes
        // before the query reads statuses and pauseListedDownloads posts events.
        query(new Query(), result -> pauseListedDownloads(mediaSet, idSet, result));

        for (String mediaId : mediaSet) {
            downloadStore.pauseDownload(mediaId);
        }
    }

    /**
     * With added false, the status is ignored and listeners get onDeleted.
     */
    private void postEventToListeners(boolean added, String mediaId, DownloadStatus download) {
        mainHandler.post(() -> dispatchQueuedOrDeleted(added, mediaId, download));
    }

    private void postChangedEvent(String mediaId, DownloadStatus status) {
        mainHandler.post(() -> dispatchChanged(mediaId, status));
    }

    /**
     * The callback is unregistered before the binder is dropped; unbindService is reached only
     * while the flag is set, because unbinding a connection that is not registered throws
     * IllegalArgumentException.
     */
    private void unbindDownloadService(Context context) {
        if (serviceBound) {
            if (downloadService != null) {
                downloadService.unregisterCallback(serviceCallback);
                downloadService = null;
            }
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * A spec already in the queue (addToQueue returns false) produces no bind and no event. JSON
     * and database errors are logged and swallowed, so the caller of enqueue never learns of them.
     */
    private void persistPendingSpec(DownloadServiceSpec state,
                                    MediaInfo info,
                                    String downloadLocation,
                                    String mediaId) {
        try{
            boolean isNewEntry = enqueueSpec(state);
            if (isNewEntry) {
                bindDownloadService(context);
                DownloadStatus queuedDlStatus = DownloadStatus.createForPending(
                        info, downloadLocation, System.currentTimeMillis(), 0, false);
                postEventToListeners(true, mediaId, queuedDlStatus);
            }
        } catch (JSONException | SQLiteException | IllegalStateException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    private void deliverSavedMediaItems(Query query, Handler handler,
                                        QueryResultListener resultListener) {
        List<DownloadStatus> result = downloadStore.loadDownloadStatusesByOffline(
                query.mediaIds, query.statuses, true);
        // The tracker list is copied so the listener gets its own list.
        postQueryResult(handler, resultListener, new ArrayList<>(result));
    }

    /**
     * Completed and failed downloads are skipped. Every other match gets a paused status built
     * from the queried progress fields with reason PAUSED_EXPLICIT, posted to the main thread. An
     * empty result produces no events at all.
     */
    private void pauseListedDownloads(HashSet<String> mediaSet, HashSet<String> idSet, List<DownloadStatus> result) {
        Log.d(TAG, "QUERY END");
        if (result.isEmpty()) {
            Log.w(TAG, "No query results found");
            return;
        }
        for (DownloadStatus item : result) {
            if (item.status == STATUS_COMPLETED || item.status == STATUS_FAILED) {
                continue;
            }

            for (String mediaId : mediaSet) {
                if (item.mediaInfo.mediaId.equals(mediaId)) {
                    DownloadStatus pausedDlStatus = DownloadStatus.createForPaused(
                            item.mediaInfo,
                            item.localStorageFolder,
                            PAUSED_EXPLICIT,
                            item.lastModifiedTimestamp,
                            item.totalSizeBytes,
                            item.bytesDownloaded,
                            item.downloadPercent,
                            item.poster,
                            idSet.contains(mediaId));
                    postChangedEvent(mediaId, pausedDlStatus);
                }
            }
        }
    }

    /**
     * Initiates removal of download for mediaIds.
     *
     * @param mediaIds {@link VdoDownloadManager#remove(String...)}
     */
    private void removeMediaItems(String... mediaIds) {
        // Order: clear queue rows and mark them deleted, tell listeners about the marked ids, hand
        // file and license purging to the delete thread, then drop tracker downloads on this
        // worker thread.
        VdoUtils.logDebug(TAG, "rem st");
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to remove");
            return;
        }

        HashSet<String> mediaSet = new HashSet<>(Arrays.asList(mediaIds));
        // Nulls are removed before the database calls; deleteDownloadedFiles below still gets the
        // raw array.
        mediaSet.remove(null);

        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        Set<String> downloadIds = deleteDbEntries(dbAdapter, mediaSet);

        // Send notification to client app
        for (String mediaId : downloadIds) {
            postEventToListeners(false, mediaId, null);
        }
        // Posted to the delete thread, so this purge can run alongside deleteDownloadedFiles on
        // the worker.
        scheduleCleanup();

        // Remove downloaded files
        deleteDownloadedFiles(mediaIds);
    }

    /**
     * Purges every id the database marks as deleted. A database exception from purgeDownload,
     * whose identifier lookup sits outside any try, ends the loop for the remaining ids.
     */
    private void removeStaleEntries() {
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        try {
            HashSet<String> staleEntries = dbAdapter.getDeletedMediaIds();
            VdoUtils.logDebug(TAG, "rem " + staleEntries.size());
            for (String mediaId : staleEntries) {
                purgeDownload(dbAdapter, mediaId);
            }
            VdoUtils.logDebug(TAG,"rem end");
        } catch (SQLiteException | IllegalStateException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Removes the queue entries for mediaIds and marks them as deleted on db
     *
     * @param dbAdapter db handler
     * @param mediaIds downloads to remove
     * @return media ids that were marked as deleted
     */
    private HashSet<String> deleteDbEntries(DbAdapter dbAdapter, HashSet<String> mediaIds) {
        // The queue delete and markDeleted sit in separate try blocks, so a failed queue delete
        // still lets the row be marked. Only ids for which markDeleted returns true are returned:
        // if "a" returns true and "b" false, only "a" gets onDeleted.
        HashSet<String> entryResidual = new HashSet<String>();

        if (mediaIds == null || mediaIds.size() == 0 || dbAdapter == null) {
            return entryResidual;
        }

        for (String mediaId : mediaIds) {
            try {
                dbAdapter.deleteQueueEntry(mediaId);
            } catch (SQLiteException | IllegalStateException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            try {
                if (dbAdapter.markDeleted(mediaId)) {
                    entryResidual.add(mediaId);
                }
            } catch (SQLiteException | IllegalStateException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
        return entryResidual;
    }

    /**
     * Forwards VdoDlService events to every listener; a started download is reported as onChanged
     * because EventListener has no started callback.
     */
    private DownloadStatusListener serviceCallback =
            new DownloadStatusListener() {

                @Override
                public void onDownloadStarted(String mediaId, DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        listener.onChanged(mediaId, status);
                    }
                }

                @Override
                public void onDownloadFailed(String mediaId, DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        listener.onFailed(mediaId, status);
                    }
                }

                @Override
                public void onDownloadChanged(String mediaId, DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        listener.onChanged(mediaId, status);
                    }
                }

                @Override
                public void onCompleted(String mediaId, DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        listener.onCompleted(mediaId, status);
                    }
                }
            };

    /**
     * Tracks which media ids listeners have already heard about. The first status for an unseen id
     * becomes onQueued; later ones become onCompleted or onChanged.
     */
    private final DownloadTracker.DownloadListener statusListener =
            new DownloadTracker.DownloadListener() {

                final Set<String> activeMediaIds = new HashSet<>();

                @Override
                public void onStatusChanged(DownloadStatus status, Exception e) {
                    if (activeMediaIds.contains(status.mediaInfo.mediaId)) {
                        for (EventListener listener : eventListeners) {
                            if (status.status == STATUS_COMPLETED) {
                                listener.onCompleted(status.mediaInfo.mediaId, status);
                            } else {
                                listener.onChanged(status.mediaInfo.mediaId, status);
                            }
                        }
                    } else {
                        for (EventListener listener : eventListeners) {
                            listener.onQueued(status.mediaInfo.mediaId, status);
                            // The id is recorded inside the listener loop, so with no listeners it
                            // stays unseen and the first status after one registers is reported as
                            // onQueued.
                            activeMediaIds.add(status.mediaInfo.mediaId);
                        }
                    }

                }

                @Override
                public void onFailed(String mediaId, DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        // Reports the id from the status, not the mediaId argument.
                        listener.onFailed(status.mediaInfo.mediaId, status);
                    }
                }

                @Override
                public void onStatusRemoved(DownloadStatus status) {
                    for (EventListener listener : eventListeners) {
                        listener.onDeleted(status.mediaInfo.mediaId);
                    }
                    // Forgetting the id means a later download of the same media starts again with
                    // onQueued.
                    activeMediaIds.remove(status.mediaInfo.mediaId);
                }

                @Override
                public void onStatusesLoaded(Set<String> ids) {
                    // Seeds ids of downloads the tracker already holds, so their next status is
                    // onChanged rather than onQueued.
                    activeMediaIds.addAll(ids);
                }
            };

    private static void notifyQueryResult(QueryResultListener listener,
                                          List<DownloadStatus> result) {
        listener.onQueryResult(result);
    }

    private void postQueryResult(Handler handler, QueryResultListener resultListener,
                                 List<DownloadStatus> result) {
        // The list is delivered on the handler's thread, not the worker that built it.
        handler.post(() -> notifyQueryResult(resultListener, result));
    }

    private void dispatchQueuedOrDeleted(boolean added, String mediaId, DownloadStatus download) {

        for (EventListener listener : eventListeners) {
            if (added) {
                listener.onQueued(mediaId, download);
            } else {
                listener.onDeleted(mediaId);
            }
        }
    }

    private void dispatchChanged(String mediaId, DownloadStatus download) {
        for (EventListener listener : eventListeners) {
            listener.onChanged(mediaId, download);
        }
    }

    /**
     * The flag is set right after bindService whatever it returns, so a failed bind is not retried
     * until unbindDownloadService clears it. This binds VdoDlService, a different service from the
     * VdoDownloadService started in startDownloadTask.
     */
    private void bindDownloadService(Context context) {
        if (serviceBound) {
            return;
        }
        Intent intent = new Intent(context, VdoDlService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        this.serviceBound = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            VdoUtils.logDebug(TAG, "connected");
            // The cast works only when the service returns an in-process binder implementing
            // DownloadCallbackRegistry.
            downloadService = (DownloadCallbackRegistry) iBinder;
            downloadService.registerCallback(serviceCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            VdoUtils.logError(TAG, "disconnected");
            // serviceBound stays true, so no rebind is attempted; Android calls onServiceConnected
            // again on this bound connection if the service restarts.
            downloadService = null;
        }
    };

    private static void checkMinApiLevel() {
        if (Build.VERSION.SDK_INT < 21) {
            throw new RuntimeException("Minimum required API level is 21");
        }
    }

    /**
     * Only audio and video indices contribute: each adds its track id to "tids" and the URL at the
     * same index in trackUrls to "aud" or "vid". Example: indices [3, 0] with track 3 video and
     * track 0 audio give tids [id3, id0], aud [url0], vid [url3].
     */
    private static DownloadServiceSpec buildDownloadSpec(DownloadRequest request)
            throws ClassCastException, JSONException {

        ManifestDownloadOptions options = (ManifestDownloadOptions) request.downloadSelections.downloadOptions;
        JSONObject tracks = new JSONObject();
        JSONArray selectedTracks = new JSONArray();
        JSONArray audioUrls = new JSONArray();
        JSONArray videoUrls = new JSONArray();

        for (int trackIndex : request.downloadSelections.selectedTrackIndices) {
            Track track = options.availableTracks[trackIndex];
            switch (track.type) {
                case Track.TYPE_AUDIO:
                    selectedTracks.put(track.id);
                    audioUrls.put(options.trackUrls[trackIndex]);
                    break;

                case Track.TYPE_VIDEO:
                    selectedTracks.put(track.id);
                    videoUrls.put(options.trackUrls[trackIndex]);
            }
        }
        tracks.put("tids", selectedTracks).put("aud", audioUrls).put("vid", videoUrls);

        String downloadLocation = request.localStorageFolder + File.separator + options.mediaId;
        String authPayload = options.authPayload;
        // The SafetyNet key is merged into the auth payload JSON under "snv_ak"; a payload that is
        // not JSON throws JSONException, which enqueue reports as an invalid request.
        if (request.safetyNetApiKey != null) {
            JSONObject jsonPayload = (authPayload != null) ? new JSONObject(authPayload) : new JSONObject();
            jsonPayload.put("snv_ak", request.safetyNetApiKey);
            authPayload = jsonPayload.toString();
        }

        DownloadServiceSpec.Builder builder = new DownloadServiceSpec.Builder(options.mediaId,
                downloadLocation, "dash", options.metadata, options.manifestUrl, options.payload,
                authPayload, tracks.toString());
        builder.putPoster(0, options.posterUrl);
        return builder.build();
    }

    private void resumeMatchingDownloads(HashSet<String> mediaSet, HashSet<String> idSet) {
        // Same ordering as pauseMatchingDownloads: every resumeDownload call completes before the
        // query runs and resumeListedDownloads posts running statuses.
        query(new Query(), result -> resumeListedDownloads(mediaSet, idSet, result));

        for (String mediaId : mediaSet) {
            downloadStore.resumeDownload(mediaId);
        }
    }

    /**
     * Mirrors pauseListedDownloads but posts running statuses built from the queried progress;
     * completed and failed downloads are left untouched.
     */
    private void resumeListedDownloads(HashSet<String> mediaSet, HashSet<String> idSet, List<DownloadStatus> result) {
        Log.d(TAG, "QUERY END");
        if (result.isEmpty()) {
            Log.w(TAG, "No query results found");
            return;
        }

        for (DownloadStatus item : result) {
            if (item.status == STATUS_COMPLETED || item.status == STATUS_FAILED) {
                continue;
            }
            for (String mediaId : mediaSet) {
                if (item.mediaInfo.mediaId.equals(mediaId)) {
                    DownloadStatus runningDlStatus = DownloadStatus.createForRunning(
                            item.mediaInfo,
                            item.localStorageFolder,
                            item.lastModifiedTimestamp,
                            item.totalSizeBytes,
                            item.bytesDownloaded,
                            item.downloadPercent,
                            item.poster,
                            idSet.contains(mediaId));
                    postChangedEvent(mediaId, runningDlStatus);
                }
            }
        }
    }

    /**
     * @return whether a new entry has been made for the spec
     */
    private boolean enqueueSpec(DownloadServiceSpec specToAdd) throws JSONException, SQLiteException, IllegalStateException {

        VdoUtils.logDebug(TAG, "add");
        DbAdapter dbAdapter = DbAdapter.getInstance(context);

        // Passes "{}" as the second argument; the boolean from addToQueue decides whether
        // persistPendingSpec binds and emits onQueued.
        return dbAdapter.addToQueue(specToAdd, "{}");
    }

    /**
     * Requires exactly two indices and at least one audio and one video among them, which with two
     * indices means one of each. Example: [1, 1] pointing at an audio track has no video and
     * throws; an index past availableTracks throws ArrayIndexOutOfBoundsException instead.
     */
    private static void validateTrackSelection(DownloadRequest request) throws IllegalArgumentException {
        int[] selection = request.downloadSelections.selectedTrackIndices;

        if (selection.length != 2) {
            throw new IllegalArgumentException("Only 1 audio + 1 video track allowed");
        }

        boolean hasAudio = false, hasVideo = false;
        for (int trackIndex : selection) {
            int trackType = request.downloadSelections.downloadOptions.availableTracks[trackIndex].type;
            if (trackType == Track.TYPE_AUDIO) hasAudio = true;
            if (trackType == Track.TYPE_VIDEO) hasVideo = true;
        }

        if (!hasAudio || !hasVideo) {
            throw new IllegalArgumentException("Only 1 audio + 1 video track allowed");
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; a failed
     * delete is not reported.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Gathers the manifest, poster, audio and video ids, then keeps only non-negative ones in a
     * set, so duplicates collapse. A missing "manf" defaults to -1 and is dropped, while a missing
     * "dmsIds" object throws JSONException. The sample below holds only negative values, so it
     * yields an empty set.
     */
    private HashSet<Long> parseDownloadIds(String downloadIdJson) throws JSONException {
        HashSet<Long> dlIds = new HashSet<>();
        if (VdoUtils.isNullOrEmpty(downloadIdJson)) {
            return dlIds;
        }
        ArrayList<Long> tempDownloadIds = new ArrayList<>();
        /* sample
        {
                "dmsIds":
                {
                    "manf":-10,
                    "pos":[-30,-40],
                    "aud":[-50,-60],
                    "vid":[-70,-80]
                }
        }
         */
        JSONObject dmsIdsObject = new JSONObject(downloadIdJson).getJSONObject("dmsIds");

        long manifestId = dmsIdsObject.optLong("manf", -1L);
        tempDownloadIds.add(manifestId);

        JSONArray posterIds = dmsIdsObject.optJSONArray("pos");
        if (posterIds != null) {
            for (int i = 0; i < posterIds.length(); i++) {
                tempDownloadIds.add(posterIds.getLong(i));
            }
        }
        JSONArray audTracks = dmsIdsObject.optJSONArray("aud");
        if (audTracks != null) {
            for (int i = 0; i < audTracks.length(); i++) {
                tempDownloadIds.add(audTracks.getLong(i));
            }
        }

        JSONArray vidTracks = dmsIdsObject.optJSONArray("vid");
        if (vidTracks != null) {
            for (int i = 0; i < vidTracks.length(); i++) {
                tempDownloadIds.add(vidTracks.getLong(i));
            }
        }

        for (Long longValue : tempDownloadIds) {
            // negative ids are not download manager ids and are skipped
            if (longValue >= 0) dlIds.add(longValue);
        }

        return dlIds;
    }

    /**
     * Removes EME license and deletes all data used by download for mediaId
     *
     * @param dbAdapter db handler
     * @param mediaId   download to stop
     */
    private void purgeDownload(DbAdapter dbAdapter, String mediaId) {

        byte[] keySetId = null;
        String dssLicenseUrl = null;

        // Get the offline Widevine key set id and license url
        try {
            String keySetIdStr = dbAdapter.getKeyId(mediaId);
            // An empty or invalid Base64 key yields no key set; invalid input throws
            // IllegalArgumentException, caught below.
            keySetId = (keySetIdStr == null || keySetIdStr.isEmpty()) ?
                    null : Base64.decode(keySetIdStr, Base64.DEFAULT);

            dssLicenseUrl = dbAdapter.getDssLicense(mediaId);
        } catch (JSONException | SQLiteException | IllegalStateException |
                 IllegalArgumentException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        HashSet<Long> dlIds = new HashSet<>();

        // get all ids associated with this download
        String downloadIdsJson = dbAdapter.getDlIdentifiers(mediaId);
        VdoUtils.logDebug(TAG, "dlids: " + downloadIdsJson);
        if (!VdoUtils.isNullOrEmpty(downloadIdsJson)) {
            try {
                dlIds = parseDownloadIds(downloadIdsJson);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            // toLongArray never returns null, so only the length check can stop the removal.
            long[] pendingDls = toLongArray(dlIds);
            // remove from the system download manager
            if (pendingDls != null && pendingDls.length != 0) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                VdoUtils.logDebug(TAG, "rm " + pendingDls.length + " from dms");
                // DownloadManager.remove cancels these system downloads and deletes any files they
                // already wrote.
                downloadManager.remove(pendingDls);
            }
        }

        // Delete files from local device
        try {
            String localPath = dbAdapter.getFilePath(mediaId);
            // The path must contain the media id, so a path that does not name this media, such as
            // the bare storage folder, is never deleted recursively.
            if (!VdoUtils.isNullOrEmpty(localPath) && !VdoUtils.isNullOrEmpty(mediaId) && localPath.contains(mediaId)) {
                VdoUtils.logDebug(TAG, "rm " + localPath);

                deleteRecursively(new File(localPath));
            }
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        try {
            dbAdapter.deleteOfflineVdo(mediaId);
            VdoUtils.logDebug(TAG, "rm entry");
        } catch (SQLiteException | IllegalStateException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        if (keySetId == null || keySetId.length == 0 || VdoUtils.isNullOrEmpty(dssLicenseUrl)) {
            return;
        }

        try {
            releaseOfflineLicense(keySetId, dssLicenseUrl);
            VdoUtils.logDebug(TAG, "rm lic");
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Blocking! Do not call on UI thread
     *
     * @param keySetId Offline license id
     * @param licenseUrl DSS url
     */
    private void releaseOfflineLicense(byte[] keySetId, String licenseUrl)
            throws UnsupportedDrmException,
            DrmSession.DrmSessionException, IllegalStateException {
        // A Widevine helper pointed at the license URL; releaseLicense makes a blocking network
        // request, and release in the finally block frees the helper's DRM resources even when
        // that request fails.
        OfflineLicenseHelper helper = OfflineLicenseHelper
                .newWidevineInstance(licenseUrl,
                        new DefaultHttpDataSource.Factory().setUserAgent("VdoDownloadManager"),
                        new DrmSessionEventListener.EventDispatcher());

        try {
            helper.releaseLicense(keySetId);
        } finally {
            helper.release();
        }
    }

    private static long[] toLongArray(Collection<Long> longCollection) {
        // Null or empty input gives an empty array, never null.
        if (longCollection == null || longCollection.size() == 0) {
            return new long[0];
        }
        Object[] array = longCollection.toArray();
        long[] longArray = new long[array.length];

        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed from Long.
            longArray[i] = (long) array[i];
        }

        return longArray;
    }

    private void scheduleCleanup() {
        // The delete thread runs cleanups one at a time, so a purge from the constructor and one
        // from a removal never overlap.
        deleteHandler.post(() -> removeStaleEntries());
    }
}
