package com.ralronia.aegis.offline;

import static com.ralronia.aegis.offline.DownloadJobsTest.AUDIO_32K_VIDEO_180P;
import static com.ralronia.aegis.offline.DownloadJobsTest.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralronia.aegis.player.VdoInitParams;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandIns;

/** The legacy download queue, on the platform and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorageTest {
    private final DownloadJobsTest jobs = new DownloadJobsTest();

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Before
    public void device() {
        jobs.device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void release() {
        jobs.release();
    }

    @Test
    public void legacyDownloadCompletesPlaysOfflineAndIsRemoved() throws Exception {
        VdoDownloadManager manager = jobs.manager();
        File folder = jobs.app.getFilesDir();
        manager.enqueue(new DownloadRequest.Builder(new DownloadSelections(jobs.options(ID), AUDIO_32K_VIDEO_180P),
                folder.getPath()).build());
        jobs.until(() -> jobs.has("onCompleted " + ID) || jobs.has("onFailed"));
        List<String> events = jobs.events;
        assertTrue(events.toString(), events.get(0).startsWith("onQueued " + ID + " 2"));
        assertTrue(events.subList(1, events.size() - 1).stream().allMatch(e -> e.startsWith("onChanged " + ID)));
        assertTrue(jobs.has("onChanged " + ID + " 3")); // progress
        assertTrue(events.get(events.size() - 1).startsWith("onCompleted " + ID + " 5 100"));

        DownloadStatus status = jobs.query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).get(0);
        assertEquals(5, status.status);
        assertEquals(142 + 2501 + 47_679 + 11_465, status.totalSizeBytes); // poster, manifest, audio, video by HEAD
        assertTrue(new File(status.poster).isFile());

        jobs.play(VdoInitParams.createParamsForOffline(ID)).release();
        assertTrue(jobs.events.toString(), jobs.has("onPlayerStateChanged 3"));

        manager.remove(ID);
        jobs.until(() -> jobs.has("onDeleted " + ID) && !new File(status.localStorageFolder).exists());
        assertTrue(jobs.query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).isEmpty());
    }
}
