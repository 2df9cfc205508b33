/*
 * Reads a JSON document whose "dmsIds" entry holds another JSON object as text. It turns that
 * object's manifest, poster, audio and video ids into a DmsIds, using -1 or empty arrays for
 * anything missing.
 */
package com.ralronia.aegis.core.db;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmsIdsParser {
    private final String json;

    public DmsIdsParser(String json) {
        this.json = json;
    }

    public DmsIds parse() throws JSONException {
        final JSONObject jsonIdentifiers = new JSONObject(json);

        final JSONObject jsonDmsMeta;
        if (jsonIdentifiers.has("dmsIds")) {
            // The nested object is stored as a string, so it is parsed a second time. Without the
            // key, every field takes its default.
            jsonDmsMeta = new JSONObject(jsonIdentifiers.getString("dmsIds"));
        } else {
            jsonDmsMeta = new JSONObject();
        }

        final long manifestIdDms = jsonDmsMeta.optLong("manf", -1);

        final long[] posIdsDms = parseIdArray(jsonDmsMeta.optJSONArray("pos"));

        final long posIdDms;
        // Only the first poster id is kept, and no poster ids gives -1.
        if (posIdsDms.length == 0) {
            posIdDms = -1;
        } else {
            posIdDms = posIdsDms[0];
        }

        final long[] audioIdsDms = parseIdArray(jsonDmsMeta.optJSONArray("aud"));

        final long[] videoIdsDms = parseIdArray(jsonDmsMeta.optJSONArray("vid"));

        return new DmsIds(manifestIdDms, posIdDms, audioIdsDms, videoIdsDms);
    }

    private static long[] parseIdArray(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new long[0];
        } else {
            long[] ids = new long[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                // getLong accepts numbers and numeric strings and throws JSONException otherwise,
                // so one bad element fails the whole parse.
                ids[i] = jsonArray.getLong(i);
            }
            return ids;
        }
    }
}
