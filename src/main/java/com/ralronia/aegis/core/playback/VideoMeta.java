/*
 * Wraps a parsed meta JSON document and reads its fields on demand: title, description, duration,
 * posters, delivery techs, the DASH manifest and Widevine licence URL, chapters and captions. Each
 * accessor reads the stored JSONObject directly, so a missing required key surfaces as a
 * JSONException at that call, not at construction. buildPlayerConfig merges the meta's
 * playerConfig options with caller overrides into a PlayerConfig, filling its collapse items and
 * chapters through addCollapseSettings and addChapters. The nested Caption value converts to and
 * from JSON.
 */
package com.ralronia.aegis.core.playback;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralronia.aegis.core.util.VdoUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoMeta {

    /**
     * Parsed once in the constructor; every accessor and buildPlayerConfig read this same object,
     * and buildPlayerConfig can also write into it.
     */
    private final JSONObject json;

    /**
     * Null is rejected with a JSONException so callers handle one exception type; malformed text
     * also fails here, through the JSONObject constructor.
     */
    public VideoMeta(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("null not allowed");
        }
        this.json = new JSONObject(json);
    }

    public String getDescription() throws JSONException {
        return json.getString("description");
    }

    public int getDesiredBitrate() throws JSONException {
        return json.getInt("desiredBitrate");
    }

    /**
     * The duration is in whole seconds; multiplying by 1000L keeps the product in long, so 7200
     * becomes 7200000.
     */
    public long getDurationMillis() throws JSONException {
        return 1000L * json.getInt("duration");
    }

    /**
     * Each posters entry must be an object with a url string; one bad entry throws, and no array
     * is returned.
     */
    public String[] getPosterUrls() throws JSONException {
        JSONArray postersJsonArray = json.getJSONArray("posters");
        String[] posters = new String[postersJsonArray.length()];
        for (int i = 0; i < postersJsonArray.length(); i++)
            posters[i] = postersJsonArray.getJSONObject(i).getString("url");
        return posters;
    }

    public String[] getTechs() throws JSONException {
        JSONArray tech = json.getJSONArray("tech");
        String[] techMeta = new String[tech.length()];
        for (int i = 0; i < tech.length(); i++)
            techMeta[i] = tech.getString(i);
        return techMeta;
    }

    public String getTitle() throws JSONException {
        return json.getString("title");
    }

    /**
     * Follows dash, then licenseServers, then the Widevine key system name; a missing level at any
     * step throws.
     */
    public String getWidevineLicenseUrl() throws JSONException {
        return json.getJSONObject("dash").getJSONObject("licenseServers").getString("com.widevine.alpha");
    }

    /**
     * Only "dash" yields a manifest; null or any other tech name returns null rather than
     * throwing.
     */
    public String getManifestUrl(String tech) throws JSONException {
        if (tech == null) {
            return null;
        } else if ("dash".equals(tech)) {
            return json.getJSONObject(tech).getString("manifest");
        } else {
            return null;
        }
    }

    /**
     * The chapters array is optional, and its absence adds nothing. Within an entry, a missing
     * title becomes null and a missing startTime stays the empty string. A non-object entry throws
     * and stops the loop, leaving earlier chapters already added.
     */
    public void addChapters(List<Chapter> list) throws JSONException {
        if (list == null) {
            return;
        }
        JSONArray chapters = json.optJSONArray("chapters");
        if (chapters != null) {
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                String title = null;
                String startTime = "";
                try {
                    title = chapter.getString("title");
                }
                catch (JSONException ex) {
                    VdoUtils.logInfo("MetaParser", Log.getStackTraceString(ex));
                }
                try {
                    startTime = chapter.getString("startTime");
                }
                catch (JSONException ex) {
                    VdoUtils.logInfo("MetaParser", Log.getStackTraceString(ex));
                }
                catch (Exception ex) {
                    VdoUtils.logInfo("MetaParser", Log.getStackTraceString(ex));
                }
                list.add(new Chapter(title, startTime));
            }
        }
    }

    /**
     * Unlike chapters, the captions array is required; isDefault and captionName are optional per
     * entry, while url, lang and label must be present.
     */
    public void addCaptions(List<Caption> list) throws JSONException {
        if (list == null) {
            return;
        }
        JSONArray captions = json.getJSONArray("captions");
        for (int i = 0; i < captions.length(); i++) {
            JSONObject caption = captions.getJSONObject(i);
            boolean isDefault = false;
            String captionName = null;
            try {
                isDefault = caption.getBoolean("isDefault");
            }
            catch (JSONException ex) {
                VdoUtils.logInfo("MetaParser", Log.getStackTraceString(ex));
            }
            try {
                captionName = caption.getString("captionName");
            }
            catch (JSONException ex) {
                VdoUtils.logInfo("MetaParser", Log.getStackTraceString(ex));
            }
            // A caption missing url, lang or label throws here, leaving captions from earlier
            // entries already in the list.
            list.add(new Caption(
                    caption.getString("url"),
                    caption.getString("lang"),
                    caption.getString("label"),
                    isDefault,
                    captionName)
            );
        }
    }

    public static class Caption {
        public final String url;
        public final String lang;
        public final String label;
        public final boolean isDefault;
        public final String captionName;

        public Caption(String url, String lang, String label, boolean isDefault, String captionName) {
            this.url = url;
            this.lang = lang;
            this.label = label;
            this.isDefault = isDefault;
            this.captionName = captionName;
        }

        /**
         * Android's JSONObject.put removes the key when the value is null, so a null captionName
         * is left out of the output.
         */
        public static JSONObject toJson(Caption caption) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("url", caption.url);
            obj.put("lang", caption.lang);
            obj.put("label", caption.label);
            obj.put("isDefault", caption.isDefault);
            obj.put("captionName", caption.captionName);
            return obj;
        }

        /**
         * Missing string keys come back from optString as empty strings, never null, so a round
         * trip turns a null captionName into "".
         */
        public static Caption fromJson(JSONObject obj) throws JSONException {
            String url = obj.optString("url");
            String lang = obj.optString("lang");
            String label = obj.optString("label");
            boolean isDefault = obj.optBoolean("isDefault", false);
            String captionName = obj.optString("captionName");
            return new Caption(url, lang, label, isDefault, captionName);
        }
    }

    public PlayerConfig buildPlayerConfig(HashMap<String, Object> playerConfigOptions) throws JSONException {

        // A missing playerConfig or options object becomes an empty object, so every setting below
        // takes its default.
        JSONObject pcJson = json.optJSONObject("playerConfig");
        if (pcJson == null) {
            pcJson = new JSONObject();
        }

        JSONObject options = pcJson.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
        }

        // Caller entries overwrite meta options of the same name; for example, skipDuration 5 from
        // the caller beats 15 from the meta. When the meta has an options object, these writes
        // land in it and persist in this instance.
        if (playerConfigOptions != null) {
            for (Map.Entry<String, Object> entry : playerConfigOptions.entrySet()) {
                options.put(entry.getKey(), entry.getValue());
            }
        }

        PlayerConfig playerConfig = new PlayerConfig();
        playerConfig.setPrimaryColor(options.optString("primaryColor", "#FF4081"));
        playerConfig.setShowTimeText(options.optBoolean("showTimeText", true));
        playerConfig.setShowPlayPauseBtn(options.optBoolean("showPlayPauseBtn", true));
        playerConfig.setShowProgressBar(options.optBoolean("showProgressBar", true));
        playerConfig.setShowSpeedControl(options.optBoolean("showSpeedControl", true));
        playerConfig.setShowQualityControl(options.optBoolean("showQualityControl", true));
        playerConfig.setShowCaptionsControl(options.optBoolean("showCaptionsControl", true));
        playerConfig.setEnableCaptionSearch(options.optBoolean("enableCaptionSearch", true));
        playerConfig.setShowFullScreen(options.optBoolean("showFullScreen", true));
        playerConfig.setShowVolume(options.optBoolean("showVolume", true));
        playerConfig.setShowForward(options.optBoolean("showForward", true));
        playerConfig.setShowBackward(options.optBoolean("showBackward", true));
        playerConfig.setHideControlsOnPause(options.optBoolean("hideControlsOnPause", true));
        playerConfig.setEnableLockControls(options.optBoolean("enableLockControls", true));
        playerConfig.setEnableDoubleTapSkip(options.optBoolean("enableDoubleTapSkip", true));
        playerConfig.setEnableAutoResumeLocal(options.optBoolean("enableAutoResumeLocal", true));
        playerConfig.setConfirmBeforeAutoResume(options.optBoolean("confirmBeforeAutoResume", true));
        playerConfig.setEnableSaveOffline(options.optBoolean("enableSaveOffline", true));
        // optInt falls back to 10 for missing or non-numeric values; PlayerConfig later converts
        // this, so 10 becomes 10000 ms.
        playerConfig.setSkipDuration(options.optInt("skipDuration", 10));
        playerConfig.setShowReplayAtEnd(options.optBoolean("showReplayAtEnd", true));
        playerConfig.setShowScrubbingPreview(options.optBoolean("showScrubbingPreview", false));
        playerConfig.setShowChapters(options.optBoolean("showChapters", true));

        // the feedback entry is only added when the meta carries a player config object
        addCollapseSettings(playerConfig.getCollapseItems(), options, json.optJSONObject("playerConfig") == null);
        addChapters(playerConfig.getChapters());

        JSONArray playbackSpeedOptions = options.optJSONArray("playbackSpeedOptions");
        if (playbackSpeedOptions == null) {
            playbackSpeedOptions = new JSONArray();
        }

        ArrayList<Double> playbackSpeeds = new ArrayList();
        for (int i=0; i<playbackSpeedOptions.length(); i++) {
            // Each entry goes through toString and parseDouble, so 1.5 and "1.5" both work, and
            // [0.5, "1.25"] gives {0.5, 1.25}. A non-numeric entry throws NumberFormatException
            // out of this method.
            playbackSpeeds.add(Double.parseDouble(playbackSpeedOptions.get(i).toString()));
        }
        playerConfig.setPlaybackSpeeds(playbackSpeeds.toArray(new Double[0]));
        return playerConfig;
    }

    /**
     * Items from collapseInSettings come first in their given order, then "feedback" unless
     * hideFeedback is set, and "aboutPlayer" always comes last. For example, ["speed"] with
     * hideFeedback false gives speed, feedback, aboutPlayer.
     */
    public void addCollapseSettings(List<String> list, JSONObject options, boolean hideFeedback) throws JSONException {
        if (list == null) {
            return;
        }
        JSONArray collapseSettings = options.optJSONArray("collapseInSettings");
        if (collapseSettings != null) {
            for (int i = 0; i < collapseSettings.length(); i++) {
                list.add(collapseSettings.getString(i));
            }
        }
        if (!hideFeedback) {
            list.add("feedback");
        }
        list.add("aboutPlayer");
    }
}
