/*
 * Static helpers shared across the player, grouped by task: the library version check, rule-based
 * filtering and URL rewriting, token and caption handling, view ids and the user agent, DRM
 * queries and license request encoding, and watermark parsing. Track ids pack three indices into
 * one int: group in bits 13 to 15, item in bits 5 to 12, and track in bits 0 to 4. packIndices and
 * encodeIndices build these ids, and the unpack and get methods read them back with the same
 * layout.
 */
package com.ralronia.aegis.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.NetworkTypeObserver;
import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.watermark.WatermarkSpec;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VdoUtils {

  /**
   * Reads ExoPlayerLibraryInfo.VERSION by reflection, so a missing class or field becomes the
   * version "none" instead of a linkage error.
   */
  public static void checkExoPlayerVersion() {
    final String expected = BuildConfig.EXOPLAYER_VERSION;
    String exoVersion;
    try {
      Class<?> exoLibInfoClass = Class.forName(
          "com.google.android.exoplayer2.ExoPlayerLibraryInfo");
      Field versionField = exoLibInfoClass.getField("VERSION");
      exoVersion = (String) versionField.get(null);
    } catch (ClassNotFoundException ee) {
      Log.e("VdoPlayer", ee.getClass().getSimpleName() + ": " + ee.getMessage());
      exoVersion = "none";
    } catch (NoSuchFieldException ee) {
      Log.e("VdoPlayer", ee.getClass().getSimpleName() + ": " + ee.getMessage());
      exoVersion = "none";
    } catch (IllegalAccessException ee) {
      Log.e("VdoPlayer", ee.getClass().getSimpleName() + ": " + ee.getMessage());
      exoVersion = "none";
    }
    // Exact string equality: any other version, including "none", throws a RuntimeException.
    if (!expected.equals(exoVersion)) {
      String error = "Unexpected ExoPlayer version. Expected " + expected + ", but found "
          + exoVersion;
      throw new RuntimeException(error);
    }
  }

  /**
   * Filters the available values by a list of rules. A rule "*" selects all available values,
   * a rule starting with "-" excludes the value following it, any other rule selects that value
   * if it is available.
   * @param available available values
   * @param rules selection rules
   * @return selected values, or the available values if there are no rules
   */
  public static String[] filterAllowed(String[] available, String[] rules) {
    // No rules means no restriction, and the same array instance is returned rather than a copy.
    if (rules.length == 0) {
      return available;
    }
    List<String> availableList = Arrays.asList(available);
    List<String> ruleList = Arrays.asList(rules);
    List<String> excluded = new ArrayList<>();
    List<String> selected = new ArrayList<>();
    boolean includeAll;
    // A "*" anywhere in the list selects every available value first, wherever it stands among the
    // rules.
    if (ruleList.contains("*")) {
      selected.addAll(availableList);
      includeAll = true;
    } else {
      includeAll = false;
    }
    // Example: available [a, b, c] with rules [*, -b] gives [a, c]; rules [c, x, -c] gives an
    // empty array, since x is not available and c is excluded.
    for (String rule : ruleList) {
      if (rule.startsWith("-")) {
        excluded.add(rule.substring(1));
        continue;
      }
      // With "*" present, named rules add nothing, because every available value is already
      // selected.
      if (!includeAll && availableList.contains(rule)) {
        selected.add(rule);
      }
    }
    // Exclusions beat selections whatever their order, and removeAll drops every copy of an
    // excluded value.
    selected.removeAll(excluded);
    return selected.toArray(new String[0]);
  }

  /**
   * The SDK's fixed urls are read through this: the system property "aegis.host" (scheme and
   * host, e.g. "http://127.0.0.1:8702"), when set, replaces the scheme and host of the url.
   */
  public static String resolveHost(String url) {
    String host = System.getProperty("aegis.host");
    if (host == null || host.isEmpty()) {
      return url;
    }
    int pathStart = url.indexOf('/', url.indexOf("://") + 3);
    return host + (pathStart < 0 ? "" : url.substring(pathStart));
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Extracts videoId from a base64 encoded otp (does not authenticate the token).
   *
   * @param otpBase64 base64-encoded otp string
   * @return videoId
   * @throws IllegalArgumentException when otpBase64 is not a valid string
   * @throws JSONException if otpBase64 does not contain a json string with a videoId key
   * @throws UnsupportedEncodingException present due to String API
   */
  public static String extractVideoId(String otpBase64) throws IllegalArgumentException,
      UnsupportedEncodingException, JSONException {
    if (otpBase64 == null || otpBase64.isEmpty()) {
      throw new IllegalArgumentException();
    }
    // Flag 0 is Base64.DEFAULT; malformed base64 makes decode throw IllegalArgumentException, as
    // the javadoc states.
    String jsonString = new String(Base64.decode(otpBase64, 0), "UTF-8");
    JSONObject jsonObject = new JSONObject(jsonString);
    return jsonObject.getString("videoId");
  }

  /**
   * Chooses the caption to use from the list. If a caption with {@link VideoMeta.Caption#isDefault}
   * set to true is present, it is returned. Otherwise a caption with same language as device
   * language is returned. Otherwise null.
   */
  public static VideoMeta.Caption selectTrack(List<VideoMeta.Caption> captions) {
    VideoMeta.Caption chosen = null;
    // search for the default caption
    for (VideoMeta.Caption tt : captions) {
      if (tt.isDefault) {
        chosen = tt;
        break;
      }
    }
    // if none, search by device language
    if (chosen == null) {
      // getLanguage gives a bare language code such as "en", and the match is exact, so a caption
      // lang of "en-US" would not match.
      String locale = java.util.Locale.getDefault().getLanguage();
      for (VideoMeta.Caption tt : captions) {
        if (tt.lang.equals(locale)) {
          chosen = tt;
          break;
        }
      }
    }
    return chosen;
  }

  /**
   * Generates view ids. Uses {@link android.view.View#generateViewId()} on api level 17 and
   * above, and an equivalent static counter on lower api levels.
   */
  public static class ViewIdGenerator {
    /**
     * Starts at 1 and is used only below API 17; it holds the next id to hand out.
     */
    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int nextId() {
      if (Build.VERSION.SDK_INT < 17) {
        // Compare-and-set loop: read, compute the next value, and retry if another thread changed
        // the counter meanwhile, so each caller gets a different id.
        for (;;) {
          final int result = counter.get();
          int newValue = result + 1;
          // Ids stay within 1 to 0x00FFFFFF; after 0x00FFFFFF the counter wraps to 1, never to 0.
          if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
          if (counter.compareAndSet(result, newValue)) {
            return result;
          }
        }
      } else {
        return View.generateViewId();
      }
    }
  }

  public static void logInfo(String tag, String msg) {
  }

  public static void logDebug(String tag, String msg) {
  }

  public static void logError(String tag, String msg) {
  }

  public static boolean isDebugBuild(Context context) {
    // A null context, or any failure to find the class or field, counts as a non-debug build.
    if (context == null) {
      return false;
    }
    try {
      final String pkgName = context.getPackageName();
      // Reads the DEBUG flag from the BuildConfig class in the app's package, so the answer
      // describes the host app rather than this library.
      Class<?> buildConfigClz = Class.forName(pkgName + ".BuildConfig");
      Field field = buildConfigClz.getField("DEBUG");
      return field.getBoolean(null);
    } catch (Exception ignored) {
      return false;
    }
  }

  public static String buildUserAgent(Context context, String appName) {
    // "?" stays in place when the context is null or the package lookup fails.
    String pkgName = "?";
    String pkgVersion = "?";
    if (context != null) {
      pkgName = context.getPackageName();
      try {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0 /* nothing */);
        pkgVersion = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException nnfe) {
        VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(nnfe));
      }
    }
    // Example with app name "Demo", package a.b at version 1.2 and Android 13: "Demo/a.b/1.2
    // (Linux; Android 13; Maker_Model)", then the SDK name and version; with no app name the
    // "Demo/" part is dropped.
    String deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
    String appNamePrefix = (appName != null && !appName.isEmpty()) ? appName + "/" : "";
    String version = pkgName + "/" + pkgVersion;
    return appNamePrefix + version + " (Linux; Android " + Build.VERSION.RELEASE
        + "; " + deviceModel + ") RalroNia_android_aegis/" + BuildConfig.VDO_VERSION_NAME;
  }

  static int packIndices(int groupIndex, int itemIndex, int trackIndex)
      throws IllegalArgumentException {
    // Only upper bounds are checked: group up to 7 (3 bits), item up to 255 (8 bits), track up to
    // 31 (5 bits).
    if (groupIndex > 7 || itemIndex > 255 || trackIndex > 31) {
      throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + itemIndex
          + ", " + trackIndex + "]");
    }
    // Example: (2, 3, 4) gives 2<<13 = 16384, plus 3<<5 = 96, plus 4, which is 16484; the id fits
    // in 16 bits.
    return (groupIndex << 13) | (itemIndex << 5) | trackIndex;
  }

  public static String stateName(final int state) {
    switch (state) {
      case Player.STATE_BUFFERING: {
        return "STATE_BUFFERING";
      }
      case Player.STATE_ENDED: {
        return "STATE_ENDED";
      }
      case Player.STATE_IDLE: {
        return "STATE_IDLE";
      }
      case Player.STATE_READY: {
        return "STATE_READY";
      }
      // Any other value, including a negative one, maps to "STATE_UNKNOWN".
      default: {
        return "STATE_UNKNOWN";
      }
    }
  }

  public static boolean equalsSafe(Object one, Object another) {
    // Two nulls count as equal; a null and a non-null never do.
    return (one == null) ? (another == null) : one.equals(another);
  }

  public static String truncate(String string, int length) {
    // Null input and a non-positive length return marker strings instead of throwing; a length
    // past the end returns the whole string, e.g. ("abcdef", 3) gives "abc" and ("ab", 9) gives
    // "ab".
    if (string == null) {
      return "NULLSTRING";
    }
    if (length <= 0) {
      return "INVALIDINDEX";
    }
    return string.substring(0, Math.min(string.length(), length));
  }

  /**
   * Converts trackType form ExoPlayer to a {@link Track} type
   * @param trackType track type defined by {@link com.google.android.exoplayer2.C}
   * @return track type index, or -1 for other track types
   */
  public static int toIndex(int trackType) {
    // Video, audio and text map to their Track constants; any other type, such as metadata, maps
    // to Track.TYPE_UNKNOWN.
    if (trackType != C.TRACK_TYPE_VIDEO) {
      return trackType != C.TRACK_TYPE_AUDIO ? (trackType != C.TRACK_TYPE_TEXT ? Track.TYPE_UNKNOWN : Track.TYPE_CAPTIONS)
          : Track.TYPE_AUDIO;
    } else {
      return Track.TYPE_VIDEO;
    }
  }

  public static Track buildTrack(int groupIdx, int itemIdx, int trackIdx, int trackType,
                                 Format format) {
    // Packing throws IllegalArgumentException when an index is too large, before any Track is
    // built.
    int id = VdoUtils.packIndices(groupIdx, itemIdx, trackIdx);
    int type = VdoUtils.toIndex(trackType);
    return new Track(id, type, format.height, format.width, format.bitrate, format.language,
        format.label);
  }

  public static String getNetworkTypeName(Context context) {
    // Reads the type from the shared ExoPlayer NetworkTypeObserver for this context.
    NetworkTypeObserver observer = NetworkTypeObserver.getInstance(context);
    switch (observer.getNetworkType()) {
      case C.NETWORK_TYPE_OFFLINE: {
        return "offline";
      }
      case C.NETWORK_TYPE_WIFI: {
        return "wifi";
      }
      case C.NETWORK_TYPE_2G: {
        return "2g";
      }
      case C.NETWORK_TYPE_3G: {
        return "3g";
      }
      case C.NETWORK_TYPE_4G: {
        return "4g";
      }
      case C.NETWORK_TYPE_CELLULAR_UNKNOWN: {
        return "cellular";
      }
      // Ethernet and other networks share the label "other", and both 5G variants share "5g".
      case C.NETWORK_TYPE_ETHERNET:
      case C.NETWORK_TYPE_OTHER: {
        return "other";
      }
      case C.NETWORK_TYPE_5G_SA:
      case C.NETWORK_TYPE_5G_NSA: {
        return "5g";
      }
      // Covers NETWORK_TYPE_UNKNOWN and any value not listed above.
      default: {
        return "unknown";
      }
    }
  }

  public static int unpackGroupIndex(int trackId) {
    // Masks the bits first, then shifts; for id 16484 (0x4064) this gives 0x4000 >> 13 = 2.
    final int MASK = 0x7 << 13;
    return (trackId & MASK) >> 13;
  }

  public static int unpackItemIndex(int trackId) {
    final int MASK = 0xFF << 5;
    // For 16484, (0x4064 & 0x1FE0) = 0x60, and 0x60 >> 5 = 3.
    return (trackId & MASK) >> 5;
  }

  public static int unpackTrackIndex(int trackId) {
    final int MASK = 0x1F;
    // For 16484, the low five bits give 4.
    return trackId & MASK;
  }

  public static int getItemIndex(int trackId) {
    // Shifts first, then masks, the reverse of the unpack methods; both give the same result for
    // every int because the masks are positive.
    return trackId >> 5 & 0xff;
  }

  public static int getGroupIndex(int trackId) {
    return trackId >> 13 & 7;
  }

  public static int getTrackIndex(int trackId) {
    return trackId & 0x1f;
  }

  /**
   * Encode track indices in 16 bits
   */
  public static int encodeIndices(int groupIndex, int itemIndex, int trackIndex)
      throws IllegalArgumentException {
    // Same bounds and bit layout as packIndices, so ids from either method decode with the unpack
    // and get methods.
    if (groupIndex > 7 || itemIndex > 255 || trackIndex > 31) {
      throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + itemIndex
          + ", " + trackIndex + "]");
    }
    return (groupIndex << 13) | (itemIndex << 5) | trackIndex;
  }

  public static String buildLicenseRequest(String tech, VdoInitParams vdoParams,
                                           String originUrl, String attStmt, byte[] drmRequest)
      throws JSONException, UnsupportedEncodingException {

    JSONObject sentObj = new JSONObject();
    // A signature takes precedence over an otp; with neither, IllegalArgumentException is thrown
    // before anything else is added.
    if (vdoParams.signature != null) {
      sentObj.put("signature", vdoParams.signature);
    } else if (vdoParams.otp != null) {
      sentObj.put("otp", vdoParams.otp);
    } else {
      throw new IllegalArgumentException();
    }
    sentObj.put("playbackInfo", vdoParams.playbackInfo);
    sentObj.put("tech", tech);
    // href is added only when the origin url is non-empty.
    if (originUrl != null && !originUrl.isEmpty()) {
      sentObj.put("href", originUrl);
    }
    // NO_WRAP keeps the encoded DRM challenge on one line inside the JSON string.
    sentObj.put("licenseRequest", Base64.encodeToString(drmRequest, Base64.NO_WRAP));
    if (attStmt != null) {
      sentObj.put("attestationStmt", attStmt);
    }
    // send it base64 encoded
    String sentObjString = Base64.encodeToString(sentObj.toString().getBytes("UTF-8"),
        Base64.NO_WRAP);

    // The JSON text is UTF-8 encoded and then base64 encoded without line breaks, so the request
    // is a single line.
    return sentObjString;
  }

  public static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
    // Gives a 16-byte digest; NoSuchAlgorithmException is thrown if no provider offers MD5.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(bytes);
    return digest.digest();
  }

  /**
   * Indexed by a 4-bit nibble, so it yields lowercase hex.
   */
  private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  public static String toHex(byte[] hash) {
    char[] hex = new char[2 * hash.length];
    for (int i = 0; i < hash.length; i++) {
      // Masking with 0xff stops negative bytes from sign-extending, e.g. (byte) -1 becomes 255,
      // which prints as "ff", and 0x0A prints as "0a".
      int v = hash[i] & 0xff;
      hex[2 * i] = HEX_DIGITS[v >>> 4];
      hex[2 * i + 1] = HEX_DIGITS[v & 0xf];
    }
    return new String(hex);
  }

  public static WatermarkSpec[] parseWatermarks(String wmInfo) throws JSONException {
    // A malformed outer array throws JSONException, but an error inside one element only skips
    // that element.
    JSONArray jArr = new JSONArray(wmInfo);
    List<WatermarkSpec> out = new ArrayList<>();
    for (int i = 0 ; i<jArr.length() ; i++) {
      try {
        JSONObject jWmObj = jArr.getJSONObject(i);
        // Only entries of type "rtext" become watermarks; all other types are skipped without
        // logging.
        if (jWmObj.getString("type").equals("rtext")) {
          final String text = jWmObj.getString("text");
          // "0x" is rewritten to "#", so "0xFF0000" becomes "#FF0000", which parseColor accepts.
          final String colorHex = (jWmObj.has("color") ? jWmObj.getString("color") : "#FFFFFF")
              .replace("0x", "#");
          int color;
          try {
            color = Color.parseColor(colorHex);
          } catch (IllegalArgumentException e) {
            VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(e));
            // An unparseable colour falls back to opaque white.
            color = 0xFFFFFFFF; // white
          }
          // Defaults for missing keys: alpha 1.0, size 0, interval 20000, skip 0, and empty x and
          // y.
          final double alpha = (jWmObj.has("alpha") ? jWmObj.getDouble("alpha") : 1.0);
          final int size = (jWmObj.has("size") ? jWmObj.getInt("size") : 0);
          final int visibleDuration = (jWmObj.has("interval") ? jWmObj.getInt("interval") : 20_000);
          final int hiddenDuration = (jWmObj.has("skip") ? jWmObj.getInt("skip") : 0);
          final String x = (jWmObj.has("x") ? jWmObj.getString("x") : "");
          final String y = (jWmObj.has("y") ? jWmObj.getString("y") : "");
          VdoUtils.logDebug("VdoUtils", String.format(Locale.US, "wm: %s, %d, %f, %d, %d, %d",
              text, color, alpha, size, visibleDuration, hiddenDuration));
          out.add(new WatermarkSpec(text, color, alpha, size, visibleDuration, hiddenDuration,
              x, y));
        }
      } catch (JSONException e) {
        VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(e));
      }
    }
    // Both branches return an array, which is empty when no entry parsed.
    if (out.size() > 0) {
      return out.toArray(new WatermarkSpec[0]);
    } else {
      return new WatermarkSpec[0];
    }
  }

  public static String replaceAuthToken(String url, String otp) throws IllegalArgumentException {
    // The url must end with ":authToken", but replace swaps every occurrence, e.g. "a/:authToken"
    // with otp "t" gives "a/t".
    if (url == null || otp == null || !url.endsWith(":authToken")) {
      throw new IllegalArgumentException();
    }
    return url.replace(":authToken", otp);
  }

  public static boolean isWidevineL1OrL3() {
    try {
      // Any failure, including a device without Widevine, yields false; release runs in finally
      // whichever way the level read ends.
      MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID); // throws UnsupportedSchemeException
      try {
        final String level = DrmProperties.getSecurityLevel(mediaDrm);
        // Compared without regard to case, so "l3" matches, while "L2" or an empty level gives
        // false.
        return ("L1".equalsIgnoreCase(level) || "L3".equalsIgnoreCase(level));
      } finally {
        mediaDrm.release();
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @throws IllegalStateException if SDK_INT < 18
   * @throws UnsupportedSchemeException if MediaDrm does not support widevine
   */
  public static JSONObject getDrmInfo() throws UnsupportedSchemeException {
    // MediaDrm exists only from API 18, so older devices get IllegalStateException instead of a
    // class lookup failure.
    if (Build.VERSION.SDK_INT >= 18) {
      return DrmProperties.readDrmProperties();
    } else {
      throw new IllegalStateException();
    }
  }

}
