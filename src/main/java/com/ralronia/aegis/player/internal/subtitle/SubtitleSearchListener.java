package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/**
 * Callback for a text search in the selected caption track.
 */
public interface SubtitleSearchListener {

    enum Error {
        CAPTION_NOT_SELECTED,
        UNABLE_TO_PARSE_CAPTION_FILE,
        INVALID_FILE_URL,
        NETWORK_ERROR
    }

    /**
     * Called with the cues whose text contains the query.
     */
    void onResult(List<SubtitleCue> searchResults);

    /**
     * Called if the search could not be made.
     */
    void onError(Error error);
}
