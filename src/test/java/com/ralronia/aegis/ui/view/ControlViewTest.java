/*
 * Drives the app's VideoViewerActivity through the player's controls in Robolectric: play and
 * pause, the seek bar and its chapter marks, the settings sheets, caption search, offline save,
 * the about dialog and feedback reports. device builds a fresh viewer for vid-free-1 before each
 * test and keeps its player. The static helpers are public so other tests can walk the sheets the
 * same way. settings clicks the settings button and then calls choose for each given title, and
 * choose finds the item by reading the visible titles through sheet. Results kept on the server,
 * such as feedback reports, are read back through Harness.get.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.player.Harness;
import com.ralronia.aegis.player.VdoPlayer;

import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.MediaDevice;
import stubs.StandIns;

/** The player's controls over the app's video viewer, on the platform and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ControlViewTest {
    private VideoViewerActivity viewer;
    private VdoPlayer player;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void device() throws Exception {
        MediaDevice.install();
        // viewer returns only once the player is READY, so every test can click controls at once.
        viewer = viewer("vid-free-1");
        player = viewer.player;
    }

    /** The viewer playing a video, once it is ready. */
    public static VideoViewerActivity viewer(String videoId) throws Exception {
        // StandIns.otp returns JSON whose otp and playbackInfo fields become the intent extras otp
        // and playbackinfo.
        JSONObject otp = StandIns.otp(videoId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewerActivity.class)
                .putExtra("otp", otp.getString("otp")).putExtra("playbackinfo", otp.getString("playbackInfo"));
        // Robolectric's setup takes the activity through create, start, resume and visible, so its
        // views exist when the test finds them.
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, intent).setup().get();
        assertTrue(Harness.until(() -> viewer.player.getPlaybackState() == VdoPlayer.STATE_READY));
        return viewer;
    }

    /** The titles of the options sheet showing now, once it has laid them out. */
    public static List<String> sheet(VideoViewerActivity viewer) throws Exception {
        // titles is filled inside the until lambda, which may run more than once. Passes that find
        // no titles add nothing, and only a pass that found titles returns true, so the list holds
        // one pass's titles with no duplicates.
        List<String> titles = new ArrayList<>();
        assertTrue(Harness.until(() -> {
            for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
                // Only an OptionsSheetFragment whose view exists counts; other fragments, or one
                // whose view is not yet created, leave list null and add nothing.
                RecyclerView list = f instanceof OptionsSheetFragment && f.getView() != null
                        ? f.getView().findViewById(R.id.list) : null;
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
                }
            }
            return !titles.isEmpty();
        }));
        return titles;
    }

    /** Chooses the item of the showing options sheet whose title holds the text; the sheet closes. */
    public static void choose(VideoViewerActivity viewer, String text) throws Exception {
        // If no title contains the text, get runs past the end and throws
        // IndexOutOfBoundsException, which fails the test.
        int index = 0;
        while (!sheet(viewer).get(index).contains(text)) index++;
        // The clicked sheet is the first fragment, so the options sheet must be first in the
        // fragment manager's list.
        Fragment sheet = viewer.getSupportFragmentManager().getFragments().get(0);
        ((RecyclerView) sheet.requireView().findViewById(R.id.list)).getChildAt(index).performClick();
        // Waits until the clicked sheet is removed, so a later sheet call cannot read the old
        // sheet's titles.
        assertTrue(Harness.until(() -> !sheet.isAdded()));
    }

    /** Opens the controls' settings and chooses a setting, then an item of the sheet it opens, if any. */
    public static void settings(VideoViewerActivity viewer, String... choices) throws Exception {
        viewer.findViewById(R.id.vdo_settings).performClick();
        // With no choices only the top sheet opens, and the caller reads it or chooses from it.
        for (String choice : choices) choose(viewer, choice);
    }

    @Test
    public void playPauseSeekAndChapterMarks() throws Exception {
        View playPause = viewer.findViewById(R.id.vdo_play_pause);
        playPause.performClick();
        assertFalse(player.getPlayWhenReady());
        playPause.performClick();
        assertTrue(player.getPlayWhenReady());

        CustomAppCompatSeekbar seekBar = viewer.findViewById(R.id.vdo_seekbar);
        // The bar's maximum equals the 10000 ms duration, so one unit of progress is one
        // millisecond.
        assertEquals(10_000, seekBar.getMax());
        // Calling the listener methods directly around setProgress acts like a drag, and the seek
        // is expected once tracking stops.
        seekBar.onStartTrackingTouch(seekBar);
        seekBar.setProgress(6_000);
        seekBar.onStopTrackingTouch(seekBar);
        assertTrue(Harness.until(() -> player.getCurrentTime() >= 6_000));

        // the chapters at 0, 3 and 6 s of the 10 s video are marked at those points of the bar
        List<Float> moves = new ArrayList<>();
        // The Canvas subclass records the dx of each translate, which shows the offsets
        // drawChapterMarkers moves by between marks.
        seekBar.drawChapterMarkers(new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                moves.add(dx);
            }
        });
        // width is the bar's track length without padding, the span that chapter times are scaled
        // to.
        float width = seekBar.getWidth() - seekBar.getPaddingStart() - seekBar.getPaddingEnd();
        assertTrue(width > 0);
        // The first move is paddingStart, for the 0 s mark. Each later move is relative, a 3 s gap
        // scaled to width × 3 / 10; with a width of 1000 the moves are paddingStart, 300, 300.
        assertEquals(List.of((float) seekBar.getPaddingStart(), width * 3 / 10, width * 3 / 10), moves);
    }

    @Test
    public void settingsSetSpeedQualityCaptionsAndChapters() throws Exception {
        viewer.findViewById(R.id.vdo_play_pause).performClick();
        viewer.findViewById(R.id.vdo_settings).performClick();
        // The top settings sheet lists these eight items in this order.
        assertEquals(List.of("Speed", "Quality", "Captions", "Chapters", "Search in captions", "Save offline",
                "Clear offline videos", "About player"), sheet(viewer));
        choose(viewer, "Speed");
        assertEquals(List.of("0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x"), sheet(viewer));
        choose(viewer, "1.5x");
        assertEquals(1.5f, player.getPlaybackSpeed(), 0);

        settings(viewer, "Quality");
        assertEquals("Auto", sheet(viewer).get(0));
        // Quality items are titled by width and height, so choosing 320 x 180 must pin a track of
        // height 180 and turn adaptive selection off.
        choose(viewer, "320 x 180");
        assertTrue(Harness.until(() -> !player.isAdaptive() && selected(Track.TYPE_VIDEO).height == 180));
        settings(viewer, "Quality", "Auto");
        assertTrue(Harness.until(player::isAdaptive));

        // choose matches by substring, so the caption item whose title holds ", sw," is picked.
        settings(viewer, "Captions", ", sw,");
        assertTrue(Harness.until(() -> selected(Track.TYPE_CAPTIONS) != null
                && "sw".equals(selected(Track.TYPE_CAPTIONS).language)));
        settings(viewer, "Captions", "Turn off captions");
        assertTrue(Harness.until(() -> selected(Track.TYPE_CAPTIONS) == null));

        settings(viewer, "Chapters");
        // Chapter titles hold the name, a bullet, the start as mm:ss and a trailing space;
        // choosing Summary seeks to its 6 s start.
        assertEquals(List.of("Introduction \u2022 00:00 ", "Photosynthesis \u2022 00:03 ", "Summary \u2022 00:06 "),
                sheet(viewer));
        choose(viewer, "Summary");
        assertTrue(Harness.until(() -> player.getCurrentTime() >= 6_000));
    }

    @Test
    public void saveOfflineOfAVideoWithoutAudioSaysSo() throws Exception {
        settings(viewer, "Save offline");
        // The Save offline item opens an OptionSelectorDialog as the first fragment. showOptions
        // is then fed DownloadOptions holding only a video track, so there is no audio to offer.
        OptionSelectorDialog dialog = (OptionSelectorDialog) viewer.getSupportFragmentManager().getFragments().get(0);
        dialog.showOptions(new DownloadOptions("vid-free-1", null,
                new Track[] {new Track(0, Track.TYPE_VIDEO, 180, 320, 120_000, null, null)}), 10_000);
        assertEquals("No audio track to download", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.until(() -> !dialog.isAdded()));
    }

    /**
     * Returns the first selected track of the given type, or null if none; for captions, null
     * means captions are off.
     */
    private Track selected(int type) {
        for (Track t : player.getSelectedTracks()) {
            if (t.type == type) return t;
        }
        return null;
    }

    @Test
    public void captionSearchShowsMatchingCuesThatSeekAndItsErrors() throws Exception {
        viewer.findViewById(R.id.vdo_play_pause).performClick();
        settings(viewer, "Search in captions");
        EditText query = viewer.findViewById(R.id.vdo_search_query);
        assertTrue(query.isShown());
        query.setText("LIGHT");
        // Sending IME_ACTION_SEARCH to the query field starts the search as the keyboard's search
        // key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = viewer.findViewById(R.id.vdo_search_results);
        assertTrue(Harness.until(() -> results.getChildCount() == 1));
        assertEquals("Photosynthesis turns light into food",
                ((TextView) results.getChildAt(0).findViewById(R.id.tv_subtitle)).getText().toString());
        // The result's start time of 3000 ms is shown as 00:03, and clicking the row seeks there.
        assertEquals("00:03", ((TextView) results.getChildAt(0).findViewById(R.id.tv_start_time)).getText().toString());
        results.getChildAt(0).performClick();
        assertTrue(Harness.until(() -> player.getCurrentTime() >= 3_000));

        settings(viewer, "Captions", "Turn off captions");
        assertTrue(Harness.until(() -> selected(Track.TYPE_CAPTIONS) == null));
        // The same query is searched again after captions are turned off, so the message view must
        // show the not-selected error instead of results.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView message = viewer.findViewById(R.id.vdo_search_message);
        assertTrue(Harness.until(message::isShown));
        assertEquals("No caption is selected", message.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndFeedbackSendsTheChosenReport() throws Exception {
        settings(viewer, "About player");
        // The about dialog shows BuildConfig.VDO_VERSION_NAME as the version text.
        assertEquals(BuildConfig.VDO_VERSION_NAME,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvVersion)).getText().toString());

        // the platform's player config adds feedback to the settings
        player.load(Harness.params("vid-free-1").getBuilder().setPlayerConfig("tafa").build());
        // Loading with setPlayerConfig("tafa") makes the player options include feedback among the
        // collapse items. Only then does the Feedback entry exist in the settings.
        assertTrue(Harness.until(() -> player.getPlayerOptions().getCollapseItems().contains("feedback")));
        settings(viewer, "Feedback");
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Reflection calls setValueInternal(3, true) on the form's first child, choosing the value
        // whose category, "Audio quality is poor", the stored report is checked against.
        ReflectionHelpers.callInstanceMethod(form.getChildAt(0), "setValueInternal",
                ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true));
        // nanoTime makes the problem text unique to this run. It also holds quotes and a newline,
        // which must come back unchanged for report's equals to find it.
        String problem = "sound \"crackles\"\n" + System.nanoTime();
        ((EditText) form.getChildAt(1)).setText(problem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject[] report = {null};
        // The assignment inside the lambda keeps the matching report for the category check once
        // until succeeds.
        assertTrue(Harness.until(() -> (report[0] = report(problem)) != null));
        assertEquals("Audio quality is poor", report[0].getString("category"));

        // with no server, the report is dropped and nothing crashes
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A default uncaught-exception handler collects crashes from any thread, including a
        // background send.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Pointing aegis.host at port 9 on the local machine keeps the second report from reaching
        // the report server.
        System.setProperty("aegis.host", "http://127.0.0.1:9");
        try {
            settings(viewer, "Feedback");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait ends when a crash is caught or when the Utils tag logs a message starting
            // with Report, whichever comes first.
            assertTrue(Harness.until(() -> !crashes.isEmpty() || ShadowLog.getLogsForTag("Utils").stream()
                    .anyMatch(log -> log.msg.startsWith("Report"))));
        } finally {
            // The finally block puts back the host property and the handler, so later tests use
            // the usual server and default crash handling.
            System.setProperty("aegis.host", StandIns.HOST + "8702");
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // Comparing with an empty list turns any caught crash into a failure that shows the
        // exception.
        assertEquals(List.of(), crashes);
    }

    /**
     * Returns the stored report whose problem text matches, or null so that until keeps polling. A
     * failed fetch becomes an AssertionError, so it surfaces as an error and not as "not yet".
     */
    private static JSONObject report(String problem) {
        try {
            JSONArray reports = Harness.get("api/playback/report").getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                if (problem.equals(reports.getJSONObject(i).getString("problem"))) return reports.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
