package com.ralronia.aegis.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.core.database.DatabaseHelper;
import com.ralronia.aegis.core.playback.VideoMeta;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for database operations.
 */


public class DbAdapter {

    private static final String TAG = "DbAdapter";
    private final DatabaseHelper dbHelper;
    private static DbAdapter instance;

    private DbAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Holds the application context so the singleton does not keep an activity alive. The context
     * passed on later calls is ignored.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (instance == null)
            instance = new DbAdapter(context.getApplicationContext());
        return instance;
    }

    ////////// Offline Media Table

    public boolean insertOfflineVdo(String mediaId, String filePath, String title, String description,
                                    String dlSpec, long durationMillis) throws SQLiteException {
        deleteOfflineVdo(mediaId);
        String lastModTime = String.valueOf(System.currentTimeMillis());
        ContentValues cv = new ContentValues();
        cv.put("mediaId", mediaId);
        cv.put("filePath", filePath);
        cv.put("mtype", "dash");
        // posters and dlIdentifiers start as "{}" rather than null. addPoster refuses to add to a
        // null or empty posters value, and the setDms* methods merge into dlIdentifiers.
        cv.put("posters", "{}");
        cv.put("title", title);
        cv.put("description", description);
        cv.put("durationMs", durationMillis);
        cv.put("cancelled", 0);
        cv.put("deleted", 0);
        cv.put("downloadStatus", 0);
        cv.put("dlspec", dlSpec);
        cv.put("dlIdentifiers", "{}");
        cv.put("status", VdoDownloadManager.STATUS_DOWNLOADING);
        cv.put("reason", -1);
        cv.put("error", "{}");
        cv.put("totalSize", -1L);
        cv.put("bytesDownloaded", 0L);
        cv.put("downloadPercent", 0);
        // Stored as decimal millis text. getDownloadStatuses reads it back with parseLongOrZero.
        cv.put("lastModTime", lastModTime);

        return insert("offline_vdos", null, cv);
    }

    /**
     * delete the offline media entry from database.
     * does not delete any downloaded files.
     *
     * @param mediaId the media id of the offline media to delete
     * @throws SQLiteException
     */
    public void deleteOfflineVdo(String mediaId) throws SQLiteException {
        delete("offline_vdos", "mediaId = ?", new String[] {mediaId});
    }

    /**
     * deletes the mediaId -> session id entry for this media.
     *
     * @param mediaId the mediaId for which to delete entry
     */
    public void deleteSession(String mediaId) throws SQLiteException {
        delete("sessions", "mediaId = ?", new String[] {mediaId});
    }

    /**
     * updates the state of the specified offline media as marked for deletion.
     *
     * @param mediaId the media id of the offline media to mark
     * @return whether successfully marked
     * @throws SQLiteException
     */
    public boolean markDeleted(String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * sets the status of the specified offline media to 5.
     *
     * @param mediaId the media id of the offline media
     * @return whether update successful
     * @throws SQLiteException
     */
    public boolean markCompleted(String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("status", VdoDownloadManager.STATUS_COMPLETED);
        if (!update(cv, "offline_vdos", mediaId)) {
            VdoUtils.logInfo(TAG, "mark fail");
            return false;
        }
        return true;
    }

    /**
     * checks whether offline media is in cancelled/ deleted state.
     *
     * @param mediaId the media id of the offline media
     * @return true if offline media is in cancelled/ deleted state, false otherwise
     * @throws SQLiteException
     */
    public boolean isOfflineCancelledOrDeleted(String mediaId) throws SQLiteException {
        return isCancelledOrDeleted(mediaId, "offline_vdos");
    }

    /**
     * checks whether media in download queue is in cancelled/ deleted state.
     *
     * @param mediaId the media id for a {@link DownloadServiceSpec}
     * @return true if media is in cancelled/ deleted state, false otherwise
     * @throws SQLiteException
     */
    public boolean isQueuedCancelledOrDeleted(String mediaId) throws SQLiteException {
        return isCancelledOrDeleted(mediaId, "vdo_queue");
    }

    /**
     * A missing row counts as neither cancelled nor deleted. Any non-zero flag counts as set.
     */
    private synchronized boolean isCancelledOrDeleted(String mediaId, String tableName) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"mediaId", "cancelled", "deleted"};
        Cursor cursor = db.query(tableName, columns, "mediaId = ?",
                new String[]{mediaId}, null, null, null);
        boolean isCancelledOrDeleted = false;
        try {
            if (cursor.moveToFirst()) {
                int cancelled = cursor.getInt(cursor.getColumnIndexOrThrow("cancelled"));
                int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
                if (cancelled != 0 || deleted != 0)
                    isCancelledOrDeleted = true;
            } else {
                VdoUtils.logInfo(TAG, "no rows found");
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isCancelledOrDeleted;
    }

    /**
     * @param mediaId offline media id
     * @return true if key id exists, false otherwise
     * @throws SQLiteException
     */
    public boolean hasKeyId(String mediaId) throws SQLiteException {
        String keyId = queryString(new QueryArgs("offline_vdos", "keyId",
                "mediaId = ?", new String[] {mediaId}, null, null, null));
        return keyId != null && !keyId.isEmpty();
    }

    /**
     * get path to offline VDO manifest file
     *
     * @param mediaId the offline media's media id
     * @return path to the media manifest if present, null otherwise
     * @throws SQLiteException
     */
    public synchronized String getManifestPath(String mediaId) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"mediaId", "filePath", "manifest"};
        Cursor cursor = db.query("offline_vdos", columns, "mediaId = ?",
                new String[]{mediaId}, null, null, null);
        String manifestPath = null;
        try {
            if (cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));
                if (!VdoUtils.isNullOrEmpty(filePath) && !VdoUtils.isNullOrEmpty(fileName))
                    manifestPath = filePath + File.separator + fileName;
            } else {
                VdoUtils.logInfo(TAG, "no rows");
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return manifestPath;
    }

    /**
     * get path for any file for given offline media
     *
     * @param mediaId offline media id
     * @return path to stored file
     * @throws SQLiteException
     */
    public String getFilePath(String mediaId) throws SQLiteException {
        String path = queryString(new QueryArgs("offline_vdos",
                "filePath", "mediaId = ?", new String[] {mediaId}, null, null, null));
        if (VdoUtils.isNullOrEmpty(path))
            path = null;
        return path;
    }

    /**
     * returns total size of the downloaded media in bytes
     *
     * @param mediaId media id of offline media
     * @return total byte size
     * @throws SQLiteException
     */
    public long getTotalSize(String mediaId) throws SQLiteException {
        return queryLong(new QueryArgs("offline_vdos", "totalSize",
                "mediaId = ?", new String[] {mediaId}, null, null, null));
    }

    /**
     * get the keyId required for offline playback of this media
     *
     * @param mediaId offline media id
     * @return the key Id or null if not present
     */
    public String getKeyId(String mediaId) throws SQLiteException {
        String keyId = queryString(new QueryArgs("offline_vdos", "keyId",
                "mediaId = ?", new String[]{mediaId}, null, null, null));
        if (VdoUtils.isNullOrEmpty(keyId))
            keyId = null;
        return keyId;
    }

    /**
     * get the dss.lic value from the downloadServiceSpec entry for the offline media
     *
     * @param mediaId the media id of offline media
     * @return dss.lic string if present, null otherwise
     * @throws SQLiteException
     * @throws JSONException
     */
    public String getDssLicense(String mediaId) throws SQLiteException, JSONException {
        String dlSpec = queryString(new QueryArgs("offline_vdos", "dlspec",
                "mediaId = ?", new String[] {mediaId}, null, null, null));
        if (VdoUtils.isNullOrEmpty(dlSpec))
            return null;
        DownloadServiceSpec dlSpecObj = DownloadServiceSpec.fromJson(dlSpec);
        return dlSpecObj.getValue("dss.lic");
    }

    /**
     * get the dss.meta value from the downloadServiceSpec entry for the offline media
     *
     * @param mediaId the media id of offline media
     * @return dss.meta string if present, null otherwise
     * @throws SQLiteException
     * @throws JSONException
     */
    public String getDssMeta(String mediaId) throws SQLiteException, JSONException {
        String dlSpec = queryString(new QueryArgs("offline_vdos", "dlspec",
                "mediaId = ?", new String[] {mediaId}, null, null, null));
        if (dlSpec == null || dlSpec.isEmpty())
            return null;
        JSONObject dlSpecJson = new JSONObject(dlSpec);
        return dlSpecJson.getString("dss.meta");
    }


    /**
     * Builds the download list from two tables. Queued entries come from vdo_queue and are placed
     * first. Rows from offline_vdos follow in cursor order. Cancelled and deleted rows are
     * excluded from both. For offline_vdos the ids filter runs in SQL, but the status filter runs
     * in Java on each row.
     */
    public synchronized List<DownloadStatus> getDownloadStatuses(String[] ids, int[] statuses) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] columns = new String[] {
                "mediaId",
                "title",
                "description",
                "durationMs",
                "filePath",
                "posters",
                "status",
                "reason",
                "error",
                "totalSize",
                "bytesDownloaded",
                "downloadPercent",
                "lastModTime"
        };
        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[] {String.valueOf(0), String.valueOf(0)};
        // One placeholder per id, so the ids are bound rather than spliced into the SQL. For three
        // ids this appends " AND mediaId IN (?,?,?)", and the arguments become
        // {"0","0",id1,id2,id3}. A null or empty ids array adds no clause and matches every row.
        if (ids != null && ids.length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append("?");
            for (int i = 1; i < ids.length; i++) {
                sb.append(",");
                sb.append("?");
            }
            sb.append(")");
            selection += " AND mediaId IN " + sb.toString();
            selectionArgs = concatArrays(selectionArgs, ids);
        }

        Cursor cursor = db.query("offline_vdos", columns,
                selection, selectionArgs, null, null, null);
        List<DownloadStatus> downloadStatusList = null;

        try {
            downloadStatusList = new ArrayList<>();
            if (statuses == null)
                statuses = new int[0];

            // queued entries (status 2) are read from the queue table
            if (statuses.length == 0 || containsInt(statuses, VdoDownloadManager.STATUS_PENDING))
                downloadStatusList.addAll(getPendingDownloads(ids, db));

            if (!cursor.moveToFirst())
                return downloadStatusList;
            do {

                // filter those with given status only
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // An empty statuses array means all statuses. Rows not in the filter are skipped,
                // but their cursor row is still consumed by the loop condition.
                boolean required = statuses.length == 0 || containsInt(statuses, status);
                if (!required)
                    continue;

                String sid = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                long durationMillis = cursor.getLong(cursor.getColumnIndexOrThrow("durationMs"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                String error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
                long bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));
                int downloadPercent = cursor.getInt(cursor.getColumnIndexOrThrow("downloadPercent"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("lastModTime"));
                long time = parseLongOrZero(timestamp);
                String posters = cursor.getString(cursor.getColumnIndexOrThrow("posters"));
                String posterPath = getFirstPosterPath(filePath, posters);

                MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, sid, title, description, durationMillis);
                DownloadStatus downloadStatus = new DownloadStatus(mediaInfo, filePath,
                        status, reason, error, time, totalSize, bytesDownloaded, downloadPercent, posterPath, false);
                downloadStatusList.add(downloadStatus);

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return downloadStatusList;
    }

    public void deleteDeletionEntry(String mediaId) throws SQLiteException {
        delete("deletion_entry", "mediaId = ?",
                new String[] {mediaId});
    }

    public List<String> listDeletionEntries() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String [] {"mediaId", "canDelete"};
        Cursor cursor = db.query("deletion_entry", columns,
                null, null, null, null, null);
        List<String> sids = null;
        try {
            sids = new ArrayList<>();
            while (cursor.moveToNext()) {
                String sid = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                sids.add(sid);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sids;
    }

    /**
     * Reads the queue table and builds pending statuses from each stored dlspec. Path, title,
     * description and duration all come from that JSON, not from columns. Byte count is always 0
     * here.
     */
    private synchronized List<DownloadStatus> getPendingDownloads(String[] ids, SQLiteDatabase db) throws SQLiteException {

        String[] columns = new String[] {
                "mediaId",
                "timeAdded",
                "dlspec",
        };
        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[] {String.valueOf(0), String.valueOf(0)};

        Cursor cursor = db.query("vdo_queue", columns, selection, selectionArgs, null, null, null);
        List<DownloadStatus> downloadStatusList = null;
        try {
            downloadStatusList = new ArrayList<>();
            if (!cursor.moveToFirst())
                return downloadStatusList;
            // A null ids array means no id filter. The elements of a non-null array must not be
            // null, since containsString calls equals on each one.
            if (ids == null)
                ids = new String[0];

            do {
                try {
                    String sid = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));

                    boolean required = ids.length == 0 || containsString(ids, sid);
                    if (!required)
                        continue;

                    String dlSpecString = cursor.getString(cursor.getColumnIndexOrThrow("dlspec"));
                    String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timeAdded"));
                    DownloadServiceSpec dlSpec = DownloadServiceSpec.fromJson(dlSpecString);
                    String path = dlSpec.getValue("dss.loc");
                    String meta = dlSpec.getValue("dss.meta");
                    VideoMeta videoMeta = new VideoMeta(meta);

                    String title = videoMeta.getTitle();
                    String description = videoMeta.getDescription();
                    long durationMillis = videoMeta.getDurationMillis();

                    long time = parseLongOrZero(timestamp);

                    MediaInfo mediaInfo = new MediaInfo(MediaInfo.TYPE_INFO, sid, title, description, durationMillis);
                    DownloadStatus downloadStatus = DownloadStatus.createForPending(mediaInfo, path, time, 0L, false);
                    downloadStatusList.add(downloadStatus);

                } catch (JSONException e) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                }

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return downloadStatusList;
    }

    /**
     * A null or non-numeric text gives 0 instead of throwing, so a malformed lastModTime or
     * timeAdded still yields a status. "123" gives 123, "abc" gives 0.
     */
    private static long parseLongOrZero(String s) {
        long l;
        try {
            l = Long.parseLong(s);
        } catch (NullPointerException | NumberFormatException e) {
            l = 0L;
        }
        return l;
    }

    /**
     * stores the downloadServiceSpec entry for the media in the download queue
     *
     * @param dlSpec downloadServiceSpec
     * @param extras extras json string
     * @throws SQLiteException
     */
    public boolean addToQueue(DownloadServiceSpec dlSpec, String extras) throws SQLiteException, JSONException {
        String mediaId = dlSpec.getValue("dss.mid");
        deleteQueueEntry(mediaId);
        String jsonString = dlSpec.toJson();
        String time = String.valueOf(System.currentTimeMillis());
        ContentValues cv = new ContentValues();
        cv.put("mediaId", mediaId);
        cv.put("cancelled", 0);
        cv.put("deleted", 0);
        cv.put("dlspec", jsonString);
        cv.put("timeAdded", time);
        cv.put("extras", extras);
        return insert("vdo_queue", null, cv);
    }

    /**
     * deletes the queue entry for the offline media
     *
     * @param mediaId the media id of offline media
     * @throws SQLiteException
     */
    public void deleteQueueEntry(String mediaId) throws SQLiteException {
        delete("vdo_queue", "mediaId = ?",
                new String[] {mediaId});
    }

    ////////// Sessions

    /**
     * gets the session id for a given media id
     *
     * @param mediaId the mediaId for which the session id is to be retrieved
     * @return the session id or null
     */
    public String getSessionId(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"mediaId", "sessionId"};
        Cursor cursor = db.query("sessions", columns, "mediaId = ?",
                new String[] {mediaId}, null, null, null);
        String sessionId = null;
        try {
            if (cursor.moveToFirst()) {
                sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionId"));
            } else {
                VdoUtils.logInfo(TAG, "no rows found");
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return sessionId;
    }

    /**
     * stores the mediaId -> session id entry in the sessions table.
     *
     * @param mediaId the mediaId
     * @param authToken the session id
     * @throws SQLiteException
     */
    public boolean saveSession(String mediaId, String authToken) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("mediaId", mediaId);
        cv.put("sessionId", authToken);

        try {
            return insertIgnore("sessions", null, cv);
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    //////// Deletion entries

    public boolean setCanDelete(String mediaId, boolean canBeDeleted) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("canDelete", canBeDeleted ? 1 : 0);
        if (!update(values, "deletion_entry", mediaId)) {
            VdoUtils.logInfo(TAG, "Failed to update deletion entry for media id : " + mediaId);
            return false;
        }
        return true;
    }

    /**
     * Only canDelete == 1 counts as deletable. A missing entry gives false.
     */
    public boolean isDeletable(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"mediaId", "canDelete"};

        Cursor cursor = db.query("deletion_entry", columns, "mediaId = ?",
                new String[] {mediaId}, null, null, null);
        boolean deletable = false;
        try {
            if (cursor.moveToFirst()) {
                deletable = cursor.getInt(cursor.getColumnIndexOrThrow("canDelete")) == 1;
            } else {
                VdoUtils.logInfo(TAG, "no rows found");
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return deletable;
    }

    public boolean insertDeletionEntry(String mediaId, boolean canBeDeleted) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("mediaId", mediaId);
        cv.put("canDelete", canBeDeleted ? 1 : 0);

        if (!insert("deletion_entry", null, cv)) {
            VdoUtils.logInfo(TAG, "Failed to create deletion entry for media id : " + mediaId);
            return false;
        }
        return true;
    }

    //////// Play-back markers

    /**
     * the current media position is saved in the database. if this method returns true, then a
     * similar db update for this media can be performed by calling {@link #updateAutoResumePosition(String, String)}.
     *
     * @param mediaId the media id for which to save the position
     * @param position the current position of the media
     * @return whether media position saved successfully and update call can be performed
     */
    public boolean saveAutoResume(String mediaId, String position) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("mediaId", mediaId);
        cv.put("position", position);
        cv.put("last_played_at", currentTimestamp());

        try {
            return insert("auto_resume", null, cv);
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * True only when exactly one auto_resume row for this media was changed. It is false when no
     * row exists yet, so saveAutoResume must have succeeded first.
     */
    public boolean updateAutoResumePosition(String mediaId, String position) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("position", position);
        cv.put("last_played_at", currentTimestamp());

        int result;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] whereArgs = {mediaId};
        try {
            result = db.update("auto_resume", cv, whereClause, whereArgs);
        } catch (SQLiteException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            return false;
        }
        return result == 1;
    }

    public String getAutoResumePosition(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"mediaId", "position"};
        Cursor cursor = db.query("auto_resume", columns, "mediaId = ?",
                new String[] {mediaId}, null, null, null);
        String position = null;
        try {
            if (cursor.moveToFirst()) {
                position = cursor.getString(cursor.getColumnIndexOrThrow("position"));
            } else {
                VdoUtils.logInfo(TAG, "no rows found");
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return position;
    }

    /**
     * Placeholders are built as "? ,? " for two ids, with no separator after the last. A null id
     * is bound as the text "null". A row whose last_played_at does not parse maps to a null Date.
     */
    public Map<String, Date> getLastPlayedAt(String... mediaIds) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        String[] args = new String[mediaIds.length];
        for (int i=0; i<mediaIds.length; i++) {
            sb.append("? ");
            args[i] = String.valueOf(mediaIds[i]);
            if (i != mediaIds.length-1)
                sb.append(",");
        }
        Cursor c = database.rawQuery("select * from auto_resume where mediaId in (" + sb + ") ", args);
        Map<String, Date> lastPlayedAtMap = new HashMap<>();
        try {
            while (c.moveToNext()) {
                String timestamp = c.getString(c.getColumnIndexOrThrow("last_played_at"));
                Date lastPlayedAt = parseDate(timestamp);
                lastPlayedAtMap.put(c.getString(c.getColumnIndexOrThrow("mediaId")),
                        lastPlayedAt);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return lastPlayedAtMap;
    }

    /**
     * Must use the same pattern as parseDate, since last_played_at is written here and parsed
     * there.
     */
    private String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    private Date parseDate(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return sdf.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    //////////// Download Serice Spec Methods

    /**
     * stores the manifest file name for a media
     *
     * @param manifest the manifest file name
     * @param mediaId offline media id
     * @throws SQLiteException
     */
    public boolean setManifest(String manifest, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("manifest", manifest);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * stores the keyId for a media
     *
     * @param keyId keyId String
     * @param mediaId offline media id
     * @throws SQLiteException
     */
    public boolean setKeyId(String keyId, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("keyId", keyId);
        return update(cv, "offline_vdos", mediaId);
    }


    /**
     * stores the annotation code for the media
     *
     * @param code annotation code / script that may have been applied for this media on the server
     * @param mediaId offline media id
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean setAnnotationCode(String code, String mediaId) throws SQLiteException, JSONException {
        // Only the "annotationCode" key of the extras JSON is replaced; other keys are kept. A
        // null or empty extras column starts from an empty object.
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[] {mediaId};
        QueryArgs args = new QueryArgs("offline_vdos", "extras", selection, selectionArgs, null, null, null);
        String extras = queryString(args);
        JSONObject extrasJson;
        if (VdoUtils.isNullOrEmpty(extras))
            extrasJson = new JSONObject();
        else
            extrasJson = new JSONObject(extras);
        extrasJson.put("annotationCode", code);
        extras = extrasJson.toString();

        ContentValues cv = new ContentValues();
        cv.put("extras", extras);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * gets the annotation code for the media
     *
     * @param mediaId offline media id
     * @return annotation code if stored, null otherwise
     * @throws SQLiteException
     * @throws JSONException
     */
    public String getAnnotationCode(String mediaId) throws SQLiteException, JSONException {
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[] {mediaId};
        QueryArgs args = new QueryArgs("offline_vdos", "extras", selection, selectionArgs, null, null, null);
        String extras = queryString(args);
        String annotationCode = null;
        // The key is optional, so a missing key or empty extras gives null.
        if (!VdoUtils.isNullOrEmpty(extras)) {
            JSONObject extrasJson = new JSONObject(extras);
            if (extrasJson.has("annotationCode"))
                annotationCode = extrasJson.getString("annotationCode");
        }
        return annotationCode;
    }

    /**
     * stores the poster download ids for this media
     *
     * @param posIds the poster download ids
     * @param mediaId offline media id
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean setDmsPosIds(long[] posIds, String mediaId) throws SQLiteException, JSONException {
        // Read-modify-write on the dlIdentifiers JSON. Only the "pos" key inside the nested
        // "dmsIds" object is replaced, and the other keys are kept. The result looks like
        // {"dmsIds":{"pos":[..],"vid":[..],"aud":[..],"manf":n}}. A null column starts from an
        // empty object.
        String dlIdentifiers = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson;
        if (dlIdentifiers == null)
            dlIdsJson = new JSONObject();
        else
            dlIdsJson = new JSONObject(dlIdentifiers);

        String dmsIds = null;
        // A missing "dmsIds" key throws here and is treated as "not yet set". When present, the
        // nested object comes back as its JSON text and is reparsed below.
        try {
            dmsIds = dlIdsJson.getString("dmsIds");
        } catch (JSONException e) {
            // its ok
        }
        JSONObject dmsIdsJson;
        if (dmsIds != null)
            dmsIdsJson = new JSONObject(dmsIds);
        else
            dmsIdsJson = new JSONObject();

        dmsIdsJson.put("pos", toJsonArray(posIds));

        dlIdsJson.put("dmsIds", dmsIdsJson);

        return updateDlIdentifiers(dlIdsJson.toString(), mediaId);

    }

    /**
     * sets the video ids from the dms download response
     *
     * @param vidIds video ids
     * @param mediaId offline media id
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean setDmsVidIds(long[] vidIds, String mediaId) throws SQLiteException, JSONException {
        // Same merge as setDmsPosIds, but it replaces only the "vid" array.
        String dlIdentifiers = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson;
        if (dlIdentifiers == null)
            dlIdsJson = new JSONObject();
        else
            dlIdsJson = new JSONObject(dlIdentifiers);

        String dmsIds = null;
        try {
            dmsIds = dlIdsJson.getString("dmsIds");
        } catch (JSONException e) {
            // its ok
        }
        JSONObject dmsIdsJson;
        if (dmsIds != null)
            dmsIdsJson = new JSONObject(dmsIds);
        else
            dmsIdsJson = new JSONObject();

        dmsIdsJson.put("vid", toJsonArray(vidIds));

        dlIdsJson.put("dmsIds", dmsIdsJson);

        return updateDlIdentifiers(dlIdsJson.toString(), mediaId);
    }



    /**
     * stores the audio ids from the dms download response
     *
     * @param audIds audio ids
     * @param mediaId offline media id
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean setDmsAudIds(long[] audIds, String mediaId) throws SQLiteException, JSONException {
        // Same merge as setDmsPosIds, but it replaces only the "aud" array.
        String dlIdentifiers = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson;
        if (dlIdentifiers == null)
            dlIdsJson = new JSONObject();
        else
            dlIdsJson = new JSONObject(dlIdentifiers);

        String dmsIds = null;
        try {
            dmsIds = dlIdsJson.getString("dmsIds");
        } catch (JSONException e) {
            // its ok
        }
        JSONObject dmsIdsJson;
        if (dmsIds != null)
            dmsIdsJson = new JSONObject(dmsIds);
        else
            dmsIdsJson = new JSONObject();

        dmsIdsJson.put("aud", toJsonArray(audIds));

        dlIdsJson.put("dmsIds", dmsIdsJson);

        return updateDlIdentifiers(dlIdsJson.toString(), mediaId);
    }

    /**
     * stores the manifest's download id from the dms download response
     *
     * @param manfId manifest download id
     * @param mediaId offline media id
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean setDmsManfId(long manfId, String mediaId) throws SQLiteException, JSONException {
        // Same merge as setDmsPosIds, but "manf" holds a single number rather than an array.
        String dlIdentifiers = getDlIdentifiers(mediaId);
        JSONObject dlIdsJson;
        if (dlIdentifiers == null)
            dlIdsJson = new JSONObject();
        else
            dlIdsJson = new JSONObject(dlIdentifiers);

        String dmsIds = null;
        try {
            dmsIds = dlIdsJson.getString("dmsIds");
        } catch (JSONException e) {
            // its ok
        }
        JSONObject dmsIdsJson;
        if (dmsIds != null)
            dmsIdsJson = new JSONObject(dmsIds);
        else
            dmsIdsJson = new JSONObject();

        dmsIdsJson.put("manf", manfId);

        dlIdsJson.put("dmsIds", dmsIdsJson);

        return updateDlIdentifiers(dlIdsJson.toString(), mediaId);
    }

    /**
     * adds the specified poster image to the posters already specified in the poters string of
     * OfflineMedia db entry
     *
     * @param posterUri remote image url
     * @param width width of image in pixels
     * @param height height of image in pixels
     * @param mediaId offline media id
     * @return whether add successful
     * @throws SQLiteException
     * @throws JSONException
     */
    public boolean addPoster(String posterUri, int width, int height, String mediaId) throws SQLiteException, JSONException {
        String selection = "mediaId = ?";
        String[] selectionArgs = new String[] {mediaId};
        QueryArgs args = new QueryArgs("offline_vdos", "posters", selection, selectionArgs, null, null, null);
        String posters = queryString(args);

        if (VdoUtils.isNullOrEmpty(posters))
            return false;

        JSONObject postersInfo = new JSONObject(posters);
        if (postersInfo.has(posterUri))
            return true;

        JSONObject posterInfo = new JSONObject();
        posterInfo.put("w", width);
        posterInfo.put("h", height);

        postersInfo.put(posterUri, posterInfo);

        ContentValues cv = new ContentValues();
        cv.put("posters", postersInfo.toString());
        return update(cv, "offline_vdos", mediaId);
    }

    private static JSONArray toJsonArray(long[] array) {
        JSONArray jsonArray = new JSONArray();
        for (long o : array)
            jsonArray.put(o);
        return jsonArray;
    }

    ////////// Download Updates for Offline Media

    /**
     * gets the dlspec of the first offline media that is not canceled/ deleted and has status 3 or 4.
     *
     * @return the required entry
     * @throws SQLiteException
     */
    public String getNextDlSpec() throws SQLiteException {
        String selection = "cancelled = ? AND deleted = ? AND status IN (?,?)";

        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0),
                String.valueOf(VdoDownloadManager.STATUS_DOWNLOADING), String.valueOf(VdoDownloadManager.STATUS_PAUSED)};

        return queryString(new QueryArgs("offline_vdos", "dlspec",
                selection, selectionArgs, null, null, null));
    }

    /**
     * gets the dlspec of the first entry from queue that is not canceled/ deleted.
     *
     * @return the required entry
     * @throws SQLiteException
     */
    public String getFirstQueuedDlSpec() throws SQLiteException {
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        return queryString(new QueryArgs("vdo_queue", "dlspec",
                "cancelled = ? AND deleted = ?", selectionArgs, null, null, null));
    }

    public boolean setTotalSize(long totalSize, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("totalSize", totalSize);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * @param status error reason
     * @param error error message
     * @param mediaId offline media id
     * @return whether update successful
     * @throws SQLiteException
     */
    public boolean markError(int status, String error, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("status", VdoDownloadManager.STATUS_FAILED);
        cv.put("reason", status);
        if (!VdoUtils.isNullOrEmpty(error))
            cv.put("error", error);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * @param bytesDownloaded total size in bytes of the downloaded chunks
     * @param downloadPercent total size in percentage of the downloaded chunks
     * @param mediaId offline media id
     * @return whether update successful
     * @throws SQLiteException
     */
    public boolean updateDownloadProgress(long bytesDownloaded, int downloadPercent, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("bytesDownloaded", bytesDownloaded);
        cv.put("downloadPercent", downloadPercent);
        return update(cv, "offline_vdos", mediaId);
    }


    /**
     * @param dlIdentifiers identifiers for download from content servers
     * @param mediaId offline media id
     * @return whether update successful
     * @throws SQLiteException
     */
    private boolean updateDlIdentifiers(String dlIdentifiers, String mediaId) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("dlIdentifiers", dlIdentifiers);
        return update(cv, "offline_vdos", mediaId);
    }

    /**
     * returns the json object string for download identifiers associated with the given
     * offline media id. can return null.
     *
     * @param mediaId id of the media
     * @return the json string
     */
    public String getDlIdentifiers(String mediaId) throws SQLiteException {
        return queryString(new QueryArgs("offline_vdos", "dlIdentifiers",
                "mediaId = ?", new String[] {mediaId}, null, null, null));
    }

    private synchronized void delete(String tableName, String whereClause, String[] whereArgs) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * helper generic method to query a single value from db
     *
     * @param <T> the class representation of the db type of the required column
     * @param queryArgs query arguments specified as a QueryArgs object
     * @param type class to enclose the query result
     * @return the result object
     * @throws SQLiteException
     */
    private synchronized <T> Object queryValue(QueryArgs queryArgs, Class<T> type) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[] {queryArgs.column};
        Cursor cursor = db.query(queryArgs.table, columns, queryArgs.selection,
                queryArgs.selectionArgs, queryArgs.groupBy, queryArgs.having, queryArgs.orderBy);
        Object result = null;
        try {
            if (cursor.moveToFirst()) {
                if (type == String.class)
                    result = cursor.getString(cursor.getColumnIndexOrThrow(queryArgs.column));
                else if (type == Integer.class)
                    result = cursor.getInt(cursor.getColumnIndexOrThrow(queryArgs.column));
                else if (type == Long.class)
                    result = cursor.getLong(cursor.getColumnIndexOrThrow(queryArgs.column));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    private String queryString(QueryArgs queryArgs) throws SQLiteException {
        Object result = queryValue(queryArgs, String.class);
        return result != null ? (String) result : null;
    }

    /**
     * A missing row or null result gives -10. getTotalSize therefore returns -10 for an unknown
     * media, distinct from the -1 an insert stores for a size not yet known.
     */
    private long queryLong(QueryArgs queryArgs) throws SQLiteException {
        Object result = queryValue(queryArgs, Long.class);
        return result != null ? (long) result : -10L;
    }

    /**
     * helper class to group query fields in one object
     */
    private static final class QueryArgs {
        final String table;
        final String column;
        final String selection;
        final String[] selectionArgs;
        final String groupBy;
        final String having;
        final String orderBy;
        QueryArgs(String table, String column, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
            this.table = table;
            this.column = column;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
        }
    }

    /**
     * Linear scan; an empty array never matches.
     */
    private static boolean containsInt(int[] array, int num) {
        for (int i : array) {
            if (i == num)
                return true;
        }
        return false;
    }

    private static boolean containsString(String[] array, String string) {
        for (String i : array) {
            if (i.equals(string))
                return true;
        }
        return false;
    }

    /**
     * Returns first followed by second. {"0","0"} and {"x"} give {"0","0","x"}.
     */
    private static String[] concatArrays(String[] first, String[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        String[] result = new String[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    /**
     * Returns the first key the posters JSON iterator yields, joined to the media's folder. With
     * filePath "/a/b" and key "p.jpg" this gives "/a/b/p.jpg". Empty inputs, unparsable JSON or no
     * keys give null.
     */
    private static String getFirstPosterPath(String filePath, String posters) {
        String posterPath = null;
        if (!VdoUtils.isNullOrEmpty(posters) && !VdoUtils.isNullOrEmpty(filePath)) {
            JSONObject postersJson;
            try {
                postersJson = new JSONObject(posters);
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                return null;
            }
            Iterator<String> iterator = postersJson.keys();
            if (iterator.hasNext()) {
                String poster = iterator.next();
                posterPath = filePath + File.separator + poster;
            }
        }

        return posterPath;
    }

    /**
     * Only rows flagged by markDeleted (deleted = 1) are returned. Cancelled rows are not
     * included.
     */
    public synchronized HashSet<String> getDeletedMediaIds() throws SQLiteException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "deleted = ?";
        String[] selectionArgs = new String[] {String.valueOf(1)};
        String[] columns = new String[] {"mediaId"};
        Cursor cursor = db.query("offline_vdos", columns,
                selection, selectionArgs, null, null, null);
        HashSet<String> sids = null;
        try {
            sids = new HashSet<>();
            boolean success = cursor.moveToFirst();
            if (!success)
                return sids;

            do {

                String sid = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                sids.add(sid);

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sids;
    }

    /**
     * db.insert reports failure as -1 instead of throwing, and that is mapped to false.
     */
    private synchronized boolean insert(String table, String nullColHack, ContentValues cv) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(table, nullColHack, cv);
        if(id == -1){
            VdoUtils.logInfo(TAG, "not created");
            return false;
        }
        VdoUtils.logDebug(TAG, "" + id);
        return true;
    }

    /**
     * Uses CONFLICT_REPLACE, so a row that collides on a unique constraint is replaced. Returns
     * false only when the insert yields -1.
     */
    private synchronized boolean insertIgnore(String table, String nullColHack, ContentValues cv) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insertWithOnConflict(table, nullColHack, cv, SQLiteDatabase.CONFLICT_REPLACE);
        if(id == -1){
            VdoUtils.logInfo(TAG, "not created");
            return false;
        }
        VdoUtils.logDebug(TAG, "" + id);
        return true;
    }

    /**
     * Every mediaId-keyed write funnels through here. It returns true only when exactly one row
     * changed. No matching row gives false, and so would more than one row with the same mediaId.
     * Callers such as setCanDelete therefore need the row to exist first.
     */
    private synchronized boolean update(ContentValues values, String tableName, String mediaId) throws SQLiteException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] whereArgs = {mediaId};
        int result = db.update(tableName, values, whereClause, whereArgs);
        return result == 1;
    }


}
