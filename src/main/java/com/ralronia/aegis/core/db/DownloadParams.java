/*
 * Holds every setting of one download as public final fields and gives the holder value semantics:
 * equals and hashCode cover all fifteen fields in the same order, so two instances built from
 * equal values compare equal and hash alike. The two track lists and the index array are stored as
 * passed, not copied. ProgressUpdater reads mediaId, directory, fileName, manifestFile, mediaFile,
 * thumbnailUrl, mediaInfo and trackIndices from it while polling a download.
 */
package com.ralronia.aegis.core.db;

import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;

public final class DownloadParams {

    public final MediaInfo mediaInfo;
    /**
     * mediaId and type are dereferenced directly in equals and hashCode, so both must be non-null;
     * every other string field may be null.
     */
    public final String mediaId, type, meta, localeCode, mediaUrl, licenseUrl;
    public final String manifestFile, mediaFile, fileName;
    public final String thumbnailUrl;
    public final String directory;
    /**
     * Both lists must be non-null for equals and hashCode; since only the reference is final,
     * changing a list's contents after construction changes this instance's hash.
     */
    public final ArrayList<String> audioTracks, videoTracks;
    /**
     * Compared and hashed by content through Arrays, so two distinct arrays with equal elements
     * give equal params; null is accepted and hashes to 0.
     */
    public final int[] trackIndices;

    public DownloadParams(String mediaId,
                          String type,
                          String meta,
                          String localeCode,
                          String mediaUrl,
                          String licenseUrl,
                          ArrayList<String> audioTracks,
                          ArrayList<String> videoTracks,
                          String thumbnailUrl,
                          String directory,
                          String fileName,
                          String mediaFile,
                          String manifestFile,
                          MediaInfo mediaInfo,
                          int[] trackIndices) {
        this.mediaId = mediaId;
        this.type = type;
        this.meta = meta;
        this.localeCode = localeCode;
        this.mediaUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
        this.audioTracks = audioTracks;
        this.videoTracks = videoTracks;
        this.thumbnailUrl = thumbnailUrl;
        this.directory = directory;
        this.fileName = fileName;
        this.mediaFile = mediaFile;
        this.manifestFile = manifestFile;
        this.mediaInfo = mediaInfo;
        this.trackIndices = trackIndices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so this class check accepts exactly what an instanceof test would.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadParams params = (DownloadParams) o;

        if (!mediaId.equals(params.mediaId)) return false;
        if (!type.equals(params.type)) return false;
        // Null-safe comparison used for each optional field: equal when both sides are null or
        // both are non-null and String.equals holds; a null on only one side makes the objects
        // unequal.
        if (meta != null ? !meta.equals(params.meta) : params.meta != null) return false;
        if (localeCode != null ? !localeCode.equals(params.localeCode) : params.localeCode != null) return false;
        if (mediaUrl != null ? !mediaUrl.equals(params.mediaUrl) : params.mediaUrl != null) return false;
        if (licenseUrl != null ? !licenseUrl.equals(params.licenseUrl) : params.licenseUrl != null)
            return false;
        if (!audioTracks.equals(params.audioTracks)) return false;
        if (!videoTracks.equals(params.videoTracks)) return false;
        if (thumbnailUrl != null ? !thumbnailUrl.equals(params.thumbnailUrl) : params.thumbnailUrl != null)
            return false;
        if (directory != null ? !directory.equals(params.directory) : params.directory != null)
            return false;
        if (fileName != null ? !fileName.equals(params.fileName) : params.fileName != null)
            return false;
        if (mediaFile != null ? !mediaFile.equals(params.mediaFile) : params.mediaFile != null)
            return false;
        if (manifestFile != null ? !manifestFile.equals(params.manifestFile) : params.manifestFile != null)
            return false;
        if (mediaInfo != null ? !mediaInfo.equals(params.mediaInfo) : params.mediaInfo != null)
            return false;
        // Element-by-element comparison, so {0, 2} matches {0, 2} but not {2, 0}.
        return Arrays.equals(trackIndices, params.trackIndices);

    }

    @Override
    public int hashCode() {
        // Folds the fields in equals order, multiplying the running value by 31 before adding each
        // next hash and using 0 for a null; with mediaId hashing to 5 and type to 7, the first two
        // steps give 5 and then 31*5+7=162, and int overflow simply wraps.
        int result = mediaId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (localeCode != null ? localeCode.hashCode() : 0);
        result = 31 * result + (mediaUrl != null ? mediaUrl.hashCode() : 0);
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + videoTracks.hashCode();
        result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (mediaFile != null ? mediaFile.hashCode() : 0);
        result = 31 * result + (manifestFile != null ? manifestFile.hashCode() : 0);
        result = 31 * result + (mediaInfo != null ? mediaInfo.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(trackIndices);
        return result;
    }
}
