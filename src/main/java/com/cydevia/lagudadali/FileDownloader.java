/*
 * Downloads one link per request into a file on a worker thread and reports each stage through
 * local broadcasts. onStartCommand runs first, on the main thread, and records the queued links
 * and which of them a CANCEL flagged; onHandleIntent then handles requests one by one and checks
 * that flag before and during the copy. Data goes to a .part file that is renamed onto the target
 * only on success.
 */
package com.cydevia.lagudadali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts locally how it
 * goes. Each broadcast carries the request's extras. A CANCEL for a queued or running link stops
 * it. Without OVERWRITE an existing file at TO_PATH counts as downloaded.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.cydevia.lagudadali.extra.";
    private static final String BROADCAST = "com.cydevia.lagudadali.FileDownloader.broadcast.";
    /**
     * Bytes between PROGRESS broadcasts; with 16384-byte reads that is about every fourth full
     * read.
     */
    private static final int PROGRESS_STEP = 65536;

    /** Links queued or running, and those of them asked to stop. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Both sets are used from the main thread in onStartCommand and from the worker thread in
     * onHandleIntent.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each request arrives, so a CANCEL can flag a link while its copy
     * loop is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (uri != null) {
            if ("com.cydevia.lagudadali.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // A CANCEL for a link that is not queued or running is dropped, so it cannot stop
                // a later request for that link.
                if (pending.contains(uri)) cancelled.add(uri);
            } else pending.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL requests still reach the queue through super.onStartCommand; their work is
        // already done, so they are skipped here.
        if ((intent == null) || "com.cydevia.lagudadali.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if ((fromUri == null) || (toPath == null)) return;
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (cancelled.contains(fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            if (!overwrite && file.exists()) {
                broadcast(intent, "DOWNLOADED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so it can match UNACCEPTABLE_MIME_TYPES.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((badTypes != null) && badTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // An unknown length (-1) becomes 0, which PROGRESS receivers get as TOTAL_BYTES.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0, reported = 0;
            boolean stopped = false;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel stops the copy within one buffer and
                    // the buffer just read is not written.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if (stopped) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // With OVERWRITE the old file is removed before the .part file is renamed into its
            // place.
            if (overwrite) file.delete();
            if (!part.renameTo(file)) throw new IOException("Cannot write " + toPath);
            // A final PROGRESS with done equal to total; if the length was unknown, total is set
            // to done, e.g. 300000 of 300000.
            broadcastProgress(intent, done, (total > 0) ? total : done);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
            // Clearing both sets ends this link's cancel state, so a later request for it starts
            // fresh.
            pending.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /**
     * The action is the prefix plus the stage, e.g. ...broadcast.DOWNLOADED; the copied extras let
     * receivers tell which link it concerns.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
