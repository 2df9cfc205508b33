/*
 * Holds the numeric ids of a stored manifest, poster, and audio and video tracks, and compares
 * them by value, including the array contents.
 */
package com.ralronia.aegis.core.db;

import java.util.Arrays;

public final class DmsIds {
    public final long manifestId;
    public final long posterId;
    public final long[] audioIds;
    public final long[] videoIds;

    // audioIds and videoIds are undergone a defensive copy while assignment
    public DmsIds(long manifestId, long posterId, long[] audioIds, long[] videoIds) {
        this.manifestId = manifestId;
        this.posterId = posterId;
        this.audioIds = Arrays.copyOf(audioIds, audioIds.length);
        this.videoIds = Arrays.copyOf(videoIds, videoIds.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        DmsIds other = (DmsIds) obj;

        if (this.manifestId != other.manifestId) {
            return false;
        }
        if (this.posterId != other.posterId) {
            return false;
        }
        // Arrays.equals compares element by element, so two instances built from equal arrays are
        // equal even though each holds its own copy.
        if (!Arrays.equals(this.audioIds, other.audioIds) || !Arrays.equals(this.videoIds, other.videoIds)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Each long folds its high and low halves the way Long.hashCode does. For manifestId 1,
        // posterId -1 and two empty arrays: 1 gives 1, -1 folds to 0 giving 31, and each empty
        // array adds a hash of 1, giving 962 and then 29823.
        hash = 31 * hash + ((int) (manifestId ^ (manifestId >>> 32)));
        hash = 31 * hash + ((int) (posterId ^ (posterId >>> 32)));
        hash = 31 * hash + Arrays.hashCode(audioIds);
        hash = 31 * hash + Arrays.hashCode(videoIds);

        return hash;
    }
}
