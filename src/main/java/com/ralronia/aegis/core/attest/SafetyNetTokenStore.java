/*
 * Process-wide singleton that keeps one token in app-private shared preferences under a fixed file
 * name and key. loadToken returns null when nothing is stored. saveToken and clearToken write with
 * apply, so the change shows in memory at once and reaches disk later.
 */
package com.ralronia.aegis.core.attest;

import android.content.Context;

public class SafetyNetTokenStore {
  private final static String PREF_FILE_NAME = "com_ralronia_aegis";
  private final static String PREF_KEY_RVK = "sn_rvk";

  private static SafetyNetTokenStore instance;

  public static synchronized SafetyNetTokenStore getInstance() {
    if (instance == null) {
      instance = new SafetyNetTokenStore();
    }
    return instance;
  }

  public String loadToken(Context context) {
    return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        .getString(PREF_KEY_RVK, null);
  }

  public void saveToken(Context context, String rvk) {
    context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        .edit().putString(PREF_KEY_RVK, rvk)
        .apply();
  }

  public void clearToken(Context context) {
    context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        .edit().remove(PREF_KEY_RVK)
        .apply();
  }
}
