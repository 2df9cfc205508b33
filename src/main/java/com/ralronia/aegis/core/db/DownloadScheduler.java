/*
 * Enqueues every file of one media item with Android's system DownloadManager and records the
 * returned download ids in the database, so a later run enqueues only the groups that have no
 * stored id yet. Both public methods first read the stored ids through loadIdentifiers, which
 * parses a JSON record into DmsIds. They then test the same four groups: the manifest, the poster
 * when a thumbnail URL is set, the audio tracks and the video tracks. Each local file goes into
 * config.directory, named by the last path segment of its URL, except the manifest, which uses
 * config.manifestFile. Database and JSON failures surface as DownloadException with
 * ERROR_DATABASE, and bad media URLs with ERROR_UNKNOWN.
 */
package com.ralronia.aegis.core.db;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class DownloadScheduler {
    private final Context context;
    private final DbAdapter store;
    /**
     * Row key for every database read and write made by this class.
     */
    private final String mediaId;
    private final DownloadParams config;

    public DownloadScheduler(Context context, DbAdapter dbAdapter, String mediaId, DownloadParams params) {
        this.context = context;
        store = dbAdapter;
        this.mediaId = mediaId;
        config = params;
    }

    /*
    enqueues every media file whose download id is not yet stored in db
    the manifest name is stored before its download id

    exceptions
        block only
            1040   db error
            -------------------------
            some of the enclosed calls will throw IllegalArgEx which is mapped to:
                            1001   issue with media files
         */
    public void enqueueAll() throws DownloadException {
        // Read once up front; the checks below work on this snapshot and do not re-read the
        // database between groups.
        DmsIds dmsIds = loadIdentifiers();
        try {
            // A negative id means none is stored. The manifest name is written before the download
            // is enqueued and its id after, so the name is on record before any download id
            // exists.
            if (dmsIds.manifestId < 0) {
                store.setManifest(config.mediaFile, mediaId);
                long mfdId = enqueueManifest();
                store.setDmsManfId(mfdId, mediaId);
            }
            // Without a thumbnail URL the poster is skipped entirely and no poster id is written.
            if (config.thumbnailUrl != null && dmsIds.posterId < 0) {
                long posDmId = enqueuePoster();
                // Stored as a one-element array, the same shape the track ids use.
                store.setDmsPosIds(new long[]{posDmId}, mediaId);
            }
            // An empty stored array means the tracks were never enqueued; all audio URLs are
            // enqueued in one pass and their ids written together in list order.
            if (dmsIds.audioIds.length == 0) {
                long[] audioDmIds = enqueueUris(config.audioTracks);
                store.setDmsAudIds(audioDmIds, mediaId);
            }
            if (dmsIds.videoIds.length == 0) {
                long[] videoDmIds = enqueueUris(config.videoTracks);
                store.setDmsVidIds(videoDmIds, mediaId);
            }
        } catch (JSONException | SQLiteException e) {
            throw new DownloadException(
                    VdoDownloadManager.ERROR_DATABASE, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DownloadException(
                    VdoDownloadManager.ERROR_UNKNOWN, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /*
    read stored download ids from db
    return true if any of the media files are still to be registered
     */

    public boolean needsDownload() throws DownloadException {
        DmsIds dmsIds = loadIdentifiers();
        // Mirrors the conditions in enqueueAll, so true means enqueueAll would act on at least one
        // group.
        return  (dmsIds.manifestId < 0) ||
                (config.thumbnailUrl != null && dmsIds.posterId < 0) ||
                (dmsIds.audioIds.length == 0) ||
                (dmsIds.videoIds.length == 0);
    }

    /*
    exceptions
        IllegalArgEx
     */
    private long[] enqueueUris(ArrayList<String> mediaUris) throws IllegalArgumentException {
        // Ids come back in the same order as the URLs, so index i of the result belongs to
        // mediaUris.get(i).
        final long[] ids = new long[mediaUris.size()];
        for (int i=0; i<mediaUris.size(); i++) {
            String uriStr = mediaUris.get(i);
            Uri uri = Uri.parse(uriStr);
            // The last path segment excludes the query string, so a URL ending in
            // /v/seg_720.mp4?t=1 is saved as seg_720.mp4; two URLs with the same last segment map
            // to the same local path.
            String localName = uri.getLastPathSegment();
            if (localName == null || localName.isEmpty()) {
                throw new IllegalArgumentException("invalid uri");
            }
            String localPath = new File(config.directory, localName).toString();
            ids[i] = enqueueFile(localPath, uriStr);
        }
        return ids;
    }

    /*
    exceptions
        none
     */
    private long enqueueManifest() {
        String localPath = new File(config.directory, config.manifestFile).toString();
        // The manifest is fetched from config.localeCode and saved under config.manifestFile
        // rather than under a segment of its URL.
        return enqueueFile(localPath, config.localeCode);
    }

    /*
    exceptions
        IllegalArgEx
     */
    private long enqueuePoster() throws IllegalArgumentException {
        final Uri posUri = Uri.parse(config.thumbnailUrl);
        String posLastSeg = posUri.getLastPathSegment();
        if (posLastSeg == null || posLastSeg.isEmpty()) {
            throw new IllegalArgumentException("invalid posuri");
        }
        final String posFileLocal = new File(config.directory, posLastSeg).toString();
        return enqueueFile(posFileLocal, config.thumbnailUrl);
    }

    /*
    exceptions
        1040    db error
     */
    private DmsIds loadIdentifiers() throws DownloadException {
        String dmsJson;
        try {
            dmsJson = store.getDlIdentifiers(mediaId);
            // A missing or empty record is reported as a database error, since there is nothing to
            // parse.
            if (VdoUtils.isNullOrEmpty(dmsJson)) {
                throw new IllegalStateException("empty identifiers");
            }
        } catch(SQLiteException | IllegalStateException e) {
            throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        try {
            return new DmsIdsParser(dmsJson).parse();
        } catch (JSONException e) {
            throw new DownloadException(
                    VdoDownloadManager.ERROR_DATABASE, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /*
    exceptions
        none
     */
    private long enqueueFile(String filePathStr, String uriStr) {
        // The download runs in the system service, so the returned id is the only handle to it;
        // the request shows no notification and writes straight to the given file.
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(uriStr))
                        .setDestinationUri(Uri.fromFile(new File(filePathStr)))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Enqueue a new download and return its id
        return dm.enqueue(request);
    }
}
