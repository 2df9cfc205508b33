/*
 * Contract for sending session message bodies to a URL, with or without a SessionCallback, and for
 * closing the channel.
 */
package com.ralronia.aegis.core.analytics;

import java.io.IOException;

interface SessionChannel {
    void sendMessage(String url, String body) throws IOException;
    void sendMessageWithListener(String url, String body, AnalyticsFactory.SessionCallback callback) throws IOException;
    void close();
}
