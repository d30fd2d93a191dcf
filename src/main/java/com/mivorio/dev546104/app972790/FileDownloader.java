package com.mivorio.dev546104.app972790;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads files on a separate handler thread
 * and reports its progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy, so they are volatile.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * A string to identify request to cancel a file download.  The extra parms are:
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_TIMESTAMP}
     */
    public static final String ACTION_CANCEL
            = "com.mivorio.dev546104.app972790.FileDownloader.action.CANCEL";

    /** Broadcast message when a download starts using the
     * {@link LocalBroadcastManager}.
     * <br /> <br />
     * Extras:<br /><br />
     * {@link #EXTRA_FROM_URI}<br />
     * {@link #EXTRA_TO_PATH}
     */
    public static final String BROADCAST_DOWNLOADING
            = "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADING";

    /** Broadcast message of events during the download process using the
     * {@link LocalBroadcastManager}.
     * <br /><br />
     * Extras:<br /><br />
     * {@link #EXTRA_FROM_URI}<br />
     * {@link #EXTRA_PROGRESS_BYTES}<br />
     * {@link #EXTRA_TOTAL_BYTES}
     */
    public static final String BROADCAST_PROGRESS
            = "com.mivorio.dev546104.app972790.FileDownloader.broadcast.PROGRESS";

    /** Broadcast message when transfer has been downloaded using the
     * {@link LocalBroadcastManager}.
     * <br /><br />
     * Extras:<br /><br />
     * {@link #EXTRA_FROM_URI}<br />
     * {@link #EXTRA_TO_PATH}
     */
    public static final String BROADCAST_DOWNLOADED
            = "com.mivorio.dev546104.app972790.FileDownloader.broadcast.DOWNLOADED";

    /** Broadcast message when the download has errored using the
     * {@link LocalBroadcastManager}.
     * <br /><br />
     * Extras:<br /><br />
     * {@link #EXTRA_FROM_URI}<br />
     * {@link #EXTRA_ERROR_MESSAGE}
     */
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev546104.app972790.FileDownloader.broadcast.ERROR";

    /** Broadcast message when the download has been cancelled using the
     * {@link LocalBroadcastManager}.
     * <br /><br />
     * Extras:<br /><br />
     * {@link #EXTRA_FROM_URI}
     */
    public static final String BROADCAST_CANCELLED
            = "com.mivorio.dev546104.app972790.FileDownloader.broadcast.CANCELLED";

    /** URI of the file to be downloaded.
     */
    public static final String EXTRA_FROM_URI
            = "com.mivorio.dev546104.app972790.extra.FROM_URI";

    /** Path to save the downloaded file to.
     */
    public static final String EXTRA_TO_PATH
            = "com.mivorio.dev546104.app972790.extra.TO_PATH";

    public static final String EXTRA_ACCEPT_HEADER
            = "com.mivorio.dev546104.app972790.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.mivorio.dev546104.app972790.extra.UNACCEPTABLE_MIME_TYPES";

    /** Download file overwrite flag.<br /><br />
     * <li>false - don't overwrite</li><br />
     * <li>true - overwrite (default)</li>
     */
    public static final String EXTRA_OVERWRITE
            = "com.mivorio.dev546104.app972790.extra.OVERWRITE";

    /** How many bytes have been received.
     */
    public static final String EXTRA_PROGRESS_BYTES
            = "com.mivorio.dev546104.app972790.extra.PROGRESS_BYTES";

    /** The total bytes that are expected to be received.
     */
    public static final String EXTRA_TOTAL_BYTES
            = "com.mivorio.dev546104.app972790.extra.TOTAL_BYTES";

    /** This is the timestamp of the associated action.  It along with {@link #EXTRA_FROM_URI}
     * make up the unique identifier of a transfer.
     */
    public static final String EXTRA_TIMESTAMP
            = "com.mivorio.dev546104.app972790.extra.TIMESTAMP";

    /** Description of the error that occurred during the operation (message).
     */
    public static final String EXTRA_ERROR_MESSAGE
            = "com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // The name is used for the IntentService worker thread. Intents are handled one at a time,
        // in order.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download that is still running when the service is torn down. The reporter keeps
        // its own flag, so both are set.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // A cancel only ends the download it was meant for, not the ones queued after it.
        cancelled = false;
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means "unknown" and turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUrl != null && toPath != null) {
            File savedFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
            // Cancellation is checked before savedFile because a cancelled download can still
            // return a File.
            if (cancelled) {
                // we may have cancelled before it finished, always broadcast this; the part
                // downloaded goes, so that a retry does not take it as the whole file
                if (savedFile != null) {
                    savedFile.delete();
                }
                broadcastCancelled(sourceUrl, intent);
            } else if (savedFile != null) {
                broadcastDownloaded(sourceUrl, savedFile.getAbsolutePath(), intent);
            }
        } else {
            // sourceUrl may be null here, so receivers can get an ERROR with a null FROM_URI.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent would only see it
            // after the current download finishes.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelSourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean isCurrentRequest = true;
                // A cancel older than the running request is ignored. For example, with a current
                // timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or 1200 cancels.
                // A timestamp of 0 on either side skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    isCurrentRequest = false;
                }
                // A null URL cancels whatever is running. Otherwise the URL must be non-empty and
                // match the current one.
                if (cancelSourceUrl == null || (cancelSourceUrl.length() > 0 && cancelSourceUrl.equals(sourceUrl) && isCurrentRequest)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }

        // The intent is still passed on, so a cancel intent is also queued for onHandleIntent,
        // which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The original extras are copied first so the extras put below override any keys with
            // the same name.
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Replaced for each download. It is read from the main thread to signal cancellation.
     */
    ProgressReporter callback;

    /**
     * Returns null on an IOException, after an ERROR has been broadcast. An
     * IllegalArgumentException for an unusable directory target is not caught.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent) {
        File savedFile = null;

        if (fromUri != null && toPath != null) {
            File to = new File(toPath);
            // When the target is a directory, the file name is guessed from the URL.
            if (to.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    to = new File(to, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned without any network access or DOWNLOADING broadcast.
            // The caller then reports it as DOWNLOADED.
            if (!overwrite && to.exists()) {
                savedFile = to;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, a single release() frees the lock however
                        // often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        // acquire() may throw UnsupportedOperationException on some devices
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toAbsolutePath = to.getAbsolutePath();
                    broadcastDownloading(fromUri, toAbsolutePath, originalIntent);
                    // The reporter gets its own copy of the request intent for its progress
                    // broadcasts.
                    callback = new ProgressReporter(fromUri, new Intent(originalIntent));
                    Downloader.download(fromUri, to, acceptHeader, unacceptableContentTypes, callback);
                    savedFile = to;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // The isHeld() check is needed because acquire() may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return savedFile;
    }

    private final class ProgressReporter implements Downloader.ProgressListener {
        private long totalBytes;
        private String sourceUrl;
        private Intent requestIntent;

        ProgressReporter(String sourceUrl, Intent requestIntent) {
            this.sourceUrl = sourceUrl;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Progress is reported every 5% of the total, but never more often than every 2 MiB.
            // For a 100 MiB total, that is 5 MiB. For 10 MiB or an unknown total of 0, the 2 MiB
            // floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts go out. The flag itself is still handed
            // back to the downloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(sourceUrl, bytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        /**
         * This flag is set from the main thread by onStartCommand and onDestroy.
         */
        volatile boolean cancelled;
    }
}
