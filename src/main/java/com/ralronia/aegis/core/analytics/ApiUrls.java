package com.ralronia.aegis.core.analytics;

public final class ApiUrls {

  static String getBaseUrl() {
    String url = "https://stats.example/api/v2/";
    return url;
  }

  static String getUpdateUrl() {
    return getBaseUrl() + "update/";
  }
}
