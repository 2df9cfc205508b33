/*
 * An Android bound service that drives offline downloads from a worker HandlerThread, polling the
 * database in a loop that schedules itself. Each cycle first takes the next active download spec
 * and runs it through a fixed chain: read the spec, store the poster, check for cancellation,
 * estimate the size, fetch the license, schedule the files and track progress. Size estimation and
 * license fetch end the cycle when they have work to do. With no active spec, the cycle moves the
 * first queued spec into an offline entry and announces the start. Status events are posted to the
 * main thread for listeners registered through the binder, and failures are recorded in the
 * database and reported as failed events.
 */
package com.ralronia.aegis.offline;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.db.ContentLengthFetcher;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.db.DownloadCallbackRegistry;
import com.ralronia.aegis.core.db.DownloadException;
import com.ralronia.aegis.core.db.DownloadScheduler;
import com.ralronia.aegis.core.db.DownloadParams;
import com.ralronia.aegis.core.db.DownloadServiceSpec;
import com.ralronia.aegis.core.db.DownloadSpecReader;
import com.ralronia.aegis.core.db.DownloadStatusListener;
import com.ralronia.aegis.core.db.LicenseStep;
import com.ralronia.aegis.core.db.ProgressUpdater;
import com.ralronia.aegis.core.db.SizeEstimateStep;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads media for offline playback.
 */
public class VdoDlService extends Service {

    private static final String TAG = "VdoDlService";
    /**
     * Delay after a normal cycle, after a spec that cannot be parsed, and when idle.
     */
    public static final int DEFAULT_UPDATE_CHECK_INTERVAL = 2000;
    /**
     * Shorter delay after database errors, after failures are reported, and after a queue entry
     * has been moved, so the follow-up work starts sooner.
     */
    public static final int RETRY_UPDATE_CHECK_INTERVAL = 1000;

    /**
     * Serializes binder status queries from client threads.
     */
    private final Object queryLock = new Object();
    /**
     * Held while listeners are added, removed or iterated, so a dispatch never overlaps a change
     * of registration.
     */
    private final Object callbackLock = new Object();
    private HandlerThread handlerThread;
    private Handler workerHandler;
    private Handler mainHandler;
    /**
     * A single Runnable instance, so removeCallbacks can find and drop the pending check before it
     * is posted again.
     */
    private Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            checkForUpdates();
        }
    };
    /**
     * Volatile because both the worker thread and binder query threads call ensureStore.
     */
    private volatile DbAdapter store; // created on demand
    private final LocalDlServiceApiImpl binder = new LocalDlServiceApiImpl();
    private final CopyOnWriteArraySet<DownloadStatusListener> callbacks = new CopyOnWriteArraySet<>();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        VdoUtils.logDebug(TAG, "create");
        super.onCreate();
        // The thread must be started before its looper can back workerHandler; the first check is
        // then posted to run right away.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper()); // for dispatching status callbacks
        workerHandler.post(updateCheckTask);
    }

    @Override
    public void onDestroy() {
        VdoUtils.logDebug(TAG, "destroy");
        super.onDestroy();
        // Drops the pending check and every other queued message before quitting the worker
        // looper.
        workerHandler.removeCallbacks(updateCheckTask);
        workerHandler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        synchronized (callbackLock) {
            callbacks.clear();
        }
    }

    /**
     * wait starts at the retry interval, so a RuntimeException from the check still reschedules
     * after 1000 ms. The finally block keeps the loop going after both normal and failing cycles.
     */
    private void checkForUpdates() {
        int wait = RETRY_UPDATE_CHECK_INTERVAL;
        try {
            wait = performUpdateCheck();
        } catch (RuntimeException exception) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
        } finally {
            scheduleUpdateCheck(wait);
        }
    }

    /**
     * Creates the adapter lazily on first use from any caller.
     */
    private void ensureStore() {
        if (store == null) {
            store = DbAdapter.getInstance(this);
        }
    }

    /**
     * Does work for a cycle of update check task. The caller should call this method again
     * after the returned milliseconds in the worker thread.
     *
     * @return the time to wait before calling this method again
     */
    private int performUpdateCheck() {

        VdoUtils.logDebug(TAG, "update check");

        ensureStore();

        // check download requests
        String dlSpec;
        try {
            // An active spec is handled before the queue, and when one exists every branch below
            // returns without reaching the queue.
            dlSpec = store.getNextDlSpec();
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            // reschedule to retry
            return RETRY_UPDATE_CHECK_INTERVAL;
        }
        // A null or empty spec means nothing is active, so control falls through to the queue
        // check.
        if (dlSpec != null && !dlSpec.isEmpty()) {
            DownloadServiceSpec dss;
            String mediaId;
            try {
                dss = DownloadServiceSpec.fromJson(dlSpec);
                mediaId = dss.getValue("dss.mid");
            } catch (JSONException e) {
                // spec could not be parsed
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                // continue checking requests after a small wait
                return DEFAULT_UPDATE_CHECK_INTERVAL;
            } catch (NumberFormatException e) {
                // spec valid but has bad data like length not a number
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                return DEFAULT_UPDATE_CHECK_INTERVAL;
            }
            try {
                // Any step that finishes without throwing leads to a normal 2000 ms wait before
                // the next cycle.
                handleMediaSpec(dss, mediaId);
                // continue checking requests after a small wait
                return DEFAULT_UPDATE_CHECK_INTERVAL;
            } catch (RuntimeException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                // getValue may throw NumberFormatException here too; in that case no failure is
                // recorded and the normal interval is used.
                try {
                    // report error to user for the media
                    String directory = dss.getValue("dss.loc");
                    // pass a dummy MediaInfo object since the runtime exception has occurred before MediaInfo could be created
                    MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, mediaId, null, null, -1);
                    // -1 as the HTTP status keeps httpStatus out of the details JSON, leaving only
                    // the exception class and message.
                    reportFailure(store, mediaId, VdoDownloadManager.ERROR_UNKNOWN, -1,
                            e.getClass().getSimpleName() + ": " + e.getMessage(), mediaInfo, directory);
                    return RETRY_UPDATE_CHECK_INTERVAL;
                } catch (NumberFormatException nfe) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(nfe));
                    return DEFAULT_UPDATE_CHECK_INTERVAL;
                }
            }
        }

        // check pending events
        String queueDlSpec;
        try {
            // Queued specs are looked at only when there is no active spec.
            queueDlSpec = store.getFirstQueuedDlSpec();
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            // reschedule to retry
            return RETRY_UPDATE_CHECK_INTERVAL;
        }
        if (queueDlSpec != null && !queueDlSpec.isEmpty()) {
            DownloadServiceSpec dss;
            try {
                dss = DownloadServiceSpec.fromJson(queueDlSpec);
            } catch (JSONException | NumberFormatException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                //  reschedule
                return RETRY_UPDATE_CHECK_INTERVAL;
            }
            String mediaId = dss.getValue("dss.mid");
            String directory = dss.getValue("dss.loc");
            try {
                // add offline entry
                String metaString = dss.getValue("dss.meta");
                VideoMeta meta = new VideoMeta(metaString);
                String title = meta.getTitle();
                String description = meta.getDescription();
                long durationMillis = meta.getDurationMillis();
                // The offline entry is written before the queue entry is removed, so a failed
                // insert leaves the media queued for a retry one second later.
                boolean added = store.insertOfflineVdo(mediaId, directory, title, description, queueDlSpec, durationMillis);
                if (!added) {
                    VdoUtils.logInfo(TAG, "failed creating entry");
                    return RETRY_UPDATE_CHECK_INTERVAL;
                }
                // remove from queue
                store.deleteQueueEntry(mediaId);
                // report that the download has started
                MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, mediaId, title, description, durationMillis);
                // The start event carries zero size, bytes and percent and no poster, because
                // nothing has been measured yet.
                DownloadStatus status = DownloadStatus.createForRunning(mediaInfo, directory, System.currentTimeMillis(), 0, 0, 0, null, false);
                postStatusUpdate(1, mediaId, status);
            } catch (JSONException | SQLiteException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                // reschedule
                return RETRY_UPDATE_CHECK_INTERVAL;
            }
            VdoUtils.logDebug(TAG, "moved, reschedule");
            // clear any files already in the media's folder
            if (directory != null && directory.contains(mediaId)) {
                deleteRecursively(new File(directory));
                VdoUtils.logDebug(TAG, "rm " + directory);
            }
            // reschedule to perform the begin download task
            return RETRY_UPDATE_CHECK_INTERVAL;
        }

        // checking is performed at a lower frequency when idle
        VdoUtils.logDebug(TAG, "nothing to do");
        return DEFAULT_UPDATE_CHECK_INTERVAL;
    }

    /**
     * Event codes: 1 started, 2 changed, 3 completed, 4 failed. Delivery always runs on the main
     * thread through mainHandler, whatever thread posts the event.
     */
    private void postStatusUpdate(final int eventType, final String mediaId, final DownloadStatus downloadStatus) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchStatus(eventType, mediaId, downloadStatus);
            }
        });
    }

    private void scheduleUpdateCheck(int millis) {
        // Removing before posting keeps at most one check pending at a time.
        workerHandler.removeCallbacks(updateCheckTask);
        workerHandler.postDelayed(updateCheckTask, millis);
    }

    /**
     * Event types: 1 started, 2 changed, 3 completed, 4 failed.
     */
    private void dispatchStatus(int eventType, String mediaId, DownloadStatus downloadStatus) {

        // Runs on the main thread and holds callbackLock for the whole loop; unknown event codes
        // reach no listener.
        synchronized (callbackLock) {
            for (DownloadStatusListener callback : callbacks) {
                switch (eventType) {
                    case 1:
                        callback.onDownloadStarted(mediaId, downloadStatus);
                        break;
                    case 2:
                        callback.onDownloadChanged(mediaId, downloadStatus);
                        break;
                    case 3:
                        callback.onCompleted(mediaId, downloadStatus);
                        break;
                    case 4:
                        callback.onDownloadFailed(mediaId, downloadStatus);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles all the individual steps during a download for a media item.
     */
    private void handleMediaSpec(DownloadServiceSpec spec, String mediaId) {
        // Each step catches its own DownloadException, reports it through reportFailure and
        // returns, so a failed step stops every step after it.
        VdoUtils.logDebug(TAG, "handle " + mediaId);
        ensureStore();

        // read download parameters from the spec
        final DownloadParams params;
        try {
            DownloadSpecReader reader = new DownloadSpecReader(spec, mediaId);
            // Parameters cannot be read, so the failure is reported with a placeholder MediaInfo
            // and a null directory.
            params = reader.toDownloadRequest();
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, mediaId, null, null, -1);
            this.reportFailure(store, mediaId, VdoDownloadManager.ERROR_INVALID_DOWNLOAD_SPEC, -1,
                    "Invalid spec: " + e.getClass().getSimpleName(), mediaInfo, null);
            return;
        }

        // add poster
        if (params.thumbnailUrl != null) {
            try {
                // Runs only when a thumbnail URL is present, and stores an entry for
                // params.fileName with both numeric arguments set to 0.
                store.addPoster(params.fileName, 0, 0, mediaId);
            } catch (JSONException | SQLiteException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                reportFailure(store, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), params.mediaInfo, params.directory);
                return;
            }
        }

        // discard further processing if cancelled or deleted
        try {
            // Cancelled or deleted media, whether queued or already offline, is skipped without
            // any event; this check comes before all network steps.
            if (store.isQueuedCancelledOrDeleted(mediaId) || store.isOfflineCancelledOrDeleted(mediaId)) {
                VdoUtils.logDebug(TAG, "skipped " + mediaId);
                return;
            }
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            reportFailure(store, mediaId, VdoDownloadManager.ERROR_DATABASE, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), params.mediaInfo, params.directory);
            return;
        }

        // estimate size
        try {
            SizeEstimateStep sizeStep = new SizeEstimateStep(store, new ContentLengthFetcher(), mediaId, params);
            // When no byte count is stored yet, the size is estimated and the cycle ends; later
            // steps run only in a cycle where hasNoStoredBytes returns false.
            if (sizeStep.hasNoStoredBytes()) {
                sizeStep.estimateSize();
                return;
            }
        } catch (DownloadException exception) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
            reportFailure(store, mediaId, exception.errorCode, exception.errorSubCode,
                    exception.detail, params.mediaInfo, params.directory);
            return;
        }

        // fetch license
        try {
            LicenseStep licenseStep = new LicenseStep(this, store, params);
            // The license step likewise ends the cycle after fetching, so files are scheduled only
            // in a cycle where the license is no longer missing.
            if (licenseStep.isLicenseMissing()) {
                licenseStep.fetchLicense();
                return;
            }
        } catch (DownloadException exception) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
            reportFailure(store, mediaId, exception.errorCode, exception.errorSubCode,
                    exception.detail, params.mediaInfo, params.directory);
            return;
        }

        // enqueue files to download
        try {
            DownloadScheduler scheduler = new DownloadScheduler(this, store, mediaId, params);
            // Scheduling does not end the cycle, so progress tracking runs right after enqueueAll.
            if (scheduler.needsDownload()) {
                scheduler.enqueueAll();
            }
        } catch (DownloadException exception) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
            reportFailure(store, mediaId, exception.errorCode, exception.errorSubCode,
                    exception.detail, params.mediaInfo, params.directory);
            return;
        }

        // track progress
        try {
            ProgressUpdater updater = new ProgressUpdater(this, store, params, new ProgressUpdater.ProgressListener() {
                @Override
                public void onStatusChanged(String mediaId, ProgressUpdater.ProgressListener.ProgressEventType eventType, DownloadStatus status) {
                    // Progress events from the updater are turned into status events through
                    // onDownloadStateChanged.
                    VdoDlService.this.onDownloadStateChanged(mediaId, eventType, status);
                }
            });
            if (updater.isEnabled()) {
                updater.updateProgress();
            }
        } catch (DownloadException exception) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
            reportFailure(store, mediaId, exception.errorCode, exception.errorSubCode,
                    exception.detail, params.mediaInfo, params.directory);
            return;
        }

    }


    /**
     * COMPLETED maps to 3, ERROR to 4 and CHANGED to 2; any other event type is dropped.
     */
    private void onDownloadStateChanged(String mediaId, ProgressUpdater.ProgressListener.ProgressEventType eventType, DownloadStatus downloadStatus) {
        switch (eventType) {
            case COMPLETED:
                postStatusUpdate(3, mediaId, downloadStatus);
                break;
            case ERROR:
                postStatusUpdate(4, mediaId, downloadStatus);
                break;
            case CHANGED:
                postStatusUpdate(2, mediaId, downloadStatus);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the details JSON only from a non-empty message and a positive HTTP status; with
     * neither, details stays null. For example, message "IOException: x" with status -1 gives
     * {"message":"IOException: x"}.
     */
    private void reportFailure(DbAdapter store, String mediaId, int errorCode, int httpStatus, String message, MediaInfo mediaInfo, String directory) {
        String details = null;
        try {
            JSONObject detailsJson = new JSONObject();
            if (!VdoUtils.isNullOrEmpty(message)) {
                detailsJson.put("message", message);
            }
            if (httpStatus > 0) {
                detailsJson.put("httpStatus", httpStatus);
            }
            if (detailsJson.length() > 0) {
                details = detailsJson.toString();
            }
        } catch (JSONException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }
        try {
            // A failure to record the error is only logged, and the failed event is still posted
            // below.
            store.markError(errorCode, details, mediaId);
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }

        // notify error
        DownloadStatus downloadStatus = DownloadStatus.createForFailed(mediaInfo, directory, errorCode, details,
                System.currentTimeMillis(), -1, 0, 0, null, false);
        postStatusUpdate(4, mediaId, downloadStatus);
    }

    /**
     * Deletes children before their directory, since a directory can be deleted only once it is
     * empty; the result of each delete is not checked.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) deleteRecursively(f);
        }
        file.delete();
    }


    /**
     * local binder service implementation for the app module
     */
    public class LocalDlServiceApiImpl extends Binder implements DownloadCallbackRegistry {

        /** wrapper with synchronized, not intended to have business logic here */
        public List<DownloadStatus> queryStatusWithFilters(String[] mediaIds, int[] statuses) {
            // On a database error the client gets an empty list instead of an exception.
            synchronized (queryLock) {
                ensureStore();
                List<DownloadStatus> result;
                try {
                    result = store.getDownloadStatuses(mediaIds, statuses);
                } catch (SQLiteException e) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                    result = new ArrayList<>();
                }
                return result;
            }
        }

        @Override
        public void registerCallback(DownloadStatusListener callback) {
            // Null listeners are ignored, and the set keeps a listener at most once however often
            // it is registered.
            if (callback != null) {
                synchronized (callbackLock) {
                    callbacks.add(callback);
                }
            }
        }

        @Override
        public void unregisterCallback(DownloadStatusListener callback) {
            if (callback != null) {
                synchronized (callbackLock) {
                    callbacks.remove(callback);
                }
            }
        }

        public void addRequest(DownloadServiceSpec dss) {}

    }

}
