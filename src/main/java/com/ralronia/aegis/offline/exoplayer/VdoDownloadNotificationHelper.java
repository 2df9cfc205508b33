/*
 * Builds the download notifications: a shared progress notification for active downloads and a
 * separate notification for each download that completes or fails. One NotificationCompat.Builder
 * is created per helper and reused by every build call. Each call funnels into buildNotification,
 * which overwrites every builder field it uses before calling build(). The progress builder
 * reduces a list of DownloadStatus entries to one title, an average percentage and an
 * indeterminate flag.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;

public class VdoDownloadNotificationHelper {

    /**
     * Sentinel title resource id; buildNotification sets a null content title instead of looking
     * up a string resource.
     */
    private static final int NULL_STRING_ID = 0;

    /**
     * Shared and mutable across calls, so each build must reset every field it uses, or values
     * from the previous notification would carry over.
     */
    private final NotificationCompat.Builder notificationBuilder;

    public VdoDownloadNotificationHelper(Context context, String notificationChannelId) {
        notificationBuilder =
                new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId);
    }

    /**
     * Uses the media title as the expanded big-text body and the completed string as the title;
     * there is no tap intent.
     */
    public Notification buildDownloadCompletedNotification(Context c, DownloadStatus ds) {
        return buildEndStateNotification(c, R.drawable.ic_download_done,
                null,
                ds.mediaInfo.title,
                R.string.exo_download_completed);
    }

    public Notification buildDownloadFailedNotification(Context c, DownloadStatus ds) {
        return buildEndStateNotification(c, R.drawable.ic_download_done,
                null,
                ds.mediaInfo.title,
                R.string.exo_download_failed);
    }

    /**
     * Passes max and current progress of 0 with a determinate bar, which NotificationCompat shows
     * as no progress bar. Not ongoing, so the user can dismiss it, and it shows its timestamp.
     */
    protected Notification buildEndStateNotification(
            Context c, int iconId, PendingIntent pendingIntent, String message, int titleResId) {
        return buildNotification(
                c, iconId, pendingIntent, message, titleResId,
                0, 0, false, false, true);
    }

    protected Notification buildNotification(
            Context c,
            int iconId,
            PendingIntent pendingIntent,
            String message,
            int titleResId,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {

        notificationBuilder.setSmallIcon(iconId);
        // Resource id 0 gives a null title, as for an idle list in buildProgressNotification.
        notificationBuilder.setContentTitle(
                titleResId == NULL_STRING_ID ? null : c.getResources().getString(titleResId));
        notificationBuilder.setContentIntent(pendingIntent);
        // A null message sets the style to null, clearing a big-text style left on the shared
        // builder by an earlier end-state notification.
        notificationBuilder.setStyle(
                message != null ? new NotificationCompat.BigTextStyle().bigText(message) : null);
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);

        return notificationBuilder.build();
    }

    /**
     * Removing entries only set a flag. Downloading and restarting entries count toward the
     * average and the indeterminate decision. Every other status is ignored.
     */
    public Notification buildProgressNotification(final Context c, final List<DownloadStatus> sl) {
        float totalPercentage = 0.f;
        int counter = 0;
        boolean downloadProgExists = false;
        boolean removeProgExists = false;
        boolean hasUnknownPct = true;
        boolean indeterminate = false;    // set once any download has downloaded bytes
        for (int i = 0; i < sl.size(); i++) {
            DownloadStatus ds = sl.get(i);
            if (ds.status == VdoDownloadManager.STATUS_REMOVING) {
                removeProgExists = true;
            } else if (ds.status == VdoDownloadManager.STATUS_RESTARTING
                    || ds.status == VdoDownloadManager.STATUS_DOWNLOADING) {
                downloadProgExists = true;
                // Entries with an unset percentage add nothing to the sum but still increment
                // counter, so they still count in the divisor.
                if (ds.downloadPercent != DownloadStatus.PERCENTAGE_UNSET) {
                    totalPercentage += ds.downloadPercent;
                    hasUnknownPct = false;
                }
                indeterminate |= ds.bytesDownloaded > 0;
                counter++;
            }
        }

        int titleResId;
        int progress = 0;
        if (downloadProgExists) {
            titleResId = R.string.exo_download_downloading;
            // counter is at least 1 here because downloadProgExists was set. Example: two
            // downloads at 30 and 70 give (30 + 70) / 2 = 50.
            progress = (int) (totalPercentage / counter);
            // Indeterminate only when no active download reported a percentage and at least one
            // has downloaded bytes. With no bytes and no percentage, a determinate bar at 0 is
            // shown.
            indeterminate = hasUnknownPct && indeterminate;
        } else if (removeProgExists) {
            // Removal has no percentage, so the bar is always indeterminate.
            titleResId = R.string.exo_download_removing;
            indeterminate = true;
        } else {
            titleResId = NULL_STRING_ID;
            indeterminate = true;
        }

        // Ongoing so it cannot be swiped away, with no timestamp, on a 0 to 100 scale.
        return buildNotification(
                c, R.drawable.ic_download, null, null, titleResId,
                100, progress, indeterminate, true, false);
    }

}
