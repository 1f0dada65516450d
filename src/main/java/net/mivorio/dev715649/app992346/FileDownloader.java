/*
 * Downloads files from URIs to local paths as a queued background service, handling one request at
 * a time on the IntentService worker thread. onHandleIntent copies each request's URI and
 * timestamp into shared fields. downloadFile then holds a Wi-Fi lock while HttpDownloader writes
 * the file, and a ProgressTracker turns its callbacks into progress broadcasts. Cancel requests
 * are acted on at once in onStartCommand on the main thread, which sets the volatile cancelled
 * flags the worker checks. Results go out as local broadcasts whose actions end in DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, with the request's extras copied in.
 */
package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager localBroadcastManager;
    /**
     * These three fields are written by the worker thread or by onStartCommand on the main thread
     * and read by the other, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null on missing
     * arguments or after an IOException has already been broadcast as an error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // With a directory as target, the name comes from the URL, so downloading
            // ".../files/report.pdf" into a directory writes "report.pdf" inside it.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file counts as done: no DOWNLOADING broadcast is sent,
        // but the caller still reports DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;
        // keep Wi-Fi awake while the download runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock no matter how often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, so the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }
            sendBroadcast("DOWNLOADING", fromUri, toFile.getAbsolutePath(), intent);
            progressTracker = new ProgressTracker(fromUri, new Intent(intent));
            // Blocks until the transfer ends; the tracker's onProgress result is how a cancel
            // reaches the downloader.
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // The isHeld check covers the case where acquire failed above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return toFile;
    }

    private void sendBroadcast(String action, String fromUri, String toPath, Intent sourceIntent) {
        Intent i = new Intent();
        // The given action is appended to a fixed prefix, so "DOWNLOADED" becomes
        // "...FileDownloader.broadcast.DOWNLOADED".
        i.setAction("net.mivorio.dev715649.app992346.FileDownloader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            i.putExtras(sourceIntent.getExtras());
        // Set after the copied extras, so these values win over any same keys in the request.
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev715649.app992346.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            i.putExtras(sourceIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(i);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev715649.app992346.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            i.putExtras(sourceIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev715649.app992346.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            i.putExtras(sourceIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread stop at its next progress report.
        cancelled = true;
        if (progressTracker != null)
            progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy only counts for the service's stop.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand can match later cancel requests against the running
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the request does not say.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel during the transfer reports CANCELLED even if a
        // file was returned; the flag is cleared so the next queued request starts uncancelled.
        if (cancelled) {
            cancelled = false;
            sendCancelled(fromUri, intent);
            return;
        }
        // Null here means an error broadcast has already gone out.
        if (toFile != null) {
            sendBroadcast("DOWNLOADED", fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /*
     * A cancel request without a URI cancels the current download; one with a URI only cancels it when the URI
     * matches and the request is not older than the current download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String newFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with a current timestamp of 2000, a cancel stamped 1500 is ignored,
                // while a timestamp of 0 on either side always allows it.
                boolean overrideAllowed = !(newTimestamp != 0 && timestamp != 0 && newTimestamp < timestamp); //filter old cancel intents
                if (newFromUri == null || (newFromUri.length() > 0 && newFromUri.equals(fromUri) && overrideAllowed)) {
                    cancelled = true; //set flag to terminate next chance
                    if (progressTracker != null)
                        progressTracker.cancelled = true;
                }
            }
        }
        // Cancel intents are passed on too, so the queue stops the service only after its last intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Download listener for one request: it keeps the total size and a copy of the request so
     * every progress broadcast carries the same extras.
     */
    private final class ProgressTracker implements HttpDownloader.ProgressListener {
        /**
         * Set by onDestroy or onStartCommand to stop this download.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressTracker(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned to the
            // downloader.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB: a 100 MiB file gives 5 MiB chunks,
            // while a 10 MiB file or an unknown total of 0 gives 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Keys shared by request intents and the broadcasts sent back.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev715649.app992346.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app992346.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app992346.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app992346.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app992346.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app992346.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app992346.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app992346.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app992346.extra.OVERWRITE";
}
