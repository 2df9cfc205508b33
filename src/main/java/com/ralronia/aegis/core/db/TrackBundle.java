/*
 * Pairs an array of Track objects with an array of URL strings; EMPTY holds two zero-length
 * arrays.
 */
package com.ralronia.aegis.core.db;

import com.ralronia.aegis.media.Track;

public final class TrackBundle {

    public static final TrackBundle EMPTY = new TrackBundle(new Track[] {}, new String[] {});

    public final String[] trackUrls;
    public final Track[] tracks;

    TrackBundle(Track[] tracks, String[] trackUrls) {
        this.tracks = tracks;
        this.trackUrls = trackUrls;
    }
}
