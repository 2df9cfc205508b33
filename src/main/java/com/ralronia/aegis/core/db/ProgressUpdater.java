/*
 * Runs one polling step of a multi-part download: it reads the expected total size and the stored
 * DownloadManager ids from the database, queries Android's DownloadManager for those ids, sums the
 * bytes received, writes bytes and percentage back and posts a CHANGED event. It then checks each
 * part's status: a failed part marks the download errored and posts ERROR; all parts successful
 * runs the manifest filter, marks it completed and posts COMPLETED; anything else leaves it
 * running for the next call. Database, parsing and DownloadManager failures before that surface as
 * DownloadException, while listener callbacks run on the main looper.
 */
package com.ralronia.aegis.core.db;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressUpdater {

  private final Context appContext;
  private final DbAdapter downloadDb;

  private final DownloadParams params;
  private final ProgressListener listener;

  public ProgressUpdater(Context appContext, DbAdapter dbA, DownloadParams params, ProgressListener
      listener) {
    this.appContext = appContext;
    this.downloadDb = dbA;
    this.params = params;
    this.listener = listener;
  }

  public boolean isEnabled() {
    return true;
  }

  /**
   * Fetches all ids in one query; the caller owns the returned cursor and must close it.
   */
  private Cursor queryDownloadManager(Context context, long[] dmsIds) {
    DownloadManager.Query dmQuery = new DownloadManager.Query();
    dmQuery.setFilterById(dmsIds);
    DownloadManager downloadManager =
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    return downloadManager.query(dmQuery);
  }

  /** Loads DownloadManager ids for a download represented by given download parameters.
   * @throws DownloadException if there was any error loading ids from download db */
  private DmsIds loadDownloadIds() throws DownloadException {
    final String dlIdentifiers;
    try {
      dlIdentifiers = downloadDb.getDlIdentifiers(params.mediaId);
      // Null or empty identifiers become an IllegalStateException so they reach the same
      // ERROR_DATABASE wrapping as an SQLite failure.
      if (VdoUtils.isNullOrEmpty(dlIdentifiers)) {
        throw new IllegalStateException("empty identifiers");
      }
    } catch (SQLiteException | IllegalStateException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
    try {
      // The stored identifiers are JSON, so a malformed value is also reported as ERROR_DATABASE.
      return new DmsIdsParser(dlIdentifiers).parse();
    } catch (JSONException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
  }

  private void postCompleted(DownloadStatus status) {
    // Each post goes to the main looper's queue, so callbacks run on the main thread in posting
    // order and the CHANGED event of a call always precedes the COMPLETED or ERROR posted later in
    // that call.
    new Handler(Looper.getMainLooper()).post(() -> notifyCompleted(status));
  }

  private void postError(DownloadStatus status) {
    new Handler(Looper.getMainLooper()).post(() -> notifyError(status));
  }

  private void postChanged(DownloadStatus status) {
    new Handler(Looper.getMainLooper()).post(() -> notifyChanged(status));
  }

  public void updateProgress() throws DownloadException {
    // load total size of all downloads
    long totalSizeInBytes;
    try {
      totalSizeInBytes = downloadDb.getTotalSize(params.mediaId);
    } catch (SQLiteException | IllegalStateException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }

    // load download manager ids from db
    final DmsIds dmsIds = loadDownloadIds();
    // Order is manifest, optional poster, audio parts, then video parts; it always holds at least
    // the manifest id.
    final long[] downloadIds = collectDownloadIds(dmsIds);

    // load DM data
    final Cursor cursor;
    try {
      cursor = queryDownloadManager(appContext, downloadIds);
    } catch (RuntimeException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_DOWNLOAD_MANAGER, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
    // A null cursor is treated as a DownloadManager failure rather than as zero progress.
    if (cursor == null) {
      throw new DownloadException(VdoDownloadManager.ERROR_DOWNLOAD_MANAGER, -1, "DownloadManager cursor null", null);
    }
    long totalSizeDownloadedInBytes;
    try {
      // Both this sum and statusesFor read the same cursor; every lookup rewinds with moveToFirst,
      // so neither depends on where the previous read left it. The cursor is closed in the catch
      // because the exception leaves the method.
      totalSizeDownloadedInBytes = totalBytesSoFar(downloadIds, cursor);
    } catch (IllegalStateException e) {
      cursor.close();
      String errorStr = e.getMessage();
      errorStr = "Downloaded size calculation failed. " + e.getClass().getSimpleName() + (errorStr != null ? ": " + errorStr : "");
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1, errorStr, e);
    }
    // Computed against the database total, not the DownloadManager sizes, and clamped to 0..100.
    final int percentDownloaded = percentOf(totalSizeDownloadedInBytes, totalSizeInBytes);

    // push progress to db
    try {
      downloadDb.updateDownloadProgress(totalSizeDownloadedInBytes, percentDownloaded,
          params.mediaId);
    } catch (SQLiteException | IllegalStateException e) {
      cursor.close();
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }

    // Stays null when no file name is set, and the running and completed statuses then carry no
    // path.
    String filePath = null;
    if (params.fileName != null) {
      filePath = params.directory + File.separator + params.fileName;
    }
    //  notify progress change
    postChanged(DownloadStatus.createForRunning(params.mediaInfo, params.directory,
        System.currentTimeMillis(), totalSizeInBytes, totalSizeDownloadedInBytes, percentDownloaded, filePath, false));

    // get download statuses from DM
    final int[] dmStatuses = statusesFor(downloadIds, cursor);
    cursor.close();

    // check statuses
    if (anyFailed(dmStatuses)) {
      VdoUtils.logInfo("UpdateProgress", "DM error");
      reportFailure(VdoDownloadManager.ERROR_DOWNLOAD_MANAGER, -1, "DownloadManager: STATUS_FAILED");
    } else if (allCompleted(dmStatuses)) {
      VdoUtils.logDebug("UpdateProgress", "DM done");

      try {
        // A manifest IOException records ERROR_FILE_ERROR and returns before markCompleted, so the
        // download is never marked completed without a filtered manifest.
        downloadManifest();
      } catch (IOException e) {
        VdoUtils.logInfo("UpdateProgress", Log.getStackTraceString(e));
        reportFailure(VdoDownloadManager.ERROR_FILE_ERROR, -1, "manifest error");
        return;
      }

      VdoUtils.logDebug("UpdateProgress", "Done");

      try {
        downloadDb.markCompleted(params.mediaId);
      } catch (SQLiteException e) {
        throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
            e.getClass().getSimpleName() + ": " + e.getMessage(), e);
      }

      // Reports the database total as both sizes and a fixed 100 percent, whatever byte count was
      // measured above.
      postCompleted(DownloadStatus.createForCompleted(
          params.mediaInfo,
          params.directory,
          System.currentTimeMillis(),
          totalSizeInBytes,
          totalSizeInBytes,
          100,
          filePath,
          false
      ));
    } else {
      VdoUtils.logDebug("UpdateProgress", "Continuing");
    }
  }

  private void downloadManifest() throws IOException {
    // Both paths are built under the download directory; the filter gets the manifest path, the
    // media-file path and the selected track indices.
    String manifestFilePath = params.directory + File.separator + params.manifestFile;
    String filteredManifestFilePath = params.directory + File.separator + params.mediaFile;
    ManifestFilter manifestFilter =
        new ManifestFilter(manifestFilePath, filteredManifestFilePath, params.trackIndices);
    manifestFilter.filter();
  }

  /** @param statusCode http error code, <=0 if n/a */
  private void reportFailure(int failureCode, int statusCode, String reason) throws DownloadException {
    // Builds the details as JSON: reason "manifest error" with statusCode -1 gives
    // {"message":"manifest error"}, while 404 would add "httpStatus":404. Every caller here passes
    // -1. The error is stored before ERROR is posted.
    String errorDetails;
    try {
      JSONObject errorJson = new JSONObject();
      errorJson.put("message", reason);
      if (statusCode > 0) {
        errorJson.put("httpStatus", statusCode);
      }
      errorDetails = errorJson.toString();
    } catch (JSONException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_UNKNOWN, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
    try {
      downloadDb.markError(failureCode, errorDetails, params.mediaId);
    } catch (SQLiteException e) {
      throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
          e.getClass().getSimpleName() + ": " + e.getMessage(), e);
    }

    // report error
    final DownloadStatus status = DownloadStatus.createForFailed(
        params.mediaInfo,
        params.directory,
        failureCode,
        errorDetails,
        System.currentTimeMillis(),
        -1,
        0,
        0,
        null,
        false);
    postError(status);
  }

  private void notifyChanged(DownloadStatus status) {
    listener.onStatusChanged(params.mediaId, ProgressListener.ProgressEventType.CHANGED, status);
  }

  private void notifyCompleted(DownloadStatus status) {
    listener.onStatusChanged(params.mediaId, ProgressListener.ProgressEventType.COMPLETED, status);
  }

  private void notifyError(DownloadStatus status) {
    listener.onStatusChanged(params.mediaId, ProgressListener.ProgressEventType.ERROR, status);
  }


  /**
   * With manifest 10, poster 11, audio [12] and video [13, 14] the result is [10, 11, 12, 13, 14];
   * a null thumbnailUrl or a posterId of 0 or less drops 11.
   */
  private long[] collectDownloadIds(DmsIds dmsIds) {
    final ArrayList<Long> ids = new ArrayList<>();
    ids.add(dmsIds.manifestId);
    if (params.thumbnailUrl != null && dmsIds.posterId > 0) {
      ids.add(dmsIds.posterId);
    }
    for (long audio : dmsIds.audioIds) {
      ids.add(audio);
    }
    for (long video : dmsIds.videoIds) {
      ids.add(video);
    }
    return toLongArray(ids);
  }

  private static int[] statusesFor(long[] downloadIds, Cursor cursor) {
    int[] statuses = new int[downloadIds.length];
    for (int i = 0; i < downloadIds.length; i++) {
      statuses[i] = statusOf(downloadIds[i], cursor);
    }
    return statuses;
  }

  /**
   * Scans the cursor from its first row on every call, returning the matching row's status, or -1
   * for an empty cursor, an absent id or a missing column.
   */
  private static int statusOf(long downloadId, Cursor cursor) {
    // check if empty
    if (!cursor.moveToFirst()) {
      // empty cursor
      VdoUtils.logInfo("UpdateProgress", "empty");
      return -1;
    }

    // iterate to obtain download status
    do {
      try {
        if (cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) == downloadId) {
          return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        }
      } catch (IllegalArgumentException e) {
        VdoUtils.logInfo("UpdateProgress", Log.getStackTraceString(e));
        return -1;
      }
    } while (cursor.moveToNext());
    return -1;
  }

  private static boolean anyFailed(int[] dmStatuses) {
    for (int status : dmStatuses) {
      if (status == DownloadManager.STATUS_FAILED) {
        return true;
      }
    }
    return false;
  }

  /**
   * The ids array always holds the manifest id, so this never sees an empty array and cannot
   * report completion with nothing to check.
   */
  private static boolean allCompleted(int[] dmStatuses) {
    for (int status : dmStatuses) {
      if (status != DownloadManager.STATUS_SUCCESSFUL) {
        return false;
      }
    }
    return true;
  }

  private static long[] toLongArray(ArrayList<Long> list) {
    long[] array = new long[list.size()];
    for (int i = 0; i < list.size(); i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  private static int percentOf(long whole, long total) {
    // Truncates toward zero and clamps: 512 of 2048 gives 25, 1999 of 2000 gives 99, 3000 of 2000
    // gives 100, and a total below 1 gives 0.
    int value = total < 1 ? 0 : (int) (whole * 100d/total);
    return value >= 0 ? Math.min(value, 100) : 0;
  }

  private long totalBytesSoFar(long[] downloadIds, Cursor cursor) throws IllegalStateException {
    long sum = 0;
    for (long dmId : downloadIds) {
      long sizeOfSegment = bytesSoFarOf(dmId, cursor);
      // The -1 for an id missing from the cursor is skipped, so that part adds nothing to the sum.
      if (sizeOfSegment >= 0) {
        sum += sizeOfSegment;
      }
    }
    return sum;
  }

  /**
   * Unlike statusOf, an empty cursor or missing column throws IllegalStateException, which
   * updateProgress turns into ERROR_DATABASE; only an absent id yields -1.
   */
  private long bytesSoFarOf(long downloadId, Cursor cursor) throws IllegalStateException {
    // check if empty
    if (!cursor.moveToFirst()) {
      throw new IllegalStateException("DownloadManager cursor empty");
    }

    // iterate to obtain downloaded bytes size
    do {
      try {
        if (cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) == downloadId) {
          return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager
              .COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
      } catch (IllegalArgumentException e) {
        throw new IllegalStateException(e);
      }
    } while (cursor.moveToNext());
    return -1;
  }

  /**
   * Receives each posted event on the main thread with the download's mediaId and the new status.
   */
  public interface ProgressListener {
    void onStatusChanged(String id,
                         ProgressEventType progressEventType, DownloadStatus newStatus);

    enum ProgressEventType {
      CHANGED, COMPLETED, ERROR
    }
  }
}
