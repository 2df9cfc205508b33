/*
 * Keeps an in-memory map from content URI to ExoPlayer Download, fills it from download manager
 * callbacks and download index queries, and forwards each status change to registered listeners.
 * While any listener is registered, it also pushes the status of every current download to them
 * once a second on the main thread. A start request flows through PendingDownload. It prepares a
 * DownloadHelper, builds a storage spec and a JSON metadata blob, and, for DRM content with
 * persistLicense set, waits for OfflineLicenseTask to fetch a key set id. It then applies track
 * selections, queues the request with VdoDownloadService, and fetches the poster, scrub and
 * caption files. Failures go to listeners' onFailed and to the session event tracker.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Charsets;
import com.ralronia.aegis.core.analytics.DownloadSessionManager;
import com.ralronia.aegis.core.db.DownloadException;
import com.ralronia.aegis.core.db.DownloadParams;
import com.ralronia.aegis.core.db.DownloadServiceSpec;
import com.ralronia.aegis.core.db.DownloadSpecReader;
import com.ralronia.aegis.core.db.ManifestDownloadOptions;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks download task.
 *
 * Registers listeners to track download progress and other status changes.
 * Manages licenses and polls download status.
 * Sends download errors while preparing and fetching licenses.
 */
public class DownloadTracker {

  /**
   * Listens for changes in the tracked downloads.
   */
  public interface DownloadListener {
    /**
     * Called when the tracked download is removed from downloads list or when download is deleted.
     *
     * @param mediaData associated mediaData
     */
    void onStatusRemoved(DownloadStatus mediaData);

    /**
     * Called when the tracked download changes.
     */
    void onStatusChanged(DownloadStatus mediaData, Exception e);

    void onStatusesLoaded(Set<String> mediaIds);

    void onFailed(String mediaId, DownloadStatus mediaData);
  }

  private static final String TAG = "DownloadTracker";

  private final Context context;
  private final HttpDataSource.Factory httpDataSourceFactory;
  /**
   * Copy-on-write set: listeners may add or remove themselves inside a callback without breaking
   * the loop that is calling them, and adding the same listener twice keeps one entry.
   */
  private final CopyOnWriteArraySet<DownloadListener> listeners;
  /**
   * Keyed by request URI, so a newer Download for the same URI replaces the older one. Entries are
   * added by manager callbacks and by both load methods, and are removed only in
   * onDownloadRemoved. Lookups by media id scan this map, so a download not yet loaded here is
   * invisible to them.
   */
  private final HashMap<Uri, Download> downloads;
  private final DownloadIndex downloadIndex;
  /**
   * Base parameters for track selection; applyTrackSelections builds on a copy from buildUpon, so
   * this value is reused unchanged for every download.
   */
  private final DefaultTrackSelector.Parameters trackSelectorParameters;
  private final DownloadSessionManager eventTracker;

  /**
   * Holds only the most recent start request; each startDownload replaces it, and its request is
   * attached to every downloadChanged event, whichever download the event is about.
   */
  private PendingDownload pendingDownload;

  private Class<? extends VdoDownloadNotificationHelper> notificationHelperClass;
  /**
   * True while a poll loop is scheduled; addListener starts it and removeListener stops it when
   * the last listener leaves.
   */
  private boolean polling;
  private final Handler mainHandler;
  /**
   * Overwritten by every startDownload call and read later by PendingDownload callbacks: to choose
   * the license path, to write the inverse as saved_offline, and to decide whether the key set id
   * is attached. So the value at callback time is the one that applies.
   */
  private boolean persistLicense = true;

  /**
   * managerListener is an instance field initializer, so it is already assigned when this body
   * runs and can be registered at the end, even though it is declared below.
   */
  protected DownloadTracker(
      Context context,
      HttpDataSource.Factory httpDataSourceFactory,
      DownloadManager downloadManager) {

    // The application context is stored so the tracker, which outlives screens, does not hold an
    // activity.
    this.context = context.getApplicationContext();
    this.httpDataSourceFactory = httpDataSourceFactory;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new HashMap<>();
    downloadIndex = downloadManager.getDownloadIndex();


    trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context);
    mainHandler = new Handler(Looper.getMainLooper());

    eventTracker = DownloadSessionManager.getInstance();
    downloadManager.addListener(managerListener);
  }

  // Download manager listener. Keeps the tracked downloads in sync and notifies listeners
  private final DownloadManager.Listener managerListener = new DownloadManager.Listener() {
    // Stores the new snapshot, then notifies listeners; finalException is passed through unchanged
    // to onStatusChanged.
    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
      downloads.put(download.request.uri, download);
      for (DownloadListener listener : listeners) {
        listener.onStatusChanged(DownloadStatus.getDownloadStatus(download), finalException);
      }

      com.ralronia.aegis.offline.DownloadRequest requestSpec = null;
      if (pendingDownload != null) {
        requestSpec = pendingDownload.request;
      }
      eventTracker.saveDownloadEvent(context, download, "downloadChanged", requestSpec);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
      downloads.remove(download.request.uri);
      for (DownloadListener listener : listeners) {
        listener.onStatusRemoved(DownloadStatus.getDownloadStatus(download));
      }
      eventTracker.saveDownloadEvent(context, download, "downloadRemoved", null);
    }
  };

  /**
   * Clears every callback queued on mainHandler; only pollDownloads posts to it, so this cancels
   * the pending poll.
   */
  private void stopPolling() {
    polling = false;
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Reports every current download of the shared manager to all listeners with no exception, then
   * reschedules itself 1000 ms later while polling is set. When called from startPolling, the
   * first round runs on the caller's thread, and later rounds run on the main thread.
   */
  private void pollDownloads() {
    VdoUtils.logDebug(TAG, "update check");

    DownloadManager downloadManager = Assertions.checkNotNull(DownloadUtil.getDownloadManager(context));

    for (Download download : downloadManager.getCurrentDownloads()) {
      for (DownloadListener tracker : this.listeners) {
        tracker.onStatusChanged(DownloadStatus.getDownloadStatus(download), null);
      }
    }

    if (polling) {
      // Dropping queued callbacks first keeps at most one pending poll, so repeated calls never
      // stack parallel loops.
      mainHandler.removeCallbacksAndMessages(null);
      mainHandler.postDelayed(this::pollDownloads, 1000);
    }
  }

  /**
   * A null listener throws. The first listener starts polling, and later additions reuse the
   * running loop.
   */
  public void addListener(DownloadListener listener) {
    Assertions.checkNotNull(listener);
    listeners.add(listener);
    if (!polling) {
      startPolling();
    }
  }

  /**
   * A null listener is ignored. Polling stops once the set becomes empty.
   */
  public void removeListener(DownloadListener listener) {
    if (listener != null)
      listeners.remove(listener);
    if (polling && listeners.isEmpty())
      stopPolling();
  }

  /**
   * Sends stop reason 1 for the request id; any non-zero stop reason keeps the download from
   * running until resumeDownload sets STOP_REASON_NONE. The final false means the service is not
   * started in the foreground.
   */
  public void pauseDownload(String mediaId) {
    DownloadService.sendSetStopReason(context, VdoDownloadService.class, mediaId,
        1, false);
  }

  /**
   * Finds the first tracked download whose MediaItem media id matches, decodes its request data as
   * UTF-8 JSON written by buildMetadata, and deletes the file at posterPath, then each path from
   * DownloadUtil.getCaptionPaths. A JSON error (bad data or missing posterPath) is only logged,
   * and caption deletion still runs.
   */
  private void deletePosterAndCaptions(String mediaId) {
    for  (Map.Entry<Uri, Download> tracked : downloads.entrySet()) {
      DownloadRequest vdoDownloadRequest = tracked.getValue().request;
      if (vdoDownloadRequest.toMediaItem().mediaId.equals(mediaId)) {
        JSONObject jsonObject = null;
        try {
          jsonObject = new JSONObject(new String(vdoDownloadRequest.data, Charsets.UTF_8));
          String localStoragePath = jsonObject.getString("posterPath");
          File posterFile = new File(localStoragePath);
          // delete returns false for a missing file; only actual deletions are logged.
          if (posterFile.delete()) {
            VdoUtils.logDebug(TAG, String.format("Poster for mediaId %s is deleted", mediaId));
          }
        } catch (JSONException e) {
          VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }

        for (String captionPath : DownloadUtil.getCaptionPaths(vdoDownloadRequest)) {
          File captionFile = new File(captionPath);
          if (captionFile.delete()) {
            VdoUtils.logDebug(TAG, String.format("Caption %s for mediaId %s is deleted",
                Uri.parse(captionPath).getLastPathSegment(), mediaId));
          }
        }
        // Stops after the first match; other tracked entries with the same media id keep their
        // files.
        return;
      }
    }
  }

  private void startPolling() {
    polling = true;
    pollDownloads();
  }

  public void setNotificationHelperClass(Class<? extends VdoDownloadNotificationHelper> helperClass) {
    notificationHelperClass = helperClass;
  }

  public Class<? extends VdoDownloadNotificationHelper> getNotificationHelperClass() {
    return notificationHelperClass;
  }

  /**
   * Side files are deleted from the in-memory map before the index lookup, and an IOException from
   * the lookup propagates to the caller. If the status has no storage folder, or one whose path
   * does not contain the shared download folder's absolute path, removal is posted to the main
   * looper through a manager created for that request. Otherwise the shared manager removes it.
   * For example, a folder of downloadFolder/exoplayer contains the download folder path and takes
   * the shared branch.
   */
  public void removeDownload(String mediaId) throws IOException {
    deletePosterAndCaptions(mediaId);
    Download download = getDownload(mediaId);
    if (download != null) {
      DownloadStatus mediaData = DownloadStatus.getDownloadStatus(download);
      if (mediaData.localStorageFolder == null ||
          !mediaData.localStorageFolder.contains(DownloadUtil.getDownloadFolder(context).getAbsolutePath())) {
        // stored outside the download folder: remove through a download manager built for the request
        new Handler(Looper.getMainLooper()).post(() -> removeDownloadFromManager(download, mediaId));
      } else {
        // stored in the download folder: remove through the shared download manager
        DownloadUtil.getDownloadManager(context).removeDownload(mediaId);
      }
    }
  }

  public void startDownload(
      MediaItem mediaItem,
      RenderersFactory renderersFactory,
      com.ralronia.aegis.offline.DownloadRequest vdoRequest,
      boolean persist) {

    persistLicense = persist;
    // Throws if the MediaItem has no local configuration, since its URI is the map key.
    Uri uri = Assertions.checkNotNull(mediaItem.localConfiguration).uri;
    Download download = downloads.get(uri);

    // An existing non-failed download for the same URI is removed by request id before the new
    // request is prepared. A failed one is left for the new request to replace.
    if (download != null && download.state != Download.STATE_FAILED) {
      try {
        removeDownload(download.request.id);
      } catch (IOException ignore) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(ignore));
      }
    }

    DownloadHelper helper =
        DownloadHelper.forMediaItem(
            context, mediaItem, renderersFactory, httpDataSourceFactory);

    // Creating PendingDownload starts helper preparation at once; everything after that happens in
    // its callbacks, so this method returns before anything is queued.
    pendingDownload = new PendingDownload(helper, vdoRequest);
  }

  public void resumeDownload(String mediaId) {
    DownloadService.sendSetStopReason(
        context, VdoDownloadService.class, mediaId, Download.STOP_REASON_NONE, false);
  }

  /**
   * Looks up by request id in the persistent index, not in the in-memory map; the download index
   * returns null when no entry exists.
   */
  public Download getDownload(String uri) throws IOException {
    return downloadIndex.getDownload(uri);
  }

  /**
   * Public states are mapped to ExoPlayer states for the index query. A null array becomes an
   * empty one, which the index treats as all states. The query only merges rows into the tracked
   * map. The result is then filtered from the whole map by saved-offline flag, media id (null
   * means any) and public status (null means any). Listeners receive the loaded ids even when the
   * set is empty.
   */
  public List<DownloadStatus> loadDownloadStatusesByOffline(String[] mediaIds,
                                                            int[] states, boolean savedOffline) {

    int downloadStates[] = new int[states != null ? states.length : 0];
    if (states != null) {
      for (int i = 0; i < states.length; i++) {
        downloadStates[i] = DownloadStatus.getState(states[i]);
      }
    }

    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads(downloadStates)) {
      while (loadedDownloads.moveToNext()) {
        Download download = loadedDownloads.getDownload();
        downloads.put(download.request.uri, download);
      }
    } catch (IOException e) {
      // On a query failure, the result falls back to whatever the map already tracks.
      Log.w(TAG, "Failed to query downloads", e);
    }

    // This local list shadows the field, so the map is reached as this.downloads below.
    List<DownloadStatus> downloads = new ArrayList<>();
    Set<String> idsLoaded = new HashSet<>();

    for (Map.Entry<Uri, Download> tracked : this.downloads.entrySet()) {
      DownloadStatus mediaData = DownloadStatus.getDownloadStatus(tracked.getValue());

      if (mediaData.isSavedOffline == savedOffline) {
        if ((mediaIds == null || Arrays.asList(mediaIds).contains(mediaData.mediaInfo.mediaId))
            && (states == null || Arrays.stream(states).anyMatch(s -> s == mediaData.status))) {
          downloads.add(mediaData);
          idsLoaded.add(mediaData.mediaInfo.mediaId);
        }
      }
    }

    if (listeners != null) {
      for (DownloadListener listener : listeners) {
        listener.onStatusesLoaded(idsLoaded);
      }
    }

    return downloads;
  }

  /**
   * Same load as above, but here states narrow only the index query: entries already tracked are
   * returned whatever their state, filtered only by media id.
   */
  public List<DownloadStatus> loadDownloadStatuses(String[] mediaIds, int[] states) {

    int downloadStates[] = new int[states != null ? states.length : 0];
    if (states != null) {
      for (int i = 0; i < states.length; i++) {
        downloadStates[i] = DownloadStatus.getState(states[i]);
      }
    }

    try (DownloadCursor loadedDownloads = downloadIndex.getDownloads(downloadStates)) {
      while (loadedDownloads.moveToNext()) {
        Download download = loadedDownloads.getDownload();
        downloads.put(download.request.uri, download);
      }
    } catch (IOException e) {
      Log.w(TAG, "Failed to query downloads", e);
    }

    List<DownloadStatus> downloads = new ArrayList<>();
    Set<String> idsLoaded = new HashSet<>();

    for (Map.Entry<Uri, Download> tracked : this.downloads.entrySet()) {
      DownloadStatus mediaData = DownloadStatus.getDownloadStatus(tracked.getValue());
      if (mediaIds == null || Arrays.asList(mediaIds).contains(mediaData.mediaInfo.mediaId)) {
        downloads.add(mediaData);
        idsLoaded.add(mediaData.mediaInfo.mediaId);
      }
    }

    if (listeners != null) {
      for (DownloadListener listener : listeners) {
        listener.onStatusesLoaded(idsLoaded);
      }
    }

    return downloads;
  }

  /**
   * Registers managerListener on the newly created manager so its removal callback still updates
   * the map and notifies listeners.
   */
  private void removeDownloadFromManager(Download download, String mediaId) {
    DownloadManager downloadManager =
        DownloadUtil.createDownloadManager(context, download.request);
    downloadManager.addListener(managerListener);
    downloadManager.removeDownload(mediaId);
  }

  /**
   * Fetches the offline license in the background and hands the result to the pending download.
   */
  private static final class OfflineLicenseTask extends AsyncTask<Void, Void, Void> {
    /**
     * Filled by the license callback on the background thread and read in onPostExecute on the
     * main thread.
     */
    private byte[] keySetId;
    private DownloadException licenseError = null;
    private String annotationCode = null;
    /**
     * Held weakly so a pending task does not keep the context alive; it is cleared after a key set
     * id is delivered.
     */
    private WeakReference<Context> contextReference;
    private final DownloadParams downloadParams;
    private final PendingDownload pendingDownload;
    private final DownloadHelper helper;

    public OfflineLicenseTask(Context context, DownloadParams downloadParams,
                              PendingDownload pendingDownload, DownloadHelper helper) {
      contextReference = new WeakReference<>(context);
      this.downloadParams = downloadParams;
      this.pendingDownload = pendingDownload;
      this.helper = helper;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Only what the callbacks have stored by the time requestLicense returns is delivered later.
      new OfflineLicenseHelper2(contextReference.get(), downloadParams, new OfflineLicenseHelper2.LicenseCallback() {
        @Override
        public void onLicenseReceived(byte[] keySetId, String annotationCode) {
          OfflineLicenseTask.this.keySetId = keySetId;
          OfflineLicenseTask.this.annotationCode = annotationCode;
        }

        @Override
        public void onError(DownloadException error) {
          licenseError = error;
        }
      }).requestLicense();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      deliverResult();
    }

    private void deliverResult() {
      // An error wins over a key set id. With neither an error nor a key set id, nothing is
      // delivered and the pending download never continues.
      DownloadException error = licenseError;
      if (error != null) {
        pendingDownload.onLicenseError(error);
        return;
      }
      byte[] keySetId = this.keySetId;
      if (keySetId != null) {
        pendingDownload.onLicenseReceived(helper, keySetId, annotationCode);
      }
      contextReference = null;
    }
  }

  /**
   * Tracks information required to download a stream and provides suitability and status update information.
   */
  private final class PendingDownload implements DownloadHelper.Callback, FileDownloadHelper.DownloadCallback {
    private OfflineLicenseTask licenseTask;
    /**
     * Built in onPrepared; buildMetadata and reportFailure read it, and it stays null if building
     * failed.
     */
    private DownloadServiceSpec downloadSpec;
    /**
     * Set only through onLicenseReceived; stays null for content without DRM or when the license
     * is not persisted.
     */
    private byte[] keySetId;
    private String annotationCode;
    FileDownloadHelper fileDownloader = new FileDownloadHelper();
    private final DownloadHelper helper;
    public final com.ralronia.aegis.offline.DownloadRequest request;

    /**
     * prepare starts preparation right away; the file downloader's listener is set here too, and
     * files are only requested after preparation succeeds.
     */
    public PendingDownload(DownloadHelper helper, com.ralronia.aegis.offline.DownloadRequest downloadRequest) {
        this.helper = helper;
        this.request = downloadRequest;
        helper.prepare(this);
        fileDownloader.setListener(this);
      }

    private String buildPosterPath(final com.ralronia.aegis.offline.DownloadRequest dlSelections) {
      ManifestDownloadOptions dlOpt = (ManifestDownloadOptions)
          dlSelections.downloadSelections.downloadOptions;

      String downloadFolder = DownloadUtil.getDownloadFolder(context) + File.separator + "posters";
      return downloadFolder + File.separator + Uri.parse(dlOpt.posterUrl).getLastPathSegment();
    }

    private boolean hasSavedOfflineDownload(String mediaId) {
      // Goes through the full load, so it also refreshes the tracked map and fires
      // onStatusesLoaded on every listener.
      return !loadDownloadStatusesByOffline(new String[]{mediaId}, null, true).isEmpty();
    }

    // DownloadHelper.Callback implementation.

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
      // Both cases report code 1001; the -1 HTTP status is left out of the error JSON.
      String errorMessage;
      if (e instanceof DownloadHelper.LiveContentUnsupportedException) {
        errorMessage = "Downloading live content unsupported";
      } else {
        errorMessage = "Failed to start download";
      }
      VdoUtils.logInfo(TAG, errorMessage);
      reportFailure(1001, -1, errorMessage);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
      // Without any DRM format, the spec is built and the download queued directly. A JSON error
      // on that path is only logged and reaches no listener.
      Format format = findDrmFormat(helper);
      if (format == null) {
        try {
          downloadSpec = buildSpec(request);
          prepareDownload(helper);
        } catch (JSONException e) {
          VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }
        return;
      }

      // DRM offline playback needs API 18 or higher, so older devices fail with code 1001.
      if (Util.SDK_INT < 18) {
        Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18");
        reportFailure(1001, -1, "Downloading DRM protected content is not supported on API versions below 18");
        return;
      }

      // The content is DRM protected. We need to acquire an offline license.
      if (!hasDrmData(format.drmInitData)) {
        Log.e(
            TAG,
            "Downloading content where DRM scheme data is not located in the manifest is not supported");
        reportFailure(1001, -1, "DRM scheme data is not in the manifest");
        return;
      }

      // A JSON error here is only logged; the reader below then runs with whatever downloadSpec
      // holds.
      try {
        downloadSpec = buildSpec(request);
      } catch (JSONException e) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
      }

      DownloadParams downloadParameters;
      try {
        downloadParameters = new DownloadSpecReader(
            downloadSpec,  request.downloadSelections.downloadOptions.mediaId).toDownloadRequest();
      } catch (JSONException | NullPointerException e) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        reportFailure(1005, -1, String.format("Invalid spec: %s", e.getClass().getSimpleName()));
        return;
      }

      // A persisted license must be fetched before queueing so its key set id can be attached.
      // Otherwise the download is queued without one, and saved_offline is written as true.
      if (persistLicense) {
        licenseTask = new OfflineLicenseTask(context, downloadParameters, this, helper);
        licenseTask.execute();
      } else {
        try {
          prepareDownload(helper);
        } catch (JSONException e) {
          VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }
      }
    }

    /**
     * Scans every period, renderer, group and format and returns the first format carrying DRM
     * init data, or null if none has any.
     */
    private Format findDrmFormat(DownloadHelper helper) {
      for (int period = 0; period < helper.getPeriodCount(); period++) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(period);
        for (int renderer = 0; renderer < mappedTrackInfo.getRendererCount(); renderer++) {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(renderer);
          for (int trackGroup = 0; trackGroup < trackGroups.length; trackGroup++) {
            TrackGroup group = trackGroups.get(trackGroup);
            for (int format = 0; format < group.length; format++) {
              Format candidate = group.getFormat(format);
              if (candidate.drmInitData != null) {
                return candidate;
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * Only period 0 is configured. After clearing the defaults from preparation, each track group
     * gets an override. It lists every text/vtt format, plus each format whose id, read as an
     * integer, equals the unpacked id of a selected available track. For example, if selected
     * index 2 has an id that unpacks to 5, the format with id "5" is chosen. Format ids must be
     * decimal integers for parseInt. A group with no match gets an empty override, which selects
     * none of its tracks.
     */
    private void applyTrackSelections(DownloadHelper helper) {
      helper.clearTrackSelections(/* periodIndex= */ 0);
      MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(/* periodIndex= */ 0);
      DefaultTrackSelector.Parameters.Builder trackSelectionParameters = trackSelectorParameters.buildUpon();
      TrackSelectionParameters.Builder trackSelectionsBuilder = new TrackSelectionParameters.Builder(context);
      for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

        for (int j = 0; j < trackGroups.length; j++) {
          TrackGroup trackGroup = trackGroups.get(j);
          List<Integer> formatIndices = new ArrayList<>();

          for (int k = 0; k < trackGroup.length; k++) {

            Format format = trackGroup.getFormat(k);
            String mimeType = format.sampleMimeType;

            if (mimeType != null && mimeType.equals("text/vtt")) {
              formatIndices.add(k);
            } else {
              for (int l: request.downloadSelections.selectedTrackIndices) {
                if (format.id != null && Integer.parseInt(format.id) == VdoUtils.unpackTrackIndex(
                    request.downloadSelections.downloadOptions.availableTracks[l].id)) {
                  formatIndices.add(k);
                }
              }
            }
          }
          TrackSelectionOverride override = new TrackSelectionOverride(trackGroup, formatIndices);
          trackSelectionsBuilder.addOverride(override);
        }
      }

      // Overrides are collected in a TrackSelectionParameters builder and then copied into the
      // DefaultTrackSelector builder, because addTrackSelection takes the latter type.
      TrackSelectionParameters selectionParameters = trackSelectionsBuilder.build();

      Collection<TrackSelectionOverride> values = selectionParameters.overrides.values();
      Iterator<TrackSelectionOverride> iterator = values.iterator();
      while (iterator.hasNext()) {
        TrackSelectionOverride override = iterator.next();
        trackSelectionParameters.addOverride(override);
      }

      helper.addTrackSelection(0, trackSelectionParameters.build());
    }

    /**
     * Same layout as posters, under a "scrubs" folder, named by the URL's last segment.
     */
    private String buildScrubPath(String scrubUrl) {
      String downloadFolder = DownloadUtil.getDownloadFolder(context) + File.separator + "scrubs";
      return downloadFolder + File.separator + Uri.parse(scrubUrl).getLastPathSegment();
    }

    /**
     * Order matters. The metadata needs downloadSpec and any annotation code. Track selections
     * must be applied before startDownload, because startDownload releases the helper. Side files
     * are requested only after the main request is sent. With zero periods, the whole stream is
     * queued without selections or side files.
     */
    private void prepareDownload(DownloadHelper helper) throws JSONException {
      final com.ralronia.aegis.offline.DownloadRequest dlSelections = request;
      final DownloadOptions downloadOptions = dlSelections.downloadSelections.downloadOptions;
      final ManifestDownloadOptions dlOpt = (ManifestDownloadOptions) downloadOptions;

      final String posterPath = buildPosterPath(dlSelections);
      final String offlineFolder = getOfflineFolder();
      final String scrubPath = buildScrubPath(dlOpt.trickplayUrl);
      final List<Pair<String, VideoMeta.Caption>> captionPaths = new ArrayList<>();
      for (VideoMeta.Caption caption : dlOpt.captions) {
        String captionPath = buildCaptionPath(caption);
        captionPaths.add(new Pair<>(captionPath, caption));
      }
      // The shared flag is read once here so the metadata reflects the value when the download is
      // actually queued.
      boolean persist = persistLicense;
      JSONObject metadata = buildMetadata(request, posterPath, offlineFolder,
          captionPaths, persist, scrubPath);

      if (helper.getPeriodCount() == 0) {
        VdoUtils.logDebug(TAG, "No periods found. Downloading entire stream.");
        startDownload(helper, downloadOptions.mediaId, metadata);
        return;
      }

      applyTrackSelections(helper);
      startDownload(helper, downloadOptions.mediaId, metadata);

      // Download poster, scrub and captions.
      fileDownloader.downloadFile(dlOpt.posterUrl, posterPath, downloadOptions.mediaId);
      fileDownloader.downloadFile(dlOpt.trickplayUrl, scrubPath, downloadOptions.mediaId);

      // Each caption goes to the same path recorded in the metadata, so later deletion finds the
      // file.
      for (Pair<String, VideoMeta.Caption> pair : captionPaths) {
        fileDownloader.downloadFile(pair.second.url, pair.first, downloadOptions.mediaId);
      }
    }

    // Offline license task results.

    private void onLicenseReceived(DownloadHelper helper, byte[] keySetId,
                                   String annotationCode) {
      // Stored before prepareDownload because buildMetadata reads annotationCode and
      // createDownloadRequest reads keySetId.
      this.keySetId = keySetId;
      this.annotationCode = annotationCode;
      try {
        prepareDownload(helper);
      } catch (JSONException e) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
      }
    }

    private void onLicenseError(DownloadException error) {
      VdoUtils.logInfo(TAG, "Failed to fetch offline DRM license");
      // The error subcode is sent as the HTTP status, so it appears in the error JSON only when
      // positive.
      reportFailure(error.errorCode, error.errorSubCode, error.detail);
    }

    /**
     * Builds error JSON with the message when it is non-empty and httpStatus when it is positive,
     * else null. For example, (1001, -1, "Failed to start download") gives {"message":"Failed to
     * start download"}. The failed status is stamped with the current time and flagged if a
     * saved-offline copy exists. Listeners get onFailed, then an event is saved with downloadSpec,
     * which may still be null for early failures.
     */
    private void reportFailure(int errorCode, int httpStatus, String message) {
      String errorJson;
      try {
        JSONObject errorObject = new JSONObject();
        if (!VdoUtils.isNullOrEmpty(message)) {
          errorObject.put("message", message);
        }
        if (httpStatus > 0) {
          errorObject.put("httpStatus", httpStatus);
        }
        if (errorObject.length() > 0) {
          errorJson = errorObject.toString();
        } else {
          errorJson = null;
        }
      } catch (JSONException e) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        errorJson = null;
      }
      DownloadOptions downloadOptions = request.downloadSelections.downloadOptions;
      String mediaId = downloadOptions.mediaId;
      DownloadStatus status = DownloadStatus.createForFailed(downloadOptions.mediaInfo, null, errorCode, errorJson,
          System.currentTimeMillis(), -1L, 0L, 0, null, hasSavedOfflineDownload(mediaId));
      for (DownloadListener listener : listeners) {
        listener.onFailed(request.downloadSelections.downloadOptions.mediaId, status);
      }
      eventTracker.saveStatusEvent(context, status, "downloadError", downloadSpec, request,
          getOfflineFolder());
    }

    /**
     * Sends the request to the service without a foreground start, then releases the helper. The
     * helper must not be used after this.
     */
    private void startDownload(DownloadHelper helper, String mediaId, JSONObject metadata) {
      DownloadRequest downloadRequest = createDownloadRequest(helper, mediaId, metadata);
      DownloadService.sendAddDownload(context, VdoDownloadService.class, downloadRequest, false);
      helper.release();
    }

    /**
     * Written to the metadata as localStorageFolder; it sits inside the shared download folder.
     */
    private String getOfflineFolder() {
      return DownloadUtil.getDownloadFolder(context) + File.separator +
          "exoplayer";
    }

    private String buildCaptionPath(VideoMeta.Caption caption) {
      String captionFolder = DownloadUtil.getDownloadFolder(context) + File.separator + "captions";
      return captionFolder + File.separator + Uri.parse(caption.url).getLastPathSegment();
    }

    // FileDownloadHelper.DownloadCallback implementation.

    @Override
    public void onDownloaded(String mediaId) {
      // Called when a poster, scrub or caption file finishes. It re-notifies listeners with the
      // first tracked download for this media id, so its status refreshes; if none is tracked yet,
      // nothing happens.
      Download download = null;
      Iterator<Map.Entry<Uri, Download>> iterator = downloads.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Uri, Download> tracked = iterator.next();
        DownloadRequest vdoDownloadRequest = tracked.getValue().request;
        if (vdoDownloadRequest.toMediaItem().mediaId.equals(mediaId)) {
          download = tracked.getValue();
          break;
        }
      }
      if (download != null) {
        for (DownloadListener listener : listeners) {
          listener.onStatusChanged(DownloadStatus.getDownloadStatus(download), null);
        }
        eventTracker.saveDownloadEvent(context, download, "downloadChanged", null);
      }
    }

    private JSONObject buildMetadata(
        final com.ralronia.aegis.offline.DownloadRequest request,
        final String posterPath,
        final String offlineFolder,
        final List<Pair<String, VideoMeta.Caption>> captions,
        final boolean persistLicense, final String scrubPath) throws JSONException {

      // Becomes the request's custom data, and deletePosterAndCaptions reads posterPath back from
      // it. downloadSpec must already be set. A caption JSON error propagates, but errors in the
      // second block are only logged and return a partial object. saved_offline is the inverse of
      // persistLicense, and annotationCode is included only when the license supplied one.
      JSONObject metadata = new JSONObject();
      String dlSpec = downloadSpec.toJson();
      JSONArray captionPaths = new JSONArray();
      for (Pair<String, VideoMeta.Caption> pair : captions) {
        JSONObject captionPair = new JSONObject();
        captionPair.put("caption_path", pair.first);

        JSONObject captionMeta = VideoMeta.Caption.toJson(pair.second);
        captionPair.put("caption_info", captionMeta);
        captionPaths.put(captionPair);
      }

      try {
        String title = request.downloadSelections.downloadOptions.mediaInfo.title;
        metadata.put("title", title);
        metadata.put("posterPath", posterPath);
        metadata.put("dlspec", dlSpec);
        metadata.put("localStorageFolder", offlineFolder);
        metadata.put("saved_offline", !persistLicense);
        metadata.put("scrub_path", scrubPath);
        metadata.put("captions", captionPaths);
        if (annotationCode != null) {
          metadata.put("annotationCode", annotationCode);
        }
      } catch (JSONException e) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
      }
      return metadata;
    }

    private DownloadServiceSpec buildSpec(
        com.ralronia.aegis.offline.DownloadRequest downloadRequest) throws ClassCastException, JSONException {
      // Only audio and video selections enter the renderer JSON; other track types are skipped.
      // tids lists ids in selection order, with URLs split into aud and vid. For example,
      // selections {0, 3}, with 0 audio and 3 video, give tids [id0, id3], aud [url0], vid [url3].
      // Storage goes to localStorageFolder/mediaId, the protocol is fixed to "dash", and the
      // poster is set at index 0.
      ManifestDownloadOptions manifestDownloadOptions = (ManifestDownloadOptions)
          downloadRequest.downloadSelections.downloadOptions;

      JSONObject rendererObject = new JSONObject();
      JSONArray tracks = new JSONArray();
      JSONArray audio = new JSONArray();
      JSONArray video = new JSONArray();
      for (int i : downloadRequest.downloadSelections.selectedTrackIndices) {
        Track track = manifestDownloadOptions.availableTracks[i];
        switch (track.type) {
          case C.TRACK_TYPE_AUDIO:
            tracks.put(track.id);
            audio.put(manifestDownloadOptions.trackUrls[i]);
            break;
          case C.TRACK_TYPE_VIDEO:
            tracks.put(track.id);
            video.put(manifestDownloadOptions.trackUrls[i]);
            break;
        }
      }

      rendererObject.put("tids", tracks).put("aud", audio).put("vid", video);

      String localStoragePath = downloadRequest.localStorageFolder + File.separator + manifestDownloadOptions.mediaId;
      String authPayload = manifestDownloadOptions.authPayload;

      // Add SafetyNet API key to the auth payload.
      String safetyNetApiKey = downloadRequest.safetyNetApiKey;
      if (safetyNetApiKey != null) {
        // A null auth payload starts from an empty object; a non-null one must parse as a JSON
        // object or a JSONException propagates.
        JSONObject authPayloadReader = authPayload != null ? new JSONObject(authPayload) : new JSONObject();
        authPayloadReader.put("snv_ak", downloadRequest.safetyNetApiKey);
        authPayload = authPayloadReader.toString();
      }

      DownloadServiceSpec.Builder specBuilder = new DownloadServiceSpec.Builder(manifestDownloadOptions.mediaId,
          localStoragePath, "dash", manifestDownloadOptions.metadata, manifestDownloadOptions.manifestUrl,
          manifestDownloadOptions.payload, authPayload, rendererObject.toString());

      specBuilder.putPoster(0, manifestDownloadOptions.posterUrl);

      return specBuilder.build();
    }

    /**
     * True only when at least one scheme data entry carries actual data; null init data counts as
     * none.
     */
    private boolean hasDrmData(DrmInitData drmInitData) {
      if (drmInitData == null) return false;
      for (int i = 0; i < drmInitData.schemeDataCount; i++) {
        DrmInitData.SchemeData current = drmInitData.get(i);
        if (current.hasData())
          return true;
      }
      return false;
    }

    private DownloadRequest createDownloadRequest(DownloadHelper helper, String mediaId,
                                                  JSONObject metadata) {
      // The metadata is encoded as UTF-8, matching the decoding in deletePosterAndCaptions.
      byte[] bytes = metadata.toString().getBytes(Charsets.UTF_8);
      DownloadRequest dlsRequest = helper.getDownloadRequest(mediaId, bytes);
      // The key set id is attached only when persisting; for content without DRM it is still null
      // at this point.
      return persistLicense ? dlsRequest.copyWithKeySetId(keySetId) : dlsRequest;
    }
  }

}
