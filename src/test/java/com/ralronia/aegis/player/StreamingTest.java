/*
 * Checks VdoPlayer's main streaming path. One test plays vid-free-1 to its end and then checks
 * what the analytics server recorded. Another sees loads fail on a refused OTP or an unknown video
 * id. A third drives the playback controls: pause, seek, speed, track choice, stop and release.
 * Each test builds a Harness, calls load, then waits on the event names the harness records, such
 * as loading, loaded, ended and loadError, before checking player state. StandIns.start runs once
 * for the class and MediaDevice.install before each test.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaDevice;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void device() {
        MediaDevice.install();
    }

    @Test
    public void streamsAVideoToItsEnd() throws Exception {
        Harness h = new Harness();
        VdoInitParams params = Harness.params("vid-free-1");
        h.player.load(params);

        assertTrue(h.events.toString(), h.until("loaded"));
        assertEquals(VdoPlayer.STATE_READY, h.player.getPlaybackState());
        MediaInfo media = h.player.getCurrentMedia();
        assertEquals("Introduction to Photosynthesis", media.title);
        // The duration is in milliseconds: 10000 is a 10 s video, and the progress and seek checks
        // below are scaled to it.
        assertEquals(10_000, media.duration);
        assertEquals(1, h.watermarks.length); // the licence reply's annotationCode, through LicenseSession
        assertTrue(h.until("ended"));
        // loading must be recorded before loaded, which the earlier wait has already confirmed.
        assertTrue(h.events.indexOf("loading") < h.events.indexOf("loaded"));
        assertTrue(h.cues.stream().anyMatch(cue -> "Welcome to Tafa".contentEquals(cue.text))); // English by default
        // More than five progress reports are needed, and the last one past 9000 ms of the 10000
        // ms video, so reports kept coming until near the end.
        assertTrue(h.progress.size() > 5 && h.progress.get(h.progress.size() - 1) > 9_000);

        // the analytics session was created and updated with the playback's events and the licence's tags
        JSONObject[] session = new JSONObject[1];
        // The server's session may trail the player, so until retries the fetch. Any exception,
        // such as no session yet or a missing field, counts as not done yet.
        assertTrue(h.until(() -> {
            try {
                // Reads the first session stored for this OTP and is done only once its events
                // include videoEnded.
                session[0] = Harness.get("api/v2/?otp=" + params.otp).getJSONArray("sessions")
                        .getJSONObject(0).getJSONObject("session");
                return session[0].getJSONArray("events").toString().contains("videoEnded");
            } catch (Exception e) {
                return false;
            }
        }));
        String events = session[0].getJSONArray("events").toString();
        assertTrue(events, events.contains("gotMeta") && events.contains("loaded") && events.contains("tags"));
        // tech and the viewer- prefix of userId are the values the player is expected to send in
        // the session.
        assertEquals("dash", session[0].getString("tech"));
        assertTrue(session[0].getString("userId").startsWith("viewer-"));
    }

    @Test
    public void refusedLicenceAndMissingVideoEndInLoadErrors() throws Exception {
        Harness refused = new Harness();
        // The playbackInfo is a real one and only the OTP string is unknown, so the refusal comes
        // from the OTP: code 4011 with the server's message.
        refused.player.load(VdoInitParams.createParamsWithOtp("not-issued", Harness.params("vid-free-1").playbackInfo));
        assertTrue(refused.until("loadError"));
        assertEquals(4011, refused.error.errorCode);
        assertEquals("invalid otp or signature", refused.error.errorMsg);
        assertFalse(refused.events.contains("loaded"));

        Harness missing = new Harness();
        // The OTP is valid but the playbackInfo is base64 JSON naming vid-gone. The failure then
        // comes from the missing video: code 5122 with HTTP status 404.
        String info = Base64.encodeToString("{\"videoId\":\"vid-gone\"}".getBytes(), Base64.NO_WRAP);
        missing.player.load(VdoInitParams.createParamsWithOtp(Harness.params("vid-free-1").otp, info));
        assertTrue(missing.until("loadError"));
        assertEquals(5122, missing.error.errorCode);
        assertEquals(404, missing.error.httpStatusCode);
    }

    @Test
    public void controlsPlayback() throws Exception {
        Harness h = new Harness();
        VdoPlayer player = h.player;
        assertNull(player.getPlayerOptions().getSkipDurationMillis()); // no player config before a load
        player.load(Harness.params("vid-free-1"));
        player.setPlayWhenReady(false); // before the session's player exists
        assertTrue(h.until("loaded"));
        assertFalse(player.getPlayWhenReady());

        // The first short wait lets the pause apply. The time read 200 ms later must equal the one
        // taken then, so the clock has stopped.
        player.setPlayWhenReady(false);
        h.until(() -> false, 20);
        long paused = player.getCurrentTime();
        h.until(() -> false, 200);
        assertEquals(paused, player.getCurrentTime());
        player.setPlayWhenReady(true);
        assertTrue(player.getPlayWhenReady());

        player.seekTo(7_500);
        // seekTo updates getCurrentTime at once; this is checked without waiting.
        assertTrue(player.getCurrentTime() >= 7_500);
        player.seekTo(1_200);
        // Both seeks must show up as the events seek7500 and seek1200, one for each target in
        // milliseconds.
        assertTrue(h.until(() -> h.events.containsAll(List.of("seek7500", "seek1200"))));
        player.setPlaybackSpeed(2f);
        assertTrue(h.until("speed2.0"));
        assertEquals(2f, player.getPlaybackSpeed(), 0);

        // tracks: two video qualities, two audio, the two captions; English captions by default
        assertTrue(player.isAdaptive());
        // The sw captions are switched on, then turned off with DISABLE_CAPTIONS, after which no
        // captions track is selected.
        Track sw = h.track(Track.TYPE_CAPTIONS, "sw");
        assertEquals("en", h.selected(Track.TYPE_CAPTIONS).language);
        player.setSelectedTracks(new Track[] {sw});
        assertTrue(h.until(() -> sw.equals(h.selected(Track.TYPE_CAPTIONS))));
        player.setSelectedTracks(new Track[] {Track.DISABLE_CAPTIONS});
        assertTrue(h.until(() -> h.selected(Track.TYPE_CAPTIONS) == null));
        // Pinning one video track turns adaptive selection off. SET_ADAPTIVE turns it back on, and
        // that is checked without waiting.
        Track low = h.track(Track.TYPE_VIDEO, null);
        player.setSelectedTracks(new Track[] {low});
        assertTrue(h.until(() -> !player.isAdaptive() && low.equals(h.selected(Track.TYPE_VIDEO))));
        player.setSelectedTracks(new Track[] {Track.SET_ADAPTIVE});
        assertTrue(player.isAdaptive());

        // The totalPlayed property is cast to Long, and the wait ends once some playback time has
        // been counted.
        assertTrue(h.until(() -> (Long) player.getPlaybackProperty("totalPlayed") > 0));
        // stop leaves the player idle with no current media. release is a separate step and is
        // checked through isReleased.
        player.stop();
        assertEquals(VdoPlayer.STATE_IDLE, player.getPlaybackState());
        assertNull(player.getCurrentMedia());
        player.release();
        assertTrue(h.player.isReleased());
    }
}
