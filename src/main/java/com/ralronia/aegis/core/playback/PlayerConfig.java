/*
 * A mutable bag of player UI switches, a colour, a skip interval, a speed list, settings-collapse
 * items and chapters. VideoMeta.buildPlayerConfig fills it through the setters, and the player
 * reads it back through the getters. Booleans start false and skipDuration and playbackSpeeds
 * start null, so a config built directly without that method has every control off. Two getters
 * derive values: the skip duration converts seconds to milliseconds, and the scrubbing preview
 * also depends on the progress bar.
 */
package com.ralronia.aegis.core.playback;

import com.ralronia.aegis.core.util.VdoUtils;

import java.util.ArrayList;

public class PlayerConfig {
    /**
     * Every boolean here defaults to false in Java; the defaults the player actually sees, mostly
     * true, come from buildPlayerConfig.
     */
    boolean showTimeText;

    boolean showPlayPauseBtn;

    boolean showProgressBar;

    boolean showSpeedControl;

    boolean showQualityControl;

    boolean showCaptionsControl;

    boolean enableCaptionSearch;

    boolean showFullScreen;

    boolean showVolume;

    boolean showForward;

    boolean showBackward;

    boolean hideControlsOnPause;

    boolean enableLockControls;

    boolean enableDoubleTapSkip;

    boolean enableSaveOffline;

    boolean enableAutoResumeLocal;

    boolean confirmBeforeAutoResume;

    boolean showScrubbingPreview;

    boolean showReplayAtEnd;

    boolean showChapters;

    /**
     * Stored as given; buildPlayerConfig supplies a default colour string when the options omit
     * it.
     */
    String primaryColor;

    /**
     * Held in seconds; null means no skip interval, and getSkipDurationMillis then returns null as
     * well.
     */
    Integer skipDuration;

    /**
     * Null until set; buildPlayerConfig always sets an array, which is empty when the options list
     * no speeds.
     */
    Double[] playbackSpeeds;

    /**
     * Starts empty and is appended to in place through getCollapseItems, so its order is the order
     * in which items were added.
     */
    ArrayList<String> collapseItems = new ArrayList<>();

    /**
     * Starts empty; buildPlayerConfig appends the meta's chapters to it in document order.
     */
    ArrayList<Chapter> chapters = new ArrayList<>();

    /**
     * Default preview video address, passed through VdoUtils.resolveHost at construction and
     * replaceable with setVideoUrl.
     */
    String videoUrl = VdoUtils.resolveHost("https://media.example/previews/trickplay-preview-160x90.mp4");

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public Double[] getPlaybackSpeeds() {
        return playbackSpeeds;
    }

    public void setEnableCaptionSearch(boolean enableCaptionSearch) {
        this.enableCaptionSearch = enableCaptionSearch;
    }

    /**
     * Returns the field itself, not a copy, so additions made by callers change this config.
     */
    public ArrayList<String> getCollapseItems() {
        return collapseItems;
    }

    public boolean isShowTimeText() {
        return showTimeText;
    }

    /**
     * Converts seconds to milliseconds; for example, the default 10 gives 10000. The product is an
     * int, so values above about 2147483 seconds would overflow.
     */
    public Integer getSkipDurationMillis() {
        return skipDuration == null ? null : 1000 * skipDuration;
    }

    public boolean isEnableCaptionSearch() {
        return enableCaptionSearch;
    }

    public void setHideControlsOnPause(boolean hideControlsOnPause) {
        this.hideControlsOnPause = hideControlsOnPause;
    }

    public void setShowBackward(boolean showBackward) {
        this.showBackward = showBackward;
    }

    public void setShowCaptionsControl(boolean showCaptionsControl) {
        this.showCaptionsControl = showCaptionsControl;
    }

    public void setShowForward(boolean showForward) {
        this.showForward = showForward;
    }

    public void setShowFullScreen(boolean showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public void setShowPlayPauseBtn(boolean showPlayPauseBtn) {
        this.showPlayPauseBtn = showPlayPauseBtn;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setShowQualityControl(boolean showQualityControl) {
        this.showQualityControl = showQualityControl;
    }

    public boolean isShowPlayPauseBtn() {
        return showPlayPauseBtn;
    }

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    public void setShowSpeedControl(boolean showSpeedControl) {
        this.showSpeedControl = showSpeedControl;
    }

    public void setShowTimeText(boolean showTimeText) {
        this.showTimeText = showTimeText;
    }

    public void setShowVolume(boolean showVolume) {
        this.showVolume = showVolume;
    }

    public boolean isShowSpeedControl() {
        return showSpeedControl;
    }

    public void setPlaybackSpeeds(Double[] playbackSpeeds) {
        this.playbackSpeeds = playbackSpeeds;
    }

    public void setEnableAutoResumeLocal(boolean enableAutoResumeLocal) {
        this.enableAutoResumeLocal = enableAutoResumeLocal;
    }

    public void setShowChapters(boolean showChapters) {
        this.showChapters = showChapters;
    }

    public void setEnableDoubleTapSkip(boolean enableDoubleTapSkip) {
        this.enableDoubleTapSkip = enableDoubleTapSkip;
    }

    public void setEnableLockControls(boolean enableLockControls) {
        this.enableLockControls = enableLockControls;
    }

    public void setEnableSaveOffline(boolean enableSaveOffline) {
        this.enableSaveOffline = enableSaveOffline;
    }

    public boolean isShowChapters() {
        return showChapters;
    }

    public boolean isEnableLockControls() {
        return enableLockControls;
    }

    public boolean isEnableSaveOffline() {
        return enableSaveOffline;
    }

    public boolean isHideControlsOnPause() { return hideControlsOnPause; }

    public boolean isShowBackward() {
        return showBackward;
    }

    public boolean isShowCaptionsControl() {
        return showCaptionsControl;
    }

    public boolean isShowForward() {
        return showForward;
    }

    public boolean isShowFullScreen() {
        return showFullScreen;
    }

    public void setShowReplayAtEnd(boolean showReplayAtEnd) {
        this.showReplayAtEnd = showReplayAtEnd;
    }

    public void setShowScrubbingPreview(boolean showScrubbingPreview) {
        this.showScrubbingPreview = showScrubbingPreview;
    }

    public boolean isShowQualityControl() {
        return showQualityControl;
    }

    public boolean isShowReplayAtEnd() {
        return showReplayAtEnd;
    }

    /**
     * Requires both flags: with showProgressBar false this returns false even when
     * showScrubbingPreview is true, so the preview never shows without a progress bar.
     */
    public boolean isShowScrubbingPreview() {
        return showProgressBar && showScrubbingPreview;
    }

    public void setSkipDuration(Integer skipDuration) {
        this.skipDuration = skipDuration;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setConfirmBeforeAutoResume(boolean confirmBeforeAutoResume) {
        this.confirmBeforeAutoResume = confirmBeforeAutoResume;
    }

    /**
     * Returns the same live list as the field; VideoMeta.addChapters fills it through this getter.
     */
    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public String getDescription() {
        return null;
    }
}
