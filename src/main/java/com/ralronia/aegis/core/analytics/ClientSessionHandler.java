/*
 * Base for analytics sessions. The constructor builds one JSON payload holding the init time,
 * embed info, dimensions, referrer, viewer, device, SDK and any wrapper toolkit, and subclasses
 * implement the abstract callbacks that feed it. Device details come from DeviceInfo static
 * helpers. Toolkit details are read by reflection from a React Native or a Flutter bridge
 * BuildConfig class, tried in that order. A JSON failure during building aborts construction with
 * SessionException. The static buildPlaybackEvent helper packs one playback sample into a flat
 * JSON object with short keys.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralronia.aegis.BuildConfig;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientSessionHandler {

    /**
     * Wall-clock millis at construction; written into the payload as sessionInitTime and used as
     * the base for elapsedMillis.
     */
    protected final long initTime;
    /**
     * The reference is final but the contents are mutable, so subclasses can add keys such as
     * selectedTracks after construction.
     */
    protected final JSONObject sessionJson;

    /**
     * Null until a subclass assigns one; hasSessionId reports whether that has happened.
     */
    protected String sessionId;
    protected String mediaId;
    protected String tech;

    ClientSessionHandler(final Context context, final JSONObject embedInfo, final String mediaId,
                         final JSONObject dims, final String refUrl, final String viewerId)
            throws SessionException {
        this.mediaId = mediaId;
        initTime = System.currentTimeMillis();
        sessionJson = new JSONObject();

        try {
            // create implicit params
            sessionJson.put("sessionInitTime", initTime);
            sessionJson.put("embedInfo", embedInfo);

            // A media object with the bare id is added only when embedInfo has no playbackInfo
            // entry; otherwise the payload gets no media key.
            if (!embedInfo.has("playbackInfo")) {
                JSONObject media = new JSONObject().put("id", mediaId);
                sessionJson.put("media", media);
            }

            sessionJson.put("dimensions", dims);
            sessionJson.put("refUrl", refUrl);
            sessionJson.put("platform", DeviceInfo.getSdkName());
            sessionJson.put("tech", tech);
            sessionJson.put("viewer", viewerId);
            sessionJson.put("device", buildDeviceJson(context));
            sessionJson.put("sdk", buildSdkJson());
            // The toolkit key is left out entirely when no bridge class is found, rather than
            // written with a null value.
            final JSONObject toolkitJson = buildToolkitJson();
            if (toolkitJson != null) {
                sessionJson.put("toolkit", toolkitJson);
            }

            // populate subarrays
            sessionJson.put("beats", new JSONArray());
            sessionJson.put("events", new JSONArray());
            sessionJson.put("traces", new JSONArray());
        } catch (JSONException e) {
            // Only JSONException is caught here; it is wrapped in SessionException with the cause
            // kept, so callers get a checked failure instead of a half-built payload.
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
            throw new SessionException("err", e);
        }
    }

    /**
     * Device fields are nested under an android key, giving {"android": {...}}; apiLevel is the
     * running OS level, while sdkVersion is this library's version name.
     */
    private static JSONObject buildDeviceJson(Context context) throws JSONException {

        JSONObject json = new JSONObject();

        json.put("apiLevel", Build.VERSION.SDK_INT);
        json.put("sdkVersion", BuildConfig.VDO_VERSION_NAME);
        json.put("dev", DeviceInfo.device);
        json.put("man", DeviceInfo.manufacturer);
        json.put("model", DeviceInfo.model);
        json.put("brand", DeviceInfo.brand);
        json.put("prod", DeviceInfo.product);
        json.put("type", DeviceInfo.getDeviceType(context));
        json.put("primaryAbi", DeviceInfo.primaryAbi());
        json.put("secondaryAbi", DeviceInfo.secondaryAbi());
        json.put("isDebug", DeviceInfo.isDebugBuild(context));
        json.put("isSigned", DeviceInfo.isSigned(context));
        json.put("vendor", DeviceInfo.getInstallerName(context));

        return new JSONObject().put("android", json);
    }

    /**
     * Tries React Native first, then Flutter. Any failure, such as a missing class, a missing
     * field or a wrong type, is caught and the next platform is tried. Null means neither bridge
     * was found, and if both are present React Native wins.
     */
    private static ToolkitInfo detectToolkit() {
        try {
            return loadToolkitInfo(ToolkitInfo.Platform.REACT_NATIVE);
        } catch (Exception e) {
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
        }
        try {
            return loadToolkitInfo(ToolkitInfo.Platform.FLUTTER);
        } catch (Exception e) {
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
        }
        return null;
    }

    private static JSONObject buildSdkJson() throws JSONException {
        return new JSONObject()
                .put("name", "android")
                .put("version", BuildConfig.VDO_VERSION_NAME)
                .put("versionCode", BuildConfig.VDO_VERSION_CODE);
    }

    /**
     * Returns null when detectToolkit finds nothing, so the constructor omits the toolkit key.
     */
    private static JSONObject buildToolkitJson() throws JSONException {
        final ToolkitInfo info = detectToolkit();
        if (info == null) {
            return null;
        }
        return new JSONObject()
                .put("name", info.platform.name)
                .put("version", info.version)
                .put("versionCode", info.versionCode);
    }

    public abstract void onDrmInfo(JSONObject drmInfo);

    public abstract void onEvent(String event, String data);

    public abstract void onSecondWatched(int second);

    public abstract void onSessionEnd();

    public abstract void onBeat(String beat);

    public abstract void onEventWithData(JSONObject errorInfo, String event, String data);

    public abstract void onVideoInfo(String mediaId, String title, int duration, String[] techs);

    public abstract void onTags(String userId, String[] tags);

    public abstract void onTech(String tech);

    /**
     * Milliseconds since construction, cast from long to int; a span above Integer.MAX_VALUE
     * (about 24.8 days) wraps to a negative value.
     */
    public int elapsedMillis() {
        return (int) (System.currentTimeMillis() - initTime);
    }

    // check for a valid session id
    public boolean hasSessionId() {
        return sessionId != null;
    }

    /**
     * Each argument is stored under a key equal to its parameter name, in parameter order; nothing
     * is validated or converted, so callers pass values that are already computed.
     */
    public static JSONObject buildPlaybackEvent(int t, int pt, int bl, int st, int tp, int tc, double vo,
                                                boolean ib, boolean is, int bw, int fs, boolean isInView, boolean isWindowInFocus,
                                                boolean isVideoInFocus)
            throws JSONException {
        JSONObject playbackEvent = new JSONObject();
        playbackEvent.put("t", t);
        playbackEvent.put("pt", pt);
        playbackEvent.put("bl", bl);
        playbackEvent.put("st", st);
        playbackEvent.put("tp", tp);
        playbackEvent.put("tc", tc);
        playbackEvent.put("vo", vo);
        playbackEvent.put("ib", ib);
        playbackEvent.put("is", is);
        playbackEvent.put("bw", bw);
        playbackEvent.put("fs", fs);
        playbackEvent.put("isInView", isInView);
        playbackEvent.put("isWindowInFocus", isWindowInFocus);
        playbackEvent.put("isVideoInFocus", isVideoInFocus);
        return playbackEvent;
    }

    /**
     * Checked exception from session construction; the message is fixed and the wrapped cause
     * carries the detail.
     */
    public static class SessionException extends Exception {
        public SessionException(final String msg, final Throwable th) {
            super(msg, th);
        }
    }

    /**
     * Model for wrapper toolkit info
     */
    private static final class ToolkitInfo {
        final Platform platform;
        final String version;
        final int versionCode;

        ToolkitInfo(final Platform platform,
                    final String version,
                    final int versionCode) {
            this.platform = platform;
            this.version = version;
            this.versionCode = versionCode;
        }

        /**
         * Supported toolkits.
         */
        enum Platform {
            /**
             * Each constant pairs the name written to the payload with the fully qualified
             * BuildConfig class probed by reflection.
             */
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig");

            private final String name;
            private final String packageName;

            Platform(final String name, final String packageName) {
                this.name = name;
                this.packageName = packageName;
            }
        }
    }

    /**
     * Loads the class by name and reads two public static fields, passing null as the receiver.
     * ClassNotFoundException, NoSuchFieldException, ClassCastException, or a NullPointerException
     * from unboxing a null code all propagate to detectToolkit.
     */
    private static ToolkitInfo loadToolkitInfo(final ToolkitInfo.Platform platform) throws Exception {
        final Class<?> configClass = Class.forName(platform.packageName);
        final Field versionNameField = configClass.getField("VDO_VERSION_NAME");
        final Field versionCodeField = configClass.getField("VDO_VERSION_CODE");
        final String version = (String) versionNameField.get(null);
        final int versionCode = (Integer) versionCodeField.get(null);
        return new ToolkitInfo(platform, version, versionCode);
    }
}
