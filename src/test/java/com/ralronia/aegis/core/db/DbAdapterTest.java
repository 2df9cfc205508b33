/*
 * Checks the database adapter's three kinds of records against a Robolectric application: the
 * download queue, offline video rows whose status moves through completion and deletion, and
 * deletion entries that say whether a media may be removed. Every test starts from a new adapter,
 * because the setup clears the cached singleton before asking for it again.
 */
package com.ralronia.aegis.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.offline.DownloadStatus;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private static final String META = "{\"title\":\"Algebra 1\",\"description\":\"d\",\"duration\":95}";
    private DbAdapter db;

    @Before
    public void freshDatabase() throws Exception {
        // the adapter is a process-wide singleton: bind it to this test's application
        Field instance = DbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; clearing it means the getInstance
        // call below has no adapter from an earlier test to hand back.
        instance.set(null, null);
        db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    private static DownloadServiceSpec spec(String mediaId) {
        // Every spec shares META, so each queued or stored entry reports the title Algebra 1; only
        // the media id and the path under /dl/ differ.
        return new DownloadServiceSpec.Builder(mediaId, "/dl/" + mediaId, "dash", META, "m.mpd", "lic",
                "{}", "{}").build();
    }

    @Test
    public void queueKeepsOneEntryPerMediaAndReportsItPending() throws Exception {
        db.addToQueue(spec("v1"), null);
        // The same media queued twice must still leave a single row.
        db.addToQueue(spec("v1"), null);

        // A null id array applies no media filter; the int array keeps only rows whose status is
        // 2.
        List<DownloadStatus> pending = db.getDownloadStatuses(null, new int[] {2});
        assertEquals(1, pending.size());
        assertEquals("v1", pending.get(0).mediaInfo.mediaId);
        assertEquals("Algebra 1", pending.get(0).mediaInfo.title);
        assertEquals("v1", DownloadServiceSpec.fromJson(db.getFirstQueuedDlSpec()).getValue("dss.mid"));

        db.deleteQueueEntry("v1");
        assertNull(db.getFirstQueuedDlSpec());
        // With both filters null every row is listed, so an empty result shows the queue deletion
        // also removed the media's status.
        assertTrue(db.getDownloadStatuses(null, null).isEmpty());
    }

    @Test
    public void downloadStatusFollowsCompletionAndDeletion() throws Exception {
        // Only the dss.meta key is set, and getDssMeta must hand that string back unchanged.
        String dlSpec = new JSONObject().put("dss.meta", META).toString();
        db.insertOfflineVdo("v2", "/dl/v2", "Algebra 2", "d", dlSpec, 95_000);
        db.insertOfflineVdo("v3", "/dl/v3", "Algebra 3", "d", dlSpec, 95_000);
        assertEquals(META, db.getDssMeta("v2"));

        assertTrue(db.markCompleted("v2"));
        List<DownloadStatus> completed = db.getDownloadStatuses(null, new int[] {5});
        assertEquals(1, completed.size());
        assertEquals("v2", completed.get(0).mediaInfo.mediaId);

        assertTrue(db.markDeleted("v2"));
        assertTrue(db.isOfflineCancelledOrDeleted("v2"));
        assertFalse(db.isOfflineCancelledOrDeleted("v3"));
        assertEquals(Collections.singleton("v2"), db.getDeletedMediaIds());
        // Both ids are asked for, yet the deleted v2 is left out of the listing.
        List<DownloadStatus> listed = db.getDownloadStatuses(new String[] {"v2", "v3"}, null);
        assertEquals(1, listed.size());
        assertEquals("v3", listed.get(0).mediaInfo.mediaId);
    }

    @Test
    public void deletionEntryTracksWhetherMediaMayBeDeleted() {
        assertFalse(db.isDeletable("v4"));
        db.insertDeletionEntry("v4", true);
        assertTrue(db.isDeletable("v4"));
        assertEquals(Collections.singletonList("v4"), db.listDeletionEntries());

        // being played: kept
        db.setCanDelete("v4", false);
        assertFalse(db.isDeletable("v4"));

        db.deleteDeletionEntry("v4");
        assertTrue(db.listDeletionEntries().isEmpty());
        // With the entry gone, setCanDelete has no row to change and reports false.
        assertFalse(db.setCanDelete("v4", true));
    }
}
