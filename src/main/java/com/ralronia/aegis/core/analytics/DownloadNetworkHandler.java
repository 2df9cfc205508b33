package com.ralronia.aegis.core.analytics;

import java.net.HttpURLConnection;

/**
 * Marks requests as belonging to a download session with the Session-Type header.
 */
public class DownloadNetworkHandler extends NetworkHandler {

  @Override
  protected void configureConnection(HttpURLConnection conn) {
    // Runs before the body is written, so the header is sent with every PUT and POST.
    conn.setRequestProperty("Session-Type", "download");
  }
}
