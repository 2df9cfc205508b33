// Stand-in for Android's DownloadManager under Robolectric, whose own shadow records requests but downloads nothing:
// fetches each enqueued request's URI (the platform stand-in) into the request's destination file, reports status and
// bytes in query() cursors as the system service does, and remove() stops a download and deletes its file.
package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class SystemDownloads {
    private static final Map<Long, Download> DOWNLOADS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong();

    private static final class Download implements Runnable {
        final String uri;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytes, total = -1;

        Download(String uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                status = DownloadManager.STATUS_RUNNING;
                total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && status == DownloadManager.STATUS_RUNNING; bytes += n) {
                        out.write(buffer, 0, n);
                    }
                }
                if (status == DownloadManager.STATUS_RUNNING) status = DownloadManager.STATUS_SUCCESSFUL;
            } catch (Exception e) {
                status = DownloadManager.STATUS_FAILED;
            }
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // A request without a destination fails here on getPath with NullPointerException, whereas
        // the system service saves it in its own download cache.
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        Download download = new Download(ReflectionHelpers.getField(request, "mUri").toString(),
                new File(destination.getPath()));
        long id = LAST_ID.incrementAndGet();
        DOWNLOADS.put(id, download);
        Thread thread = new Thread(download, "DownloadManager-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // With no ids set, the system's query lists every download; here mIds stays null and the
        // loop throws NullPointerException.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        // Only these four columns exist, unlike the system cursor, so others such as COLUMN_REASON
        // or COLUMN_LOCAL_URI are not found.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id : ids) {
            Download download = DOWNLOADS.get(id);
            if (download != null) cursor.addRow(new Object[] {id, download.status, download.bytes, download.total});
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = DOWNLOADS.remove(id);
            if (download != null) {
                download.status = DownloadManager.STATUS_FAILED;
                download.file.delete();
                removed++;
            }
        }
        return removed;
    }
}
