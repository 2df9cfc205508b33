package com.ralronia.aegis.core.db;

import android.net.Uri;

import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSpecReader {

    private final DownloadServiceSpec spec;
    private final String mediaId;

    public DownloadSpecReader(DownloadServiceSpec spec, String mediaId) {
        this.spec = spec;
        this.mediaId = mediaId;
    }

    private String largestPosterUrl() throws JSONException {
        // Poster info is optional: an absent or empty value means there is no poster.
        final String posInfo = spec.getValue("dss.pos");

        if (VdoUtils.isNullOrEmpty(posInfo)) {
            return null;
        }
        final JSONObject json = new JSONObject(posInfo);

        int maxHeight = -1;
        String maxHeightKey = null;
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Each key must carry a height after its first underscore, as in "pos_720". A key
            // without one throws an unchecked exception that escapes as is.
            final int height = Integer.parseInt(key.split("_")[1]);
            // The test is strictly greater, so among equal heights the first key seen wins. Keys
            // "p_240" and "p_720" select the URL stored under "p_720".
            if (height > maxHeight) {
                maxHeight = height;
                maxHeightKey = key;
            }
        }

        if (maxHeightKey != null) {
            return json.getString(maxHeightKey);
        } else {
            return null;
        }
    }

    private int[] getTrackIds() throws JSONException {
        final String dlOpts = spec.getValue("dss.dlopts");
        if (VdoUtils.isNullOrEmpty(dlOpts)) {
            // Missing options are reported as JSONException, so callers see one failure type for
            // both absent and malformed options.
            throw new JSONException("empty options");
        }
        final JSONObject jsonObject = new JSONObject(dlOpts);
        final JSONArray idJsonArray = jsonObject.getJSONArray("tids");
        final int[] ids = new int[idJsonArray.length()];
        for (int i = 0; i < idJsonArray.length(); i++) {
            ids[i] = idJsonArray.getInt(i);
        }
        return ids;
    }

    public DownloadParams toDownloadRequest() throws JSONException {
        final String type = spec.getValue("dss.type");
        final String path = spec.getValue("dss.loc");
        final String manifestPath = spec.getValue("dss.manf");
        final String licenseRequestUrl = spec.getValue("dss.lic");
        final String licenseRequestTokenParams = spec.getValue("dss.lictokenparams");
        final String metaData = spec.getValue("dss.meta");
        // For a manifest path ending in "/v/manifest.mpd", this gives "manifest.mpd" and the
        // original copy name "manifest.mpd.ori".
        final String manifestFileName = Uri.parse(manifestPath).getLastPathSegment();
        final String orgManifestPath = manifestFileName + ".ori";

        final VideoMeta videoMeta = new VideoMeta(metaData);
        final String title = videoMeta.getTitle();
        final String description = videoMeta.getDescription();
        final long duration = videoMeta.getDurationMillis();

        final MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, mediaId, title, description, duration);

        // getTrackIds and getTrackList each parse "dss.dlopts" again, and a missing "tids", "aud"
        // or "vid" array throws JSONException.
        final int[] trackIds = getTrackIds();
        final ArrayList<String> audioUrls = getTrackList("aud");
        final ArrayList<String> videoUrls = getTrackList("vid");
        final String posterUrl = largestPosterUrl();
        // Stays null when no poster was found.
        final String posterFile = posterUrl != null ? Uri.parse(posterUrl).getLastPathSegment() : null;
        return new DownloadParams(mediaId, type, metaData, manifestPath, licenseRequestUrl,
                licenseRequestTokenParams, audioUrls, videoUrls, posterUrl, path,
                posterFile, manifestFileName, orgManifestPath, mediaInfo, trackIds);
    }

    private ArrayList<String> getTrackList(String key) throws JSONException {
        final String dlOpts = spec.getValue("dss.dlopts");
        if (VdoUtils.isNullOrEmpty(dlOpts)) {
            throw new JSONException("empty options");
        }
        JSONObject jsonObject = new JSONObject(dlOpts);
        JSONArray jsonArray = jsonObject.getJSONArray(key);
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i< jsonArray.length(); i++) {
            arrayList.add(jsonArray.getString(i));
        }
        return arrayList;
    }

}
