/*
 * Turns a parsed DASH manifest into a TrackBundle of downloadable tracks. Only the first period is
 * read, along with its first audio and first video adaptation set. Each representation becomes a
 * Track keyed by encoded period, set and representation indices, and its first base URL is stored
 * at the same position in a parallel path list. Missing periods, sets or representations, or
 * non-numeric ids, give TrackBundle.EMPTY instead of an exception.
 */
package com.ralronia.aegis.core.db;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Track;

import java.util.ArrayList;
import java.util.List;

public final class DashOptionsParser {

    public DashOptionsParser() {
    }

    public TrackBundle parse(Object obj) throws IllegalArgumentException {
        if (!(obj instanceof DashManifest)) {
            throw new IllegalArgumentException();
        }

        final DashManifest manifest = (DashManifest) obj;

        if (manifest.getPeriodCount() < 1) {
            return TrackBundle.EMPTY;
        }

        final Period period = manifest.getPeriod(0);
        int periodIdx;
        try {
            // A period id such as "2" gives index 2, and a missing or non-numeric id falls back to
            // 0.
            periodIdx = Integer.parseInt(period.id);
        } catch (NumberFormatException e) {
            periodIdx = 0;
            VdoUtils.logInfo("DashOptExt", Log.getStackTraceString(e));
        }

        // Each lookup gives -1 when the period has no set of that type, and both types must exist.
        final int audioSetIdx = period.getAdaptationSetIndex(C.TRACK_TYPE_AUDIO);
        final int videoSetIdx = period.getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);

        if (videoSetIdx == -1 || audioSetIdx == -1) {
            return TrackBundle.EMPTY;
        }

        final AdaptationSet audioSet = period.adaptationSets.get(audioSetIdx);
        final AdaptationSet videoSet = period.adaptationSets.get(videoSetIdx);

        if (audioSet.representations.isEmpty() || videoSet.representations.isEmpty()) {
            return TrackBundle.EMPTY;
        }

        List<Track> tracks = new ArrayList<>();
        List<String> trackPaths = new ArrayList<>();

        try {
            // Audio tracks are added before video tracks. With 2 audio and 3 video
            // representations, tracks holds audio at 0-1 and video at 2-4, and trackPaths matches
            // index for index.
            addRepresentations(tracks, trackPaths, audioSet, C.TRACK_TYPE_AUDIO, periodIdx);
            addRepresentations(tracks, trackPaths, videoSet, C.TRACK_TYPE_VIDEO, periodIdx);
        } catch (IllegalArgumentException e) {
            VdoUtils.logInfo("DashOptExt", Log.getStackTraceString(e));
            return TrackBundle.EMPTY;
        }

        Track[] trackArray = tracks.toArray(new Track[tracks.size()]);
        String[] trackPathArray = trackPaths.toArray(new String[trackPaths.size()]);

        return new TrackBundle(trackArray, trackPathArray);
    }

    // throws if the adaptation set has no id or a representation id is not numeric
    private static void addRepresentations(List<Track> tracks, List<String> trackPaths,
                                           AdaptationSet adaptationSet, int type, int period)
            throws IllegalArgumentException {
        // The long id is narrowed to int before it is encoded into each track key.
        final int set = (int) adaptationSet.id;
        if (set == -1) {
            throw new IllegalArgumentException();
        }

        int numRepresentations = adaptationSet.representations.size();
        for (int i = 0; i < numRepresentations; i++) {
            Format f = adaptationSet.representations.get(i).format;
            Track track = toTrack(
                    VdoUtils.encodeIndices(period, set, Integer.parseInt(f.id)),
                    VdoUtils.toIndex(type), f);
            // Only the first base URL is used, so each representation needs at least one.
            String path = adaptationSet.representations.get(i).baseUrls.get(0).url;
            tracks.add(track);
            trackPaths.add(path);
        }
    }

    private static Track toTrack(int key, int type, Format format) {
        return new Track(key, type,
                format.height, format.width,
                format.bitrate, format.language, format.label);
    }

}
