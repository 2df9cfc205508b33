/*
 * Estimates the byte size of a download by asking a ContentLengthFetcher for the total length of
 * all its URLs, then saves that total in the database under the media id. hasNoStoredBytes tells
 * whether that estimate still has to be made.
 */
package com.ralronia.aegis.core.db;

import android.database.sqlite.SQLiteException;

import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.io.IOException;
import java.util.ArrayList;

public class SizeEstimateStep {

    private final DbAdapter store;
    private final ContentLengthFetcher sizeEstimator;
    private final DownloadParams config;
    private final String mediaId;

    public SizeEstimateStep(DbAdapter store, ContentLengthFetcher clf, String mediaId, DownloadParams params) {
        this.store = store;
        this.sizeEstimator = clf;
        this.mediaId = mediaId;
        this.config = params;
    }

    /*
    exceptions
        1015 - failed to get content length for given urls, or no positive total
        1040 - error saving size to db
            sqlite
            illegal state
    */
    public void estimateSize() throws DownloadException {
        // These are the same URLs DownloadScheduler enqueues: the optional thumbnail, the manifest
        // at config.localeCode, then the audio and video tracks.
        final ArrayList<String> mediaUrls = new ArrayList<>();
        if (config.thumbnailUrl != null) {
            mediaUrls.add(config.thumbnailUrl);
        }
        mediaUrls.add(config.localeCode);
        mediaUrls.addAll(config.audioTracks);
        mediaUrls.addAll(config.videoTracks);
        long total;
        try {
            total = sizeEstimator.getTotalContentLength(mediaUrls);
        } catch (IOException e) {
            throw new DownloadException(VdoDownloadManager.ERROR_HTTP_DATA_ERROR, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // A zero or negative total counts as a failed estimate and is never stored.
        if (total <= 0) {
            throw new DownloadException(VdoDownloadManager.ERROR_HTTP_DATA_ERROR, -1, "size estimate failed", null);
        }
        VdoUtils.logDebug("SizeEst", "total " + total);
        try {
            store.setTotalSize(total, mediaId);
        } catch (SQLiteException | IllegalStateException e) {
            throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public boolean hasNoStoredBytes() throws DownloadException {
        try {
            // Zero or negative means no estimate is saved yet, since estimateSize only ever stores
            // a positive total.
            return store.getTotalSize(mediaId) <= 0;
        } catch (SQLiteException | IllegalStateException e) {
            throw new DownloadException(VdoDownloadManager.ERROR_DATABASE, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
