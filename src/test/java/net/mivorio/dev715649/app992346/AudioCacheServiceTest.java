/*
 * Tests AudioCacheService against a loopback HttpServer that serves BODY at /track.mp3 and answers
 * 404 for every other path. command() delivers an action to the service. runStartedServices() then
 * acts as the host: it builds each IntentService the cache service queued, one at a time, and
 * calls its onHandleIntent by reflection, idling the main looper after each so that local
 * broadcasts arrive. A receiver collects every broadcast with the cache prefix, and actions()
 * strips that prefix so tests can compare the order of events. AsyncTasks are made to run inline,
 * so work they start finishes within the call.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its downloader, saver, loader and updater run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "net.mivorio.dev715649.app992346.AudioCache.broadcast.";
    private static final byte[] BODY = "RIFF-tone-bytes".getBytes();

    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(BODY);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With Runnable::run as the executor, AsyncTask work runs synchronously on the calling
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(PREFIX + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service with an action, then runs every service it starts in turn. */
    private void command(String action, String extra, String value) throws Exception {
        controller.withIntent(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value))
                .startCommand(0, ++startId);
        runStartedServices();
    }

    /** The host's part: each started IntentService handles its intent; broadcasts are delivered. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The worker class comes from the intent's component, and asSubclass fails fast if it
            // is not an IntentService.
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService worker = Robolectric.buildIntentService(type, intent).create().get();
            // getDeclaredMethod finds onHandleIntent only when the class itself declares it;
            // setAccessible allows the call because the method is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker, intent);
            // Idling after each worker delivers its broadcasts, and any service it started joins
            // the queue this loop is draining.
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received)
            actions.add(i.getAction().substring(PREFIX.length()));
        return actions;
    }

    private String download() throws Exception {
        String uri = url("/track.mp3");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        return uri;
    }

    @Test
    public void downloadCachesTheFileAndAgainFindsItInCache() throws Exception {
        String uri = download();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(item.fileName.startsWith(service.cacheMap.getCacheDirectory()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(item.fileName, received.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file: no downloader, and the service leaves the foreground.
        download();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failingDownloadReportsErrorWithItsMessage() throws Exception {
        String uri = url("/missing.mp3");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
        assertEquals(List.of("ERROR"), actions());
        // The error message carries the server's 404 status, and EXTRA_FILE names the URI that
        // failed.
        assertTrue(received.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(uri, received.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download();
        String path = service.getCachePath(uri);
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);

        assertFalse(new File(path).exists());
        assertFalse(service.isCacheMarked(uri));
        // Deleting puts the item back to READY and clears its cached mark.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);
        assertEquals(List.of("DOWNLOADED", "DELETED"), actions());
        assertEquals(path, received.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveThenLoadRestoresTheMap() throws Exception {
        // Switching to a file that does not exist yet makes its loader fail, which is the first
        // ERROR in the list checked below.
        service.switchCacheFile("restore.dat");
        runStartedServices(); // no file yet
        String uri = download();
        // An empty name saves to the current file, restore.dat.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        assertTrue(app.getFileStreamPath("restore.dat").exists());

        // Changing the mark and state after the save shows that the load below restores the saved
        // values.
        service.setCacheMarked(uri, false);
        service.setItemState(uri, CacheItem.CacheItemState.STOPPED);
        command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "restore.dat");

        // The end of the download saves the dirty map too.
        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED", "SAVED", "LOADED"), actions());
        assertTrue(service.isCacheMarked(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void mergingASecondFileFoldsItInAndDeletesIt() throws Exception {
        service.switchCacheFile("second.dat");
        service.setItemState("http://127.0.0.1/b.mp3", CacheItem.CacheItemState.QUEUED);
        service.switchCacheFile("first.dat"); // saves second.dat
        service.setItemState("http://127.0.0.1/a.mp3", CacheItem.CacheItemState.STOPPED);
        // This runs the workers that the two switches queued, so second.dat is written to disk.
        runStartedServices();
        assertTrue(app.getFileStreamPath("second.dat").exists());

        // The merge folds the entries from second.dat into the current map and deletes the file,
        // so both items keep their own states.
        service.mergeCacheFile("second.dat");
        runStartedServices();

        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem("http://127.0.0.1/b.mp3").state);
        assertEquals(CacheItem.CacheItemState.STOPPED, service.getItem("http://127.0.0.1/a.mp3").state);
        assertFalse(app.getFileStreamPath("second.dat").exists());
        assertEquals("second.dat", received.get(received.size() - 1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Known to be gone, so it is not loaded again.
        service.mergeCacheFile("second.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedByTheUpdater() throws Exception {
        // The loader for left.dat finds no file, which gives the first ERROR.
        service.switchCacheFile("left.dat");
        runStartedServices();
        String uri = url("/track.mp3");
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, ++startId);
        // Switching while the download is still queued means the download ends under right.dat.
        service.switchCacheFile("right.dat");
        runStartedServices(); // downloader, saver, loader, then the updater for left.dat

        assertFalse(service.isTracked(uri));
        // In order: the failed load of left.dat, the save on the switch, the failed load of
        // right.dat, the download, and the updater writing it into left.dat.
        assertEquals(List.of("ERROR", "SAVED", "ERROR", "DOWNLOADED", "SAVED"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Switching back to left.dat shows the entry that the updater recorded there.
        service.switchCacheFile("left.dat");
        assertTrue(service.isCacheMarked(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(uri).state);
    }
}
