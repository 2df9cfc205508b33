package com.ralronia.aegis.core.analytics;

import com.ralronia.aegis.core.util.VdoUtils;

public final class ApiUrls {

  static String getBaseUrl() {
    String url = VdoUtils.resolveHost("https://stats.example/api/v2/");
    return url;
  }

  static String getUpdateUrl() {
    return getBaseUrl() + "update/";
  }
}
