/*
 * Exercises the five playlist manager services by calling their worker methods directly, then
 * reading back the broadcasts and static playlists they leave. setUp registers one receiver for
 * the loaded, not-loaded, expanded, saved and error broadcasts under each manager's action prefix.
 * broadcasts() then turns each received broadcast into a "NAME STATUS" string. Each manager keeps
 * its playlist in a static field, so clearStaticPlaylists resets all five after every test;
 * without this, one test's playlist would carry into the next. The expansion tests start a local
 * HTTP server on port 8765, serving files from stubs/www, and stop it in a finally block.
 */
package net.mivorio.dev715649.app992346;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** Each manager's actions through onHandleIntent, as the IntentService worker runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager's extras share this key prefix, so one set of keys reads all of them.
     */
    private static final String EXTRA = "net.mivorio.dev715649.app992346.PlaylistManager.extra.";
    private static final String P84 = Audio549884_PlaylistManager.getActionPrefix();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[]{P84, Audio549846_PlaylistManager.getActionPrefix(), Audio549866_PlaylistManager.getActionPrefix(),
                Audio549881_PlaylistManager.getActionPrefix(), Audio549883_PlaylistManager.getActionPrefix()}) {
            // Each action is the prefix, then "broadcast.", then the name, giving 25 actions over
            // the five managers.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void clearStaticPlaylists() {
        Audio549846_PlaylistManager.setCurrentPlaylist(null);
        Audio549866_PlaylistManager.setCurrentPlaylist(null);
        Audio549881_PlaylistManager.setCurrentPlaylist(null);
        Audio549883_PlaylistManager.setLastPlaylist(null);
        Audio549884_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The broadcasts received so far, by their last name part, with the status extra where there is one. */
    private List<String> broadcasts() {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status only the name remains.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private void save(String fileName, String id) throws IOException {
        // Writes a one-track asset playlist with the given id to fileName in the files directory,
        // where the managers load it from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Saved");
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{"tone_c4.wav"}, new String[]{"C"}, new String[0], new String[]{"asset"})
                .build()).save(context, fileName);
    }

    private static Intent intent(String action, String fileName) {
        return new Intent(action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent expandIntent(String prefix, String fileName, int... arrays) {
        // The array ids must come in the order files, titles, descriptions, types; fewer than four
        // throws ArrayIndexOutOfBoundsException.
        return intent(prefix + "action.EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
    }

    /** The stand-in remote host on the port the track arrays name; another test run may hold it a moment. */
    private static HttpServer startStubServer() throws Exception {
        // Attempts 0 to 50 give 51 tries, 200 ms apart, which is about 10 seconds in all; the last
        // IOException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start(8765, Paths.get("stubs/www"));
            } catch (IOException e) {
                if (attempt == 50)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    private static Audio549884_PlaylistManager manager84() {
        // The service is created but not started, so each test calls onHandleIntent itself.
        return Robolectric.buildIntentService(Audio549884_PlaylistManager.class).create().get();
    }

    @Test
    public void loadReportsLoadedNotFoundAndStale() throws Exception {
        save("p.json", "screen84");
        Audio549884_PlaylistManager manager = manager84();
        manager.onHandleIntent(Audio549884_PlaylistManager.createLoadIntent(context, "p.json"));
        assertEquals("screen84", Audio549884_PlaylistManager.getCurrentPlaylist().id);
        manager.onHandleIntent(intent(Audio549884_PlaylistManager.ACTION_LOAD, "missing.json"));
        // Saved 25 hours ago: past the one-day default age.
        File file = new File(context.getFilesDir(), "p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Only the timestamp field changes, so the file still parses as a valid playlist.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 90_000_000L).toString().getBytes(UTF_8));
        manager.onHandleIntent(intent(Audio549884_PlaylistManager.ACTION_LOAD, "p.json"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE"), broadcasts());
        assertEquals("screen84", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The status the manager reports matches the STALE broadcast of the last load.
        assertEquals(PlaylistStatus.STALE, Audio549884_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandBuildsFromTheArraysWithTheRemotePlaylistAndSaves() throws Exception {
        Playlist.PlaylistBuilder screen = new Playlist.PlaylistBuilder(context);
        screen.id = "screen84";
        screen.author = "Author";
        // The id and author set here carry over into the expanded playlist, as the asserts below
        // check.
        Audio549884_PlaylistManager.setCurrentPlaylist(screen.build());
        Audio549884_PlaylistManager manager = manager84();
        HttpServer server = startStubServer();
        try {
            // SAVE_AFTER_EXPANDING makes the manager also write e.json, hence the PLAYLIST_SAVED
            // broadcast after PLAYLIST_EXPANDED.
            manager.onHandleIntent(expandIntent(P84, "e.json", R.array.Audio549884_track_files, R.array.Audio549884_track_titles,
                    R.array.Audio549884_track_descriptions, R.array.Audio549884_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            server.stop(0);
        }

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("screen84", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio549884_PlaylistManager.readStatus(manager));
        // Five tracks of the arrays, then the two of the expanded M3U in place of its entry.
        Playlist expanded = Audio549884_PlaylistManager.getCurrentPlaylist();
        assertEquals(7, expanded.size());
        assertEquals("Author", expanded.author);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(4).type);
        assertEquals("http://localhost:8765/files/tone_b3.wav", expanded.getUrl(6));
        assertEquals("Remote tone B", expanded.getItem(6).title);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reloading from disk checks that the saved file holds the same items as the in-memory
        // result.
        loader.load(context, "e.json");
        assertTrue(loader.read(context).hasSameItems(expanded));
    }

    @Test
    public void saveWithoutPlaylistReportsErrorSaving() {
        Audio549884_PlaylistManager manager = manager84();
        manager.onHandleIntent(intent(Audio549884_PlaylistManager.ACTION_SAVE, "s.json"));

        // No current playlist is set, since the @After method cleared it, so the save reports
        // ERROR_SAVING and writes no file.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());
        assertFalse(new File(context.getFilesDir(), "s.json").exists());
    }

    @Test
    public void cancelStopsTheServiceAndLaterLoadsReportCancelled() throws Exception {
        save("p.json", "screen84");
        Audio549884_PlaylistManager manager = manager84();
        // The cancel arrives through onStartCommand, and the manager stops itself before any work
        // runs.
        manager.onStartCommand(new Intent(Audio549884_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        manager.onHandleIntent(intent(Audio549884_PlaylistManager.ACTION_LOAD, "p.json"));

        // A load on the same instance after the cancel reports CANCELLED_LOADING and leaves the
        // playlist unset.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
        assertNull(Audio549884_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void otherManagersLoadAndExpandWithTheirOwnBroadcasts() throws Exception {
        save("p.json", "screen");
        List<Class<? extends IntentService>> managers = Arrays.asList(Audio549846_PlaylistManager.class, Audio549866_PlaylistManager.class,
                Audio549881_PlaylistManager.class, Audio549883_PlaylistManager.class);
        String[] prefixes = {Audio549846_PlaylistManager.getActionPrefix(), Audio549866_PlaylistManager.getActionPrefix(),
                Audio549881_PlaylistManager.getActionPrefix(), Audio549883_PlaylistManager.getActionPrefix()};
        int[][] arrays = {
                {R.array.Audio549846_track_files, R.array.Audio549846_track_titles, R.array.Audio549846_track_descriptions, R.array.Audio549846_track_types},
                {R.array.Audio549866_track_files, R.array.Audio549866_track_titles, R.array.Audio549866_track_descriptions, R.array.Audio549866_track_types},
                {R.array.Audio549881_track_files, R.array.Audio549881_track_titles, R.array.Audio549881_track_descriptions, R.array.Audio549881_track_types},
                {R.array.Audio549883_track_files, R.array.Audio549883_track_titles, R.array.Audio549883_track_descriptions, R.array.Audio549883_track_types}};
        HttpServer server = startStubServer();
        try {
            for (int i = 0; i < managers.size(); i++) {
                // Cleared every round so that broadcasts() lists only the current manager's.
                received.clear();
                // A fresh service is built for each intent, and handleIntent runs that intent
                // through the worker.
                Robolectric.buildIntentService(managers.get(i), intent(prefixes[i] + "action.LOAD", "p.json")).create().handleIntent();
                // The empty file name and missing SAVE_AFTER_EXPANDING flag fit the expectation of
                // no PLAYLIST_SAVED here.
                Robolectric.buildIntentService(managers.get(i), expandIntent(prefixes[i], "", arrays[i])).create().handleIntent();
                List<String> names = broadcasts();
                // The manager's simple name labels the failure message.
                assertEquals(managers.get(i).getSimpleName(), Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), names);
                for (Intent broadcast : received) {
                    assertTrue(broadcast.getAction().startsWith(prefixes[i]));
                    // Both broadcasts carry the id "screen" of the playlist saved at the start.
                    assertEquals("screen", broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
                }
            }
        } finally {
            server.stop(0);
        }
        // The 866 list has the expandable entry: its two remote tones replace it.
        assertEquals(5, Audio549866_PlaylistManager.getCurrentPlaylist().size());
        // The 883 manager keeps its playlist under getLastPlaylist rather than getCurrentPlaylist.
        assertEquals(3, Audio549883_PlaylistManager.getLastPlaylist().size());
    }
}
