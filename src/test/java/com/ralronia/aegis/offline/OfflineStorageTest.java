/*
 * Drives the offline download stack end to end against the StandIns servers, which are started
 * once per class. It reuses a DownloadJobsTest instance for device setup, the manager, the event
 * log and the wait loop. One test queues a legacy download into the app files folder, checks the
 * order of its callbacks, plays it offline and removes it. Another feeds a hand-written DASH
 * manifest through ManifestFilter. The last downloads two videos, backdates one and drives the
 * clear-storage sheet's delete buttons. Every test runs between jobs.device() and jobs.release().
 */
package com.ralronia.aegis.offline;

import static com.ralronia.aegis.offline.DownloadJobsTest.AUDIO_32K_VIDEO_180P;
import static com.ralronia.aegis.offline.DownloadJobsTest.ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.database.DatabaseHelper;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.db.ManifestFilter;
import com.ralronia.aegis.core.sheet.DeleteDownloadsSheet;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.StandIns;

/** The legacy download queue and the clearing of offline storage, on the platform and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorageTest {
    /**
     * Second media id, used beside DownloadJobsTest.ID so the storage sheet has two downloads to
     * split by age.
     */
    private static final String OTHER = "vid-free-2";
    /**
     * A plain instance, not a runner: its device(), release(), manager(), events and until() give
     * these tests the same fixtures DownloadJobsTest uses.
     */
    private final DownloadJobsTest jobs = new DownloadJobsTest();

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the whole class; every test takes its OTP and media from these servers.
        StandIns.start();
    }

    @Before
    public void device() {
        jobs.device();
        // Set after the shared device setup, so each test sees external storage as mounted.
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
        // Waiting on either outcome ends the wait as soon as a failure is recorded, and the
        // assertions below then report the recorded events.
        jobs.until(() -> jobs.has("onCompleted " + ID) || jobs.has("onFailed"));
        List<String> events = jobs.events;
        assertTrue(events.toString(), events.get(0).startsWith("onQueued " + ID + " 2"));
        // Every event between the first and the last must be an onChanged for this id, so no other
        // callback may come in between.
        assertTrue(events.subList(1, events.size() - 1).stream().allMatch(e -> e.startsWith("onChanged " + ID)));
        assertTrue(jobs.has("onChanged " + ID + " 3")); // progress
        assertTrue(events.get(events.size() - 1).startsWith("onCompleted " + ID + " 5 100"));

        // The status is read before removal, so its folder path can still be checked once the
        // files are gone.
        DownloadStatus status = jobs.query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).get(0);
        assertEquals(5, status.status);
        assertEquals(402 + 2501 + 47_679 + 11_465, status.totalSizeBytes); // poster, manifest, audio, video by HEAD
        assertTrue(new File(status.poster).isFile());

        jobs.play(VdoInitParams.createParamsForOffline(ID)).release();
        assertTrue(jobs.events.toString(), jobs.has("onPlayerStateChanged 3"));

        // The wait needs both the onDeleted callback and the folder gone from disk; after that the
        // query must return no rows.
        manager.remove(ID);
        jobs.until(() -> jobs.has("onDeleted " + ID) && !new File(status.localStorageFolder).exists());
        assertTrue(jobs.query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).isEmpty());
    }

    @Test
    public void manifestFilterKeepsOnlyTheChosenTracksOfEachPeriod() throws Exception {
        File source = new File(jobs.app.getFilesDir(), "manifest.mpd.ori");
        File filtered = new File(jobs.app.getFilesDir(), "manifest.mpd");
        // Each chosen track is packed as period << 13 | set << 5 | representation; for example (2
        // << 13) | (3 << 5) | 5 = 16485 names period 2, set 3, representation 5.
        Files.writeString(source.toPath(), "<MPD><Period id=\"0\"><AdaptationSet id=\"0\"><Representation id=\"0\"/>"
                + "</AdaptationSet></Period><Period id=\"1\"><AdaptationSet id=\"0\"><Representation id=\"0\"/>"
                + "<Representation id=\"1\"/><Representation id=\"2\"/></AdaptationSet><AdaptationSet id=\"1\">"
                + "<Representation id=\"3\"/></AdaptationSet><AdaptationSet id=\"2\"><Representation id=\"4\"/>"
                + "</AdaptationSet></Period><Period id=\"2\"><AdaptationSet id=\"3\"><Representation id=\"5\"/>"
                + "</AdaptationSet><AdaptationSet id=\"0\"><Representation id=\"6\"/></AdaptationSet></Period></MPD>");
        // tracks [period 1, set 0, representation 2] and [period 2, set 3, representation 5]
        new ManifestFilter(source.getPath(), filtered.getPath(), new int[] {(1 << 13) | 2, (2 << 13) | (3 << 5) | 5})
                .filter();
        // Period 0 holds no chosen track and is dropped whole, as are the unchosen sets and
        // representations inside kept periods; endsWith allows anything written before the root
        // element.
        assertTrue(Files.readString(filtered.toPath()).endsWith("<MPD><Period id=\"1\"><AdaptationSet id=\"0\">"
                + "<Representation id=\"2\"/></AdaptationSet></Period><Period id=\"2\"><AdaptationSet id=\"3\">"
                + "<Representation id=\"5\"/></AdaptationSet></Period></MPD>"));
    }

    /**
     * Reads the current text of one TextView in the sheet; requireView throws if the sheet's view
     * does not exist yet.
     */
    private String text(DeleteDownloadsSheet sheet, int id) {
        return ((TextView) sheet.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Six fields in order: total count and size, seven-day count and size, one-month count and
     * size.
     */
    private String[] summary(DeleteDownloadsSheet sheet) {
        return new String[] {text(sheet, R.id.tv_saved_files_count), text(sheet, R.id.tv_total_size),
                text(sheet, R.id.tv_last_seven_days_count), text(sheet, R.id.tv_video_size_7),
                text(sheet, R.id.tv_last_month_count), text(sheet, R.id.tv_video_size_one_month)};
    }

    @Test
    public void clearStorageSheetRemovesAllButThePlayingMedia() throws Exception {
        VdoDownloadManager manager = jobs.manager();
        for (String id : new String[] {ID, OTHER}) {
            manager.saveOffline(new DownloadRequest.Builder(new DownloadSelections(jobs.options(id),
                    AUDIO_32K_VIDEO_180P)).build());
            // Each download must complete before the next one is saved.
            jobs.until(() -> jobs.has("onCompleted " + id));
        }
        // the other video was last played ten days ago
        JSONObject otp = StandIns.otp(OTHER);
        // The UPDATE below changes only an existing auto_resume row for OTHER, so OTHER is played
        // first.
        jobs.play(new VdoInitParams.Builder().setOtp(otp.getString("otp"))
                .setPlaybackInfo(otp.getString("playbackInfo")).enableOfflinePlayback().build()).release();
        // Now minus ten days, formatted in the default locale and time zone.
        String tenDaysAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(new Date().getTime() - Duration.ofDays(10).toMillis()));
        new DatabaseHelper(jobs.app).getWritableDatabase().execSQL(
                "UPDATE auto_resume SET last_played_at = ? WHERE mediaId = ?", new Object[] {tenDaysAgo, OTHER});

        // WorkManager starts from the manifest's startup provider, as in the app
        Robolectric.setupContentProvider(InitializationProvider.class, "cytavik.stream_app_final.androidx-startup");
        DeleteDownloadsSheet sheet = new DeleteDownloadsSheet();
        Bundle args = new Bundle();
        args.putString("current_playing_media_id", ID);
        sheet.setArguments(args);
        sheet.show(Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager(), null);
        // The wait lasts until the view exists and its count shows both downloads.
        jobs.until(() -> sheet.getView() != null && text(sheet, R.id.tv_saved_files_count).equals("2"));
        // Two downloads of 58.0 KB each make 116.0 KB; only the backdated OTHER is counted in the
        // seven-day column, and the one-month column is empty.
        assertArrayEquals(new String[] {"2", "116.0 KB", "1 Video", "58.0 KB", "0 Videos", "0.0 KB"}, summary(sheet));
        // StorageSummary is a nested class, built here by reflection with an empty map only to
        // call formatBytes.
        Object sizes = ReflectionHelpers.callConstructor(Class.forName(DeleteDownloadsSheet.class.getName()
                + "$StorageSummary"), ClassParameter.from(Map.class, Map.of()));
        // 600 × 1024 bytes formats as 600.0 KB and 600 × 1024 × 1024 as 600.0 MB, each with one
        // decimal place.
        assertEquals("600.0 KB", ReflectionHelpers.callInstanceMethod(sizes, "formatBytes",
                ClassParameter.from(long.class, 600L * 1024)));
        assertEquals("600.0 MB", ReflectionHelpers.callInstanceMethod(sizes, "formatBytes",
                ClassParameter.from(long.class, 600L * 1024 * 1024)));

        // The seven-day button removes only OTHER, leaving ID's 58.0 KB and both age columns
        // empty.
        sheet.requireView().findViewById(R.id.ic_delete_last_7).performClick();
        jobs.until(() -> jobs.has("onDeleted " + OTHER));
        assertArrayEquals(new String[] {"1", "58.0 KB", "0 Videos", "0.0 KB", "0 Videos", "0.0 KB"}, summary(sheet));

        // the playing media gets a deletion entry and a deletion job instead
        sheet.requireView().findViewById(R.id.ic_delete_all).performClick();
        // The count drops to 0 at once, while the query below, with true as its flag, still finds
        // one row for ID.
        assertEquals("0", text(sheet, R.id.tv_saved_files_count));
        assertEquals(List.of(ID), DbAdapter.getInstance(jobs.app).listDeletionEntries());
        // The job is found by the tag deletingSavedMedia_ followed by the media id, and it must
        // still be enqueued rather than finished.
        List<WorkInfo> work = WorkManager.getInstance(jobs.app).getWorkInfosByTag("deletingSavedMedia_" + ID).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(1, jobs.query(new VdoDownloadManager.Query().setFilterByMediaId(ID), true).size());
    }
}
