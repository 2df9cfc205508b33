/*
 * Wraps one VdoPlayerDelegate on a Robolectric surface and watermark view and registers itself as
 * its playback listener. Each callback becomes a string in events, progress millis go to progress,
 * cues go to cues, and the last error and watermark specs are kept in fields. The static until
 * methods pump the main looper in 10 ms device steps so posted player work runs. params and get
 * fetch OTPs and read-back JSON from the StandIns servers.
 */
package com.ralronia.aegis.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.text.Cue;
import com.ralronia.aegis.core.playback2.PlaybackSource;
import com.ralronia.aegis.core.playback2.VdoPlayerDelegate;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandIns;

/** A VdoPlayer built as the app builds it, on the device stand-ins; records its events and pumps the main looper. */
public class Harness implements VdoPlayer.PlaybackEventListener {
    public final Context context = RuntimeEnvironment.getApplication();
    final SurfaceView surface = new SurfaceView(context);
    final WatermarkView watermarkView = new WatermarkView(context);
    /**
     * Copy-on-write lists let tests iterate them while listener callbacks append, without a
     * ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Cue> cues = new CopyOnWriteArrayList<>();
    final List<Long> progress = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the test thread sees a callback's latest write; each new value replaces the one
     * before.
     */
    volatile WatermarkSpec[] watermarks;
    volatile ErrorDescription error;
    /**
     * The cue callback appends every cue of each group, and the watermark callback both stores the
     * specs and passes them to watermarkView.
     */
    final VdoPlayerDelegate player = new VdoPlayerDelegate(context, new PlaybackSource(surface), cueGroup -> cues.addAll(cueGroup.cues),
            null, specs -> watermarkView.setWms(watermarks = specs), null);

    Harness() {
        // Registered in the constructor, so events are recorded from construction on.
        player.addPlaybackEventListener(this);
    }

    public static VdoInitParams params(String videoId) throws Exception {
        JSONObject otp = StandIns.otp(videoId);
        return VdoInitParams.createParamsWithOtp(otp.getString("otp"), otp.getString("playbackInfo"));
    }

    /** A read-back route of the platform stand-in. */
    public static JSONObject get(String path) throws Exception {
        // The body is read whole and parsed as UTF-8 JSON; the stream closes even if parsing
        // throws.
        try (InputStream in = new URL(StandIns.HOST + "8702/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static boolean until(BooleanSupplier done) throws InterruptedException {
        // With no step limit, only the 60 s real-time bound ends a wait whose condition never
        // becomes true.
        return until(done, Integer.MAX_VALUE);
    }

    /** Pumps the main looper (10 ms of device time a step) until done, for at most the steps or 60 s of real time. */
    public static boolean until(BooleanSupplier done, int steps) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // done is checked before every step: with steps 5, a never-true condition is checked 6
        // times and pumps 50 ms of device time, then the method returns false rather than
        // throwing, so callers must check the result.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i >= steps || System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
            // Gives threads outside the main looper a millisecond of real time on each step.
            Thread.sleep(1);
        }
        return true;
    }

    /**
     * Needs an exact match of a whole recorded string, such as loaded or state3.
     */
    boolean until(String event) throws InterruptedException {
        return until(() -> events.contains(event));
    }

    Track track(int type, String language) {
        for (Track t : player.getAvailableTracks()) {
            // A null language matches any language; the first matching track is returned, or null
            // if none matches.
            if (t.type == type && (language == null || language.equals(t.language))) return t;
        }
        return null;
    }

    Track selected(int type) {
        for (Track t : player.getSelectedTracks()) {
            if (t.type == type) return t;
        }
        return null;
    }

    @Override public void onLoading(VdoInitParams p) { events.add("loading"); }
    @Override public void onLoaded(VdoInitParams p) { events.add("loaded"); }
    @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { error = e; events.add("loadError"); }
    @Override public void onError(VdoInitParams p, ErrorDescription e) { error = e; events.add("error"); }
    /**
     * The value is appended to the name, so state 3 is recorded as state3 and speed 1.5 as
     * speed1.5.
     */
    @Override public void onPlayerStateChanged(boolean ready, int state) { events.add("state" + state); }
    @Override public void onMediaEnded(VdoInitParams p) { events.add("ended"); }
    @Override public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {}
    @Override public void onPlaybackSpeedChanged(float speed) { events.add("speed" + speed); }
    @Override public void onProgress(long millis) { progress.add(millis); }
    @Override public void onBufferUpdate(long millis) {}
    @Override public void onSeekTo(long millis) { events.add("seek" + millis); }
}
