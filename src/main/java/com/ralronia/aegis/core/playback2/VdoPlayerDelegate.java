/*
 * Wraps a playback controller that is rebuilt for every load, and keeps listeners, caption
 * language and play-when-ready across those loads. A small state machine gates the work: the
 * constructor and setSource move to UNPACKED and store the source, pack and release tear down the
 * current session, and RELEASED is final. load, or setSource with a seed state, creates a
 * PlayerSession whose LoadSpecPreparer prepares asynchronously and reports back with the session
 * as its token. onSpecReady then builds a DASH or HLS player for that session, wires the stored
 * listeners and starts it, while callbacks for a session that is no longer current are dropped.
 * The delegate's own loading and load-error notifications are posted to the main looper.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.TextOutput;
import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.db.DbAdapter;
import com.ralronia.aegis.core.playback.ErrorMessages;
import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@link VdoPlayer} that keeps user facing state and forwards playback calls to the
 * player of the current load session.
 */
public class VdoPlayerDelegate implements VdoPlayer, LoadSpecPreparer.SpecListener {

    /* callbacks */
    private final CopyOnWriteArraySet<PlaybackEventListener> eventListeners;

    /* references */
    private final Context context;
    /**
     * Main-looper handler for loading and load-error notifications and for the deferred
     * setPlayWhenReady in createPlayer; pack clears everything still queued on it.
     */
    private final Handler mainHandler;
    /**
     * Handed to every new player through setVideoSizeListener in createPlayer.
     */
    private final PlaybackController.SourceFactory videoSizeListener;
    /**
     * Handed to every new player through setWatermarkListener in createPlayer.
     */
    private final PlaybackController.ErrorSink watermarkListener;
    private final TextOutput subtitleOutput;

    /* persists across sessions */
    private PlayerState state = PlayerState.CREATED;
    /* ...user facing state... */
    private boolean playWhenReady;
    /**
     * Stays null until setSelectedTracks sees a captions track; it becomes "none" when captions
     * are disabled, and snapshotState copies it into the saved PlaybackState.
     */
    private String captionLanguage = null;
    private AutoResumeCallback autoResumeCallback;
    /**
     * Analytics handler from the constructor; the first activate ends it and drops it, so later
     * loads use the handler that onSpecReady supplies per session.
     */
    private ClientSessionHandler sessionHandler;
    /**
     * Supplies the URL that createPlayer opens, so it must be set before a spec arrives; pack sets
     * it to null.
     */
    private PlaybackSource source;

    /* relevant during UNPACKED state  */
    private PlayerSession session; // set when loading starts, cleared on stop, pack and release

    /**
     * The constructor moves the delegate from CREATED to UNPACKED with a null seed, which stores
     * the source but starts no load; a later load call begins playback.
     */
    public VdoPlayerDelegate(
            Context context,
            PlaybackSource source,
            TextOutput subtitleOutput,
            PlaybackController.SourceFactory videoSizeListener,
            PlaybackController.ErrorSink watermarkListener,
            ClientSessionHandler sessionHandler
    ) {
        this.context = context;
        this.sessionHandler = sessionHandler;

        this.subtitleOutput = subtitleOutput;
        this.videoSizeListener = videoSizeListener;
        this.watermarkListener = watermarkListener;

        this.eventListeners = new CopyOnWriteArraySet<>();
        // Built before transitionTo because applyState may post to this handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        transitionTo(PlayerState.UNPACKED, Pair.create(source, null));
        this.autoResumeCallback = null; // won't auto-resume on first load
    }

    /**
     * From CREATED, UNPACKED or PACKED this stores the source, and a non-null seed starts a load
     * at once with the seed's init params as the resume state; from RELEASED, transitionTo throws
     * IllegalStateException.
     */
    public void setSource(PlaybackSource source, PlaybackState seedPlaybackState) {
        transitionTo(PlayerState.UNPACKED, Pair.create(source, seedPlaybackState));
    }

    /**
     * The set ignores duplicates; the listener is also added to the live player, and createPlayer
     * reattaches every stored listener to each later player.
     */
    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);
            PlayerSession s = session;
            if (s != null && s.player != null) {
                s.player.addPlaybackEventListener(listener);
            }
        }
    }

    /**
     * Returns null when no session exists. With a session but no player yet, position stays 0 and
     * tracks stay null.
     */
    public PlaybackState snapshotState() {
        long position = 0;
        Track[] tracks = null;

        // Like most methods here, this copies the session field into a local, so the null check
        // and the calls that follow use the same object.
        PlayerSession s = session;
        if (s != null && s.player != null) {
            position = s.player.getCurrentTime();
            // Selected tracks are saved only for fixed track selection; an adaptive player chooses
            // tracks itself, so none are stored.
            if (!s.player.isAdaptive()) {
                tracks = s.player.getSelectedTracks();
            }
        }

        PlaybackState playbackState = null;
        s = session;
        if (s != null) {
            playbackState = new PlaybackState(s.initParams, position, captionLanguage, tracks);
        }
        return playbackState;
    }

    public boolean isPacked() {
        return state == PlayerState.PACKED;
    }

    public boolean isReleased() {
        return state == PlayerState.RELEASED;
    }

    /**
     * Tears down the current session and clears the source; the delegate stays reusable, since
     * setSource can move it back to UNPACKED.
     */
    public void pack() {
        transitionTo(PlayerState.PACKED, null);
    }

    /**
     * The getters below return neutral defaults when no player exists: empty track arrays, 0 for
     * times, null media or property, speed 1, STATE_IDLE and a fresh PlayerConfig.
     */
    @Override
    public Track[] getAvailableTracks() {
        PlayerSession s = session;
        return s == null ? new Track[0]
                : s.player == null ? new Track[0]
                : s.player.getAvailableTracks();
    }

    @Override
    public long getBufferedTime() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getBufferedTime() : 0;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getCurrentMedia() : null;
    }

    @Override
    public long getCurrentTime() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getCurrentTime() : 0;
    }

    @Override
    public long getDuration() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getDuration() : 0;
    }

    /**
     * Before a player exists this reports the value last passed to setPlayWhenReady, false by
     * default.
     */
    @Override
    public boolean getPlayWhenReady() {
        PlayerSession s = session;
        return s == null ? playWhenReady
                : s.player == null ? playWhenReady
                : s.player.getPlayWhenReady();
    }

    @Override
    public Object getPlaybackProperty(String property) {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getPlaybackProperty(property) : null;
    }

    @Override
    public float getPlaybackSpeed() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getPlaybackSpeed() : 1f;
    }

    @Override
    public int getPlaybackState() {
        PlayerSession s = session;
        return s != null && s.player != null ? s.player.getPlaybackState()
                : Player.STATE_IDLE;
    }

    @Override
    public PlayerConfig getPlayerOptions() {
        PlayerSession s = session;
        return s == null ? new PlayerConfig()
                : s.player == null ? new PlayerConfig()
                : s.player.getPlayerOptions();
    }

    @Override
    public Track[] getSelectedTracks() {
        PlayerSession s = session;
        return s == null ? new Track[0]
                : s.player == null ? new Track[0]
                : s.player.getSelectedTracks();
    }

    @Override
    public boolean isAdaptive() {
        PlayerSession s = session;
        return s != null && s.player != null && s.player.isAdaptive();
    }

    @Override
    public boolean isSpeedControlSupported() {
        PlayerSession s = session;
        return s != null && s.player != null && s.player.isSpeedControlSupported();
    }

    /**
     * Only UNPACKED starts a session, with no resume state; a load after release is logged and
     * ignored, and the final branch covers CREATED, which the constructor has already left.
     */
    @Override
    public void load(VdoInitParams initParams) {
        if (state == PlayerState.UNPACKED) {
            startLoading(new PlayerSession(initParams, null, context, this));
        } else if (state == PlayerState.PACKED) {
            throw new IllegalStateException("Cannot load, player not ready");
        } else if (state == PlayerState.RELEASED) {
            VdoUtils.logInfo("PDelegate", "released, cannot load");
        } else {
            throw new IllegalStateException("Error loading");
        }
    }

    @Override
    public void release() {
        transitionTo(PlayerState.RELEASED, null);
    }

    @Override
    public void removePlaybackEventListener(
            VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            eventListeners.remove(listener);
            PlayerSession s = session;
            if (s != null && s.player != null) {
                s.player.removePlaybackEventListener(listener);
            }
        }
    }

    @Override
    public void searchInSelectedSubtitle(
            String query,
            SubtitleSearchListener listener
    ) {
        PlayerSession s = session;
        if (s != null && s.player != null) {
            s.player.searchInSelectedSubtitle(query, listener);
        }
    }

    @Override
    public void seekTo(long time) {
        PlayerSession s = session;
        if (s != null && s.player != null) {
            s.player.seekTo(time);
        }
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        this.autoResumeCallback = autoResumeCallback;
    }

    /**
     * The value is always cached. With a live player it is forwarded at once, and while the
     * session's player is still being prepared it is parked on the session for createPlayer to
     * apply.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        PlayerSession s = session;
        if (s != null && s.player != null) {
            s.player.setPlayWhenReady(playWhenReady);
        } else if (s != null) {
            s.playWhenReady = playWhenReady; // for the session's player once it starts
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        PlayerSession s = session;
        if (s != null && s.player != null) {
            s.player.setPlaybackSpeed(speed);
        }
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // Only the first captions track in the array sets the language; DISABLE_CAPTIONS is
        // matched by identity and recorded as "none".
        for (Track track : tracks) {
            // remember the caption language so it can be restored with the playback state
            if (track.type == Track.TYPE_CAPTIONS) {
                this.captionLanguage =
                        track == Track.DISABLE_CAPTIONS ? "none"
                                : track.language;
                break;
            }
        }
        PlayerSession s = session;
        if (s != null && s.player != null) {
            s.player.setSelectedTracks(tracks);
        }
    }

    /**
     * Discards the session but leaves the state unchanged, so load can be called again afterwards.
     */
    @Override
    public void stop() {
        PlayerSession s = session;
        if (s != null) {
            s.stopAndRelease();
        }
        session = null;
    }

    /**
     * When the ExoPlayer version check fails, listeners get an EXOPLAYER_VERSION_MISMATCH error
     * carrying the exception message or, if that is null, the standard text. The current session
     * is left untouched.
     */
    private void startLoading(final PlayerSession loadableSession) {
        try {
            VdoUtils.checkExoPlayerVersion();
        } catch (RuntimeException e) {

            String msg = e.getMessage();
            Log.e("VdoPlayer", msg != null ? msg : "ExoPlayer not found");
            if (msg == null) msg = ErrorMessages.getMessage(ErrorCodes.EXOPLAYER_VERSION_MISMATCH);

            final ErrorDescription error = new ErrorDescription(ErrorCodes.EXOPLAYER_VERSION_MISMATCH, msg, -1);
            mainHandler.post(() -> notifySessionLoadError(loadableSession, error));
            return;
        }

        if (state == PlayerState.RELEASED) {
            VdoUtils.logInfo("PDelegate", "released, cannot load");
        } else {
            // The previous session's loader and player are released before the new one becomes
            // current, so its late callbacks fail the token check.
            if (session != null) session.stopAndRelease();
            session = loadableSession;
            activate(session);
        }
    }

    /**
     * The state is checked again because startLoading can be reached from applyState as well as
     * from load.
     */
    private void activate(final PlayerSession s) {
        if (state != PlayerState.UNPACKED){
            VdoUtils.logInfo("PDelegate", "abort handle");
            return;
        }

        if (sessionHandler != null) {
            sessionHandler.onSessionEnd();
        }
        sessionHandler = null;
        mainHandler.post(() -> notifyLoading(s));
        // The session is passed as the token that onSpecReady and onSpecError compare with the
        // current session.
        s.loader.prepare(context, s);
    }

    /**
     * The identity check drops results from a session that stop, pack or a newer load has already
     * replaced.
     */
    @Override
    public void onSpecReady(Object token, PlaybackController.Builder builder, StreamFormat format, ClientSessionHandler analytics) {
        VdoUtils.logDebug("PDelegate", "prepared");
        if (state == PlayerState.UNPACKED) {
            PlayerSession s = session;
            if (s != null && s == token) {
                s.spec = builder;
                s.format = format;
                s.analytics = analytics;
                createPlayer(s);
            }
        }
    }

    /**
     * The error is reported only for the current session and is delivered to listeners on the main
     * looper.
     */
    @Override
    public void onSpecError(Object token, final ErrorDescription error) {
        VdoUtils.logInfo("PDelegate", "not prepared " + error.toString());
        if (state == PlayerState.UNPACKED) {
            PlayerSession s = session;
            if (s != null && s == token) {
                mainHandler.post(() -> notifySessionLoadError(s, error));
            }
        }
    }

    private void notifyLoading(PlayerSession session) {
        for (PlaybackEventListener l : eventListeners) {
            l.onLoading(session.initParams);
        }
    }

    /**
     * Allowed moves: CREATED to any state, UNPACKED or PACKED to anything except CREATED, and
     * RELEASED only to itself. The new state is set before applyState, which relies on it.
     */
    private void transitionTo(PlayerState newState,
                              Pair<PlaybackSource, PlaybackState> values
    ) {
        String change = state + " -> " + newState;
        switch (state) {
            case CREATED:
                break;
            case UNPACKED:
            case PACKED:
                if (newState == PlayerState.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + change);
                }
                break;
            case RELEASED:
                if (newState != PlayerState.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + change);
                }
        }
        state = newState;
        VdoUtils.logDebug("PDelegate", "Transition " + change);
        applyState(values);
    }

    /**
     * UNPACKED needs a non-null pair; PACKED and RELEASED ignore the values and are called with
     * null.
     */
    private void applyState(Pair<PlaybackSource, PlaybackState> values) {
        switch (state) {
            case CREATED: // apply none, defaults are fine
                break;
            case UNPACKED:
                PlaybackSource s = values.first;
                source = s;

                PlaybackState seed = values.second;
                if (seed != null) {
                    startLoading(new PlayerSession(seed.initParams, seed, context, this));
                }
                break;
            case PACKED: // release playback resources, keep load task
                source = null;
                // Drops queued notifications and deferred play-when-ready calls meant for the
                // session being torn down.
                mainHandler.removeCallbacksAndMessages(null);

                PlayerSession psp = session;
                if (psp != null) {
                    psp.stopAndRelease();
                }
                session = null;
                break;
            case RELEASED: // release the current session
                PlayerSession psr = session;
                if (psr != null) {
                    psr.stopAndRelease();
                }
                session = null;
                break;
        }
    }

    private void notifySessionLoadError(PlayerSession failedSession, ErrorDescription error) {
        for (PlaybackEventListener listener : eventListeners) {
            listener.onLoadError(failedSession.initParams, error);
        }
    }

    /**
     * DASH gets a DashPlayer, and any other format, including HLSE, gets an HlsPlayer. Listeners
     * and outputs are wired before prepare so that events it triggers are delivered.
     */
    private void createPlayer(PlayerSession session) {
        if (StreamFormat.DASH == session.format) {
            session.player = new DashPlayer(context, source.url, session.analytics);
        } else {
            session.player = new HlsPlayer(context, source.url, session.analytics);
        }
        session.player.setVideoSizeListener(videoSizeListener);
        session.player.setTextOutput( subtitleOutput );
        session.player.setWatermarkListener(watermarkListener);
        attachListeners(session.player);
        session.player.prepare(session.spec);
        session.player.setAutoResumeCallback(autoResumeCallback);
        final Boolean playWhenReady = session.playWhenReady;
        if (playWhenReady != null) {
            // after the player's start, which its prepare has queued on the main looper
            final PlaybackController player = session.player;
            mainHandler.post(() -> player.setPlayWhenReady(playWhenReady));
        }
    }

    private void attachListeners(VdoPlayer player) {
        for (PlaybackEventListener l : eventListeners) {
            player.addPlaybackEventListener(l);
        }
    }
    /**
     * Lifecycle of the delegate; the switches in transitionTo and applyState define the legal
     * moves and their effects.
     */
    private enum PlayerState {
        CREATED,
        UNPACKED,
        PACKED,
        RELEASED
    }

    /**
     * State of one load attempt: the loader is created with it, onSpecReady fills the format, spec
     * and analytics, and createPlayer fills the player.
     */
    private static class PlayerSession {
        final PlaybackState resumeState;
        final VdoInitParams initParams;
        final LoadSpecPreparer loader;

        StreamFormat format;
        PlaybackController.Builder spec;
        PlaybackController player;
        ClientSessionHandler analytics;
        Boolean playWhenReady; // set while the player is not yet created

        PlayerSession(VdoInitParams initParams, PlaybackState resumeState, Context context,
                             LoadSpecPreparer.SpecListener listener) {
            this.initParams = initParams;
            this.resumeState = resumeState;
            this.loader = new LoadSpecPreparer(
                    context, initParams, resumeState, DbAdapter.getInstance(context), listener);
        }

        /**
         * Releases the loader first, then stops, releases and disposes the player if one was
         * created; a session still preparing only has its loader released.
         */
        void stopAndRelease() {
            loader.release();
            PlaybackController p = player;
            if (p != null) {
                p.stop();
                p.release();
                p.dispose();
            }
        }
    }
}
