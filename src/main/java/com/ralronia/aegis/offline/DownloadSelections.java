package com.ralronia.aegis.offline;

/**
 * Holds download selections for a given media. Together with the information in DownloadOptions,
 * we can use the object to perform a download operation later.
 */
public final class DownloadSelections {

    public final DownloadOptions downloadOptions;
    /**
     * Stored as passed, with no copy and no range check against the tracks in downloadOptions.
     */
    public final int[] selectedTrackIndices;

    public DownloadSelections(DownloadOptions options, int[] selectedTrackIndices) {
        this.downloadOptions = options;
        this.selectedTrackIndices = selectedTrackIndices;
    }

}
