/*
 * Reports whether adb is on by reading the global setting through the content resolver; a missing
 * setting reads as 0, meaning off.
 */
package com.ralronia.aegis.core.adb;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/** Utility class to help with detection of adb */
@SuppressWarnings("WeakerAccess")
public final class AdbUtils {

  public static boolean isAdbEnabled(Context context) {
    ContentResolver cr = context.getContentResolver();
    int adbEnabled = Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0);
    return adbEnabled != 0;
  }
}
