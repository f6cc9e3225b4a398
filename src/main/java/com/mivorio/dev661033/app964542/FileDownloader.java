/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the URI, destination and options from the intent extras, and downloadFile fetches the content
 * into a file. Each stage is announced by a local broadcast that carries the request's own extras.
 * Cancel requests arrive through onStartCommand on the main thread, which sets the cancelled flag
 * on the service and on the current ProgressTracker. The tracker returns that flag from each
 * progress report, and onHandleIntent checks it after the download to pick between the cancelled
 * and downloaded broadcasts. onCreate must run first so that broadcastManager is set before any
 * broadcast is sent.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * onStartCommand checks for this action and matches it against the current download using
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends; each one copies the request intent's
     * extras and then adds EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev661033.app964542.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev661033.app964542.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev661033.app964542.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app964542.extra.FROM_URI";
    /**
     * Used to tell stale cancel requests apart; a missing value reads as 0, which turns the
     * comparison off.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app964542.extra.TIMESTAMP";
    /**
     * Progress broadcasts carry the bytes so far together with the total recorded by
     * setTotalBytes.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app964542.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app964542.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app964542.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app964542.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app964542.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app964542.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcastManager;
    ProgressTracker tracker;
    /**
     * Shared between the worker thread (onHandleIntent) and the main thread (onStartCommand,
     * onDestroy), hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file if it already exists and overwrite is false, or after a download
     * attempt. Returns null if either argument is null, or if an IOException occurs, after
     * broadcasting the error. When toPath is a directory, the file name is guessed from the URI.
     */
    private File downloadFile(String uriString,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (uriString != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                // For example, a directory toPath of /sdcard/Download with a URI ending in
                // /report.pdf resolves to /sdcard/Download/report.pdf.
                String filename = URLUtil.guessFileName(uriString, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    // Thrown before the try block, so no error broadcast is sent for this case.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false, an existing file counts as done and is returned without any
            // network access.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio awake during the transfer; the finally block
                // releases it on both success and failure.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release call frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String absFilePath = file.getAbsolutePath();
                    broadcastDownloading(uriString, absFilePath, originalIntent);
                    // A new tracker is made for each download, with a copy of the request intent
                    // so progress broadcasts carry its extras. onStartCommand and onDestroy flag
                    // this instance when cancelling.
                    tracker = new ProgressTracker(uriString, new Intent(originalIntent));
                    if (uriString == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpUtils.openConnection(uriString, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A response whose content type is in the excluded list is rejected before
                        // any body is written. FileNotFoundException is an IOException, so it ends
                        // in the error broadcast below.
                        if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.downloadToFile(connection, file, tracker);
                    }
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the error broadcast, control falls through to return null.
                    broadcastError(uriString, e.getMessage(), originalIntent);
                } finally {
                    // isHeld avoids releasing a lock that acquire failed to take.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return file;
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied first so that EXTRA_FROM_URI, put afterwards, overrides any value they
        // already hold.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // This is the resolved absolute path, which may differ from a requested directory path.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when onHandleIntent finds bad parameters, and when downloadFile catches an IOException.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so a download still running on the worker thread sees the cancel at its
        // next progress report and ends as cancelled.
        cancelled = true;
        if (tracker != null) {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields so that onStartCommand, on the main thread, can match incoming cancel
        // requests against the current download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled request reports CANCELLED even if downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                String absFilePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, absFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // A missing URI or destination is reported with the URI as given, which may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null URI cancels whatever is running, while an empty one matches nothing. For
                // example, with the current download stamped 200, a cancel stamped 100 is ignored,
                // one stamped 200 or 300 passes, and a 0 on either side skips the comparison.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (tracker != null) {
                        tracker.cancelled = true;
                    }
                    // Broadcasts the URI of the current download, not the one in the cancel
                    // intent, which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to HttpUtils.downloadToFile. setTotalBytes records the size, getBufferSize sets the
     * reporting step, and reportProgress broadcasts progress and returns the cancel flag.
     */
    private final class ProgressTracker implements HttpUtils.ProgressListener {
        private String url;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the outer service's onStartCommand and onDestroy.
         */
        boolean cancelled;

        ProgressTracker(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Progress is reported every 5% of the total, but no more often than every 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, a 100 MiB total gives 5 MiB. A 10 MiB total gives 0.5 MiB, which is
            // raised to the 2 MiB floor. A total of 0, or a negative one, also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Until this is called, totalBytes is 0 and getBufferSize returns the 2 MiB floor.
            totalBytes = bytes;
        }

        @Override
        public final boolean reportProgress(long bytes) {
            // Once cancelled, no more progress broadcasts are sent; the returned true is the only
            // signal left.
            if (!cancelled) {
                broadcastProgress(url, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Copying the request's extras lets receivers match each progress broadcast to
                // their own request.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
