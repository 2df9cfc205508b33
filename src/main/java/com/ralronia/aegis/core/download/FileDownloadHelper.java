/*
 * Downloads one URL to a file using an AsyncTask. The task writes the stream to
 * "<destination>.tmp", renames it to destination once the stream ends, and then calls the listener
 * with the media id on the main thread. Failures are only logged, so onPostExecute runs and the
 * listener is notified whether or not the file was saved. The listener is read only when the task
 * finishes, so setListener may be called after downloadFile.
 */
package com.ralronia.aegis.core.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ralronia.aegis.core.util.VdoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileDownloadHelper {
    /**
     * Read only in onPostExecute, on the main thread.
     */
    private DownloadCallback listener;

    /**
     * Non-static inner class, so it can reach the outer helper's listener.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final String destination;
        private final String mediaId;

        public DownloadTask(String url,  String destination, String mediaId) {
            this.url = url;
            this.destination = destination;
            this.mediaId = mediaId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            URL imageUrl;
            try {
                imageUrl = new URL(url);
            } catch (MalformedURLException e) {
                Log.e("FileDownloadHelper", "malformed url error", e);
                return null;
            }
            byte[] buf = new byte[1024];
            int n;
            try (
                    InputStream in = imageUrl.openStream();
                    DataInputStream dis = new DataInputStream(in)
            ) {
                File tempFile = new File(destination + ".tmp");

                // requireNonNull throws if destination has no parent directory; a failed mkdirs is
                // only logged, and the write below then fails with an IOException.
                if (!Objects.requireNonNull(tempFile.getParentFile()).exists()) {
                    if (!tempFile.getParentFile().mkdirs()) {
                        VdoUtils.logInfo("FileDownloadHelper", "Failed to create parent directories");
                    }
                }
                // createNewFile returns false when a leftover temp file exists; FileOutputStream
                // then truncates it, so the download starts over.
                if (!tempFile.createNewFile()) {
                    VdoUtils.logInfo("FileDownloadHelper", "Failed to create file");
                }

                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    // read returns -1 at end of stream, which ends the copy; each pass writes only
                    // the n bytes just read.
                    while ((n = dis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                }

                // the temp file gets its final name only once it is fully written
                String tempFileAbsolutePath = tempFile.getAbsolutePath();
                // Cuts off the ".tmp" suffix, for example "/x/a.jpg.tmp" becomes "/x/a.jpg".
                String actualAbsoluteFile = tempFileAbsolutePath.subSequence(0, tempFileAbsolutePath.lastIndexOf(".tmp")).toString();
                // The rename result is only logged; if it fails, the data stays under the ".tmp"
                // name.
                boolean fileRenamed = new File(tempFileAbsolutePath).renameTo(new File(actualAbsoluteFile));
                VdoUtils.logDebug("FileDownloadHelper", "file renamed: " + fileRenamed);
            } catch (IOException e) {
                Log.e("FileDownloadHelper", "io error" + e.getMessage(), e);
            } catch (SecurityException e) {
                Log.e("FileDownloadHelper", "security error", e);
            }
            // Returns null on success and on every caught error alike.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (listener != null) {
                listener.onDownloaded(mediaId);
            }
        }
    }

    public void downloadFile(String url, String destination, String mediaId) {
        // Each call starts a new task; AsyncTask.execute runs tasks one at a time on its default
        // serial executor.
        new DownloadTask(url, destination, mediaId).execute();
    }

    interface DownloadCallback {
        void onDownloaded(String mediaId);
    }

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }
}
