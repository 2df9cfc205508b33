/*
 * Runs the SDK's download jobs end to end against local servers started once for the class.
 * OptionsDownloader fetches track options, VdoDownloadManager queues, pauses, saves and deletes
 * downloads through VdoDownloadService, and VdoPlayerDelegate plays the results offline, including
 * after deletion and after the clock moves past the licence. Manager and player events reach the
 * shared events list as plain strings through dynamic proxies, and tests assert on their order and
 * prefixes. until() moves everything forward: it hands started service intents to a service
 * controller, advances the main looper and gives background threads real time. Static SDK state is
 * reset after each test so the next one builds it again.
 */
package com.ralronia.aegis.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.analytics.DownloadSessionManager;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.db.ManifestDownloadOptions;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.sheet.DeleteDownloadsSheet;
import com.ralronia.aegis.core.playback2.PlaybackSource;
import com.ralronia.aegis.core.playback2.VdoPlayerDelegate;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.ControlViewTest;
import com.ralronia.aegis.ui.workers.DeleteOfflineMediaWorker;
import com.sun.net.httpserver.HttpServer;

import cytavik.stream_app_final.Tafa.Activities.VideoViewerActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaDevice;
import stubs.StandIns;

/** The SDK's download jobs as a caller runs them, on the platform and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    static final String ID = "vid-free-1";
    /**
     * Indices into the options' availableTracks: 0 is the 32000-bitrate track of type 1 and 3 is
     * the 180-high track of type 2, in the order downloadOptionsAndTheirErrors asserts.
     */
    static final int[] AUDIO_32K_VIDEO_180P = {0, 3};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe because SDK callbacks may append to it while the test thread reads it in until
     * and has.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Created from the first started-service intent and reused for every later one.
     */
    private ServiceController<VdoDownloadService> service;
    private ServiceController<VdoDlService> dlService;
    /**
     * Increases with each delivered start command, so every startCommand call gets a new id.
     */
    private int startId;
    /**
     * The last watermark specs the player handed to its watermark listener.
     */
    private WatermarkSpec[] watermarks;
    /**
     * The OTP from the last options(videoId) call, used to look up that download's analytics
     * sessions.
     */
    private String otp;

    @BeforeClass
    public static void servers() throws Exception {
        // The servers are started once for every test in the class.
        StandIns.start();
    }

    @Before
    public void device() {
        MediaDevice.install();
        // Each test starts on a validated network, so downloads may run unless the test turns that
        // off.
        online(true);
        // binding the SDK's download service gets the running service's binder
        dlService = Robolectric.buildService(VdoDlService.class).create();
        // Robolectric's bindService then hands callers the binder of this created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VdoDlService.class),
                dlService.get().onBind(null));
    }

    /** The SDK keeps its download manager, caches, database and tracker in statics: drop them with the test's app. */
    @After
    public void release() {
        // No service exists when nothing in the test started one.
        if (service != null) service.destroy();
        dlService.destroy();
        // DownloadUtil's static manager may be null when nothing in the test created it; releasing
        // it stops its work before the caches it writes to are released.
        com.google.android.exoplayer2.offline.DownloadManager dm =
                ReflectionHelpers.getStaticField(DownloadUtil.class, "downloadManager");
        if (dm != null) dm.release();
        Map<File, SimpleCache> caches = ReflectionHelpers.getStaticField(DownloadUtil.class, "simpleCaches");
        // SimpleCache allows one instance per folder, so each is released for the next test to
        // open its folder again.
        caches.values().forEach(SimpleCache::release);
        // These maps, together with DownloadService's static map of per-service manager helpers,
        // are cleared so the next test cannot reuse objects tied to this test's manager and
        // caches.
        caches.clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadUtil.class, "cacheDataSourceFactories")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
        // Nulled so that no folder, manager, tracker or cache from this test carries over into the
        // next.
        for (String f : new String[] {"downloadFolder", "downloadManager", "downloadTracker", "databaseProvider",
                "notificationHelper", "downloadCache"}) {
            ReflectionHelpers.setStaticField(DownloadUtil.class, f, null);
        }
        ReflectionHelpers.setStaticField(VdoDownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadSessionManager.class, "instance", null);
    }

    /** Downloads run on a validated network only. */
    private void online(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only the validated case adds this capability; pauseAndResume relies on its absence to
        // keep a download waiting.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // Registered network callbacks are invoked by hand with the new capabilities, so
        // components listening for changes react at once.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onCapabilitiesChanged(cm.getActiveNetwork(), capabilities));
    }

    /** Runs the device (main looper, clock, the services the SDK starts) until done, for at most a minute. */
    void until(BooleanSupplier done) throws Exception {
        // 60_000_000_000 ns is one minute, measured on the real clock rather than the looper's.
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean(); ) {
            if (System.nanoTime() > end) throw new AssertionError("timed out; events " + events);
            Intent intent;
            // Robolectric records startService intents instead of running them; each one is
            // delivered here as a start command.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(VdoDownloadService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Moves the main looper's clock on by 50 ms and runs whatever falls due, while the
            // sleep gives SDK threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    boolean has(String event) {
        // A prefix match, so callers can leave out the trailing status, percent or reason.
        return events.stream().anyMatch(e -> e.startsWith(event));
    }

    private Object options(String otp, String playbackInfo) throws Exception {
        List<Object> got = new ArrayList<>();
        // Whichever callback fires first decides the result, either options or an
        // ErrorDescription, and callers cast it.
        new OptionsDownloader().downloadOptionsWithOtp(otp, playbackInfo, null, new OptionsDownloader.Callback() {
            public void onOptionsReceived(DownloadOptions options) { got.add(options); }
            public void onOptionsNotReceived(ErrorDescription e) { got.add(e); }
        });
        until(() -> !got.isEmpty());
        return got.get(0);
    }

    DownloadOptions options(String videoId) throws Exception {
        // The OTP and playback info come from the OTP JSON issued for this video.
        JSONObject otp = StandIns.otp(videoId);
        this.otp = otp.getString("otp");
        return (DownloadOptions) options(this.otp, otp.getString("playbackInfo"));
    }

    private static String playbackInfo(String videoId) {
        // Builds playback info for a video id without an issued OTP, which the error cases need.
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(UTF_8), Base64.NO_WRAP);
    }

    private static DownloadRequest request(DownloadOptions options, int... selection) {
        // Selection values are indices into options.availableTracks.
        return new DownloadRequest.Builder(new DownloadSelections(options, selection)).build();
    }

    /** The manager, its events recorded as "name mediaId [status percent [reason]]". */
    VdoDownloadManager manager() {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        manager.addEventListener((VdoDownloadManager.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VdoDownloadManager.EventListener.class}, (p, m, a) -> {
                    // a[0] is the media id; a second argument, when there is one, is the
                    // DownloadStatus.
                    DownloadStatus s = a.length > 1 ? (DownloadStatus) a[1] : null;
                    // Example: onCompleted vid-free-1 5 100; the reason is appended only for
                    // status 6, as in onFailed vid-free-2 6 0 4011.
                    events.add(m.getName() + " " + a[0] + (s == null ? "" : " " + s.status + " " + s.downloadPercent
                            + (s.status == 6 ? " " + s.reason : "")));
                    return null;
                }));
        return manager;
    }

    /** Downloads vid-free-1's 32 kb/s audio and 180p video; a saved-offline copy keeps no licence. */
    VdoDownloadManager download(boolean persistLicence) throws Exception {
        VdoDownloadManager manager = manager();
        DownloadRequest request = request(options(ID), AUDIO_32K_VIDEO_180P);
        if (persistLicence) manager.enqueueV2(request); else manager.saveOffline(request);
        // Waits for completion whichever call queued the download.
        until(() -> has("onCompleted " + ID));
        return manager;
    }

    List<DownloadStatus> query(VdoDownloadManager.Query query, boolean saved) throws Exception {
        List<List<DownloadStatus>> got = new ArrayList<>();
        // Saved-offline items are fetched through getSavedMediaItems and the others through query;
        // the first callback's list is returned.
        if (saved) VdoDownloadManager.getInstance(app).getSavedMediaItems(query, got::add);
        else VdoDownloadManager.getInstance(app).query(query, got::add);
        until(() -> !got.isEmpty());
        return got.get(0);
    }

    private int status() {
        try {
            List<DownloadStatus> found = query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false);
            // Returns 1 when nothing is found; checked exceptions become AssertionError so
            // status() fits inside the BooleanSupplier lambdas passed to until.
            return found.isEmpty() ? 1 : found.get(0).status;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A player over a surface, as the app builds it, loaded until ready or failed; its events are recorded. */
    VdoPlayerDelegate play(VdoInitParams params) throws Exception {
        // The watermark listener keeps the last specs in the watermarks field.
        VdoPlayerDelegate player = new VdoPlayerDelegate(app, new PlaybackSource(new SurfaceView(app)), null, null,
                specs -> watermarks = specs, null);
        player.addPlaybackEventListener((VdoPlayer.PlaybackEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VdoPlayer.PlaybackEventListener.class}, (p, m, a) -> {
                    // Only the last argument is recorded: an ErrorDescription as its errorCode,
                    // VdoInitParams as nothing, anything else as its string, for example
                    // onLoadError 5150.
                    Object arg = a[a.length - 1];
                    events.add(m.getName() + " " + (arg instanceof ErrorDescription
                            ? ((ErrorDescription) arg).errorCode : arg instanceof VdoInitParams ? "" : arg));
                    return null;
                }));
        // Loading starts here; until then pumps the looper and the services.
        player.load(params);
        until(() -> has("onPlayerStateChanged 3") || has("onLoadError") || has("onError"));
        return player;
    }

    @Test
    public void downloadOptionsAndTheirErrors() throws Exception {
        ManifestDownloadOptions options = (ManifestDownloadOptions) options(ID);
        assertEquals("Introduction to Photosynthesis", options.mediaInfo.title);
        assertEquals(10_000, options.mediaInfo.duration);
        // Each track as type, bitrate and height; the type-1 tracks show a height of -1.
        int[][] tracks = Arrays.stream(options.availableTracks).map(t -> new int[] {t.type, t.bitrate, t.height})
                .toArray(int[][]::new);
        assertEquals("[[1, 32000, -1], [1, 64000, -1], [2, 60000, 90], [2, 120000, 180]]", Arrays.deepToString(tracks));
        assertEquals("sw", options.captions.get(1).lang);
        assertEquals(3, options.chapters.size());

        // a video whose manifest has no tracks; a video the platform doesn't have
        assertEquals(3108, ((ErrorDescription) options("otp", playbackInfo("vid-empty"))).errorCode);
        assertEquals(5127, ((ErrorDescription) options("otp", playbackInfo("vid-none"))).errorCode);
    }

    @Test
    public void enqueueStoresTracksPosterCaptionsAndLicence() throws Exception {
        VdoDownloadManager manager = download(true);
        assertTrue(events.get(0).startsWith("onQueued " + ID + " 2"));
        // Every event between the first and the last is a change for this media.
        assertTrue(events.subList(1, events.size() - 1).stream().allMatch(e -> e.startsWith("onChanged " + ID)));
        assertTrue(has("onChanged " + ID + " 3"));
        assertTrue(events.get(events.size() - 1).startsWith("onCompleted " + ID + " 5 100"));

        // The finished download reports status 5 with the sizes of both tracks.
        DownloadStatus status = query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).get(0);
        assertEquals(5, status.status);
        // 47_679 + 11_465 = 59_144 bytes.
        assertEquals(47_679 + 11_465, status.totalSizeBytes); // audio_32.mp4 + video_180.mp4
        assertEquals(10_000, status.mediaInfo.duration);
        assertEquals(1, query(new VdoDownloadManager.Query().setFilterByStatus(5), false).size());
        // Statuses 3 and 4 can be filtered together; nothing is in either once the download is
        // complete.
        assertTrue(query(new VdoDownloadManager.Query().setFilterByStatus(3, 4), false).isEmpty());
        com.google.android.exoplayer2.offline.DownloadRequest stored =
                DownloadUtil.getDownloadTracker(app).getDownload(ID).request;
        // A non-empty keySetId shows the licence was stored with the download.
        assertTrue(stored.keySetId.length > 0);
        // Poster and captions may land after completion, so the test waits for the files.
        until(() -> new File(status.poster).isFile()
                && DownloadUtil.getCaptionPaths(stored).stream().allMatch(c -> new File(c).isFile()));

        // the download's analytics session reaches the platform with its tracks and states
        String downloadOtp = otp;
        // downloadOtp is copied before options(ID) below overwrites the otp field, so the lambda
        // keeps this download's OTP; the session body is JSON inside a string, hence the escaped
        // quotes in the match.
        until(() -> sessions(downloadOtp).toString().contains("\\\"status\\\":5"));
        JSONObject session = sessions(downloadOtp).getJSONObject(0);
        assertEquals("download", session.getString("type"));
        assertEquals(180, session.getJSONObject("session").getJSONObject("selectedTracks").getJSONObject("video")
                .getInt("height"));

        // one audio and one video track only
        DownloadOptions options = options(ID);
        // Two audio tracks, two video tracks, and one audio with two video are each rejected.
        for (int[] selection : new int[][] {{0, 1}, {2, 3}, {0, 2, 3}}) {
            assertThrows(IllegalArgumentException.class, () -> manager.enqueueV2(request(options, selection)));
        }
        // an OTP the backend did not issue gets no licence
        String other = StandIns.otp("vid-free-2").getString("playbackInfo");
        // Options fetched with an OTP the backend never issued still queue, and the failure comes
        // at the licence step.
        manager.enqueueV2(request((DownloadOptions) options("not-issued", other), AUDIO_32K_VIDEO_180P));
        until(() -> has("onFailed vid-free-2 6 0 4011"));
    }

    @Test
    public void enqueueDownloadsAVideoWithoutDrm() throws Exception {
        // the video's manifest without its protection, served apart; its media stays on the platform
        String media = StandIns.HOST + "8702/media/" + ID + "/";
        byte[] manifest;
        try (InputStream in = new URL(media + "manifest.mpd").openStream()) {
            // Drops self-closing and paired ContentProtection elements, with (?s) letting .*? span
            // lines; BaseURLs become absolute so segments are still fetched from the platform's
            // server.
            manifest = new String(in.readAllBytes(), UTF_8).replaceAll("<ContentProtection[^>]*/>", "")
                    .replaceAll("(?s)<ContentProtection.*?</ContentProtection>", "")
                    .replace("<BaseURL>", "<BaseURL>" + media).getBytes(UTF_8);
        }
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, manifest.length);
            exchange.getResponseBody().write(manifest);
            exchange.close();
        });
        server.start();
        try {
            ManifestDownloadOptions drm = (ManifestDownloadOptions) options(ID);
            // The same options, with only the manifest URL pointing at the local server.
            DownloadOptions clear = new ManifestDownloadOptions(ID, drm.mediaInfo, drm.availableTracks, drm.trackUrls,
                    drm.metadata, "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.mpd",
                    drm.posterUrl, drm.payload, drm.authPayload, drm.captions, drm.chapters);
            manager().enqueueV2(request(clear, AUDIO_32K_VIDEO_180P));
            until(() -> has("onCompleted " + ID));
            // No licence was fetched for the clear manifest.
            assertNull(DownloadUtil.getDownloadTracker(app).getDownload(ID).request.keySetId);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void saveOfflineKeepsNoLicence() throws Exception {
        download(false);
        List<DownloadStatus> saved = query(new VdoDownloadManager.Query(), true);
        assertEquals(5, saved.get(0).status);
        assertTrue(saved.get(0).isSavedOffline);
        // A saved-offline download is left out of the ordinary query.
        assertTrue(query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).isEmpty());
        assertNull(DownloadUtil.getDownloadTracker(app).getDownload(ID).request.keySetId);

        // the saved media plays with a licence for a fresh OTP; without one the licence request fails
        JSONObject otp = StandIns.otp(ID);
        // enableOfflinePlayback with a freshly issued OTP plays the saved media.
        play(new VdoInitParams.Builder().setOtp(otp.getString("otp")).setPlaybackInfo(otp.getString("playbackInfo"))
                .enableOfflinePlayback().build()).release();
        assertTrue(has("onPlayerStateChanged 3"));
        events.clear();
        play(VdoInitParams.createParamsForOffline(ID)).release();
        assertTrue(has("onLoadError 5150"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        online(false); // the download is added and waits for the network
        VdoDownloadManager manager = manager();
        manager.enqueueV2(request(options(ID), AUDIO_32K_VIDEO_180P));
        until(() -> has("onQueued " + ID + " 2"));
        manager.stopDownload(ID);
        // stopDownload moves it to status 4; status() polls the query until then.
        until(() -> status() == 4);
        assertTrue(has("onChanged " + ID + " 4"));
        manager.resumeDownload(ID);
        // Resumed while the network is still unvalidated, it goes back to waiting in status 2.
        until(() -> status() == 2);
        manager.pauseAllDownloads(ID);
        until(() -> status() == 4);
        // The network is validated before resuming, so the download can finish.
        online(true);
        manager.resumeAllDownloads(ID);
        until(() -> has("onCompleted " + ID));
        assertEquals(5, status());
    }

    @Test
    public void removeDeletesAllButAMediaBeingPlayed() throws Exception {
        VdoDownloadManager manager = download(true);
        DownloadStatus status = query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).get(0);
        com.google.android.exoplayer2.offline.DownloadRequest stored = DownloadUtil.getDownloadTracker(app).getDownload(ID).request;
        List<String> captions = DownloadUtil.getCaptionPaths(stored);
        until(() -> new File(status.poster).isFile());
        // a second video, whose poster and captions stay when the first is removed
        manager.enqueueV2(request(options("vid-free-2"), AUDIO_32K_VIDEO_180P));
        until(() -> has("onCompleted vid-free-2"));
        DownloadStatus other = query(new VdoDownloadManager.Query().setFilterByMediaId("vid-free-2"), false).get(0);
        List<String> kept = new ArrayList<>(DownloadUtil.getCaptionPaths(
                DownloadUtil.getDownloadTracker(app).getDownload("vid-free-2").request));
        kept.add(other.poster);
        until(() -> kept.stream().allMatch(f -> new File(f).isFile()));

        // deleting a saved media as the SDK's sheet does: its worker waits while the media plays
        DbAdapter.getInstance(app).insertDeletionEntry(ID, true);
        // The worker is built directly with the media id as input; Runnable::run runs its executor
        // tasks on the calling thread.
        ListenableWorker deletion = new DeleteOfflineMediaWorker(app, new WorkerParameters(UUID.randomUUID(),
                new Data.Builder().putString("media_id", ID).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE, null, null,
                null, null));
        VdoPlayerDelegate player = play(VdoInitParams.createParamsForOffline(ID));
        // While the offline player holds the media, the worker asks to be retried and the download
        // stays complete.
        assertEquals(ListenableWorker.Result.retry(), ((DeleteOfflineMediaWorker) deletion).doWork());
        assertEquals(5, status());
        player.release();
        // Once the player is released, the same worker succeeds.
        assertEquals(ListenableWorker.Result.success(), ((DeleteOfflineMediaWorker) deletion).doWork());

        until(() -> has("onDeleted " + ID));
        assertTrue(query(new VdoDownloadManager.Query().setFilterByMediaId(ID), false).isEmpty());
        assertNull(DownloadUtil.getDownloadTracker(app).getDownload(ID));
        assertFalse(new File(status.poster).exists());
        assertTrue(captions.stream().noneMatch(c -> new File(c).exists()));
        assertTrue(kept.stream().allMatch(f -> new File(f).isFile()));
        Map<File, SimpleCache> caches = ReflectionHelpers.getStaticField(DownloadUtil.class, "simpleCaches");
        List<String> cached = caches.values().stream().flatMap(c -> c.getKeys().stream()).collect(Collectors.toList());
        // Only keys under vid-free-2's path remain in the caches.
        assertTrue(!cached.isEmpty() && cached.stream().allMatch(k -> k.contains("/vid-free-2/")));
        // Asking about the removed keySetId throws, showing the stored licence is gone; the empty
        // URL is fine because this helper only reads the stored licence.
        OfflineLicenseHelper licences = OfflineLicenseHelper.newWidevineInstance("", new DefaultHttpDataSource.Factory(),
                new DrmSessionEventListener.EventDispatcher());
        assertThrows(DrmSession.DrmSessionException.class, () -> licences.getLicenseDurationRemainingSec(stored.keySetId));

        events.clear();
        play(VdoInitParams.createParamsForOffline(ID));
        // Playing the deleted media fails to load.
        assertTrue(has("onLoadError 4102"));
    }

    @Test
    public void saveOfflineAndClearOfflineVideosFromTheControls() throws Exception {
        // Opens the viewer activity on this media; manager() only registers the event recorder
        // here.
        VideoViewerActivity viewer = ControlViewTest.viewer(ID);
        manager();
        ControlViewTest.settings(viewer, "Save offline");
        // closed before its options come, then opened again
        viewer.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.btn_close)
                .performClick();
        // Idling lets the close take effect before the dialog is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        ControlViewTest.settings(viewer, "Save offline");
        View dialog = viewer.getSupportFragmentManager().getFragments().get(0).requireView();
        RadioGroup videos = dialog.findViewById(R.id.rg_video);
        // The two video tracks appear as radio buttons once the options arrive.
        until(() -> videos.getChildCount() == 2);
        assertEquals("Bitrate: 89 kbps, Size: < 1 MB", ((RadioButton) videos.getChildAt(0)).getText().toString());
        assertEquals("Bitrate: 148 kbps, Size: < 1 MB", ((RadioButton) videos.getChildAt(1)).getText().toString());
        dialog.findViewById(R.id.btn_download).performClick(); // only the first audio track is chosen
        assertEquals("Select one video track to download", ShadowToast.getTextOfLatestToast());

        ((RadioButton) videos.getChildAt(1)).setChecked(true);
        // The second button is the higher-bitrate video, and the size checked below matches the
        // 180p download.
        dialog.findViewById(R.id.btn_download).performClick();
        until(() -> has("onCompleted " + ID));
        List<DownloadStatus> saved = query(new VdoDownloadManager.Query(), true);
        // The 148 kbps choice downloads the same two files as AUDIO_32K_VIDEO_180P.
        assertEquals(47_679 + 11_465, saved.get(0).totalSizeBytes); // audio_32.mp4 + video_180.mp4

        ControlViewTest.settings(viewer, "Clear offline videos");
        // The clear-offline action opens the deletion sheet, which is found once it is resumed.
        until(() -> viewer.getSupportFragmentManager().getFragments().stream().anyMatch(
                f -> f instanceof DeleteDownloadsSheet && f.isResumed()));
    }

    /** A caller's notifications. */
    public static class CallerNotifications extends VdoDownloadNotificationHelper {
        public CallerNotifications(Context context, String channel) {
            super(context, channel);
        }

        @Override
        public Notification buildDownloadCompletedNotification(Context c, DownloadStatus ds) {
            // Tags the completed-download notification with the media id so the test can tell it
            // was built by this helper.
            Notification notification = super.buildDownloadCompletedNotification(c, ds);
            notification.extras.putString("caller", ds.mediaInfo.mediaId);
            return notification;
        }
    }

    @Test
    public void serviceNotificationsComeFromTheCallersHelper() throws Exception {
        // The helper is given as a class, not an instance; the check below finds its tagged
        // notification among all those posted.
        VdoDownloadManager.getInstance(app).setDownloadNotificationHelper(CallerNotifications.class);
        download(true);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> ID.equals(n.extras.getString("caller"))));
    }

    /** The analytics sessions the platform holds for an OTP (none: offline playbacks'). */
    private static JSONArray sessions(String otp) {
        // With an otp the server filters by it; without one, no query string is sent.
        try (InputStream in = new URL(StandIns.HOST + "8702/api/v2/" + (otp == null ? "" : "?otp=" + otp)).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("sessions");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether an offline playback reported to the platform this licence time left (within a minute). */
    private static boolean licenceReported(Duration left) {
        try {
            JSONArray sessions = sessions(null);
            for (int i = 0; i < sessions.length(); i++) {
                JSONArray sent = sessions.getJSONObject(i).getJSONObject("session").getJSONArray("events");
                for (int j = 0; j < sent.length(); j++) {
                    // A licenseDuration event's payload is JSON text whose license value is
                    // compared in seconds, with 60 s of slack for the time the playback takes; for
                    // 20 days that value is 1_728_000 s.
                    if ("licenseDuration".equals(sent.getJSONObject(j).getString("name")) && Math.abs(left.getSeconds()
                            - new JSONObject(sent.getJSONObject(j).getString("payload")).getLong("license")) <= 60) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playOfflineWithoutNetworkUntilTheLicenceExpires() throws Exception {
        VdoDownloadManager manager = download(true);
        // Port 9 on loopback: every request to the platform fails during this playback.
        System.setProperty("aegis.host", "http://127.0.0.1:9"); // no network
        try {
            play(VdoInitParams.createParamsForOffline(ID)).release();
        } finally {
            // Restored even on failure so later steps reach the server again.
            System.setProperty("aegis.host", StandIns.HOST + "8702");
        }
        assertTrue(has("onLoaded"));
        assertTrue(has("onPlayerStateChanged 3"));
        // Watermarks still come up offline.
        assertTrue(((String) ReflectionHelpers.getField(watermarks[0], "text")).startsWith("Tafa viewer-"));
        // The offline playback is recorded as the media's last played time.
        assertTrue(manager.getMediaIdLastPlayedTimeMap(new String[] {ID}).containsKey(ID));

        // ten days on, twenty are left
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + Duration.ofDays(10).toMillis());
        // The player is kept open until the report arrives, and only then released.
        VdoPlayerDelegate player = play(VdoInitParams.createParamsForOffline(ID));
        // 20 days left after 10 means a 30-day licence.
        until(() -> licenceReported(Duration.ofDays(20)));
        player.release();

        // 21 more days makes 31 in total, one day past the licence.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + Duration.ofDays(21).toMillis());
        events.clear();
        play(VdoInitParams.createParamsForOffline(ID)).release();
        // The expired licence makes loading fail.
        assertTrue(has("onLoadError 6187"));
    }
}
