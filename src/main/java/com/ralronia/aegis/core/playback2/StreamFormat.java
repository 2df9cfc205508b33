package com.ralronia.aegis.core.playback2;

/**
 * Stream format of a prepared video.
 */
enum StreamFormat {
    /**
     * Each format carries a lowercase label; DASH gives "dash".
     */
    DASH("dash"),
    HLSE("hlse");

    private final String label;

    StreamFormat(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
