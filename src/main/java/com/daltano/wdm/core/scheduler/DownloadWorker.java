/*
 * Downloads a single chunk of a DownloadItem on its own thread for a DownloadScheduler. It asks
 * for the chunk's byte range when the item is resumable and writes the body into a per-chunk file
 * in the item's temp directory. Received bytes collect in a counter that the scheduler drains
 * through takeDownloadedBytes, and status holds text for the current phase. A fully read chunk
 * calls onChunkFinished for a multi-chunk item or completeChunk for a single chunk. A non-2xx
 * response or a read timeout goes to markChunkRetry, and any other I/O error cancels the whole
 * task.
 */
package com.daltano.wdm.core.scheduler;

import com.daltano.wdm.core.model.Chunk;
import com.daltano.wdm.core.model.DownloadItem;
import com.daltano.wdm.util.FileUtils;
import com.daltano.wdm.util.NetworkUtils;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * This is a wrapper for {@link HttpURLConnection}, which will run in a single thread, performed by {@link DownloadScheduler}
 */
public class DownloadWorker extends Thread {

    private final DownloadScheduler scheduler;
    final Chunk segment;
    /**
     * Counts the bytes received since the last call to takeDownloadedBytes.
     */
    private int downloadedBytes;
    String status = "Connecting";
    private final int downloadId;

    DownloadWorker(int downloadId, Chunk segment, DownloadScheduler scheduler) {
        this.scheduler = scheduler;
        this.downloadId = downloadId;
        // Each new worker counts as one more attempt on the same chunk, and the retry decision
        // compares this count with 3.
        segment.attempts++;
        this.segment = segment;
    }

    /**
     * The finally block runs after the value is taken, so the caller gets the count and the
     * counter starts again at 0; for example 3072, then 0 on an immediate second call.
     */
    int takeDownloadedBytes() {
        try {
            return downloadedBytes;
        } finally {
            downloadedBytes = 0;
        }
    }

    @Override
    public void run() {
        System.setProperty("http.keepAlive", "false");

        final Realm realm = Realm.getDefaultInstance();

        // Ambil data item unduhan langsung dari Realm
        final DownloadItem download = realm.where(DownloadItem.class).equalTo("id", downloadId).findFirst();

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
            connection.setReadTimeout(scheduler.getConnectionTimeout());
            connection.setConnectTimeout(5000);

            if (download.isResumable()) {
                // For example start 1000 and end 1999 give "bytes=1000-1999", and an end of 0
                // gives the open-ended "bytes=1000-"; a non-resumable item asks for the whole
                // body.
                connection.setRequestProperty("Range", "bytes=" + segment.getStart() + '-'
                        + (segment.getEnd() > 0 ? segment.getEnd() : ""));
            }

            if (download.getUserAgent() != null) connection.setRequestProperty("User-Agent", download.getUserAgent());

            connection.connect();
            // An early return still runs the finally cleanup.
            if (isInterrupted()) return;

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                status = "Receiving data";

                android.support.v4.provider.DocumentFile outputDir = FileUtils.createDirectory(scheduler.manager.context, download.getTempDir());
                // If the temp directory can't be created, the whole task is cancelled and not just
                // this chunk.
                if (outputDir == null) {
                    status = "Failed";
                    scheduler.cancelTask(download);
                    return;
                }

                // Each chunk's file is named by its index text inside the temp directory.
                android.support.v4.provider.DocumentFile outputFile = outputDir.findFile(segment.getIndexText());

                // Jika resumable nonaktif, dan file segmen ada, hapus file
                if (!download.isResumable() && outputFile != null && outputFile.exists())
                    outputFile.delete();

                // Jika file segmen belum ada, buat segmen baru
                if (outputFile == null || !outputFile.exists() || outputFile.isDirectory())
                    outputFile = outputDir.createFile(null, segment.getIndexText());

                if (outputFile == null) {
                    status = "Failed";
                    scheduler.cancelTask(download);
                    return;
                }

                // OutputStream diambil setelah outputFile dipastikan tersedia
                out = FileUtils.openOutputStream(scheduler.manager.context, outputFile);

                // InputStream untuk membaca data dari server
                in = connection.getInputStream();

                // The loop ends at end of stream or when interrupted; byteCount is -1 afterwards
                // only if the stream really ended.
                byte[] buffer = new byte[1024];
                int byteCount = 0;

                while (!isInterrupted() && (byteCount = in.read(buffer)) != -1) {
                    out.write(buffer, 0, byteCount);
                    downloadedBytes += byteCount;
                }

                // Pastikan aliran ditutup setelah selesai
                NetworkUtils.closeQuietly(out);
                // The streams are closed before the scheduler is told, so the chunk file is
                // complete when it is handled; closing them again in finally has no effect.
                NetworkUtils.closeQuietly(in);

                // Jika unduhan selesai sepenuhnya, panggil callback
                if (byteCount == -1) {
                    status = "Completed";
                    if (download.getChunks().size() > 1) {
                        scheduler.onChunkFinished(download, segment);
                    } else {
                        scheduler.completeChunk(download, segment);
                    }
                } else {
                    // An interrupted transfer only sets its status; the scheduler is not called.
                    status = "Stopped";
                }

            } else {
                // Tangani respons non-OK
                scheduler.markChunkRetry(download, segment.getIndex(), segment.attempts <= 3 && download.getChunks().size() > 1);
            }
        } catch (SocketTimeoutException e) {
            // A timeout is handled like a non-2xx response: a retry is allowed only while attempts
            // are at most 3 and the item has more than one chunk.
            e.printStackTrace();
            // Tangani Socket Timeout
            scheduler.markChunkRetry(download, segment.getIndex(), segment.attempts <= 3 && download.getChunks().size() > 1);
        } catch (IOException e) {
            e.printStackTrace();
            status = "Failed";
            scheduler.cancelTask(download);
        } finally {
            // Pastikan aliran ditutup meskipun error terjadi
            NetworkUtils.closeQuietly(out);
            NetworkUtils.closeQuietly(in);

            // The Realm is closed only after the scheduler calls, so the managed download stays
            // valid while they run.
            realm.close();
            NetworkUtils.disconnect(connection);
        }
    }
}
