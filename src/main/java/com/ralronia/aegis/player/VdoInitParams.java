package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.util.VdoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * Video playback initialization parameters.
 */
public final class VdoInitParams implements Parcelable {

    /**
     * Video id for given otp and playback info.
     */
    @Nullable
    public final String mediaId;
    /**
     * When true, mediaId names downloaded media. The offline factory leaves otp, signature and
     * playbackInfo null.
     */
    public final boolean offlinePlayback;
    /** OTP for a media. */
    @Nullable
    public final String otp;
    /** Signature of a media. */
    @Nullable
    public final String signature;
    /** Playback info for a media. */
    @Nullable
    public final String playbackInfo;
    /** API key for Safety Net attestation requests */
    @Nullable
    public final String safetyNetApiKey;
    /** Preferred captions language, these language captions will be selected if available. */
    @Nullable
    public final String preferredCaptionsLanguage;
    /** Start time of the clip in milliseconds. */
    public final int startTimeMs;
    /** End time of the clip in milliseconds. */
    public final int endTimeMs;
    /** resume time in milliseconds. */
    public final int resumeTimeMs;
    /** Start playback as soon as the player is ready. */
    public final boolean autoplay;
    /** Select lowest bitrate adaptive on load. */
    public final boolean forceLowestBitrate;
    /** Adhere to maxVideoBitrateKbps, but select from supported video tracks up to this limit. */
    public final boolean forceHighestSupportedBitrate;
    /** Maximum allowed video bitrate. */
    public final int maxVideoBitrateKbps;
    /**
     * Zero in every factory and in the Builder default. No range check applies.
     */
    public final int bufferingGoalMs;
    /** Tech override to use for playing the media. */
    @NonNull
    public final String[] techOverride;
    /** Indicates if analytics must be disabled */
    public final boolean disableAnalytics;
    /** Used to control whether ADB debugging detection should be ignored or not */
    public final boolean allowAdbDebugging;


    /** Indicates if Auto Resume Playback is enabled */
    public final boolean isAutoResumeEnabled;

    /** Player Configuration for a video.*/
    public HashMap<String , Object> configMap;

    /**
     * May be null. Every factory passes null.
     */
    public final String playerConfigId;

    /**
     * Same as the two-argument form with auto resume disabled.
     */
    public static VdoInitParams createParamsForOffline(@NonNull String mediaId) {
        return createParamsForOffline(mediaId, false);
    }

    /**
     * Offline params with no clip limit (0 to Integer.MAX_VALUE), autoplay on, no bitrate cap and
     * ADB debugging allowed.
     */
    public static VdoInitParams createParamsForOffline(@NonNull String mediaId,boolean isAutoResumeEnabled) {
        return new VdoInitParams(
                null,
                null,
                null,
                null,
                null,
                true,
                mediaId,
                0,
                Integer.MAX_VALUE,
                0,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                0,
                new String[0],
                false,
                true, /* allow adb */
                isAutoResumeEnabled,
                null, /* playerConfigId */
                new HashMap<>()
        );
    }

    /**
     * Create params for online playback using OTP and playback info.
     *
     * @param   otp             A {@link String} OTP.
     * @param   playbackInfo    A {@link String} playback info
     * @return  {@code VdoInitParams} instance with OTP and playback info set.
     */
    public static VdoInitParams createParamsWithOtp(@NonNull String otp, @NonNull String playbackInfo) {
        // Online params authenticated by OTP. All other settings take the same defaults as the
        // offline factory.
        return new VdoInitParams(
                otp,
                null,
                playbackInfo,
                null,
                null,
                false,
                null,
                0,
                Integer.MAX_VALUE,
                0,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                0,
                new String[0],
                false,
                true, /* allow adb */
                false,
                null,
                new HashMap<>()
        );
    }

    /**
     * Create params for online playback using signatures.
     *
     * @param   signature    A {@link String} signature.
     * @param   playbackInfo    A {@link String} playback info
     * @return  {@code VdoInitParams} instance with signature and playback info set.
     */
    public static VdoInitParams createParamsWithSignature(@NonNull String signature, @NonNull String playbackInfo) {
        // Like createParamsWithOtp, but the signature slot is filled instead of the OTP.
        return new VdoInitParams(
                null,
                signature,
                playbackInfo,
                null,
                null,
                false,
                null,
                0,
                Integer.MAX_VALUE,
                0,
                true,
                false,
                false,
                Integer.MAX_VALUE,
                0,
                new String[0],
                false,
                true,
                false,
                null,
                new HashMap<>()
        );
    }

    /**
     * The argument order differs from the field order, and several neighbouring arguments share a
     * type. A swapped pair in a positional call still compiles, so match each call against this
     * list.
     */
    private VdoInitParams(@Nullable String otp,
                          @Nullable String signature,
                          @Nullable String playbackInfo,
                          @Nullable String safetyApiKey,
                          @Nullable String preferredCaptionsLanguage,
                          boolean offlinePlayback,
                          @Nullable String mediaId,
                          int startTimeMs,
                          int endTimeMs,
                          int resumeTimeMs,
                          boolean autoplay,
                          boolean forceLowestBitrate,
                          boolean forceHighestSupportedBitrate,
                          int maxVideoBitrateKbps,
                          int bufferingGoalMs,
                          @NonNull String[] techOverride,
                          boolean disableAnalytics,
                          boolean allowAdbDebugging,
                          boolean isAutoResumeEnabled,
                          String playerConfigId,
                          HashMap<String , Object> configMap) {
        // Requires 0 <= startTimeMs < endTimeMs. For example, setClips(5000, 5000) or setClips(-1,
        // 100) makes build() throw with no message. resumeTimeMs, bitrate and buffering values are
        // not checked.
        if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException();
        }
        this.otp = otp;
        this.signature = signature;
        this.playbackInfo = playbackInfo;
        this.safetyNetApiKey = safetyApiKey;
        this.preferredCaptionsLanguage = preferredCaptionsLanguage;
        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;
        this.bufferingGoalMs = bufferingGoalMs;
        // The array is stored as passed, so later changes to the caller's array show through.
        this.techOverride = techOverride;
        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = isAutoResumeEnabled;
        this.playerConfigId = playerConfigId;
        // The map is stored by reference, not copied.
        this.configMap = configMap;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering only one side shifts
     * every later field. The clip check in the other constructor does not run here.
     */
    private VdoInitParams(Parcel in) {
        otp = in.readString();
        signature = in.readString();
        playbackInfo = in.readString();
        safetyNetApiKey = in.readString();
        preferredCaptionsLanguage = in.readString();
        offlinePlayback = in.readInt() != 0;
        mediaId = in.readString();
        startTimeMs = in.readInt();
        endTimeMs = in.readInt();
        resumeTimeMs = in.readInt();
        autoplay = in.readInt() != 0;
        forceLowestBitrate = in.readInt() != 0;
        forceHighestSupportedBitrate = in.readInt() != 0;
        maxVideoBitrateKbps = in.readInt();
        bufferingGoalMs = in.readInt();
        String[] techOverrides = in.createStringArray();
        // A null array from the parcel becomes an empty one, so techOverride stays non-null.
        this.techOverride = (techOverrides != null ? techOverrides : new String[0]);
        disableAnalytics = in.readInt() != 0;
        allowAdbDebugging = in.readInt() != 0;
        isAutoResumeEnabled = in.readInt() != 0;
        playerConfigId = in.readString();
        // Unchecked cast. writeToParcel always writes this slot from the configMap HashMap.
        configMap = (HashMap<String, Object>) in.readSerializable();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || VdoInitParams.class != obj.getClass()) {
            return false;
        }
        VdoInitParams that = (VdoInitParams) obj;
        // techOverride is compared by content through Arrays.equals, and configMap through its own
        // equals.
        return offlinePlayback == that.offlinePlayback
                && VdoUtils.equalsSafe(otp, that.otp)
                && VdoUtils.equalsSafe(signature, that.signature)
                && VdoUtils.equalsSafe(playbackInfo, that.playbackInfo)
                && VdoUtils.equalsSafe(safetyNetApiKey, that.safetyNetApiKey)
                && VdoUtils.equalsSafe(preferredCaptionsLanguage, that.preferredCaptionsLanguage)
                && VdoUtils.equalsSafe(mediaId, that.mediaId)
                && startTimeMs == that.startTimeMs
                && endTimeMs == that.endTimeMs
                && resumeTimeMs == that.resumeTimeMs
                && autoplay == that.autoplay
                && forceLowestBitrate == that.forceLowestBitrate
                && forceHighestSupportedBitrate == that.forceHighestSupportedBitrate
                && maxVideoBitrateKbps == that.maxVideoBitrateKbps
                && bufferingGoalMs == that.bufferingGoalMs
                && Arrays.equals(techOverride, that.techOverride)
                && disableAnalytics == that.disableAnalytics
                && allowAdbDebugging == that.allowAdbDebugging
                && isAutoResumeEnabled == that.isAutoResumeEnabled
                && configMap.equals(that.configMap)
                && VdoUtils.equalsSafe(playerConfigId, that.playerConfigId);
    }

    @Override
    public int hashCode() {
        // Hashes only a subset of the fields that equals compares, so equal objects still get
        // equal hashes. Objects that differ only in the other fields share a hash.
        return Objects.hash(otp, signature, playbackInfo, mediaId, offlinePlayback);
    }

    /**
     * The Builder starts from this instance's values. It copies techOverride but shares configMap.
     */
    public Builder getBuilder() {
        return new Builder(this);
    }

    /**
     * Defaults match the static factories: full clip range, autoplay on, no bitrate cap, ADB
     * debugging allowed and auto resume off.
     */
    public static class Builder {

        private String otp;
        private String signature;
        private String playbackInfo;
        private String safetyNetApiKey;
        private String preferredCaptionsLanguage;
        private boolean offlinePlayback;
        private String mediaId;
        private int startTimeMs = 0;
        /**
         * With startTimeMs at 0, this default passes the clip check in build().
         */
        private int endTimeMs = Integer.MAX_VALUE;
        private int resumeTimeMs = 0;
        private boolean autoplay = true;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private int maxVideoBitrateKbps = Integer.MAX_VALUE;
        private int bufferingGoalMs;
        private String[] techOverride = new String[0];
        private boolean disableAnalytics;
        private boolean allowAdbDebugging = true;
        private boolean isAutoResumeEnabled = false;
        private HashMap<String,Object> configMap = new HashMap<>();
        private String playerConfigId = null;

        public Builder() {

        }

        private Builder(VdoInitParams initState) {
            otp = initState.otp;
            signature = initState.signature;
            playbackInfo = initState.playbackInfo;
            safetyNetApiKey = initState.safetyNetApiKey;
            preferredCaptionsLanguage = initState.preferredCaptionsLanguage;
            offlinePlayback = initState.offlinePlayback;
            mediaId = initState.mediaId;
            startTimeMs = initState.startTimeMs;
            endTimeMs = initState.endTimeMs;
            resumeTimeMs = initState.resumeTimeMs;
            autoplay = initState.autoplay;
            forceLowestBitrate = initState.forceLowestBitrate;
            forceHighestSupportedBitrate = initState.forceHighestSupportedBitrate;
            maxVideoBitrateKbps = initState.maxVideoBitrateKbps;
            bufferingGoalMs = initState.bufferingGoalMs;
            // Copied so the builder's array is separate from the source instance's array.
            techOverride = Arrays.copyOf(initState.techOverride, initState.techOverride.length);
            disableAnalytics = initState.disableAnalytics;
            allowAdbDebugging = initState.allowAdbDebugging;
            isAutoResumeEnabled = initState.isAutoResumeEnabled;
            // The same map object is shared with the source instance, so changes to its entries
            // show in both.
            configMap = initState.configMap;
            playerConfigId = initState.playerConfigId;
        }

        /**
         * Throws IllegalArgumentException when the clip range fails the constructor check.
         */
        public VdoInitParams build() {
            return new VdoInitParams(
                    otp,
                    signature,
                    playbackInfo,
                    safetyNetApiKey,
                    preferredCaptionsLanguage,
                    offlinePlayback,
                    mediaId,
                    startTimeMs,
                    endTimeMs,
                    resumeTimeMs,
                    autoplay,
                    forceLowestBitrate,
                    forceHighestSupportedBitrate,
                    maxVideoBitrateKbps,
                    bufferingGoalMs,
                    techOverride,
                    disableAnalytics,
                    allowAdbDebugging,
                    isAutoResumeEnabled,
                    playerConfigId,
                    configMap
            );
        }

        /**
         * Enable auto resuming of playback
         *
         * @return an updated builder with auto resume enabled.
         */
        public Builder enableAutoResume(){
            isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Enable offline playback for the media given by the OTP and playback info set in the
         * Builder. The media id is extracted from the playback info.
         *
         * @return an updated builder with enabled offline playback.
         * @throws IllegalArgumentException if OTP or playback info is missing or invalid.
         */
        public Builder enableOfflinePlayback() {
            // Set before the checks, so if this throws, the builder is still marked offline.
            offlinePlayback = true;
            // Both OTP and playback info must be set, and a signature alone is rejected. Unlike
            // setOfflinePlayback, this keeps the OTP and playback info.
            if (otp != null && playbackInfo != null) {
                try {
                    mediaId = VdoUtils.extractVideoId(playbackInfo);
                } catch (UnsupportedEncodingException e) {
                    VdoUtils.logInfo("VdoInitParams", Log.getStackTraceString(e));
                    throw new IllegalArgumentException("Invalid playback info");
                } catch (JSONException e) {
                    VdoUtils.logInfo("VdoInitParams", Log.getStackTraceString(e));
                    throw new IllegalArgumentException("Invalid playback info");
                }
            }
            else {
                throw new IllegalArgumentException(
                        "OTP and Playback Info is required to enable offline playback"
                );
            }
            return this;
        }

        /**
         * Controls whether ADB enabled device playback is to be treated as playing time.
         * @param allow true: consider ADB enabled state as playable scenario.
         *
         * @return an updated builder with allowAdbDebugging setting.
         */
        public Builder setAllowAdbDebugging(boolean allow) {
            this.allowAdbDebugging = allow;
            return this;
        }

        /**
         * @param autoplay  {@code true} if the player should start playing as soon as the player is ready.
         *                  Default is true.
         * @return an updated builder with Autoplay setting.
         */
        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setBufferingGoalMs(int bufferingGoalMs) {
            this.bufferingGoalMs = bufferingGoalMs;
            return this;
        }

        /**
         * Set start and end time of playback. The player playback is only allowed within this
         * time range.
         *
         * @param startTimeMs   clip start time in milliseconds.
         * @param endTimeMs     clip end time in milliseconds.
         * @return an updated builder with clip start and end times.
         */
        public Builder setClips(int startTimeMs, int endTimeMs) {
            // Not checked until build().
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            return this;
        }

        /**
         * Disables analytics.
         *
         * @param disabled {@code true} to disable analytics.
         *
         * @return  an updated builder with disable analytics setting.
         */
        public Builder setDisableAnalytics(boolean disabled) {
            this.disableAnalytics = disabled;
            return this;
        }

        /**
         * Adhere to maxVideoBitrateKbps parameter, but select from supported video tracks up to
         * this limit.
         *
         * @param forceHighestSupportedBitrate  Default false.
         * @return  an updated builder with force highest supported bitrate setting.
         */
        public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        /**
         * Select lowest bitrate adaptive video on load.
         *
         * @param forceLowestBitrate     Default false.
         * @return  an updated builder with force lowest bitrate on load setting.
         */
        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        /**
         * Set max video bitrate kbits/second that can be played on the player.
         *
         * @param maxVideoBitrateKbps   Maximum video bitrate, Kbps. Default no max limit.
         * @return  an updated builder with max video bitrate setting.
         */
        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        /**
         * Set offline playback of a downloaded media. Clears the OTP, signature and playback
         * info.
         *
         * @param mediaId      Video id for the media file.
         * @return  an updated builder with offline playback mode params.
         */
        public Builder setOfflinePlayback(@NonNull String mediaId) {
            // safetyNetApiKey and all other settings are left as they are.
            this.mediaId = mediaId;
            this.offlinePlayback = true;
            this.otp = null;
            this.playbackInfo = null;
            this.signature = null;
            return this;
        }

        /**
         * Set OTP to be used for authentication.
         *
         * @param otp       OTP for playback authentication.
         * @return an updated builder with a OTP.
         */
        public Builder setOtp(@NonNull String otp) {
            this.otp = otp;
            // Order matters: calling setOtp, setPlaybackInfo or setSignature after an offline
            // setter switches back to online mode but keeps mediaId.
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Set playbackInfo for secure authentication.
         *
         * @param playbackInfo  playbackInfo for secure authentication.
         * @return an updated builder with playbackInfo.
         */
        public Builder setPlaybackInfo(@NonNull String playbackInfo) {
            this.playbackInfo = playbackInfo;
            this.offlinePlayback = false;
            return this;
        }

        public Builder setPlayerConfig(@NonNull String playerConfigId){
            this.playerConfigId = playerConfigId;
            return this;
        }

        /**
         * Preferred captions language, these language captions will be selected if available.
         *
         * @param preferredCaptionsLanguage Preferred captions language, these language captions will be selected if available.
         * @return an updated builder with a preferredCaptionsLanguage.
         */
        public Builder setPreferredCaptionsLanguage(@NonNull String preferredCaptionsLanguage) {
            this.preferredCaptionsLanguage = preferredCaptionsLanguage;
            return this;
        }

        /**
         * Seek to this time before playback starts.
         *
         * @param resumeTimeMs  A starting time in milliseconds.
         * @return an updated builder with resume time.
         */
        public Builder setResumeTime(int resumeTimeMs) {
            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        /**
         * Set safetyNetApiKey for secure authentication.
         *
         * @param safetyNetApiKey  API key for Safety Net attestation requests.
         * @return an updated builder with safetyNetApiKey.
         */
        public Builder setSafetyNetApiKey(@Nullable String safetyNetApiKey) {
            this.safetyNetApiKey = safetyNetApiKey;
            return this;
        }

        /**
         * Set {@code signature} for secure authentication.
         *
         * @param signature  signature for secure authentication.
         * @return an updated builder with signature.
         */
        public Builder setSignature(@NonNull String signature) {
            this.signature = signature;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Tech override to play media.
         *
         * @param techOverride      Preferred tech; {@code null} clears the override.
         * @return             an updated builder with tech override setting.
         */
        public Builder setTechOverride(@Nullable String[] techOverride) {
            // Null becomes an empty array, which keeps the field non-null.
            this.techOverride = (techOverride != null ? techOverride : new String[0]);
            return this;
        }

        public Builder updateConfig(HashMap<String , Object> config){
            // A null map is ignored, so this cannot clear the config. A non-null map is stored by
            // reference.
            if(config != null)
                this.configMap = config;
            return this;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor field for field.
        out.writeString(otp);
        out.writeString(signature);
        out.writeString(playbackInfo);
        out.writeString(safetyNetApiKey);
        out.writeString(preferredCaptionsLanguage);
        out.writeInt(offlinePlayback ? 1 : 0);
        out.writeString(mediaId);
        out.writeInt(startTimeMs);
        out.writeInt(endTimeMs);
        out.writeInt(resumeTimeMs);
        out.writeInt(autoplay ? 1 : 0);
        out.writeInt(forceLowestBitrate ? 1 : 0);
        out.writeInt(forceHighestSupportedBitrate ? 1 : 0);
        out.writeInt(maxVideoBitrateKbps);
        out.writeInt(bufferingGoalMs);
        out.writeStringArray(techOverride);
        out.writeInt(disableAnalytics ? 1 : 0);
        out.writeInt(allowAdbDebugging ? 1 : 0);
        out.writeInt(isAutoResumeEnabled ? 1 : 0);
        out.writeString(playerConfigId);
        // Writing the map serializes it, so every value must be Serializable or this fails at
        // runtime.
        out.writeSerializable(configMap);
    }

    /**
     * Android finds this field by the exact name CREATOR when unparceling.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<VdoInitParams> CREATOR
            = new Parcelable.Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel in) {
            return new VdoInitParams(in);
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };

}
