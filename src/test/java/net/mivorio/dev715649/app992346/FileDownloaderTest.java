/*
 * Runs FileDownloader's worker method directly against a local HttpServer and checks the order of
 * the local broadcasts it sends. The server answers "/track.mp3" with the 16 bytes of BODY and
 * every other path with 404 and no body. A cancel first goes through onStartCommand, as the system
 * would deliver it, and the queued intents are then handed to onHandleIntent one by one on the
 * test thread. actions() idles the main looper so pending broadcasts are delivered, then strips
 * PREFIX from each action.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.";
    /**
     * 16 bytes long, so the PROGRESS total checked in the first test is 16.
     */
    private static final byte[] BODY = "0123456789abcdef".getBytes();

    private HttpServer server;
    private FileDownloader downloader;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which download() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // For HttpServer, a length of -1 means no response body, used here for the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(BODY);
            }
        });
        server.start();
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(PREFIX + action);
        // An intent only matches when every one of its categories is in the filter, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(downloader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null path or target leaves that extra out; the second test relies on this to get the
     * invalid-parameters error.
     */
    private Intent download(String path, File to) {
        Intent intent = new Intent(downloader, FileDownloader.class);
        if (path != null)
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        if (to != null)
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        return intent;
    }

    private List<String> actions() {
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent i : received)
            actions.add(i.getAction().substring(PREFIX.length()));
        return actions;
    }

    @Test
    public void downloadsTheFileReportingEachStep() throws Exception {
        File to = new File(downloader.getCacheDir(), "track.mp3");
        // Runs synchronously, so the file and all broadcasts exist once this returns.
        downloader.onHandleIntent(download("/track.mp3", to));

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // Index 1 is the PROGRESS broadcast, and its total equals the body length.
        assertEquals((long) BODY.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void reportsErrorForMissingFileAndMissingParameters() {
        File to = new File(downloader.getCacheDir(), "missing.mp3");
        downloader.onHandleIntent(download("/missing.mp3", to));
        // The 404 gives DOWNLOADING and then ERROR; the missing target gives ERROR alone, and that
        // last message is the invalid-parameters string.
        downloader.onHandleIntent(download("/track.mp3", null));

        assertEquals(List.of("DOWNLOADING", "ERROR", "ERROR"), actions());
        assertEquals(downloader.getString(R.string.error_invalid_parameters),
                received.get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelledDownloadNeverReportsDownloaded() {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, downloader, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);
        // The cancel, carrying a timestamp of 0, reaches onStartCommand before the worker handles
        // the download.
        downloader.onStartCommand(cancel, 0, 1);
        File to = new File(downloader.getCacheDir(), "track.mp3");
        downloader.onHandleIntent(download("/track.mp3", to));

        List<String> actions = actions();
        // Checks only that CANCELLED appears and DOWNLOADED does not, not the full order.
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
    }

    @Test
    public void aCancelWithoutExtrasEndsOnlyTheCurrentDownloadOnce() {
        // This cancel carries no timestamp extra.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, downloader, FileDownloader.class);
        downloader.onStartCommand(cancel, 0, 1);
        // The queued cancel reaches the worker too, where it is no download.
        downloader.onHandleIntent(cancel);
        downloader.onHandleIntent(download("/track.mp3", new File(downloader.getCacheDir(), "a.mp3")));
        // The next queued download still runs.
        downloader.onHandleIntent(download("/track.mp3", new File(downloader.getCacheDir(), "b.mp3")));

        // The first download stops after PROGRESS with CANCELLED, while the second runs to
        // DOWNLOADED, so the cancel took effect exactly once.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
    }
}
