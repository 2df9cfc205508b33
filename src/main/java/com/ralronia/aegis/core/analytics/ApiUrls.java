/*
 * Builds the stats base URL via VdoUtils and the update URL that session ids extend.
 */
package com.ralronia.aegis.core.analytics;

import com.ralronia.aegis.core.util.VdoUtils;

public final class ApiUrls {

  static String getBaseUrl() {
    return VdoUtils.resolveHost("https://stats.example/api/v2/");
  }

  static String getUpdateUrl() {
    return getBaseUrl() + "update/";
  }
}
