/*
 * WorkManager job that checks the database first, then removes the download, and only then drops
 * its deletion entry, so a failed check leaves the entry for the next run.
 */
package com.ralronia.aegis.ui.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.offline.VdoDownloadManager;

/**
 * Removes a saved media (input "media_id") once it is no longer being played, else retries later.
 */
public class DeleteOfflineMediaWorker extends Worker {

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String mediaId = getInputData().getString("media_id");
        DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
        // Retry hands the job back to WorkManager to run again later, and nothing is removed on
        // that pass.
        if (!dbAdapter.isDeletable(mediaId)) {
            return Result.retry();
        }
        VdoDownloadManager.getInstance(getApplicationContext()).remove(mediaId);
        // The entry is dropped only after remove returns, so if remove throws, the entry stays.
        dbAdapter.deleteDeletionEntry(mediaId);
        return Result.success();
    }
}
