/*
 * Lets DownloadStatusListener objects be added and removed so they hear download status changes.
 */
package com.ralronia.aegis.core.db;

public interface DownloadCallbackRegistry {
    void registerCallback(DownloadStatusListener listener);
    void unregisterCallback(DownloadStatusListener listener);
}
