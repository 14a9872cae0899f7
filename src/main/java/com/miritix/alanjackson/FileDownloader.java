/*
 * Downloads a URL to a file on the IntentService's single worker thread, one request after
 * another, and reports each stage as a local broadcast carrying the request's extras.
 * onStartCommand runs first on the main thread and registers a cancellation token per URL, or sets
 * that token for a CANCEL request. onHandleIntent checks the token before connecting and between
 * reads. The body goes to a temporary file that is renamed to the target only after a complete
 * read that was not cancelled. The token is removed when the request ends.
 */
package com.miritix.alanjackson;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IntentService that downloads FROM_URI to TO_PATH over HTTP in a background thread and reports
 * the download with local broadcasts. The file is written to a temporary path first and moved to
 * TO_PATH only when complete, so a cancelled or failed download leaves no partial file there.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, so it exists before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    // One token per requested URL, so a CANCEL reaches a download that runs or waits in the queue
    private final Map<String, CancellationToken> downloads = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override	// IntentService
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is done in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // The token is normally put here by onStartCommand before the intent is queued. One is
        // made here only if it is missing, so the checks below always have a token.
        CancellationToken download = downloads.get(fromUri);
        if (download == null) downloads.put(fromUri, download = new CancellationToken());
        File file = new File(toPath);
        // The same temporary path AudioCacheMap.createTempPath gives for the file
        File tempFile = new File(toPath + ".tmp");
        try {
            // A CANCEL that came while this request waited in the queue ends it here, before any
            // connection or temporary file is made.
            if (download.isCancelled()) {
                broadcast(ACTION_BROADCAST_CANCELLED, intent);
                return;
            }
            broadcast(ACTION_BROADCAST_DOWNLOADING, intent);

            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            // The header is optional; without the extra the connection's default Accept is kept.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                int responseCode = connection.getResponseCode();
                // Any status other than 200, redirects included, is reported as an error before a
                // temporary file is opened. The inner finally still disconnects, and the outer
                // finally drops the token.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    broadcastError(intent, getString(R.string.download_error_response, responseCode, fromUri));
                    return;
                }
                // A refused type, e.g. text/html, means the server sent a page instead of the file
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (contentType != null && unacceptableTypes != null) {
                    for (String type : unacceptableTypes) {
                        // Only the content type is lower-cased, so the refused types in the extra
                        // must already be lower case to match; "text/html; charset=utf-8" starts
                        // with "text/html" and is refused.
                        if (contentType.toLowerCase().startsWith(type)) {
                            broadcastError(intent, getString(R.string.download_error_mime_type, contentType, fromUri));
                            return;
                        }
                    }
                }

                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as EXTRA_TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                // Starting at 0 makes the first chunk read always send a progress broadcast.
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The token is checked before each read, so a cancel stops the transfer within
                    // one 8 KB buffer of data.
                    while (!download.isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // Progress goes out at most twice a second
                        if (System.currentTimeMillis() - lastProgressTime >= 500) {
                            lastProgressTime = System.currentTimeMillis();
                            broadcaster.sendBroadcast(reply(ACTION_BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                        }
                    }
                } finally {
                    // Both streams are closed before the rename below, which needs the written
                    // file complete and closed.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }

            // A cancel during the read leaves a partial temporary file, which is deleted rather
            // than moved.
            if (download.isCancelled()) {
                tempFile.delete();
                broadcast(ACTION_BROADCAST_CANCELLED, intent);
            } else if (tempFile.renameTo(file)) {
                broadcast(ACTION_BROADCAST_DOWNLOADED, intent);
            } else {
                tempFile.delete();
                broadcastError(intent, getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException e) {
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The token is removed however the request ends, so a later request for the same URL
            // starts with its own token.
            downloads.remove(fromUri);
        }
    }

    @Override	// Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service; it then goes to the
        // superclass unchanged.
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL action stops the download of its URL, running or waiting
            if (ACTION_CANCEL.equals(intent.getAction())) {
                CancellationToken download = (fromUri != null) ? downloads.get(fromUri) : null;
                if (download != null) download.cancel();
            } else if (fromUri != null) {
                // This runs on the main thread when the request arrives, before it waits in the
                // queue, so a CANCEL sent right after it finds this token. A repeated request for
                // the same URL puts a fresh token in place of the old one.
                downloads.put(fromUri, new CancellationToken());
            }
        }
        // A CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Request extras are copied into every broadcast so receivers can match it to the request.
    private Intent reply(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, including FROM_URI and TO_PATH, goes back to receivers, which is
        // how they tell concurrent requests apart.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(reply(action, request));
    }

    private void broadcastError(Intent request, String message) {
        broadcaster.sendBroadcast(reply(ACTION_BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Request actions, broadcast actions and extra keys all carry the package name, so they stay
     * distinct from other apps' intents.
     */
    static private final String ACTION_CANCEL =
        "com.miritix.alanjackson.FileDownloader.action.CANCEL";
    static private final String ACTION_BROADCAST_DOWNLOADING =
        "com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADING";
    static private final String ACTION_BROADCAST_PROGRESS =
        "com.miritix.alanjackson.FileDownloader.broadcast.PROGRESS";
    static private final String ACTION_BROADCAST_DOWNLOADED =
        "com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADED";
    static private final String ACTION_BROADCAST_CANCELLED =
        "com.miritix.alanjackson.FileDownloader.broadcast.CANCELLED";
    static private final String ACTION_BROADCAST_ERROR =
        "com.miritix.alanjackson.FileDownloader.broadcast.ERROR";
    static private final String EXTRA_FROM_URI = "com.miritix.alanjackson.extra.FROM_URI";
    static private final String EXTRA_TO_PATH = "com.miritix.alanjackson.extra.TO_PATH";
    static private final String EXTRA_ACCEPT_HEADER = "com.miritix.alanjackson.extra.ACCEPT_HEADER";
    static private final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.miritix.alanjackson.extra.UNACCEPTABLE_MIME_TYPES";
    static private final String EXTRA_PROGRESS_BYTES = "com.miritix.alanjackson.extra.PROGRESS_BYTES";
    static private final String EXTRA_TOTAL_BYTES = "com.miritix.alanjackson.extra.TOTAL_BYTES";
    static private final String EXTRA_ERROR_MESSAGE = "com.miritix.alanjackson.extra.ERROR_MESSAGE";
}
