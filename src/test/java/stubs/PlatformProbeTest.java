package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlatformProbeTest {
    private static final String PLATFORM = StandIns.HOST + "8702";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        MediaDevice.install();
    }

    private static byte[] http(String url, byte[] body) throws Exception {
        DataSpec spec = new DataSpec.Builder().setUri(Uri.parse(url))
                .setHttpMethod(body == null ? DataSpec.HTTP_METHOD_GET : DataSpec.HTTP_METHOD_POST).setHttpBody(body)
                .build();
        DataSourceInputStream in = new DataSourceInputStream(new DefaultHttpDataSource.Factory().createDataSource(), spec);
        try {
            return Util.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private static void runUntil(BooleanSupplier done, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
    }

    private static final String PI = Base64.encodeToString("{\"videoId\":\"vid-free-1\"}".getBytes(), Base64.NO_WRAP);

    private List<Integer> play(String otp, List<String> replies, PlaybackException[] error) throws Exception {
        return play(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback(otp, replies)), error);
    }

    private static MediaDrmCallback callback(String otp, List<String> replies) throws Exception {
        String playbackInfo = PI;
        JSONObject meta = new JSONObject(new String(http(PLATFORM + "/api/meta/vid-free-1", null)));
        String wv = meta.getJSONObject("dash").getJSONObject("licenseServers").getString("com.widevine.alpha");
        String licenseUrl = wv.substring(0, wv.indexOf("/wv"));
        MediaDrmCallback callback = new MediaDrmCallback() {
            @Override
            public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
                try {
                JSONObject body = new JSONObject().put("otp", otp).put("playbackInfo", playbackInfo).put("tech", "dash")
                        .put("licenseRequest", Base64.encodeToString(request.getData(), Base64.NO_WRAP));
                String reply = new String(http(licenseUrl,
                        Base64.encodeToString(body.toString().getBytes(), Base64.NO_WRAP).getBytes()));
                replies.add(reply);
                return Base64.decode(new JSONObject(reply).getString("license"), Base64.DEFAULT);
                } catch (Exception e) {
                    throw new MediaDrmCallbackException(new DataSpec(Uri.parse(licenseUrl)), Uri.parse(licenseUrl),
                            java.util.Collections.emptyMap(), 0, e);
                }
            }
        };
        return callback;
    }

    private List<Integer> play(DefaultDrmSessionManager drm, PlaybackException[] error) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String manifest = PLATFORM + "/media/vid-free-1/manifest.mpd";
        ExoPlayer player = new ExoPlayer.Builder(context,
                new DefaultRenderersFactory(context).forceEnableMediaCodecAsynchronousQueueing()).build();
        List<Integer> states = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                error[0] = e;
            }
        });
        player.setVideoSurfaceView(new SurfaceView(context));
        player.setMediaSource(new DashMediaSource.Factory(new DefaultHttpDataSource.Factory())
                .setDrmSessionManagerProvider(item -> drm).createMediaSource(MediaItem.fromUri(manifest)));
        player.prepare();
        player.play();
        long t0 = System.currentTimeMillis();
        runUntil(() -> states.contains(Player.STATE_ENDED) || error[0] != null, 60_000);
        System.out.println("probe: states " + states + " in " + (System.currentTimeMillis() - t0) + " ms, tracks "
                + player.getCurrentTracks().getGroups().size() + ", position " + player.getCurrentPosition()
                + ", error " + error[0]);
        player.release();
        return states;
    }

    @Test
    public void playsProtectedDashToTheEnd() throws Exception {
        List<String> replies = new ArrayList<>();
        PlaybackException[] error = new PlaybackException[1];
        List<Integer> states = play("probe-otp", replies, error);
        if (error[0] != null) {
            throw error[0];
        }
        assertTrue(states.contains(Player.STATE_READY));
        assertTrue(states.contains(Player.STATE_ENDED));
        assertEquals(1, replies.size());
        assertTrue(new JSONObject(replies.get(0)).has("annotationCode"));
    }

    @Test
    public void refusesAnOtpNotIssued() throws Exception {
        PlaybackException[] error = new PlaybackException[1];
        play("not-issued", new ArrayList<>(), error);
        System.out.println("probe: refused with " + error[0].getErrorCodeName() + " / " + error[0].getCause());
        assertEquals(PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED, error[0].errorCode);
    }

    @Test
    public void downloadsPlaysOfflineAndReleasesALicence() throws Exception {
        List<String> replies = new ArrayList<>();
        DashManifest manifest = DashUtil.loadManifest(new DefaultHttpDataSource.Factory().createDataSource(),
                Uri.parse(PLATFORM + "/media/vid-free-1/manifest.mpd"));
        DashManifest empty = DashUtil.loadManifest(new DefaultHttpDataSource.Factory().createDataSource(),
                Uri.parse(PLATFORM + "/media/vid-empty/manifest.mpd"));
        System.out.println("probe: empty periods " + empty.getPeriodCount() + " sets " + empty.getPeriod(0).adaptationSets.size()
                + "; clip sets " + manifest.getPeriod(0).adaptationSets.size() + " period id " + manifest.getPeriod(0).id
                + " set id " + manifest.getPeriod(0).adaptationSets.get(1).id + " base " + manifest.getPeriod(0).adaptationSets.get(1).representations.get(0).baseUrls.get(0).url);
        Format format = DashUtil.loadFormatWithDrmInitData(new DefaultHttpDataSource.Factory().createDataSource(),
                manifest.getPeriod(0));
        OfflineLicenseHelper helper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback("probe-otp", replies)), new DrmSessionEventListener.EventDispatcher());
        byte[] keySetId = helper.downloadLicense(format);
        System.out.println("probe: offline ksid " + keySetId.length + " remaining " + helper.getLicenseDurationRemainingSec(keySetId));
        helper.release();
        // offline playback: no licence request at all
        DefaultDrmSessionManager offline = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback("not-issued", new ArrayList<>()));
        offline.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
        PlaybackException[] error = new PlaybackException[1];
        List<Integer> states = play(offline, error);
        assertTrue(states.contains(Player.STATE_ENDED));
        // release through the token URL (raw licence protocol)
        String token = Base64.encodeToString(new JSONObject().put("otp", "probe-otp").put("playbackInfo", PI)
                .toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        OfflineLicenseHelper releaser = OfflineLicenseHelper.newWidevineInstance(PLATFORM + "/api/license/wv/" + token,
                new DefaultHttpDataSource.Factory(), new DrmSessionEventListener.EventDispatcher());
        releaser.releaseLicense(keySetId);
        try {
            releaser.getLicenseDurationRemainingSec(keySetId);
            fail("released licence still restores");
        } catch (DrmSession.DrmSessionException expected) {
            System.out.println("probe: after release " + expected.getCause());
        }
        releaser.release();
    }
}
