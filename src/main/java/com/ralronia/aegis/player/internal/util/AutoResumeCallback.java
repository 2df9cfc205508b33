package com.ralronia.aegis.player.internal.util;

/**
 * Has a single method, so a lambda or method reference can implement it.
 */
public interface AutoResumeCallback {
    // autoresume video from start time
    void autoResumeVideo(long startTime);
}
