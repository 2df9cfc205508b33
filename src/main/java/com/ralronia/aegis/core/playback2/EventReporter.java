/*
 * Turns player events into calls on a ClientSessionHandler for session analytics. Every reporting
 * method does nothing when the handler is null. Otherwise it either forwards plain values or
 * builds a small JSONObject and passes its string form with an event name such as "vsize",
 * "seekStart" or "analytics". Except reportTags, which swallows parse errors, the methods that
 * build JSON declare JSONException and leave its handling to the caller. resolveState separately
 * maps the loaded flag, ExoPlayer state and playing flag to a small integer code.
 */
package com.ralronia.aegis.core.playback2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.PlaybackStats;

import com.ralronia.aegis.core.analytics.ClientSessionHandler;
import com.ralronia.aegis.core.util.VdoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventReporter {

    /**
     * Values are passed through as given; duration and techs are not checked or converted here.
     */
    static void reportVideoInfo(@Nullable ClientSessionHandler sessionHandler, @Nullable String videoId, @Nullable String title, int duration, @Nullable String[] techs) {
        if (sessionHandler != null) {
            sessionHandler.onVideoInfo(videoId, title, duration, techs);
        }
    }

    /**
     * Sends two payloads with the "error" event. One is a summary from buildErrorJson. The other
     * is a detail object with the error's name and code, stage as errorClass, network type, status
     * code, URL and response.
     */
    static void reportErrorDetails(@Nullable ClientSessionHandler sessionHandler, @Nullable String stage, @Nullable String networkType, @NonNull PlaybackError error) throws JSONException {
        if (sessionHandler != null) {
            JSONObject errorDataJson = new JSONObject();
            errorDataJson.put("name", error.detail.name);
            errorDataJson.put("errorCode", error.errorCode);
            errorDataJson.put("errorClass", stage);
            errorDataJson.put("network", networkType);
            errorDataJson.put("statusCode", error.detail.statusCode);
            errorDataJson.put("url", error.detail.url);
            // The response text goes through VdoUtils.truncate with 1000 as the limit before it is
            // stored.
            errorDataJson.put("response", VdoUtils.truncate(error.detail.response, 1000));
            sessionHandler.onEventWithData(buildErrorJson(error), "error", errorDataJson.toString());
        }
    }

    static void reportMeta(@Nullable ClientSessionHandler sessionHandler, @Nullable String metaData) {
        if (sessionHandler != null) {
            sessionHandler.onEvent("gotMeta", metaData);
        }
    }

    static void reportTech(@Nullable ClientSessionHandler sessionHandler, @Nullable String tech) {
        if (sessionHandler != null) {
            sessionHandler.onTech(tech);
        }
    }

    /**
     * Expects an object with an optional userId string and an optional tags array. A missing
     * userId becomes null. A missing or empty array gives null rather than an empty array, so
     * onTags gets null tags in both cases.
     */
    static void reportTags(@Nullable ClientSessionHandler sessionHandler, @Nullable String tagDataStr) {
        if (sessionHandler != null) {
            try {
                JSONObject tagDataJson = new JSONObject(tagDataStr);
                String userId = tagDataJson.has("userId") ? tagDataJson.getString("userId") : null;
                JSONArray tagArray = tagDataJson.has("tags") ? tagDataJson.getJSONArray("tags") : null;
                int count = tagArray != null ? tagArray.length() : 0;
                String[] tags = count > 0 ? new String[count] : null;
                if (tags != null) {
                    for (int i = 0; i < count; i++) {
                        tags[i] = tagArray.getString(i);
                    }
                }
                sessionHandler.onTags(userId, tags);
            } catch (JSONException ignored) {
            }
            // Sent even when parsing failed, because the JSONException above is swallowed. In that
            // case onTags is skipped, but the raw string still reaches the handler as the "tags"
            // event.
            sessionHandler.onEvent("tags", tagDataStr);
        }
    }

    static void reportVcdc(@Nullable ClientSessionHandler sessionHandler, @Nullable String videoCodec) throws JSONException {
        if (sessionHandler != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", videoCodec);
            sessionHandler.onEvent("vcdc", json.toString());
        }
    }

    static void reportVideoSize(@Nullable ClientSessionHandler sessionHandler, int width, int height, float pr) throws JSONException {
        if (sessionHandler != null) {
            JSONObject json = new JSONObject();
            json.put("w", width);
            json.put("h", height);
            // pr is stored as a double. A NaN or infinite value makes JSONObject.put throw
            // JSONException, so no "vsize" event is sent.
            json.put("pr", pr);
            sessionHandler.onEvent("vsize", json.toString());
        }
    }

    static void reportLoaded(@Nullable ClientSessionHandler sessionHandler) {
        reportEvent(sessionHandler, "loaded");
    }

    /**
     * bufferStart picks between the "bufferStart" and "bufferStop" event names; neither carries
     * data.
     */
    static void reportBuffering(@Nullable ClientSessionHandler sessionHandler, boolean bufferStart) {
        if (sessionHandler != null) {
            reportEvent(sessionHandler, bufferStart ? "bufferStart" : "bufferStop");
        }
    }

    /**
     * seekStart picks "seekStart" or "seekComplete" as the event name, and target goes into the
     * data under "target".
     */
    static void reportSeek(@Nullable ClientSessionHandler sessionHandler, boolean seekStart, int target) throws JSONException {
        if (sessionHandler != null) {
            JSONObject json = new JSONObject();
            json.put("target", target);
            sessionHandler.onEvent(seekStart ? "seekStart" : "seekComplete", json.toString());
        }
    }

    static void reportEvent(@Nullable ClientSessionHandler sessionHandler, String eventName) {
        if (sessionHandler != null) {
            sessionHandler.onEvent(eventName, null);
        }
    }

    static void reportDrmInfo(@Nullable ClientSessionHandler sessionHandler, @NonNull JSONObject drmInfo) {
        if (sessionHandler != null) {
            sessionHandler.onDrmInfo(drmInfo);
        }
    }

    static void reportLicenseDuration(@Nullable ClientSessionHandler sessionHandler, long licenseDuration, long playbackDuration) throws JSONException {
        if (sessionHandler != null) {
            JSONObject json = new JSONObject();
            json.put("license", licenseDuration);
            json.put("playback", playbackDuration);
            sessionHandler.onEvent("licenseDuration", json.toString());
        }
    }

    static void reportAcdc(@Nullable ClientSessionHandler sessionHandler, @Nullable String audioCodec) throws JSONException {
        if (sessionHandler != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", audioCodec);
            sessionHandler.onEvent("acdc", json.toString());
        }
    }

    /**
     * Copies a fixed set of PlaybackStats totals and means into a single "analytics" event.
     */
    static void reportPlaybackStats(@Nullable ClientSessionHandler sessionHandler, @NonNull PlaybackStats playbackStats) throws JSONException {
        if (sessionHandler != null) {

            JSONObject analyticsData = new JSONObject();
            analyticsData.put("droppedFrames", playbackStats.totalDroppedFrames);
            analyticsData.put("pauseCount", playbackStats.totalPauseCount);
            analyticsData.put("seekCount", playbackStats.totalSeekCount);
            analyticsData.put("playAndWaitTime", playbackStats.getTotalPlayAndWaitTimeMs());
            analyticsData.put("droppedFramesRate", playbackStats.getDroppedFramesRate());
            analyticsData.put("audioUnderruns", playbackStats.totalAudioUnderruns);
            analyticsData.put("elapsedTime", playbackStats.getTotalElapsedTimeMs());
            // Integer division by 1000 turns bits per second into whole kilobits per second, e.g.
            // a mean of 2,499,999 becomes 2499. The same applies to audioBitrate and bandwidth.
            analyticsData.put("videoBitrate", (playbackStats.getMeanVideoFormatBitrate() / 1000));
            analyticsData.put("audioBitrate", (playbackStats.getMeanAudioFormatBitrate() / 1000));
            analyticsData.put("bandwidth", (playbackStats.getMeanBandwidth() / 1000));
            analyticsData.put("meanPauseCount", playbackStats.getMeanPauseCount());
            analyticsData.put("pausedTime", playbackStats.getTotalPausedTimeMs());
            analyticsData.put("maxRebufferTime", playbackStats.maxRebufferTimeMs);
            sessionHandler.onEvent("analytics", analyticsData.toString());
        }

    }

    /**
     * Builds the same payload as reportErrorDetails, but sends it under the "loadError" event name
     * instead of "error".
     */
    static void reportLoadError(@Nullable ClientSessionHandler sessionHandler, @Nullable String stage, @Nullable String networkType, @NonNull PlaybackError error) throws JSONException {
        if (sessionHandler != null) {
            JSONObject errorDataJson = new JSONObject();
            errorDataJson.put("name", error.detail.name);
            errorDataJson.put("errorCode", error.errorCode);
            errorDataJson.put("errorClass", stage);
            errorDataJson.put("network", networkType);
            errorDataJson.put("statusCode", error.detail.statusCode);
            errorDataJson.put("url", error.detail.url);
            errorDataJson.put("response", VdoUtils.truncate(error.detail.response, 1000));
            sessionHandler.onEventWithData(buildErrorJson(error), "loadError", errorDataJson.toString());
        }
    }

    /**
     * Summary object shared by both error reports: hasError is always true, and the error code is
     * stored under "vdo".
     */
    private static JSONObject buildErrorJson(@NonNull PlaybackError error) throws JSONException {
        JSONObject errorJson = new JSONObject();
        errorJson.put("hasError", true);
        errorJson.put("message", error.errorMessage);
        errorJson.put("vdo", error.errorCode);
        return errorJson;
    }

    /**
     * Check order matters: an unloaded player reports -1 even when ExoPlayer is ended. Otherwise
     * STATE_ENDED gives 3, and any other state gives 1 when playing or 2 when not.
     */
    static int resolveState(boolean isLoaded, int exoPlayerState, boolean isPlaying) {
        if (!isLoaded)
            return -1;
        if (exoPlayerState == Player.STATE_ENDED)
            return 3;
        return isPlaying ? 1 : 2;
    }
}
