package com.ralronia.aegis.media;

/**
 * Detail of a track corresponding to captions/ audio/ video
 */
public final class Track {

    /** Special track option which disables captions */
    public static final Track DISABLE_CAPTIONS = new Track(-1, Track.TYPE_CAPTIONS, -1, -1, -1,
            null, null);

    /** Special track option which sets adaptive video track */
    public static final Track SET_ADAPTIVE = new Track(-2, Track.TYPE_VIDEO, -1, -1, -1,
            null, null);

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_CAPTIONS = 3;

    public final int id;
    public final int type;

    /** Quality metric for a video track, or -1 for other types */
    public final int height;
    public final int width;

    /** Quality metric for audio and video tracks, or -1 for a caption track */
    public final int bitrate;

    /** Language identifier for audio and caption tracks, or null for a video track */
    public final String language;
    /** Label for caption tracks, or null for audio and video tracks */
    public final String label;

    /**
     * Initialize an instance of this class
     */
    public Track(int id, int type, int height, int width, int bitrate, String language, String label) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || Track.class != o.getClass()) {
            return false;
        }

        Track track = (Track) o;

        // All seven fields must match. The constants differ in id (-1 vs -2) and type, so they
        // never equal each other.
        if (id != track.id) return false;
        if (type != track.type) return false;
        if (bitrate != track.bitrate) return false;
        if (width != track.width) return false;
        if (height != track.height) return false;
        if (label != null ? !label.equals(track.label) : track.label != null) return false;
        return language != null ? language.equals(track.language) : track.language == null;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, which keeps hashCode consistent with it.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Identity checks, so only the two shared constants get these labels. A new Track with the
        // same fields is equals() to a constant but prints in the normal format.
        if (this == DISABLE_CAPTIONS) {
            return "Turn off captions";
        } else if (this == SET_ADAPTIVE) {
            return "Auto";
        }
        String typeStr;
        switch (type) {
            case TYPE_AUDIO:
                typeStr = "aud";
                break;
            case TYPE_VIDEO:
                typeStr = "vid";
                break;
            case TYPE_CAPTIONS:
                typeStr = "sub";
                break;
            // TYPE_UNKNOWN and any other unlisted type value land here.
            default:
                typeStr = "unknown";
        }
        return "[" + id + ": "
                + typeStr + ", "
                + language + ", "
                + width + " x " + height + ", "
                + bitrate / 1024 + "kbps]";
    }
}
