/*
 * Receives download events for start, failure, change and completion, each naming the media id and
 * carrying its current DownloadStatus.
 */
package com.ralronia.aegis.core.db;

import com.ralronia.aegis.offline.DownloadStatus;

public interface DownloadStatusListener {
    void onDownloadStarted(String mediaId, DownloadStatus downloadStatus);
    void onDownloadFailed(String mediaId, DownloadStatus downloadStatus);
    void onDownloadChanged(String mediaId, DownloadStatus downloadStatus);
    void onCompleted(String mediaId, DownloadStatus downloadStatus);
}
