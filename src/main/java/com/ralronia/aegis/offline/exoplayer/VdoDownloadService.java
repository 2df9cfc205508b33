/*
 * Runs downloads as an ExoPlayer DownloadService under a foreground notification whose content
 * comes from VdoDownloadNotificationHelper. The foreground notification uses id 1. A listener
 * attached to the download manager posts a separate notification, with a fresh id, whenever a
 * download completes or fails. The download manager and notification helper are both obtained from
 * DownloadUtil.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class VdoDownloadService extends DownloadService {

    public VdoDownloadService() {
        // Foreground notification id 1 at the library's default update interval, on the
        // "download_channel" channel named by a string resource.
        super(
                1,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.exo_download_notification_channel_name,
                0 // no channel description
        );
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // A platform job scheduler with job id 1 on API 21 and above. On older versions it returns
        // null, so no scheduler is used.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // end-state notification ids start at 2 and count up from there
        DownloadManager downloadManager = DownloadUtil.getDownloadManager(this);
        VdoDownloadNotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(this);
        // Listener ids start at 2 so they never replace the foreground notification, which uses id
        // 1.
        downloadManager.addListener(
                new DownloadChangeListener(
                        this, notificationHelper, 2));
        return downloadManager;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetReq) {
        // Each Download is converted to a DownloadStatus in order, and the helper reduces the
        // list. The not-met-requirements argument is not used.
        List<DownloadStatus> statusList = new ArrayList<>();
        for (Download dl : downloads) {
            statusList.add(DownloadStatus.getDownloadStatus(dl));
        }
        return DownloadUtil.getNotificationHelper(this)
                .buildProgressNotification(this, statusList);
    }

    /**
     * Keeps only the application context, so it holds no reference to the service instance.
     */
    private static final class DownloadChangeListener implements DownloadManager.Listener {

        private final Context appContext;
        private final VdoDownloadNotificationHelper notificationHelper;
        /**
         * Incremented for every posted notification, so each completion or failure gets its own
         * entry instead of replacing an earlier one.
         */
        private int nextNotificationId;

        public DownloadChangeListener(
                Context context,
                VdoDownloadNotificationHelper notificationHelper,
                int firstStartId) {
            this.appContext = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = firstStartId;
        }

        @Override
        public void onDownloadChanged(DownloadManager dm, Download download, Exception fe) {
            DownloadStatus ds = DownloadStatus.getDownloadStatus(download);
            Notification notification;
            // Only the completed and failed states post anything; every other state returns
            // without a notification.
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    notification = notificationHelper.buildDownloadCompletedNotification(appContext, ds);
                    break;
                case Download.STATE_FAILED:
                    notification = notificationHelper.buildDownloadFailedNotification(appContext, ds);
                    break;
                default:
                    return;
            }
            NotificationUtil.setNotification(
                    appContext, nextNotificationId++, notification);
        }
    }
}
