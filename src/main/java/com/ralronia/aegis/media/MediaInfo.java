package com.ralronia.aegis.media;

/**
 * Details of a media.
 */
public final class MediaInfo {

    /** MediaInfo type for streaming media */
    public static final int TYPE_STREAMING = 1;

    /** MediaInfo type for offline media */
    public static final int TYPE_OFFLINE = 2;

    /** Media info type for basic info */
    public static final int TYPE_INFO = 3;

    /** Type can be one of {@link #TYPE_STREAMING}, {@link #TYPE_OFFLINE}, {@link #TYPE_INFO} */
    public final int type;

    /** The identifier of the media */
    public final String mediaId;

    public final String title;

    public final String description;

    /** The duration of the media */
    public final long duration;

    /**
     * Initialize an instance of this class
     * @param type Type of media i.e. streaming, offline or info
     * @param mediaId The identifier of the media
     * @param title The title of the media
     * @param description The description of the media
     * @param duration the duration of the media
     */
    public MediaInfo(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || MediaInfo.class != o.getClass()) {
            return false;
        }

        MediaInfo mediaInfo = (MediaInfo) o;

        if (type != mediaInfo.type) return false;
        if (duration != mediaInfo.duration) return false;
        // Null-safe comparison: two null ids count as equal, and null never equals a non-null id.
        if (mediaId != null ? !mediaId.equals(mediaInfo.mediaId) : mediaInfo.mediaId != null) {
            return false;
        }
        if (title != null ? !title.equals(mediaInfo.title) : mediaInfo.title != null) {
            return false;
        }
        return description != null ? description.equals(mediaInfo.description) : mediaInfo.description == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hashes.
        int result = type;
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Folds the 64-bit duration into an int by XOR-ing its high and low halves, as
        // Long.hashCode does; 0x100000001 gives 1 ^ 1 = 0.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }
}
