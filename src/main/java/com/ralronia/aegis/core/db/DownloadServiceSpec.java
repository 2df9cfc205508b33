package com.ralronia.aegis.core.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.exoplayer2.offline.Download;
import com.google.common.base.Charsets;
import com.ralronia.aegis.core.util.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered string entries describing one download, kept across JSON and Parcel round trips. All
 * keys start with "dss.".
 */
public final class DownloadServiceSpec implements Parcelable {
    public final List<SpecEntry> entries;

    public static final class SpecEntry {
        public final String key;
        public final String value;

        SpecEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The constructor adds eight fixed entries in order. build appends dss.pos to the same list
     * the spec then holds, so each further build adds another entry to it.
     */
    public static class Builder {
        private final ArrayList<SpecEntry> entries = new ArrayList<>();
        private final JSONObject posJson = new JSONObject();

        public Builder(String videoId, String path, String type, String meta,
                       String manifestPath, String licenseRequestUrl,
                       String licenseRequestTokenParams, String downloadOptionsJson) {
            this.entries.add(new SpecEntry("dss.mid", videoId));
            this.entries.add(new SpecEntry("dss.loc", path));
            this.entries.add(new SpecEntry("dss.type", type));
            this.entries.add(new SpecEntry("dss.meta", meta));
            this.entries.add(new SpecEntry("dss.manf", manifestPath));
            this.entries.add(new SpecEntry("dss.lic", licenseRequestUrl));
            this.entries.add(new SpecEntry("dss.lictokenparams", licenseRequestTokenParams));
            this.entries.add(new SpecEntry("dss.dlopts", downloadOptionsJson));
        }

        public Builder putPoster(int height, String posPath) throws JSONException {
            // Negative heights and null or empty paths are dropped silently. A repeated height
            // replaces the earlier path, and 720 is stored under "h_720".
            if (height >= 0 && !VdoUtils.isNullOrEmpty(posPath)) {
                posJson.put("h_" + String.valueOf(height), posPath);
            }
            return this;
        }

        public DownloadServiceSpec build() {
            final String posPathJson = posJson.toString();
            entries.add(new SpecEntry("dss.pos", posPathJson));

            return new DownloadServiceSpec(entries);
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so null entries are absent from the JSON
     * and fromJson then fails on getString. For duplicate keys the last one wins.
     */
    public String toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        for (SpecEntry entry : entries) {
            json.put(entry.key, entry.value);
        }

        return json.toString();
    }

    /**
     * Returns the first entry with this key, or null.
     */
    public String getValue(String dssKey) {
        for (SpecEntry entry : entries) {
            if (entry.key.equals(dssKey)) {
                return entry.value;
            }
        }
        return null;
    }

    private DownloadServiceSpec(List<SpecEntry> entries) {
        this.entries = entries;
    }

    private DownloadServiceSpec(Parcel in) {
        // Read order must mirror writeToParcel: the count, then key and value for each entry.
        final int entriesCount = in.readInt();
        entries = new ArrayList<>();
        for (int i = 0; i < entriesCount; i++) {
            final String key = in.readString();
            final String val = in.readString();
            entries.add(new SpecEntry(key, val));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entries.size());
        for (SpecEntry entry : entries) {
            dest.writeString(entry.key);
            dest.writeString(entry.value);
        }
    }

    public static final Creator<DownloadServiceSpec> CREATOR = new Creator<DownloadServiceSpec>() {
        @Override
        public DownloadServiceSpec createFromParcel(Parcel in) {
            return new DownloadServiceSpec(in);
        }

        @Override
        public DownloadServiceSpec[] newArray(int size) {
            return new DownloadServiceSpec[size];
        }
    };


    public static DownloadServiceSpec fromJson(String json) throws JSONException, NumberFormatException {
        final JSONObject jsonObject = new JSONObject(json);

        final String mediaId = jsonObject.getString("dss.mid");
        final String loc = jsonObject.getString("dss.loc");
        final String type = jsonObject.getString("dss.type");
        final String meta = jsonObject.getString("dss.meta");
        final String manf = jsonObject.getString("dss.manf");
        final String lic = jsonObject.getString("dss.lic");
        final String lictokenparams = jsonObject.getString("dss.lictokenparams");
        final String dlopts = jsonObject.getString("dss.dlopts");
        final String posJson = jsonObject.getString("dss.pos");

        final Builder builder = new Builder(mediaId, loc, type, meta, manf, lic, lictokenparams, dlopts);
        final JSONObject posJsonObject = new JSONObject(posJson);
        final Iterator<String> iterator = posJsonObject.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // A key without an underscore throws ArrayIndexOutOfBoundsException, and a non-numeric
            // height throws NumberFormatException.
            final int height = Integer.parseInt(key.split("_")[1]);
            final String value = posJsonObject.getString(key);
            builder.putPoster(height, value);
        }

        return builder.build();
    }

    public static DownloadServiceSpec fromDownload(Download download) {
        JSONObject jsonObject = null;
        try {
            // The request data is JSON whose "dlspec" field holds this spec as a JSON string.
            jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
        }

        String dlspec = null;
        if (jsonObject != null) {
            try {
                dlspec = jsonObject.getString("dlspec");
            } catch (JSONException e) {
                VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
            }
        }

        // Every JSON failure is logged and yields null. A NumberFormatException from the poster
        // keys is not caught here.
        try {
            return dlspec == null ? null : DownloadServiceSpec.fromJson(dlspec);
        } catch (JSONException e) {
            VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
        }
        return null;
    }
}
