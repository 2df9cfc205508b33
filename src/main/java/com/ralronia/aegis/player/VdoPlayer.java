package com.ralronia.aegis.player;

import com.ralronia.aegis.core.playback.PlayerConfig;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

/**
 * Interface for accessing the player functionality.
 */
public interface VdoPlayer {

    /** Player state constant indicating that the player is idle and has no media loaded. */
    int STATE_IDLE = 1;
    /** Player state constant indicating that the player is buffering. */
    int STATE_BUFFERING = 2;
    /** Player state constant indicating that the player is ready for playback. */
    int STATE_READY = 3;
    /** Player state constant indicating that the player has ended there is no more media to play. */
    int STATE_ENDED = 4;

    /**
     * Interface definition for a callback to be notified of overall player 'playback events'.
     */
    interface PlaybackEventListener {

        /**
         * Called when video is loading.
         */
        void onLoading(VdoInitParams initParams);

        /**
         * Called when player has loaded the video.
         *
         * @param initParams initialization params that were set
         */
        void onLoaded(VdoInitParams initParams);

        /**
         * Called if video fails to load.
         *
         * @param initParams initialization params that were set
         * @param errorDescription description of the error with error code
         */
        void onLoadError(VdoInitParams initParams, ErrorDescription errorDescription);

        /**
         * Called when an error occurs during video playback.
         *
         * @param initParams initialization params that were set
         * @param errorDescription description of the error with error code
         */
        void onError(VdoInitParams initParams, ErrorDescription errorDescription);

        /**
         * Callback for changes in players internal state, internal state is one of
         * {@link #STATE_IDLE}, {@link #STATE_BUFFERING}, {@link #STATE_READY} or {@link #STATE_ENDED}.
         *
         * @param ready {@code true} if the player is ready to play when the state is {@link #STATE_READY}.
         * @param playbackState Current player state
         */
        void onPlayerStateChanged(boolean ready, int playbackState);

        /**
         * Called when media playback has ended.
         *
         * @param initParams initialization params that were set
         */
        void onMediaEnded(VdoInitParams initParams);

        /**
         * Called when the available or selected tracks change.
         */
        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        /**
         * Called when the playback speed changes.
         */
        void onPlaybackSpeedChanged(float speed);

        /**
         * Called when the current media position changes.
         *
         * @param millis current position in milliseconds
         */
        void onProgress(long millis);

        /**
         * Called when the buffered position changes.
         *
         * @param millis current buffer position in milliseconds
         */
        void onBufferUpdate(long millis);

        /**
         * Called when the player seeks.
         *
         * @param millis position seeked to in milliseconds
         */
        void onSeekTo(long millis);

    }

    /**
     * Register a listener to receive overall playback events emitted by the player.
     *
     * @param eventListener player event listener.
     */
    void addPlaybackEventListener(PlaybackEventListener eventListener);

    /**
     * Removes a listener of overall playback events.
     *
     * @param eventListener player event listener.
     */
    void removePlaybackEventListener(PlaybackEventListener eventListener);

    /**
     * Check if capabilities exist to set playback speed
     */
    boolean isSpeedControlSupported();

    /**
     * Set playback speed.
     *
     * @param speed The playback speed.
     */
    void setPlaybackSpeed(float speed);

    /**
     * Returns the playback speed.
     */
    float getPlaybackSpeed();

    /**
     * Controls whether to automatically start playback when the content is loaded and ready.
     * @param   playWhenReady   Whether to start playing when ready.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Returns whether the player will automatically start playback when the media is ready.
     *
     * @return    Whether playback is automatically started when player is ready.
     */
    boolean getPlayWhenReady();

    /**
     * Returns the state of the player.
     *
     * @return    The state of the player.
     * @see       #STATE_IDLE
     * @see       #STATE_BUFFERING
     * @see       #STATE_READY
     * @see       #STATE_ENDED
     */
    int getPlaybackState();

    /**
     * Returns the player configuration.
     *
     * @see #load
     *
     * @return player configuration
     */
    PlayerConfig getPlayerOptions();

    /**
     * Information on the current media.
     *
     * @return    media info of the current video.
     */
    MediaInfo getCurrentMedia();

    /**
     * Returns whether streams possessing multiple video/stream qualities are played.
     * @return  {@code true} if the played media offers multiple video quality renditions.
     */
    boolean isAdaptive();

    /**
     * Returns the duration of the media, in milliseconds.
     *
     * @return the duration of the media, in milliseconds.
     */
    long getDuration();

    /**
     * Returns the player playback position, in milliseconds.
     *
     * @return the playback position in the media, in milliseconds.
     */
    long getCurrentTime();

    /**
     * Returns an estimate of the playback position up to which the current media data is buffered,
     * in milliseconds.
     *
     * @return the buffered position, in milliseconds.
     */
    long getBufferedTime();

    /**
     * Returns all available media tracks.
     *
     * @return array of available media tracks
     */
    Track[] getAvailableTracks();

    /**
     * Returns currently selected video, audio and/or subtitle tracks.
     *
     * @return array of selected media tracks
     */
    Track[] getSelectedTracks();

    /**
     * Request selection of specified video, audio and/or subtitle tracks.
     *
     * @param tracks array of new tracks to be selected
     */
    void setSelectedTracks(Track[] tracks);

    /**
     * Load the media as per given initialization parameters.
     *
     * @param initParams initialization parameters
     */
    void load(VdoInitParams initParams);

    /**
     * Change player playback time overriding the current player time.
     *
     * @param timeMillis new playback time in milliseconds
     */
    void seekTo(long timeMillis);

    /**
     * Cancels video playback of the currently loaded video.
     */
    void stop();

    /**
     * Release all the resources held by the player.
     */
    void release();

    /**
     * Search a text in current selected subtitle
     *
     * @see SubtitleSearchListener
     */
    void searchInSelectedSubtitle(String query, SubtitleSearchListener listener);

    /**
     * Returns player property value by key
     *
     * @param key property key
     * @return property value
     */

    Object getPlaybackProperty(String key);

    /**
     * Registers an AutoResumeCallback with the player. This interface declares no matching getter
     * or removal method.
     */
    void setAutoResumeCallback(AutoResumeCallback callback);

}
