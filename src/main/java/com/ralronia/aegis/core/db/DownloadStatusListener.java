package com.ralronia.aegis.core.db;

import com.ralronia.aegis.offline.DownloadStatus;

public interface DownloadStatusListener {
    void onDownloadStarted(String absolutePath, DownloadStatus downloadStatus);
    void onDownloadFailed(String exception, DownloadStatus downloadStatus);
    void onDownloadChanged(String absolutePath, DownloadStatus downloadStatus);
    void onCompleted(String exception, DownloadStatus downloadStatus);
}
