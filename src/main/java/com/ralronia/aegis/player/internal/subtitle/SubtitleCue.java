package com.ralronia.aegis.player.internal.subtitle;

/**
 * A caption cue: its text and the time it is shown from.
 */
public class SubtitleCue {

    private final long startTime;
    private final String text;

    public SubtitleCue(long startTime, String text) {
        this.startTime = startTime;
        this.text = text;
    }

    /**
     * @return start time of the cue in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }
}
