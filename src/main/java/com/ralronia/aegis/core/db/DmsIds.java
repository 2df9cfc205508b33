package com.ralronia.aegis.core.db;

import java.util.Arrays;

public final class DmsIds {
    public final long manufacturerId;
    public final long firstPosition;
    public final long[] audioIds;
    public final long[] videoIds;

    // audioIds and videoIds are undergone a defensive copy while assignment
    public DmsIds(long manufacturerId, long firstPosition, long[] audioIds, long[] videoIds) {
        this.manufacturerId = manufacturerId;
        this.firstPosition = firstPosition;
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

        if (this.manufacturerId != other.manufacturerId) {
            return false;
        }
        if (this.firstPosition != other.firstPosition) {
            return false;
        }
        if (!Arrays.equals(this.audioIds, other.audioIds) || !Arrays.equals(this.videoIds, other.videoIds)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + ((int) (manufacturerId ^ (manufacturerId >>> 32)));
        hash = 31 * hash + ((int) (firstPosition ^ (firstPosition >>> 32)));
        hash = 31 * hash + Arrays.hashCode(audioIds);
        hash = 31 * hash + Arrays.hashCode(videoIds);

        return hash;
    }
}
