/*
 * Static helpers that read device and app facts for the session payload, mostly returning a fixed
 * placeholder or default instead of throwing. Build string fields are read once and passed through
 * nullToPlaceholder, so null becomes NULLSTR and empty becomes EMPTYSTR. ABI values are cut to at
 * most 20 characters by truncate.
 */
package com.ralronia.aegis.core.analytics;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

final class DeviceInfo {
    /**
     * Evaluated once when the class loads, so each value stays fixed for the life of the process.
     */
    public static final String manufacturer = nullToPlaceholder(Build.MANUFACTURER);
    public static final String brand = nullToPlaceholder(Build.BRAND);
    public static final String model = nullToPlaceholder(Build.MODEL);
    public static final String device = nullToPlaceholder(Build.DEVICE);
    public static final String product = nullToPlaceholder(Build.PRODUCT);

    /**
     * On API levels above 21 this reads the first entry of SUPPORTED_ABIS, otherwise the legacy
     * CPU_ABI; any exception leaves null, which truncate turns into NULLSTR.
     */
    static String primaryAbi() {
        String primaryAbi = null;
        try {
            primaryAbi = (Build.VERSION.SDK_INT > 21)
                    ? Build.SUPPORTED_ABIS[0]
                    : Build.CPU_ABI;
        } catch (Exception e) {
            // do nothing
        }
        return truncate(primaryAbi, 20);
    }

    /**
     * Index 1 of SUPPORTED_ABIS throws when the device lists only one ABI; the exception is caught
     * and the result becomes NULLSTR.
     */
    static String secondaryAbi() {
        String secondaryAbi = null;
        try {
            secondaryAbi = (Build.VERSION.SDK_INT > 21)
                    ? Build.SUPPORTED_ABIS[1]
                    : Build.CPU_ABI2;
        } catch (Exception e) {
            // do nothing
        }
        return truncate(secondaryAbi, 20);
    }

    /**
     * Reads the app's own BuildConfig.DEBUG by reflection from packageName.BuildConfig; a null
     * context or any failure, such as no class under that name, reports true.
     */
    static boolean isDebugBuild(final Context context) {
        boolean isDebug;
        if (context == null) {
            isDebug = true;
        } else {
            try {
                String packageName = context.getPackageName();
                String buildConfigClassName = packageName + ".BuildConfig";
                Class<?> localBuildConfigClass = Class.forName(buildConfigClassName);
                Field d = localBuildConfigClass.getField("DEBUG");
                isDebug = d.getBoolean(null);
            } catch (Exception e) {
                isDebug = true;
            }
        }
        return isDebug;
    }

    /**
     * Needs a non-null context; getDeviceType passes its context straight through, so a null
     * context fails here instead of falling back to a default.
     */
    private static boolean isTelevision(final Context context) {
        final UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Returns true only when FLAG_DEBUGGABLE is clear in the application flags; a null context
     * returns false.
     */
    static boolean isSigned(final Context context) {
        if (context == null) {
            return false;
        }
        final int flags = context.getApplicationInfo().flags;
        final int debugModeMask = ApplicationInfo.FLAG_DEBUGGABLE;
        final boolean isDebug = (flags & debugModeMask) != 0;
        return !isDebug;
    }

    static String getDeviceType(final Context context) {
        return isTelevision(context) ? "television" : "mobile";
    }

    /**
     * Example: null gives NULLSTR, an empty string gives EMPTYSTR, and any other value comes back
     * unchanged.
     */
    private static String nullToPlaceholder(String maybeNullStr) {
        if (maybeNullStr == null) {
            maybeNullStr = "NULLSTR";
        } else if (maybeNullStr.isEmpty()) {
            maybeNullStr = "EMPTYSTR";
        }
        return maybeNullStr;
    }


    /**
     * Puts the physical display size in pixels from getRealSize under screen.height and
     * screen.width; if anything throws, an empty object is returned.
     */
    static JSONObject getScreenInfo(final Context context) {
        JSONObject screenInfo = new JSONObject();

        try {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);

            JSONObject screen = new JSONObject();
            screen
                    .put("height", size.y)
                    .put("width", size.x);
            screenInfo.put("screen", screen);
        } catch (Exception e) {

        }

        return screenInfo;
    }

    /**
     * Defaults to NA when the lookup throws; when the package manager reports no installer, the
     * null becomes NULLSTR.
     */
    static String getInstallerName(final Context context) {
        String installerName = "NA";
        try {
            final String applicationId = context.getPackageName();
            final PackageManager pmgr = context.getPackageManager();
            installerName = nullToPlaceholder(pmgr.getInstallerPackageName(applicationId));
        } catch (Exception e) {
            // nothing
        }
        return installerName;
    }

    /**
     * With maxLen 20, arm64-v8a (9 chars) comes back whole and a 25-char string keeps its first
     * 20; null gives NULLSTR, and a maxLen of zero or less gives INVALIDINDEX.
     */
    private static String truncate(String str, int maxLen) {
        if (str == null) {
            return "NULLSTR";
        } else if (maxLen <= 0) {
            return "INVALIDINDEX";
        } else {
            int len = Math.min(str.length(), maxLen);
            return str.substring(0, len);
        }
    }

    static String getSdkName() {
        return "ralronia";
    }

    // logging is disabled; these are no-ops
    public static void logInfo(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }

}
