/*
 * Abstract playback controller that builds an ExoPlayer for each prepared request, tracks its
 * state, and passes events on to listeners, an analytics session handler and a local
 * resume-position store. prepare stores the request, lets the subclass configure the session, and
 * starts a 15 s stats beat and an ADB monitor; a later MSG_START message runs preparePlayer, which
 * sets up track selection, buffering, clipping, the resume position and the subclass's media
 * source. Player callbacks become Handler messages, and handleMessage on the main looper checks
 * the stopped and loaded flags, so a load error is reported at most once per session and load,
 * error and end notices are dropped after stop. Runnables on the same handler report progress and
 * per-second watch coverage every 500 ms, send stats beats, and save the position every 5 s.
 * Subtitle search parses caption files on a worker thread and caches them by URL.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.core.adb.AdbMonitor;
import com.ralronia.aegis.core.attest.SafetyNetTokenStore;
import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayer.PlaybackEventListener;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import static com.ralronia.aegis.core.util.VdoUtils.buildTrack;
import static com.ralronia.aegis.core.util.VdoUtils.buildUserAgent;
import static com.ralronia.aegis.core.util.VdoUtils.extractVideoId;
import static com.ralronia.aegis.core.util.VdoUtils.getNetworkTypeName;
import static com.ralronia.aegis.core.util.VdoUtils.isNullOrEmpty;
import static com.ralronia.aegis.core.util.VdoUtils.logDebug;
import static com.ralronia.aegis.core.util.VdoUtils.logInfo;
import static com.ralronia.aegis.core.util.VdoUtils.parseWatermarks;
import static com.ralronia.aegis.core.util.VdoUtils.stateName;

/**
 * A {@link PlaybackController playback controller}
 * implementation that uses ExoPlayer for media playback.
 *
 * Also handles playback session
 * - data required for video playback
 * - audio/subtitle track selection
 * - event reporting to the server
 *
 */
public abstract class BaseExoPlayer implements PlaybackController, Handler.Callback, AdbMonitor.Listener {

    /**
     * Used as the log tag, and also passed as the source name when load errors and error details
     * are reported.
     */
    private static final String TAG = "VdoExo";

    /**
     * Package-visible so other code in this package can post it. obj is a PlaybackError, and it is
     * acted on only while the loaded flag is still false.
     */
    static final int MSG_LOAD_ERROR = 1;
    /**
     * Handling this message builds the player through preparePlayer on the main thread. It is
     * skipped once stopped or released, and a failure is turned into MSG_LOAD_ERROR.
     */
    static final int MSG_START = 2;
    /**
     * Sent from onPlaybackStateChanged the first time the player reaches READY after readyNotified
     * was last cleared.
     */
    private static final int MSG_NOTIFY_LOADED = 101;
    /**
     * arg1 = 1 if buffering started, 0 if buffering ended
     */
    private static final int MSG_BUFFERING_STATE_CHANGED = 102;
    /**
     * obj is a PlaybackError for a failure after loading. It is also sent by onAdbEnabled, and it
     * is dropped while stopped.
     */
    private static final int MSG_NOTIFY_ERROR = 103;
    /**
     * data = {available, selected}
     */
    private static final int MSG_TRACKS_CHANGED = 104;
    /**
     * arg1 = 1 if true, 0 if false ; arg2 = exo state
     */
    private static final int MSG_PLAYER_STATE_CHANGED = 105;
    /**
     * Sent each time the player enters STATE_ENDED. It is ignored while stopped.
     */
    private static final int MSG_ENDED = 106;
    /**
     * data = speed
     */
    private static final int MSG_SPEED_CHANGED = 107;
    /**
     * data = error to report - {@link #MSG_NOTIFY_ERROR} or {@link #MSG_LOAD_ERROR}
     */
    private static final int MSG_PLAYER_ERROR = 108;

    /**
     * main-thread handler serializing playback messages
     */
    final Handler handler;

    /**
     * Nulled by dispose. Any call that needs it afterwards (preparePlayer, error reports, token
     * calls) works on a null context.
     */
    protected Context context;
    private SurfaceView surfaceView;
    /**
     * Stays null until the first MSG_START. preparePlayer replaces it on every start and releases
     * the previous one, and the getters return 0 or IDLE while it is null.
     */
    private ExoPlayer exoPlayer;
    /**
     * Receives width, height and pixel ratio from onVideoSizeChanged, but only when both
     * dimensions are positive.
     */
    private SourceFactory videoSizeListener;

    private TextOutput textOutput;

    /**
     * Recreated on every preparePlayer. The track-list methods and selectTrack return empty or do
     * nothing while it is null.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * true once playback has loaded or a load error has been reported
     */
    private volatile boolean loaded;

    /**
     * true if playback is stopped and no new actions are to taken
     */
    volatile boolean stopped;

    /**
     * Set only by release and never cleared in this class. It makes MSG_START a no-op and
     * suppresses the surface-output error raised while the player is being torn down.
     */
    private boolean released;

    /**
     * Copy-on-write, so the notify loops on the main thread can iterate while listeners are added
     * or removed from any thread. A set also drops duplicate registrations.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;

    /**
     * listener for the watermark specs decoded from an annotation code
     */
    ErrorSink watermarkListener;

    /**
     * parameters required to load or start playback. set by {@link #prepare(Builder)}
     */
    Builder request;
    PlayerConfig playerOptions;

    /**
     * Returned by getCurrentMedia and cleared by stop.
     */
    MediaInfo media;

    String mediaId;
    String mediaTitle;
    String mediaDescription;
    /**
     * Compared against restorePositionMs in preparePlayer to decide whether to start at the saved
     * position. It is reset to 0 by stop, and with 0 playback always starts from the beginning.
     */
    int mediaDurationMs;

    /**
     * initial track selection
     */
    Track[] pendingTracks;
    /**
     * Indexed with the position of the selected caption among the caption tracks of
     * getAvailableTracks, so the entries must follow that same order.
     */
    final List<VideoMeta.Caption> subtitleTracks;

    /**
     * Stores the resume position as a string keyed by video id, plus a per-media flag that says
     * whether downloaded content may be deleted.
     */
    private DbAdapter resumeStore;
    /**
     * -1 means no stored position could be read. It is reset at each preparePlayer before the
     * store is consulted.
     */
    private int savedPositionMs = -1;
    /**
     * Position in ms the new player starts at, chosen in preparePlayer from the request, the
     * stored position and the auto-resume setting.
     */
    private int restorePositionMs = 0;
    private AutoResumeCallback autoResumeCallback;
    /**
     * Created only when ADB debugging is not allowed and the build is not a debug build. It is
     * stopped on every prepare and every stop.
     */
    private AdbMonitor debugDetector;

    /**
     * Maps a subtitle URL to its parsed cues. It is concurrent because each search runs on its own
     * thread and may read or write it.
     */
    private final ConcurrentHashMap<String, SubtitleCueList> subtitleCache = new ConcurrentHashMap<>();

    /**
     * Added to every player as an analytics listener. stop sends its accumulated stats to the
     * event logger.
     */
    private final PlaybackStatsListener statsListener;

    /**
     * May be null. Most reports check for it; the decoder and video-size reports rely on their
     * surrounding try/catch instead.
     */
    final ClientSessionHandler eventLogger;

    /**
     * Last state seen by onPlaybackStateChanged. It is kept so that the callback can detect
     * transitions into and out of buffering.
     */
    private volatile int playbackState = Player.STATE_IDLE;
    /**
     * Guards the one-time work on the first READY state: the loaded notice, sizing secondsWatched
     * and starting progressTicker. stop clears it.
     */
    private volatile boolean readyNotified = false;
    /*
     seconds watched tracking:
     totalPlayed - total seconds played
     totalCovered - number of seconds covered
     lastSecond - last known second watched
     */
    private long totalPlayed = 0;
    private long totalCovered = 0;
    private long lastSecond = 0;
    /**
     * One counter per second of media, sized on the first READY. A second counts as covered the
     * first time its counter goes above zero.
     */
    private int[] secondsWatched = {};

    /**
     * Only stores collaborators and creates the main-looper handler. No player exists until
     * MSG_START is handled after prepare.
     */
    BaseExoPlayer(Context context, SurfaceView surfaceView, ClientSessionHandler eventLogger) {
        this.context =context;
        this.surfaceView = surfaceView;
        // Main-looper handler with this class as its callback, so every message and periodic
        // runnable runs on the UI thread one after another.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        this.subtitleTracks = new ArrayList<>();
        // Created without keeping history and without a callback; its stats are only read in stop.
        this.statsListener = new PlaybackStatsListener(false, null);

        this.eventLogger = eventLogger;
        resumeStore = DbAdapter.getInstance(context);
    }

    @Override
    public void load(VdoInitParams vdoParams) {
    }

    /**
     * Must run before MSG_START is handled, because preparePlayer and the message handlers read
     * request.
     */
    @Override
    public void prepare(Builder request) {
        // Cleared so that messages of the new session are handled again after an earlier stop.
        stopped = false;
        this.request = request;

        configureSession(request);

        // start periodic stats reporting
        handler.removeCallbacks(statsReporter);
        // The pending post is removed first, so repeated prepare calls keep a single 15 s beat
        // chain instead of stacking them.
        handler.post(statsReporter);

        // check adb
        if (debugDetector != null) {
            // The monitor of an earlier session is stopped whether or not a new one is created
            // below.
            debugDetector.stop();
        }
        VdoInitParams params = request.params;
        // When it is created, a positive detection calls onAdbEnabled, which reports an error and
        // then stops playback.
        if (!params.allowAdbDebugging && !VdoUtils.isDebugBuild(context)) {
            debugDetector = new AdbMonitor(context);
            debugDetector.start(this);
        }
    }

    /**
     * Subclass hook called from prepare after request is set. It runs before any player exists.
     */
    protected abstract void configureSession(Builder request);

    /**
     * The event is reported to the session handler before the player is touched, and even when no
     * player exists yet; a reporting failure is only logged.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        try {
            if (eventLogger != null) {
                EventReporter.reportEvent(eventLogger, playWhenReady ? "play" : "pause");
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        boolean active;
        if (exoPlayer != null) {
            active = exoPlayer.getPlayWhenReady();
        } else {
            // Before the player is built, the answer comes from the request's autoplay flag, and
            // is false when there is no request.
            active = request != null && request.params.autoplay;
        }
        return active;
    }

    @Override
    public boolean isAdaptive() {
        return computeAdaptive();
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (exoPlayer != null) {
            final PlaybackParameters params;
            // A speed of zero or below resets to the default parameters. Any positive speed keeps
            // the pitch at 1, so audio is not pitch-shifted.
            if (speed > 0) {
                params = new PlaybackParameters(speed, /* pitch */ 1);
            } else {
                params = PlaybackParameters.DEFAULT;
            }
            exoPlayer.setPlaybackParameters(params);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        float speed = 1.0f;
        if (exoPlayer != null) {
            speed = exoPlayer.getPlaybackParameters().speed;
        }
        return speed;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return media;
    }

    @Override
    public Track[] getSelectedTracks() {
        return buildSelectedTracks();
    }

    @Override
    public Track[] getAvailableTracks() {
        return buildTrackList();
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // Null or empty input is ignored. Tracks are applied in order, so a later track of the
        // same type replaces an earlier one's override.
        if (tracks == null || tracks.length == 0) {
            return;
        }
        for (Track track : tracks) {
            try {
                // The exception is caught per track, so one bad track does not block the rest of
                // the array.
                selectTrack(track);
            } catch (NullPointerException e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public @Player.State int getPlaybackState() {
        if (exoPlayer != null) {
            // Maps the player's state onto the four public constants; any other value, or no
            // player, gives IDLE.
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    return Player.STATE_BUFFERING;
                case Player.STATE_READY:
                    return Player.STATE_READY;
                case Player.STATE_ENDED:
                    return Player.STATE_ENDED;
                case Player.STATE_IDLE:
                default:
                    return Player.STATE_IDLE;
            }
        } else {
            return Player.STATE_IDLE;
        }
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        // Null is ignored, and adding the same listener twice has no effect because the collection
        // is a set.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public long getCurrentTime() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getBufferedTime() {
        if (exoPlayer != null) {
            return exoPlayer.getBufferedPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null) {
            // ExoPlayer returns C.TIME_UNSET here while the duration is unknown; only a missing
            // player gives 0.
            return exoPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public void seekTo(long positionMs) {

        // report seek event
        try {
            if (eventLogger != null) {
                // The value is cast to int before dividing, so 125400 ms is reported as 125 s.
                EventReporter.reportSeek(eventLogger, true, (int) positionMs/1000);
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        if (exoPlayer != null) {
            // The seek goes to the player first, then listeners are told, then the resume position
            // is stored, so a restart can resume from the new point.
            exoPlayer.seekTo(positionMs);
            for (PlaybackEventListener listener : listeners) {
                listener.onSeekTo(positionMs);
            }
            // The store key is mediaId when there is no playbackInfo, otherwise the id taken from
            // playbackInfo. This matches the key used by preparePlayer and positionSaver.
            try {
                // update resume position
                resumeStore.updateAutoResumePosition(request.params.playbackInfo == null ? request.params.mediaId : extractVideoId(request.params.playbackInfo), exoPlayer.getCurrentPosition()+ "");

                // retain content for API deletion
                if (request.params.offlinePlayback && !request.online) {
                    // Clearing the can-delete flag keeps downloaded content from being deleted
                    // while it is being watched; stop sets it back.
                    resumeStore.setCanDelete(request.params.mediaId, false);
                }

            } catch (UnsupportedEncodingException | JSONException e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public Object getPlaybackProperty(String name) {
        // Only "totalPlayed" and "totalCovered" give values; any other name returns null.
        return getStatValue(name);
    }

    @Override
    public PlayerConfig getPlayerOptions() {
        return playerOptions;
    }

    @Override
    public void stop() {
        // Set first, so load, error, loaded and ended messages still in the queue are dropped.
        stopped = true;

        // Besides pausing the player, this reports a "pause" event, which therefore comes before
        // "stop".
        setPlayWhenReady(false);

        try {
            if (eventLogger != null) {

                if (statsListener != null) {
                    // Stats and the final beat are sent while the player and the watch counters
                    // still hold this session's values, before they are reset below.
                    EventReporter.reportPlaybackStats(eventLogger, statsListener.getPlaybackStats());
                }
                EventReporter.reportEvent(eventLogger, "stop");

                eventLogger.onBeat(buildStatsJson());
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        // mark complete to delete content
        if (request != null && request.params.offlinePlayback && !request.online) {
            // Marks downloaded content as deletable again once offline playback ends.
            setOfflineComplete(request.params.mediaId);
        }

        if (exoPlayer != null) {
            // The player is stopped but not released, so preparePlayer can still release it when
            // it builds the next player.
            exoPlayer.stop();
        }
        if (debugDetector != null) {
            debugDetector.stop();
        }
        // The saver is removed before request is nulled, because it reads request.params on every
        // run.
        handler.removeCallbacks(positionSaver);
        request = null;
        mediaId = mediaTitle = mediaDescription = null;
        mediaDurationMs = 0;
        media = null;
        subtitleTracks.clear();

        lastSecond = 0;
        totalPlayed = 0;
        totalCovered = 0;
        // The watch counters start again from zero; the next first READY sizes the array again.
        secondsWatched = new int[] {};


        // Cleared so the next session reports its load (or load error) and its first READY again.
        loaded = readyNotified = false;
    }

    /**
     * Called from preparePlayer for offline playback that is not online, on API 18 and above,
     * before the media source is created.
     */
    protected abstract void setupOfflineDrm();

    private void setOfflineComplete(String mediaId) {
        // Allows downloaded content to be deleted; seekTo and positionSaver clear this flag while
        // playback runs.
        resumeStore.setCanDelete(mediaId, true);
    }


    /**
     * Runs on the main looper. It returns true for every known code, and false for any other, so
     * the message is left unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_ERROR:
                if (stopped) {
                    return true;
                }
                // loaded becomes true here too, so a later player error is routed to
                // MSG_NOTIFY_ERROR instead of a second load error.
                if (!loaded) {
                    loaded = true;
                    reportLoadError((PlaybackError) msg.obj);
                }
                return true;

            case MSG_START:
                if (stopped || released) {
                    logDebug(TAG, "stopped or released, skip start");
                    return true; // skip if stopped or released
                }
                try {
                    // Builds and prepares the player. A failure does not throw out of the handler;
                    // it becomes a load error below.
                    preparePlayer();
                } catch (Exception | NoClassDefFoundError e) {
                    Throwable error = e;
                    int playerError;
                    String detail = Log.getStackTraceString(error);
                    logInfo(TAG, detail);
                    HttpErrorDetails errorDetails = new HttpErrorDetails("startFail", -1, null, detail);

                    // An unsupported DRM scheme maps to DRM_NOT_SUPPORTED, any other DRM reason to
                    // FAILED_TO_INITIATE_CDM, and every other failure to INTERNAL_ERROR.
                    if (error instanceof UnsupportedDrmException) {
                        if (((UnsupportedDrmException) error).reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            playerError = ErrorCodes.DRM_NOT_SUPPORTED;
                        } else {
                            playerError = ErrorCodes.FAILED_TO_INITIATE_CDM;
                        }
                    } else {
                        playerError = ErrorCodes.INTERNAL_ERROR;
                    }

                    PlaybackError vdoError = new PlaybackError(playerError, ErrorMessages.getMessage(playerError), errorDetails);
                    // Sent as a message instead of reported directly, so the stopped and loaded
                    // checks of MSG_LOAD_ERROR still apply.
                    handler.obtainMessage(MSG_LOAD_ERROR, vdoError).sendToTarget();
                }

                return true;

            case MSG_NOTIFY_LOADED:
                if (stopped) {
                    return true;
                }
                // Set before listeners run, so an error arriving after this point is treated as a
                // playback error and not as a load error.
                loaded = true;
                notifyLoaded();

                // The encoded watermarks from the annotation code are applied only for downloaded
                // content played offline.
                if (request.params.offlinePlayback && request.annotationCode != null && !request.online) {
                    try {
                        loadEncodedWatermarks(request.annotationCode);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        logInfo(TAG, Log.getStackTraceString(e));
                    }
                }
                return true;

            case MSG_BUFFERING_STATE_CHANGED:

                try {
                    if (eventLogger != null) {
                        // arg1 is 1 when buffering starts and 0 when it ends, as set in
                        // onPlaybackStateChanged.
                        EventReporter.reportBuffering(eventLogger,  msg.arg1 == 1);
                    }
                } catch (Exception e) {
                    logInfo(TAG, Log.getStackTraceString(e));
                }
                return true;

            case MSG_PLAYER_ERROR:
                logInfo(TAG, "exo error");
                // A player error before the first READY (or before a load error) counts as a load
                // error; after that it is a playback error.
                if (!loaded) {
                    handler.obtainMessage(MSG_LOAD_ERROR, msg.obj).sendToTarget();
                } else {
                    handler.obtainMessage(MSG_NOTIFY_ERROR, msg.obj).sendToTarget();
                }
                return true;

            case MSG_NOTIFY_ERROR:
                if (stopped) {
                    return true;
                }
                notifyError((PlaybackError) msg.obj);
                return true;

            case MSG_ENDED:
                if (stopped) {
                    return true; // ignore end state if stopped
                }
                notifyEnded();
                return true;

            case MSG_TRACKS_CHANGED:
                // obj is the pair built in onTracksChanged: first is the available tracks, second
                // the selected tracks.
                try {
                    //noinspection unchecked
                    Pair<Track[], Track[]> tracks = (Pair<Track[], Track[]>) msg.obj;
                    notifyTracksChanged(tracks.first, tracks.second);
                } catch (ClassCastException e) {
                    logInfo(TAG, Log.getStackTraceString(e));
                }
                return true;

            case MSG_SPEED_CHANGED:
                // obj is the Float boxed from the speed passed to onPlaybackParametersChanged.
                final float speed = (Float) msg.obj;
                notifySpeedChanged(speed);
                return true;

            case MSG_PLAYER_STATE_CHANGED:
                // arg1 carries playWhenReady as 1 or 0 and arg2 the raw player state, as packed by
                // both player callbacks.
                final boolean startIntent = msg.arg1 != 0;
                final int exoState = msg.arg2;
                notifyPlayerState(startIntent, exoState);
                return true;

            default:
                return false;
        }
    }


    void clearCache() {
        // Removes the stored token for this context.
        SafetyNetTokenStore.getInstance().clearToken(context);
    }

    void clearCacheFor(String tokenStore) {
        // Saves the given string as the stored token for this context.
        SafetyNetTokenStore.getInstance().saveToken(context, tokenStore);
    }


    @Override
    public void release() {
        // mark released so that a pending start is skipped and unload errors are ignored
        released = true;

        // The player is released but the field keeps the reference; later calls go to the released
        // instance.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void dispose() {
        // Drops references so the context, view and callbacks can be collected. The instance is
        // not meant to play again after this.
        context = null;

        listeners.clear();

        subtitleTracks.clear();

        watermarkListener = null;
        surfaceView = null;
        // Nulling the listener fields does not detach them from an existing player; they only stop
        // later players from getting them.
        decoderListener = null;
        videoSizeListener = null;
        textOutput = null;
        playerListener = null;
        mediaSourceListener = null;

        if(eventLogger != null) {
            // Ends the analytics session; this runs only here, not in stop.
            eventLogger.onSessionEnd();
        }

        // Pending runs are removed before the fields are nulled, while the handler can still match
        // the posted instances.
        handler.removeCallbacks(progressTicker);
        handler.removeCallbacks(statsReporter);
        handler.removeCallbacks(positionSaver);
        progressTicker = null;
        statsReporter = null;
        positionSaver = null;
    }

    void loadEncodedWatermarks(String encoded) throws JSONException, UnsupportedEncodingException {
        // The annotation code is Base64 text whose bytes are read as UTF-8 JSON and parsed into
        // watermark specs.
        byte[] watermarkData = Base64.decode(encoded,Base64.NO_WRAP|Base64.DEFAULT);
        WatermarkSpec[] watermarkSpecs = parseWatermarks(new String(watermarkData, "UTF-8"));
        // An empty result means there is nothing to draw, so the watermark listener is not called.
        if (watermarkSpecs.length == 0) {
            return;
        }

        // Posted so the watermark listener is always called on the main thread.
        handler.post(() -> applyWatermarks(watermarkSpecs));
    }

    /**
     * Sets a listener which is notified when video size changes
     */
    @Override
    public void setVideoSizeListener(SourceFactory listener) {
        videoSizeListener = listener;
    }

    @Override
    public void setWatermarkListener(ErrorSink listener) {
        // Receives the specs decoded by loadEncodedWatermarks, through applyWatermarks on the main
        // thread.
        this.watermarkListener = listener;
    }

    /**
     * Sets {@link TextOutput} listener to be notified when captions are emitted
     */
    @Override
    public void setTextOutput(TextOutput newOutput) {
        textOutput = newOutput;
    }

    /**
     * Sets this instance to auto resume video
     */
    @Override
    public void setAutoResumeCallback(AutoResumeCallback callback) {
        // Called from preparePlayer when auto-resume is on and the restore position is over 2000
        // ms, while the player stays paused.
        autoResumeCallback = callback;
    }


    // private methods

    private void preparePlayer() throws UnsupportedDrmException {

        // setup drm
        if (request.params.offlinePlayback && !request.online && Build.VERSION.SDK_INT >= 18) {
            // Offline content played without a connection needs its DRM set up before the media
            // source is created.
            setupOfflineDrm();
        }

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // Adaptive selection lets the player switch video quality unless an override or a force
        // flag pins it.
        trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

        // default language
        String vdoPreferredCaptions = request.params.preferredCaptionsLanguage;
        String requestedCaption = request.captionLanguage;

        // Offline playback that is not online ignores the requested tracks. For other playback
        // they are applied on the first onTracksChanged.
        pendingTracks = request.params.offlinePlayback && !request.online ? null : request.tracks;
        // An explicit caption language from the request wins unless it is "none"; otherwise the
        // preferred language from the init params is used, if one is set.
        if (requestedCaption != null && !requestedCaption.equals("none")) {
            trackSelector.setParameters(
                    trackSelector.getParameters().buildUpon()
                            .setPreferredTextLanguage(requestedCaption)
                            .build()
            );
        } else if (!isNullOrEmpty(vdoPreferredCaptions)) {
            trackSelector.setParameters(
                    trackSelector.getParameters().buildUpon()
                            .setPreferredTextLanguage(vdoPreferredCaptions)
                            .build()
            );
        }


        // Bitrate caps and force flags apply only to streamed playback; downloaded content played
        // offline keeps the selector defaults.
        if (!request.params.offlinePlayback || request.online) {
            // The cap is given in kbps and the selector takes bps, so 1500 kbps becomes 1,500,000.
            // Integer.MAX_VALUE counts as no cap and falls back to the value from the metadata.
            if (request.params.maxVideoBitrateKbps > 0 && request.params.maxVideoBitrateKbps < Integer.MAX_VALUE) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(request.params.maxVideoBitrateKbps * 1000));
            } else {
                try {
                    // The desired bitrate comes from the request's metadata JSON; zero or less
                    // leaves the cap off, and a parse failure is only logged.
                    int dbkbps = new VideoMeta(request.metaJson).getDesiredBitrate();
                    logDebug(TAG, "dbkbps " + dbkbps);
                    if (dbkbps > 0) {
                        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(dbkbps * 1000));
                    }
                } catch (JSONException e) {
                    logInfo(TAG, Log.getStackTraceString(e));
                }
            }

            // Both force flags are always written here, so a value left from an earlier selector
            // state cannot persist.
            trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                    .setForceLowestBitrate(request.params.forceLowestBitrate)
                    .setForceHighestSupportedBitrate(request.params.forceHighestSupportedBitrate)
            );

        }

        final String userAgent = buildUserAgent(context, "VdoExo");

        // This local handler shadows the field. It is handed to createMediaSource so media-source
        // events arrive on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        DefaultDataSource.Factory upstreamDsFactory =
                new DefaultDataSource.Factory(
                        context,
                        new DefaultHttpDataSource.Factory().setUserAgent(userAgent));
        // The subclass builds the source over the default data source, whose HTTP requests carry
        // the user agent built above.
        MediaSource mediaSource = createMediaSource(upstreamDsFactory, mediaSourceListener, handler, userAgent);

        // clipping, positions in microseconds
        if (request.params.startTimeMs > 0 || request.params.endTimeMs > 0) {
            // The params are in ms and ClippingMediaSource takes µs: startTimeMs 10000 becomes
            // 10,000,000. An end of 0 or Integer.MAX_VALUE means play to the end of the source.
            long start = request.params.startTimeMs > 0 ? request.params.startTimeMs * 1000L : 0;
            long end = request.params.endTimeMs > 0 && request.params.endTimeMs < Integer.MAX_VALUE ? request.params.endTimeMs * 1000L : C.TIME_END_OF_SOURCE;
            mediaSource = new ClippingMediaSource(mediaSource, start, end);
        }

        // player
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .forceEnableMediaCodecAsynchronousQueueing()
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        // load control
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // Only the maximum buffer is changed; the minimum and both playback-start thresholds stay
        // at the library defaults.
        int defaultMinBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
        int defaultMaxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        int defaultBufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        int defaultBufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;

        if (request.params.bufferingGoalMs > 0) {
            // The goal is raised to at least the default minimum, so the maximum is never below
            // the minimum; a goal smaller than the minimum gives a maximum equal to it.
            defaultMaxBufferMs = Math.max(defaultMinBufferMs, request.params.bufferingGoalMs);
        }

        loadControlBuilder.setBufferDurationsMs(
                defaultMinBufferMs,
                defaultMaxBufferMs,
                defaultBufferForPlaybackMs,
                defaultBufferForPlaybackAfterRebufferMs
        );
        final DefaultLoadControl loadControl = loadControlBuilder.build();

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, renderersFactory);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(loadControl);
        // The selector and load control built above are fixed at build time; later selector
        // changes go through setParameters.
        ExoPlayer exoPlayer = playerBuilder.build();

        // The listener fields are the ones dispose nulls, so a player built after dispose would be
        // given null listeners.
        exoPlayer.addListener(playerListener);
        exoPlayer.setVideoSurfaceView(surfaceView);
        exoPlayer.addAnalyticsListener(decoderListener);
        exoPlayer.addAnalyticsListener(statsListener);

        // The old player is released only after the new one is fully built; the field swap makes
        // the listeners and getters read the new player.
        if (this.exoPlayer != null) {
            this.exoPlayer.release(); // the player of the previous prepare
        }
        this.exoPlayer = exoPlayer;
        // Both resume values are reset so that nothing from the previous session leaks into this
        // one.
        savedPositionMs = -1;
        restorePositionMs = 0;

        String token;
        try {
            // Same key as seekTo and positionSaver. If the id cannot be extracted, the empty
            // string is used as the key.
            token = request.params.playbackInfo == null ? request.params.mediaId : extractVideoId(request.params.playbackInfo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            token = "";
        } catch (JSONException e) {
            e.printStackTrace();
            token = "";
        }
        // A stored position is parsed as int, and an unparsable value gives -1. With no entry, "0"
        // is stored so later updates have a row to change.
        if (resumeStore.getAutoResumePosition(token) != null) {
            String pos = resumeStore.getAutoResumePosition(token);
            try {
                savedPositionMs = Integer.parseInt(pos);
            } catch (Exception ignored) {
                savedPositionMs = -1;
            }
        } else {
            resumeStore.saveAutoResume(token, "0");
        }

        // update restore position
        int resume = request.params.resumeTimeMs;
        // A resume time saved in the request overrides the one in the init params.
        if (request.savedResumeMs > 0) {
            resume = request.savedResumeMs;
        }

        // With auto-resume, the larger of the requested and stored positions wins: requested 30000
        // and stored 45000 restores 45000; stored 12000 restores 30000. Without auto-resume, only
        // a positive requested time is used.
        if (request.params.isAutoResumeEnabled) {
            if (resume > 0 && savedPositionMs < resume) {
                logDebug(TAG, "restore to " + resume);
                restorePositionMs = resume;
            } else {
                logDebug(TAG, "resume to " + savedPositionMs);
                restorePositionMs = savedPositionMs;
            }
        } else {
            if (resume > 0) {
                logDebug(TAG, "restore to " + resume);
                restorePositionMs = resume;
            }
        }

        if (request.params.isAutoResumeEnabled) {
            // The app's resume prompt is shown only for more than 2 s of progress; the player
            // stays paused until the app acts, whatever autoplay says.
            if (restorePositionMs > 2000 && autoResumeCallback != null) {
                exoPlayer.setPlayWhenReady(false);               // pause if we'll show auto resume dialog
                autoResumeCallback.autoResumeVideo(restorePositionMs);  // notify app to display a resume dialog
            } else {
                exoPlayer.setPlayWhenReady(request.params.autoplay);// else do what params indicate
            }
        } else {
            exoPlayer.setPlayWhenReady(request.params.autoplay);// do what params specify
        }

        // start from the restore position only if the media lasts more than 5 s past it
        if ((mediaDurationMs - restorePositionMs) > 5000) {
            // The restore position is used only if over 5 s of media remain after it: a 600000 ms
            // video with a restore of 598000 has 2000 ms left, so it starts at 0.
            exoPlayer.setMediaSource(mediaSource, restorePositionMs);
        } else {
            exoPlayer.setMediaSource(mediaSource, 0);
        }

        // After prepare, the state callbacks drive the loaded, buffering and progress messages.
        exoPlayer.prepare();

        // schedule progress update
        scheduleSync();
    }

    /**
     * Removing before posting keeps a single 5 s position-saver chain across repeated starts.
     */
    private void scheduleSync() {
        handler.removeCallbacks(positionSaver);
        handler.post(positionSaver);
    }

    protected abstract MediaSource createMediaSource(DataSource.Factory upstreamDsFactory, MediaSourceEventListener listener, Handler handler, String userAgent) throws UnsupportedDrmException;

    /**
     * Lists the tracks the device can play in renderer, group and track order. The result is empty
     * until a player and mapped track info exist.
     */
    private Track[] buildTrackList() {
        if (exoPlayer == null || trackSelector == null) {
            return new Track[0];
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return new Track[0];
        }

        List<Track> tracks = new ArrayList<>();
        for (int renderer = 0; renderer < mappedTrackInfo.getRendererCount(); renderer++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(renderer);
            int trackType = exoPlayer.getRendererType(renderer);

            for (int group = 0; group < trackGroups.length; group++) {
                TrackGroup item = trackGroups.get(group);

                for (int subgroup = 0; subgroup < item.length; subgroup++) {
                    int support = mappedTrackInfo.getTrackSupport(renderer, group, subgroup);
                    // Tracks the device reports as beyond its capabilities are still listed, next
                    // to fully handled ones.
                    if (support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES) {
                        logDebug(TAG, "making track [" + renderer + ", " + group + ", " + subgroup +"] ("+trackType+")");
                        // Text tracks without a label and video tracks without a positive bitrate
                        // are left out; buildSelectedTracks applies the same filter so the two
                        // lists can be compared.
                        if ((trackType != C.TRACK_TYPE_TEXT || item.getFormat(subgroup).label != null) && (trackType != C.TRACK_TYPE_VIDEO || item.getFormat(subgroup).bitrate > 0)) {
                            tracks.add(buildTrack(renderer, group, subgroup, trackType, item.getFormat(subgroup)));
                        }
                    }
                }
            }
        }

        return tracks.toArray(new Track[0]);
    }


    /**
     * Return index of subtitle in {@link #getAvailableTracks()} that is currently selected.
     * Returns -1 if a subtitle track is not being currently displayed,
     *
     * @return index of selected caption track in Available tracks or -1
     */
    private int findCaptionTrackIndex() {
        // The index is counted only among caption tracks: with captions A, B, C available and B
        // selected, the result is 1.
        Track[] availableTracks = getAvailableTracks();
        Log.i("VdoExo", availableTracks.length+" tracks available");
        List<Track> availableCaptionTracks = new ArrayList<>();
        for (Track track : availableTracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                availableCaptionTracks.add(track);
            }
        }
        Track[] selectedTracks = getSelectedTracks();
        Track selectedCaptionTrack = null;
        for (Track track : selectedTracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                selectedCaptionTrack = track;
                break;
            }
        }

        // Stays -1 when no caption is selected or the selected one is not among the available
        // tracks.
        int trackIndex = -1;
        if (selectedCaptionTrack != null) {
            for (int i = 0; i < availableCaptionTracks.size(); i++) {
                if (availableCaptionTracks.get(i).equals(selectedCaptionTrack)) {
                    trackIndex = i;
                    break;
                }
            }
        }
        return trackIndex;
    }

    /**
     * Maps each selected group in the player's current tracks back to its renderer and group
     * index, so the Track ids match those built by buildTrackList.
     */
    private Track[] buildSelectedTracks() {
        if (exoPlayer == null || trackSelector == null) {
            return new Track[0];
        }

        // The player's current tracks say which tracks are playing, while the mapped info gives
        // the renderer and group indices.
        ImmutableList<Tracks.Group> trackGroups = exoPlayer.getCurrentTracks().getGroups();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        List<Tracks.Group> selectedGroups = new ArrayList<>();
        for (Tracks.Group trackGroup : trackGroups) {
            if (trackGroup.isSelected()) {
                selectedGroups.add(trackGroup);
            }
        }

        // then get selected track list
        List<Track> ts = new ArrayList<>();
        for(Tracks.Group sgroup : selectedGroups) {
            TrackGroup tg = sgroup.getMediaTrackGroup();
            int trackType = sgroup.getType();

            Map<Integer, Format> selectedSubgroups = new HashMap<>();
            for (int i = 0; i < sgroup.getMediaTrackGroup().length; i++) {
                // Only the individual tracks playing within the group are kept, keyed by their
                // index in the group.
                if (sgroup.isTrackSelected(i)) {
                    selectedSubgroups.put(i, sgroup.getMediaTrackGroup().getFormat(i));
                }
            }

            int renderer = -1;
            int group = -1;
            // An equal group is searched for across all renderers; if more than one matches, the
            // last match wins.
            for (int i = 0; i < Objects.requireNonNull(mappedTrackInfo).getRendererCount(); i++) {
                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(i);
                for (int j = 0; j < rendererTrackGroups.length; j++) {
                    TrackGroup trackGroup = rendererTrackGroups.get(j);
                    if (trackGroup.equals(tg)) {
                        renderer = i;
                        group = j;
                    }
                }
            }
            // A selected group with no match in the mapped info is skipped rather than reported
            // with a -1 index.
            if (group == -1 || renderer == -1) {
                continue;
            }
            for(Map.Entry<Integer, Format> entry : selectedSubgroups.entrySet()) {
                if (trackType == C.TRACK_TYPE_TEXT && entry.getValue().label == null) { // ignore no label captions
                        continue;
                } else if (trackType == C.TRACK_TYPE_VIDEO && entry.getValue().bitrate <= 0) { // ignore no bitrate videos
                        continue;
                }
                ts.add(buildTrack(renderer, group, entry.getKey(), trackType, entry.getValue()));
            }
        }

        return ts.toArray(new Track[0]);
    }

    /**
     * Returns true only when a video renderer exists, no force-bitrate flag is set, playback is
     * not offline, and no video group has an override with track indices.
     */
    private boolean computeAdaptive() {
        DefaultTrackSelector selector = trackSelector;
        if (selector == null || request == null) {
            return false;
        }
        int renderer = -1;
        // If several renderers are video renderers, the last one is used.
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                renderer = i;
            }
        }
        if (renderer < 0) {
            return false;
        }

        // Either force flag pins one bitrate, so switching cannot happen.
        if (trackSelector.getParameters().forceHighestSupportedBitrate || trackSelector.getParameters().forceLowestBitrate) {
            return false;
        } else if (request.params.offlinePlayback && !request.online) { // offline
            return false;
        }

        // no override such that the exact index is selected
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return false;
        }
        TrackGroupArray groups = trackInfo.getTrackGroups(renderer);
        boolean adaptive = false;
        // Once one group with an override is found, the flag stays set; the result is its
        // negation, so any single-track override makes the answer false.
        for (int group = 0; group < groups.length; group++) {
            TrackGroup tg = groups.get(group);
            TrackSelectionOverride tso = selector.getParameters().overrides.get(tg);
            if(adaptive || tso != null && !tso.trackIndices.isEmpty()) {
                adaptive = true;
            }
        }
        return !adaptive;
    }

    /**
     * Builds the JSON beat sent every 15 s and once more on stop, from the player position, the
     * buffer ahead and the watch counters.
     */
    private String buildStatsJson() throws JSONException, NullPointerException {
        ClientSessionHandler sl = eventLogger;
        // Buffer ahead is the buffered position minus the current one, floored at 0: 42800 − 30100
        // = 12700 ms, reported as 12 s.
        long buffer = exoPlayer == null ? 0 : exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition();
        if (buffer <= 0) {
            buffer = 0;
        }
        // Elapsed time comes from the session handler, and the state is derived from
        // readyNotified, the playback state and playWhenReady.
        return ClientSessionHandler.buildPlaybackEvent(
                sl == null ? 0 : sl.elapsedMillis(),
                exoPlayer == null ? 0 : (int) (exoPlayer.getCurrentPosition()/1000),
                (int) (buffer/1000),
                EventReporter.resolveState(readyNotified, getPlaybackState(), getPlayWhenReady()),
                (int) totalPlayed,
                (int) totalCovered,
                1.0,
                getPlaybackState() == Player.STATE_BUFFERING,
                false,
                0,
                0,
                true,
                true,
                true
        ).toString();
    }



    // in-session async work

    private void notifyLoaded() {
        // The server report goes first and its failure is only logged, so listeners are told even
        // if reporting fails.
        try {
            if (eventLogger != null) {
                EventReporter.reportLoaded(eventLogger);
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        for (PlaybackEventListener listener : listeners) {
            // Listeners are skipped when request is null, because onLoaded needs the request's
            // params.
            if (request != null) {
                listener.onLoaded(request.params);
            }
        }
    }

    /**
     * Reports the end of the video, then notifies listeners with the current request's params.
     */
    private void notifyEnded() {
        try {
            if (eventLogger != null) {
                EventReporter.reportEvent(eventLogger, "videoEnded");
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        for (PlaybackEventListener listener : listeners) {
            if (request != null) {
                listener.onMediaEnded(request.params);
            }
        }
    }

    /**
     * Called by the ADB monitor. The error message is queued before the stop task, so listeners
     * get the error while stopped is still false.
     */
    @Override
    public void onAdbEnabled() {
        HttpErrorDetails errorDetails = new HttpErrorDetails("adb", -1, null, null);
        PlaybackError vdoError = new PlaybackError(ErrorCodes.ADB_DEBUGGING_ENABLED, ErrorMessages.getMessage(ErrorCodes.ADB_DEBUGGING_ENABLED), errorDetails);
        handler.obtainMessage(MSG_NOTIFY_ERROR, vdoError).sendToTarget();
        // stop is posted rather than called, so it runs after the queued error message.
        handler.post(this::stop);
    }

    /**
     * Called at most once per session, from MSG_LOAD_ERROR. The network type is added to the
     * server report.
     */
    private void reportLoadError(PlaybackError error) {
        // reporting this error
        try {
            if (eventLogger != null)
                EventReporter.reportLoadError(eventLogger, TAG, getNetworkTypeName(context), error);
        } catch (JSONException | NullPointerException e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        // notifying this error
        for (PlaybackEventListener listener : listeners) {
            if (request != null) {
                // The status code comes from the error's detail; errors built in this class use
                // -1.
                listener.onLoadError(request.params, new ErrorDescription(error.errorCode, error.errorMessage, error.detail.statusCode));
            }
        }
    }

    /**
     * Used for errors after loading and for the ADB error. Reporting and notifying work as in
     * reportLoadError, but go to onError.
     */
    private void notifyError(PlaybackError error) {
        try {
            if (eventLogger != null) {
                EventReporter.reportErrorDetails(eventLogger, TAG, getNetworkTypeName(context), error);
            }
        } catch (Exception e) {
            logInfo(TAG, Log.getStackTraceString(e));
        }

        for (PlaybackEventListener listener : listeners) {
            if (request != null) {
                listener.onError(request.params, new ErrorDescription(error.errorCode, error.errorMessage, error.detail.statusCode));
            }
        }
    }

    /**
     * The specs are dropped if no watermark listener is set when the post runs.
     */
    private void applyWatermarks(WatermarkSpec[] specs) {
        if (watermarkListener != null) {
            watermarkListener.onWatermarkSpecs(specs);
        }
    }

    private void notifyPlayerState(boolean startIntent, int exoState) {
        for (PlaybackEventListener listener : listeners) {
            listener.onPlayerStateChanged(startIntent, exoState);
        }
    }

    private void notifyTracksChanged(Track[] available, Track[] selected) {
        for (PlaybackEventListener listener : listeners) {
            listener.onTracksChanged(available, selected);
        }
    }

    private void notifySpeedChanged(float speed) {
        for (PlaybackEventListener listener : listeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    /**
     * Walks the cause chain and returns true if any IllegalStateException or
     * IllegalArgumentException message mentions setSurface.
     */
    boolean isSurfaceError(Throwable throwable) {
        while (throwable != null) {
            if (throwable instanceof IllegalStateException || throwable instanceof IllegalArgumentException) {
                String msg = throwable.getMessage();
                if (msg != null && msg.contains("setSurface")) {
                    return true;
                }
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Turns a public Track into selector parameters. The two sentinel tracks are compared by
     * identity, and every other track is found from the indices packed in its id.
     */
    private void selectTrack(Track newTrack) throws NullPointerException {

        if (exoPlayer == null || trackSelector == null) {
            return;
        }

        if (newTrack == Track.DISABLE_CAPTIONS) {
            int textRendererIdx = -1;
            // Disabling captions turns off the last text renderer found; selecting a caption track
            // later turns it back on.
            for(int i=0;i<exoPlayer.getRendererCount();i++) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    textRendererIdx = i;
                }
            }
            if (textRendererIdx >= 0) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setRendererDisabled(textRendererIdx, true));
            }
            return;
        } else if (newTrack == Track.SET_ADAPTIVE) {
            // Going back to adaptive removes all video overrides and both force flags, so the
            // selector may switch video quality again.
            DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceHighestSupportedBitrate(false).setForceLowestBitrate(false);
            trackSelector.setParameters(builder);
            return;
        }

        int rendererIndex = VdoUtils.unpackGroupIndex(newTrack.id);// rendererindex
        int groupIndex = VdoUtils.unpackItemIndex(newTrack.id); // group index
        int subgroupIndex = VdoUtils.unpackTrackIndex(newTrack.id); // (track) subgroup index
        // Any negative unpacked index means the id was not built from a mapped track, so the call
        // is logged and ignored.
        if (rendererIndex < 0 || groupIndex < 0 || subgroupIndex < 0) {
            logInfo(TAG, String.format(Locale.US, "bad index + [%d, %d, %d]", rendererIndex, groupIndex, subgroupIndex));
            return;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }
        // The indices are used without bounds checks; they come from ids built by buildTrackList
        // or buildSelectedTracks.
        TrackGroup group = trackInfo.getTrackGroups(rendererIndex).get(groupIndex);

        // Track types other than video, audio and captions are left unmapped, and no override is
        // added for them.
        int overrideType = -1;
        if (newTrack.type == Track.TYPE_VIDEO) {
            overrideType = C.TRACK_TYPE_VIDEO;
        } else if (newTrack.type == Track.TYPE_AUDIO) {
            overrideType = C.TRACK_TYPE_AUDIO;
        } else if (newTrack.type == Track.TYPE_CAPTIONS) {
            overrideType = C.TRACK_TYPE_TEXT;
        }

        // Clearing overrides of the same type first keeps a single chosen track per type.
        // Re-enabling the renderer undoes an earlier DISABLE_CAPTIONS.
        if (overrideType != -1) {
            trackSelector.setParameters(
                trackSelector
                        .buildUponParameters()

                        // don't select previous single selection
                        .clearOverridesOfType(overrideType)

                        // re-enable previously disabled renderer
                        .setRendererDisabled(rendererIndex, false)

                        .addOverride(new TrackSelectionOverride(group, subgroupIndex))

                        .build()
            );
        }
    }

    private Object getStatValue(String name) {
        switch (name) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }

    @Override
    public void searchInSelectedSubtitle(String subtitleQuery, SubtitleSearchListener searchAssetListener) {
        // The index is used directly into subtitleTracks, so both lists must list captions in the
        // same order.
        final int selectedCaptionTrack = findCaptionTrackIndex();
        if (selectedCaptionTrack < 0) {
            searchAssetListener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
        } else if (selectedCaptionTrack < subtitleTracks.size()) {
            searchSubtitleAsync(subtitleTracks.get(selectedCaptionTrack).url, subtitleQuery, searchAssetListener);
        } else {
            searchAssetListener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
        }
    }

    /**
     * The search runs on a new thread each call; results and errors come back on the main looper.
     */
    private void searchSubtitleAsync(String subtitleUrl, String subtitleQuery, SubtitleSearchListener searchAssetListener) {
        new Thread(()-> searchSubtitleCues(subtitleUrl, searchAssetListener, subtitleQuery)).start();
    }

    /**
     * Cue search routine. Async thread.
     */
    private void searchSubtitleCues(String subtitleUrl, SubtitleSearchListener searchAssetListener, String subtitleQuery) {

        // Holds every cue of the file; the query filter is applied after the cue list is parsed or
        // taken from the cache.
        final List<SubtitleCue> allFoundCues = new ArrayList<>();

        // from cache
        if (!subtitleCache.containsKey(subtitleUrl)) {

            // compute
            SubtitleCueList cueList;
            try {
                // get stream
                String protocol = "file://";
                URL url;
                if (subtitleUrl.contains("https://") || subtitleUrl.contains("http://")) {
                    url = new URL(subtitleUrl);
                } else {
                    url = new URL(protocol + subtitleUrl);
                }
                // try-with-resources closes the stream after parsing, also when parsing throws.
                try (InputStream inputStream = url.openStream()) {
                    // parse cues
                    SubtitleParser subtitleParser = new SubtitleParser();
                    cueList = subtitleParser.parse(inputStream);
                }
            } catch (Exception e) {
                logDebug(TAG, "Subtitle parser failed with msg:" + e.getMessage());
                // Errors are posted to the main looper, so the listener never runs on the worker
                // thread; nothing is cached on failure.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> reportSearchError(e, searchAssetListener));
                return;
            }
            allFoundCues.addAll(cueList.getCues());
            // Only a successful parse is cached, so a failed URL is tried again on the next
            // search.
            subtitleCache.put(subtitleUrl, cueList);
        } else {
            // already parsed previously
            if (subtitleCache != null && subtitleCache.get(subtitleUrl) != null) {
                // A file seen before is served from the cache without being downloaded or parsed
                // again.
                SubtitleCueList cueList = subtitleCache.get(subtitleUrl);
                if (cueList != null) {
                    allFoundCues.addAll(cueList.getCues());
                }
            }
        }

        final List<SubtitleCue> foundCues = new ArrayList<>();
        for (SubtitleCue cue : allFoundCues) {

            // The match is a case-insensitive substring test in the default locale; cues with null
            // text never match.
            if (cue.getText() != null && cue.getText().toLowerCase().contains(subtitleQuery.toLowerCase())) {
                foundCues.add(cue);
            }
        }
        // An empty match list is still delivered as a result, not as an error.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> deliverSearchResults(searchAssetListener, foundCues));
    }

    private static void deliverSearchResults(SubtitleSearchListener searchAssetListener, List<SubtitleCue> foundCues) {
        searchAssetListener.onResult(foundCues);
    }

    /**
     * Unknown host means a network error, a malformed URL an invalid file URL, and anything else a
     * parse failure.
     */
    private static void reportSearchError(Exception e, SubtitleSearchListener searchAssetListener) {
        if (e instanceof UnknownHostException) {
            searchAssetListener.onError(SubtitleSearchListener.Error.NETWORK_ERROR);
        } else if (e instanceof MalformedURLException) {
            searchAssetListener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
        } else {
            searchAssetListener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
        }
    }

    /**
     * Subclass maps the player's exception to an error code, message and detail used by the
     * message handlers.
     */
    protected abstract PlaybackError mapPlaybackError(PlaybackException ex);

    // listeners
    private Player.Listener playerListener = new Player.Listener() {

        // Runs on the player's callback thread and only queues the error; routing to a load error
        // or a playback error happens in handleMessage.
        @Override
        public void onPlayerError(PlaybackException ex) {
            PlaybackError error = mapPlaybackError(ex);

            // ignore this error if released
            if (released && error.errorCode == ErrorCodes.SET_OUTPUT_SURFACE_ERROR) {
                return;
            }
            // Queued as MSG_PLAYER_ERROR so the choice between load error and playback error uses
            // the loaded flag at handling time.
            handler.obtainMessage(MSG_PLAYER_ERROR, error).sendToTarget();
        }


        @Override
        public void onCues(CueGroup cues) {
            // Cues are forwarded only while a text output is set; otherwise they are dropped.
            if (textOutput != null) {
                textOutput.onCues(cues);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            logDebug(TAG, "loading " + isLoading);
        }

        // Turns state changes into messages, and reads exoPlayer through the field, which always
        // points at the current player.
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            logDebug(TAG, "state changed: " + exoPlayer.getPlayWhenReady() + " " + stateName(playbackState));
            // The previous state is kept so buffering start and end are reported once per
            // transition, not on every callback.
            int prevState = BaseExoPlayer.this.playbackState;
            BaseExoPlayer.this.playbackState = playbackState;
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    // A repeated BUFFERING callback does not report a second buffering start.
                    if (prevState != Player.STATE_BUFFERING) {
                        handler.obtainMessage(MSG_BUFFERING_STATE_CHANGED, 1, 0).sendToTarget();
                    }
                    break;

                case Player.STATE_ENDED:
                    handler.obtainMessage(MSG_ENDED).sendToTarget();
                    break;

                case Player.STATE_READY:

                    // if playback became ready for the first time notify our apps
                    if (!readyNotified) {
                        // readyNotified is set before the message is queued, so a later READY in
                        // the same session does none of this again.
                        readyNotified = true;
                        handler.obtainMessage(MSG_NOTIFY_LOADED).sendToTarget();
                        long durationMs = getDuration();
                        // Only durations above 0 and under 3 h (10,800,000 ms) get per-second
                        // tracking: 95,500 ms gives 95 slots, while 3 h or more gives an empty
                        // array and no coverage counts.
                        int durationSeconds = durationMs > 0 && durationMs < 3 * 60 * 60 * 1000 ? (int) TimeUnit.MILLISECONDS.toSeconds(durationMs): 0;
                        secondsWatched = new int[durationSeconds];
                        Arrays.fill(secondsWatched, 0);
                        // progressTicker then reschedules itself every 500 ms.
                        handler.post(progressTicker);
                    }

                    // if changing from buffering, send a buffering state change notice to apps
                    if (prevState == Player.STATE_BUFFERING) {
                        // The end of buffering is reported only on a BUFFERING to READY change.
                        handler.obtainMessage(MSG_BUFFERING_STATE_CHANGED, 0, 0).sendToTarget();
                    }
                    break;
                // IDLE is only logged; the state message below is still sent.
                case Player.STATE_IDLE:
                    logDebug(TAG, "unexpected state : " + stateName(playbackState));
                    break;
            }

            // notify playWhenReady intent and state
            handler.obtainMessage(
                    MSG_PLAYER_STATE_CHANGED,
                    exoPlayer.getPlayWhenReady() ? 1 : 0,
                    playbackState
            ).sendToTarget();
        }


        // Rebuilds both lists here so listeners get a consistent snapshot through
        // MSG_TRACKS_CHANGED.
        @Override
        public void onTracksChanged(Tracks tracks) {
            Track[] newTrackList = buildTrackList();
            Track[] newSelectedTracks = buildSelectedTracks();
            Pair<Track[], Track[]> res = Pair.create(newTrackList, newSelectedTracks);
            handler.obtainMessage(MSG_TRACKS_CHANGED, res).sendToTarget();

            // restore pending tracks unless this is offline playback of downloaded content
            if (!request.params.offlinePlayback || request.online) {
                // The pending selections are applied once and then cleared, so the track changes
                // caused by selectTrack do not apply them again.
                if (pendingTracks != null && pendingTracks.length > 0) {
                    logDebug(TAG, "restore selections");
                    for (Track track : pendingTracks) {
                        try {
                            selectTrack(track);
                        } catch (NullPointerException e) {
                            logInfo(TAG, Log.getStackTraceString(e));
                        }
                    }
                    pendingTracks = null;
                }
            }
        }

        // The size is reported to the server even when zero; the view listener gets it only for
        // positive width and height.
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            logDebug(TAG, String.format(Locale.US, "size: %d x %d (pr %f)", videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio));
            try {
                EventReporter.reportVideoSize(eventLogger, videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            } catch (Exception e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }

            if (videoSizeListener != null && videoSize.width > 0 && videoSize.height > 0) {
                videoSizeListener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {
            logDebug(TAG, "params changed");
            // Only the speed is passed on; the pitch is not reported.
            handler.obtainMessage(MSG_SPEED_CHANGED, playbackParams.speed).sendToTarget();
        }

        // Sends the same state message as onPlaybackStateChanged, so a play or pause with no state
        // change still reaches listeners.
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // notify playWhenReady intent and state
            handler.obtainMessage(
                    MSG_PLAYER_STATE_CHANGED,
                    playWhenReady ? 1 : 0,
                    exoPlayer.getPlaybackState()
            ).sendToTarget();
        }
    };
    /**
     * Reports the names of the audio and video decoders as they are initialised; a failure,
     * including a null event logger, is only logged.
     */
    private AnalyticsListener decoderListener = new AnalyticsListener() {
        @Override
        public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                              long initializedTimestampMs, long initializationDurationMs) {
            try {
                EventReporter.reportAcdc(eventLogger, decoderName);
                VdoUtils.logDebug("acdc", decoderName);
            } catch (Exception e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                              long initializedTimestampMs, long initializationDurationMs) {

            try {
                EventReporter.reportVcdc(eventLogger, decoderName);
                VdoUtils.logDebug("vcdc", decoderName);
            } catch (Exception e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }
        }
    };
    /**
     * Passed to createMediaSource. It only logs load starts, cancels and errors; load errors reach
     * listeners through onPlayerError instead.
     */
    private MediaSourceEventListener mediaSourceListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logDebug(TAG, "start " + loadEventInfo.dataSpec.toString());
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logDebug(TAG, "load cancelled " + loadEventInfo.dataSpec.toString() + "\ntype "+mediaLoadData.dataType+", trackType "+mediaLoadData.trackType);
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            logInfo(TAG, "load error " + loadEventInfo.dataSpec.toString() + "\ntype "+mediaLoadData.dataType+", trackType "+mediaLoadData.trackType+", canc "+wasCanceled);
        }

    };




    // periodic tasks

    private Runnable progressTicker = new Runnable() {

        // Last values sent to listeners, so progress and buffer updates go out only when the
        // values change.
        private long lastPosition = 0;
        private long lastBuffered = 0;
        @Override
        public void run() {
            final long position = getCurrentTime();
            final long buffered = getBufferedTime();
            if (position != lastPosition) {
                for (PlaybackEventListener listener : listeners){
                    listener.onProgress(position);
                }
            }
            if (buffered != lastBuffered) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onBufferUpdate(buffered);
                }
            }
            lastPosition = position;
            lastBuffered = buffered;

            // The position is cut down to whole seconds; a second is counted only when it follows
            // the previous tick's second directly.
            int currSecond = (int) TimeUnit.MILLISECONDS.toSeconds(position);
            try {
                // Ticks at 4800 ms then 5300 ms give seconds 4 then 5, so one second is counted; a
                // seek from 5 s to 60 s, or two ticks in the same second, counts nothing.
                if (currSecond == lastSecond + 1) { //this has been watched seamlessly
                    totalPlayed++;
                    // Seconds past the end of the array (all of them when it is empty) add to
                    // totalPlayed but never to totalCovered.
                    if (currSecond < secondsWatched.length) {
                        if (secondsWatched[currSecond] == 0) { // previously unwatched
                            secondsWatched[currSecond] = 1;
                            totalCovered++;
                        } else {
                            secondsWatched[currSecond]++;
                        }

                        // notify
                        if (currSecond > 0 && eventLogger != null) {
                            // Second 0 is counted in the totals but never reported to the session
                            // handler.
                            eventLogger.onSecondWatched(currSecond);
                        }
                    }
                }
            } catch (RuntimeException e) {
                logInfo(TAG, Log.getStackTraceString(e));
            } finally {
                // Updated in finally, so a failed tick still moves the baseline and the next tick
                // compares against this second.
                lastSecond = currSecond;
            }
            // Keeps the 500 ms chain going; dispose removes it.
            handler.postDelayed(progressTicker, 500);
        }
    };

    private Runnable statsReporter = new Runnable() {
        @Override
        public void run() {
            try {
                if (eventLogger != null) {
                    eventLogger.onBeat(buildStatsJson());
                }
            } catch (Exception e) {
                logInfo(TAG, Log.getStackTraceString(e));
            } finally {
                // Rescheduled in finally, so a failing beat does not end the 15 s chain.
                handler.postDelayed(statsReporter, 15000);
            }
        }
    };

    private Runnable positionSaver = new Runnable() {
        @Override
        public void run() {
            try {
                // update resume position
                VdoInitParams params = request.params;
                // Uses the same store key as preparePlayer and seekTo, and saves the current
                // position every 5 s so playback can resume after an interruption.
                String videoId = params.playbackInfo == null ? params.mediaId : extractVideoId(params.playbackInfo);
                resumeStore.updateAutoResumePosition(videoId, exoPlayer.getCurrentPosition() + "");

                // retain content for API deletion
                if (params.offlinePlayback && !request.online) {
                    resumeStore.setCanDelete(params.mediaId, false);
                }
            } catch (UnsupportedEncodingException e) {
                logInfo(TAG, Log.getStackTraceString(e));
            } catch (JSONException e) {
                logInfo(TAG, Log.getStackTraceString(e));
            }

            // reschedule saver
            handler.postDelayed(positionSaver, 5000);
        }
    };
}
