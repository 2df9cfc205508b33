/*
 * Checks playback parts that need no server: decoding Base64 watermark specs and filling their
 * defaults, reading WebVTT cues, and the errors a subtitle search reports. The last test prepares
 * a DashPlayer on the MediaDevice setup with metadata from Harness whose default caption file is
 * not WebVTT, expects an unparseable-caption search error, and shows that preparing again swaps in
 * a new ExoPlayer and releases the old one.
 */
package com.ralronia.aegis.core.playback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.player.Harness;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaDevice;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSessionTest {

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields declared by a
        // superclass are not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void annotationCodeGivesWatermarkSpecs() throws Exception {
        String json = "[{\"type\":\"rtext\",\"text\":\"ann@tafa\",\"color\":\"0xff0000\",\"alpha\":0.5,"
                + "\"size\":14,\"interval\":5000,\"skip\":1000,\"x\":\"10%\",\"y\":\"-20%\"},"
                + "{\"type\":\"image\",\"url\":\"x\"},{\"type\":\"rtext\",\"text\":\"plain\"}]";
        // No surface is given; decoding watermarks needs none.
        DashPlayer player = new DashPlayer(RuntimeEnvironment.getApplication(), null, null);
        List<WatermarkSpec> shown = new ArrayList<>();
        player.setWatermarkListener(specs -> shown.addAll(Arrays.asList(specs)));

        // The JSON array is Base64-encoded without line breaks, as an annotation code.
        player.loadEncodedWatermarks(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Idles the main looper so work the player posted there has run before the listener's
        // output is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shown.size()); // only "rtext" watermarks
        WatermarkSpec first = shown.get(0), second = shown.get(1);
        assertEquals("ann@tafa", field(first, "text"));
        // The six-digit color gets a full alpha byte: 0xff0000 becomes 0xFFFF0000.
        assertEquals(0xFFFF0000, field(first, "color"));
        // Alpha 0.5 of 255 is 127.5, expected as 127.
        assertEquals(127, field(first, "alpha"));
        // The skip value becomes the hidden delay.
        assertEquals(1000, field(first, "hiddenDelayMs"));
        // The position stays a string, sign and percent sign included.
        assertEquals("-20%", field(first, "yPercent"));
        // defaults: white, opaque, shown 20 s
        assertEquals(0xFFFFFFFF, field(second, "color"));
        assertEquals(255, field(second, "alpha"));
        assertEquals(20_000, field(second, "visibleDelayMs"));
    }

    @Test
    public void webVttCuesAreRead() throws IOException {
        // The input holds a header with a Kind line, a NOTE block whose text has a timing arrow, a
        // cue with an identifier, settings, italic tags and two text lines, and a cue with hours.
        SubtitleCueList cues = new SubtitleParser().parse(stream("WEBVTT\nKind: captions\n\n"
                + "NOTE 00:00:09.000 --> 00:00:10.000 is not a cue\n\n"
                + "intro\n00:01.500 --> 00:03.000 align:start\n<i>Hello</i> there\nworld\n\n"
                + "01:00:02.250 --> 01:00:04.000\nBye\n"));

        List<SubtitleCue> list = cues.getCues();
        // The NOTE block is not taken as a cue.
        assertEquals(2, list.size());
        // 00:01.500, written without hours, is 1_500 ms.
        assertEquals(1500, list.get(0).getStartTime());
        // Tags are stripped and the two text lines are joined by a newline.
        assertEquals("Hello there\nworld", list.get(0).getText());
        // 01:00:02.250 is 3_600_000 + 2_250 ms.
        assertEquals(3_602_250, list.get(1).getStartTime());
        assertEquals("Bye", list.get(1).getText());
    }

    /**
     * The SRT-style input has no WEBVTT header and uses comma decimals, and parse must throw
     * IOException for it.
     */
    @Test
    public void subtitleSearchErrors() {
        // a file that is not WebVTT can't be read
        assertThrows(IOException.class,
                () -> new SubtitleParser().parse(stream("1\n00:00:01,000 --> 00:00:02,000\nsrt\n")));

        // no caption track selected
        List<SubtitleSearchListener.Error> errors = new ArrayList<>();
        new DashPlayer(RuntimeEnvironment.getApplication(), null, null)
                .searchInSelectedSubtitle("hello", errorsInto(errors));
        // The error is expected as soon as the call returns, with no looper idling.
        assertEquals(Arrays.asList(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED), errors);
    }

    /** A search listener that expects no result and collects the errors. */
    private static SubtitleSearchListener errorsInto(List<SubtitleSearchListener.Error> errors) {
        return new SubtitleSearchListener() {
            @Override
            public void onResult(List<SubtitleCue> searchResults) {
                // Any result would mean the search succeeded, which these tests never expect.
                throw new AssertionError();
            }

            @Override
            public void onError(Error error) {
                errors.add(error);
            }
        };
    }

    @Test
    public void unreadableCaptionFileIsASearchError() throws Exception {
        MediaDevice.install();
        VdoInitParams params = Harness.params("vid-free-1");
        // the English captions, selected by default, are a file that is not WebVTT
        String meta = Harness.get("api/meta/vid-free-1").toString().replace("captions_en.vtt", "poster.png");
        Context context = RuntimeEnvironment.getApplication();
        DashPlayer player = new DashPlayer(context, new SurfaceView(context), null);
        PlaybackController.Builder request = new PlaybackController.Builder(params, meta, null, 0, null, null, null,
                null, null, null, false, true);
        player.prepare(request);
        // Waits until a track of type 3 is among the selected ones before searching.
        assertTrue(Harness.until(() -> Arrays.stream(player.getSelectedTracks()).anyMatch(t -> t.type == 3)));

        // A thread-safe list, since the listener may add to it from another thread while until
        // polls it.
        List<SubtitleSearchListener.Error> errors = new CopyOnWriteArrayList<>();
        player.searchInSelectedSubtitle("tafa", errorsInto(errors));
        assertTrue(Harness.until(() -> !errors.isEmpty()));
        assertEquals(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE, errors.get(0));
        player.stop();
        // After stop the player no longer reports itself adaptive.
        assertFalse(player.isAdaptive());

        // prepared again, it plays on a new ExoPlayer and releases the one before
        ExoPlayer first = ReflectionHelpers.getField(player, "exoPlayer");
        player.prepare(request);
        // The field is read reflectively until it points at a different instance.
        assertTrue(Harness.until(() -> ReflectionHelpers.getField(player, "exoPlayer") != first));
        // ExoPlayer's internal playerReleased flag shows the first player was released, not merely
        // dropped.
        assertTrue(ReflectionHelpers.<Boolean>getField(first, "playerReleased"));
        player.stop();
        player.release();
    }
}
