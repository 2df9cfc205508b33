/*
 * Bottom sheet that shows how much storage saved downloads use and lets the user delete those last
 * played more than a week or a month ago, or all of them. When the view is created it asks the
 * download manager for saved items; the asynchronous callback builds a StorageSummary, fills the
 * text views and only then wires the delete buttons. Ids go to the download manager for removal,
 * except the media id passed as "current_playing_media_id", which gets a database deletion entry
 * and a delayed worker instead. Every summary drops ids that have deletion entries, so pending
 * deletions disappear from the counts at once.
 */
package com.ralronia.aegis.core.sheet;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.bottomsheet.ClearStorageBottomSheetBinding;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.ui.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Only to be used by app with minimum sdk version > 21 (lollipop)<br>
 *
 * <ol>
 *     <li>Call {#link loadSavedMedia}, to get the list of saved videos</li>
 *     <li>This sheet also can handle delete media id explicitly by calling {#link deleteMediaIds}</li>
 *     <li>This sheet will remove list of ids from current loaded. If any media id used but not in the list, won't be deleted</li>
 * </ol>
 */
public class DeleteDownloadsSheet extends BottomSheetDialogFragment {
    private ClearStorageBottomSheetBinding binding;
    private VdoDownloadManager downloadManager;
    private StorageSummary summary;
    private String playingMediaId;
    /**
     * Ids and statuses behind the current summary; updateSummary replaces both lists wholesale.
     */
    private final List<String> mediaIds = new ArrayList<>();
    private final List<DownloadStatus> statuses = new ArrayList<>();

    /**
     * Collects the ids in the same order as the statuses. The buttons are bound here rather than
     * in onViewCreated, so they stay inert until a summary exists.
     */
    private void onMediaLoaded(List<DownloadStatus> downloadStatuses) {
        List<String> ids = new ArrayList<>();
        for (DownloadStatus status: downloadStatuses) {
            ids.add(status.mediaInfo.mediaId);
        }
        updateSummary(ids, downloadStatuses);
        bindClickListeners();
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded instead of peeking.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = ClearStorageBottomSheetBinding.inflate(inflater, container, false);
        // Copies the activity's layout direction, so right-to-left locales lay the sheet out the
        // same way as the screen behind it.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.rounded_dialog);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        // The check uses <=, so API level 21 itself also throws.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            throw new RuntimeException("Downloads not supported below Lollipop (API level 21)");
        }
        downloadManager = VdoDownloadManager.getInstance(requireContext());
        binding.closeIcon.setOnClickListener(this::onCloseClick);
        // requireArguments throws if the fragment has no arguments bundle; a missing key leaves
        // this null, and then no id is held back from immediate removal.
        playingMediaId = requireArguments().getString("current_playing_media_id");

        loadSavedMedia();
    }

    public void bindClickListeners() {
        binding.deleteLast7Icon.setOnClickListener(this::onDeleteOlderWeekClick);
        binding.deleteLastMonthIcon.setOnClickListener(this::onDeleteOlderMonthClick);
        binding.deleteAllIcon.setOnClickListener(this::onDeleteAllClick);
    }

    public void removeMedia(String mediaId) {
        // The stored entry is what makes getStoredIds, and so updateSummary, hide this id before
        // the worker has actually deleted it.
        DbAdapter.getInstance(requireContext()).insertDeletionEntry(mediaId, true);
    }

    public void  loadSavedMedia() {
        downloadManager.getSavedMediaItems(new VdoDownloadManager.Query(), this::onMediaLoaded);
    }

    private List<String> getStoredIds() {
        return DbAdapter.getInstance(requireContext()).listDeletionEntries();
    }

    /**
     * The deletion entry is written before the work is queued, so the next summary already
     * excludes the id. The worker first runs after 30 minutes and retries with a linear 30-minute
     * backoff. Its tag carries the id, so each media id gets its own tag.
     */
    public void deleteMedia(String mediaId) {
        removeMedia(mediaId);
        Constraints constraints = new Constraints.Builder()
                .build();
        Data data = new Data.Builder()
                .putString("media_id", mediaId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(requireContext()).enqueue(request);
    }

    /**
     * The ids list is the summary's own list and is changed here. Example: ids [a, b, c] with b
     * playing: b gets a delayed deletion, and a and c are removed at once. b stays in mediaIds but
     * vanishes from the new summary through its deletion entry.
     */
    public void deleteMediaIds(List<String> ids) {
        if (playingMediaId != null && ids.contains(playingMediaId)) {
            ids.remove(playingMediaId);
            deleteMedia(playingMediaId);
        }
        downloadManager.remove(ids.toArray(new String[0]));
        mediaIds.removeAll(ids);
        // Copies are passed because updateSummary clears this.mediaIds before adding its argument;
        // passing the field itself would empty it. Stale statuses can stay, because computeStats
        // skips any status whose id is not in mediaIds.
        updateSummary(new ArrayList<>(mediaIds), new ArrayList<>(statuses));
    }


    /**
     * The mediaIds argument is changed in place by the removeAll below.
     */
    public void updateSummary(List<String> mediaIds, List<DownloadStatus> downloadStatuses) {
        mediaIds.removeAll(getStoredIds());
        this.mediaIds.clear();
        this.mediaIds.addAll(mediaIds);
        statuses.clear();
        statuses.addAll(downloadStatuses);
        // Last-played dates are fetched only for ids that survive the deletion-entry filter.
        final Map<String, Date> lastPlayedTimeMap = downloadManager.getMediaIdLastPlayedTimeMap(this.mediaIds.toArray(new String[0]));

        summary = new StorageSummary(lastPlayedTimeMap);
        // Only statuses whose id is still listed are counted, so removed downloads drop out of
        // every total.
        summary.computeStats(downloadStatuses, this.mediaIds);

        binding.videoSize7Text.setText(summary.getOlderWeekSizeText());
        binding.videoSizeOneMonthText.setText(summary.getOlderMonthSizeText());
        binding.videoSizeAllText.setText(summary.getTotalSizeText());

        binding.totalSizeText.setText(summary.getTotalSizeText());
        binding.savedFilesCountText.setText(String.format("%s", summary.allIds.size()));

        int last7daysSavedItems = summary.olderWeekIds.size();
        // Any count other than 1, including 0, takes the plural "Videos".
        binding.lastSevenDaysCountText.setText(String.format("%s %s", last7daysSavedItems, last7daysSavedItems != 1 ? "Videos" : "Video"));

        int oneMonth = summary.olderMonthIds.size();
        binding.lastMonthCountText.setText(String.format("%s %s", oneMonth, oneMonth != 1 ? "Videos" : "Video"));

        int all = summary.allIds.size();
        binding.filesCountText.setText(String.format("%s %s", all, all == 1 ? "Video" : "Videos"));

        binding.deleteAllVideosText.setText(R.string.vdo_delete_all_saved_videos);
    }

    private void onDeleteOlderWeekClick(View view) {
        // Returns without action while no summary has been built yet.
        if (summary == null) return;
        deleteMediaIds(summary.getOlderWeekIds());
    }

    private void onDeleteOlderMonthClick(View view) {
        if (summary == null) return;
        deleteMediaIds(summary.getOlderMonthIds());
    }
    private void onDeleteAllClick(View view) {
        if (summary == null) return;
        deleteMediaIds(summary.getAllIds());
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Buckets one snapshot of downloads by how long ago each was last played. An item over 30 days
     * old lands in both the week list and the month list. An item with no last-played date counts
     * only toward the totals.
     */
    private static class StorageSummary {
        private final List<String> allIds = new ArrayList<>();
        private final List<String> olderWeekIds = new ArrayList<>();
        private final List<String> olderMonthIds = new ArrayList<>();
        private long totalBytes = 0L;
        private long olderWeekBytes = 0L;
        private long olderMonthBytes = 0L;
        private final Map<String, Date> lastPlayedMap;

        public StorageSummary(Map<String, Date> lastPlayedMap) {
            this.lastPlayedMap = lastPlayedMap;
        }

        public String getTotalSizeText() {
            return formatBytes(totalBytes);
        }

        public String getOlderWeekSizeText() {
            return formatBytes(olderWeekBytes);
        }

        public String getOlderMonthSizeText() {
            return formatBytes(olderMonthBytes);
        }

        /**
         * Example: an item last played 10 days ago adds its bytes to the week bucket and the
         * total; one at 40 days adds them to week, month and total; one with no date adds them
         * only to the total.
         */
        public void computeStats(List<DownloadStatus> statuses, List<String> mediaIds) {
            for (DownloadStatus status: statuses) {
                if (!mediaIds.contains(status.mediaInfo.mediaId)) continue;
                final Date date = lastPlayedMap.get(status.mediaInfo.mediaId);
                if(date != null) {
                    long days = daysSince(date);
                    if (days > 7) {
                        olderWeekBytes += status.bytesDownloaded;
                        olderWeekIds.add(status.mediaInfo.mediaId);
                    }
                    if (days > 30) {
                        olderMonthBytes += status.bytesDownloaded;
                        olderMonthIds.add(status.mediaInfo.mediaId);
                    }
                }
                totalBytes += status.bytesDownloaded;
                allIds.add(status.mediaInfo.mediaId);
            }
        }

        public List<String> getOlderWeekIds () {
            return olderWeekIds;
        }

        public List<String> getOlderMonthIds () {
            return olderMonthIds;
        }

        public List<String> getAllIds() {
            return allIds;
        }

        /**
         * The current time is formatted and parsed back, which drops its milliseconds. The
         * division truncates, so 7 days and 23 hours gives 7, which fails the "> 7" test. A failed
         * parse returns Integer.MAX_VALUE, which puts the item in both age buckets. A date in the
         * future gives a negative value and lands in neither.
         */
        private long daysSince(Date date) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date compareDate = null;
            try {
                compareDate = format.parse(format.format(calendar.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long different = 0;
            if (compareDate != null) {
                different = compareDate.getTime() - date.getTime();
                different = different / 1000 / 60 / 60 / 24; // in days
            } else {
                different = Integer.MAX_VALUE;
            }
            return  different;
        }
        /**
         * Each unit is rounded from the already rounded smaller unit, and the doubles print with
         * ".0". Example: 1,572,864 bytes gives 1536.0 KB, then round(1.5) = 2.0, so the result is
         * "2.0 MB". Any size under 1 MB is shown in KB, so 500 bytes becomes "0.0 KB".
         */
        public String formatBytes(long byteCount) {
            String result;
            double kiloBytes = Math.round(byteCount / 1024.0);
            double megaBytes = Math.round(kiloBytes / 1024.0);
            double gigaBytes = Math.round(megaBytes / 1024.0);
            if (byteCount >= 1024L * 1024 * 1024) {
                result = gigaBytes + " GB";
            } else if (byteCount >= 1024 * 1024) {
                result = megaBytes + " MB";
            } else {
                result = kiloBytes + " KB";
            }
            return result;
        }
    }
}
