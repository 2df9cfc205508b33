package com.ralronia.aegis.core.analytics;

import java.io.IOException;

interface SessionChannel {
    void sendMessage(String messagebody, String type) throws IOException;
    void sendMessageWithListener(String messagebody, String type, AnalyticsFactory.SessionCallback channellistener) throws IOException;
    void close();
}
