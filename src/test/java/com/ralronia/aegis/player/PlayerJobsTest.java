/*
 * Exercises VdoPlayer features beyond plain streaming: auto-resume, caption search, attestation
 * before the licence, the adb setting, a video with only an hlse stream, and restoring saved state
 * on a new surface. Each test builds its own Harness, drives the player through load, track
 * selection, snapshot or release, then asserts on the event names, errors, progress and selections
 * the harness records. StandIns.start runs once for the class and MediaDevice.install before every
 * test, so each test begins from the same device setup. Most waits go through until, whose boolean
 * result is asserted, so a condition that never becomes true fails the test.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.SurfaceView;

import com.ralronia.aegis.core.attest.SafetyNetTokenStore;
import com.ralronia.aegis.core.playback2.PlaybackSource;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaDevice;
import stubs.PlayServices;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void device() {
        MediaDevice.install();
    }

    @Test
    public void autoResumeOffersTheSavedPositionAndResumesThere() throws Exception {
        Harness first = new Harness();
        VdoInitParams params = Harness.params("vid-free-1");
        first.player.load(params);
        assertTrue(first.until("loaded"));
        first.player.seekTo(3_000);
        first.player.release();

        Harness again = new Harness();
        // A one-element array lets the lambda write the offered position. It stays 0 if the
        // callback never fires, which then fails the 3000 ± 100 check.
        long[] offered = {0};
        again.player.setAutoResumeCallback(ms -> offered[0] = ms);
        again.player.load(params.getBuilder().enableAutoResume().build());
        assertTrue(again.until("loaded"));
        // The 100 ms delta allows a saved position slightly past the seek target.
        assertEquals(3_000, offered[0], 100);
        assertFalse(again.player.getPlayWhenReady()); // paused while the app offers to resume
        again.player.setPlayWhenReady(true);
        assertTrue(Harness.until(() -> again.player.getCurrentTime() > 3_500));
        // Every progress report must be at or after 3000 ms, so playback never ran from 0 before
        // reaching the offered position.
        assertTrue(again.progress.stream().allMatch(ms -> ms >= 3_000));
    }

    @Test
    public void searchesTheSelectedSubtitle() throws Exception {
        Harness h = new Harness();
        h.player.load(Harness.params("vid-free-1"));
        assertTrue(h.until("loaded"));
        // A copy-on-write list lets the test thread read found while listener callbacks append to
        // it, in arrival order, from whichever thread delivers them.
        List<Object> found = new CopyOnWriteArrayList<>();
        SubtitleSearchListener listener = new SubtitleSearchListener() {
            @Override
            public void onResult(List<SubtitleCue> cues) {
                found.add(cues);
            }

            @Override
            public void onError(Error error) {
                found.add(error);
            }
        };

        // The search matches regardless of case: the query LIGHT finds a cue whose text has
        // lowercase light, starting at 3000 ms.
        h.player.searchInSelectedSubtitle("LIGHT", listener);
        assertTrue(Harness.until(() -> found.size() == 1));
        List<?> cues = (List<?>) found.get(0);
        assertEquals(1, cues.size());
        assertEquals("Photosynthesis turns light into food", ((SubtitleCue) cues.get(0)).getText());
        assertEquals(3_000, ((SubtitleCue) cues.get(0)).getStartTime());

        // Switching to the caption track with language sw changes which cues the next search
        // reads. The wait on selected makes sure the switch has applied before the search runs.
        Track sw = h.track(Track.TYPE_CAPTIONS, "sw");
        h.player.setSelectedTracks(new Track[] {sw});
        assertTrue(Harness.until(() -> sw.equals(h.selected(Track.TYPE_CAPTIONS))));
        h.player.searchInSelectedSubtitle("asante", listener);
        assertTrue(Harness.until(() -> found.size() == 2));
        assertEquals(6_000, ((SubtitleCue) ((List<?>) found.get(1)).get(0)).getStartTime());

        // With captions disabled, the third entry is read without waiting, so the
        // CAPTION_NOT_SELECTED error is expected during the searchInSelectedSubtitle call itself.
        h.player.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
        assertTrue(Harness.until(() -> h.selected(Track.TYPE_CAPTIONS) == null));
        h.player.searchInSelectedSubtitle("asante", listener);
        assertEquals(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED, found.get(2));
    }

    @Test
    public void safetyNetAttestsBeforeTheLicence() throws Exception {
        Harness h = new Harness();
        VdoInitParams params = Harness.params("vid-free-1").getBuilder().setSafetyNetApiKey("tafa-key").build();
        h.player.load(params);
        // The first load runs before any Play services package is installed and must end in
        // loadError rather than loaded.
        assertTrue(h.until("loadError"));
        assertEquals(1271, h.error.errorCode); // no Play services

        PackageInfo gms = new PackageInfo();
        gms.packageName = PlayServices.PACKAGE;
        // Installing a PackageInfo under PlayServices.PACKAGE in Robolectric's package manager
        // makes that package visible to the player's check for the later loads.
        shadowOf(h.context.getPackageManager()).installPackage(gms);
        SafetyNetTokenStore store = SafetyNetTokenStore.getInstance();
        // The events list is cleared before each reload, so until waits for this load's event and
        // not one left from the previous load.
        h.events.clear();
        h.player.load(params); // the licence server checks the attestation statement sent with the key request
        assertTrue(h.until("loaded"));
        String reVerify = store.loadToken(h.context);
        assertNotNull(reVerify);

        h.events.clear();
        h.player.load(params); // sends the kept reVerifyString, and keeps the new one
        assertTrue(h.until("loaded"));
        // After a second successful load the stored token differs from the first one, so each load
        // replaces it.
        assertNotEquals(reVerify, store.loadToken(h.context));

        // A token the server does not accept makes the load fail with code 2036. The store is then
        // emptied, so loadToken returns null.
        store.saveToken(h.context, "stale");
        h.events.clear();
        h.player.load(params);
        assertTrue(h.until("loadError"));
        assertEquals(2036, h.error.errorCode);
        assertNull(store.loadToken(h.context));
    }

    @Test
    public void adbTurnedOnStopsPlayback() throws Exception {
        Harness h = new Harness();
        h.player.load(Harness.params("vid-free-1").getBuilder().setAllowAdbDebugging(false).build());
        assertTrue(h.until("loaded"));
        // The ADB_ENABLED change is made after the player has loaded with
        // setAllowAdbDebugging(false), so the error must come from watching the setting during
        // playback.
        Settings.Global.putInt(h.context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(h.until("error"));
        assertEquals(1202, h.error.errorCode);

        // A condition that is never true makes until just wait the full 1200 ms; its result is
        // ignored.
        Harness.until(() -> false, 1_200); // past the video's end: nothing more happens
        assertEquals(VdoPlayer.STATE_IDLE, h.player.getPlaybackState());
        assertFalse(h.events.contains("ended"));
        // Exactly one error event is allowed, so the setting change is reported once and not
        // repeated.
        assertEquals(1, h.events.stream().filter("error"::equals).count());
        h.player.release();
    }

    @Test
    public void playsAnHlseOnlyVideo() throws Exception {
        Harness h = new Harness();
        h.player.load(Harness.params("vid-hlse-1"));
        // The event list is the assertion message, so a failed wait shows which events did arrive.
        assertTrue(h.events.toString(), h.until("loaded"));
        assertEquals("Reading Maps", h.player.getCurrentMedia().title);
        assertTrue(h.until("ended"));
    }

    @Test
    public void savedStateBringsThePlayerBackOnANewSurface() throws Exception {
        Harness h = new Harness();
        h.player.load(Harness.params("vid-free-1"));
        assertTrue(h.until("loaded"));
        h.player.setPlayWhenReady(false);
        h.player.seekTo(3_000);
        Track sw = h.track(Track.TYPE_CAPTIONS, "sw"), low = h.track(Track.TYPE_VIDEO, null);
        h.player.setSelectedTracks(new Track[] {sw, low});
        // Both the sw captions and the pinned video track (isAdaptive false) must be in effect
        // before the snapshot, so the snapshot holds them.
        assertTrue(Harness.until(() -> !h.player.isAdaptive() && sw.equals(h.selected(Track.TYPE_CAPTIONS))));

        // The snapshot is taken before pack. setSource then receives it together with a fresh
        // PlaybackSource on a new SurfaceView.
        PlaybackState state = h.player.snapshotState();
        h.player.pack();
        h.events.clear();
        h.player.setSource(new PlaybackSource(new SurfaceView(h.context)), state);
        assertTrue(h.until("loaded"));
        // The position is read right after loaded without waiting, so the restored 3000 ms
        // position must already apply by the time loaded fires.
        assertTrue(h.player.getCurrentTime() >= 3_000);
        assertTrue(Harness.until(() -> sw.equals(h.selected(Track.TYPE_CAPTIONS))
                && low.equals(h.selected(Track.TYPE_VIDEO)) && !h.player.isAdaptive()));
    }
}
