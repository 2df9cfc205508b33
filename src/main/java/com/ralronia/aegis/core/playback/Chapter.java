/*
 * Holds one chapter's title and its start time, the start time kept as the raw string;
 * VideoMeta.addChapters builds these.
 */
package com.ralronia.aegis.core.playback;

import java.io.Serializable;

public class Chapter implements Serializable {

    private String startTime;
    private String title;

    public Chapter(String title, String startTime) {
        this.title = title;
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }
}
