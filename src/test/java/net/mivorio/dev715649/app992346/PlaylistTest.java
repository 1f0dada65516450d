/*
 * Checks Playlist, its builder and loader, and AudioItem directly, with no service involved.
 * builder() pairs type and file arguments into tracks titled T0, T1 and so on, gives only the
 * first a description, and builds under the id "screen". The tests cover JSON save and load with
 * malformed and missing files, moving with next and previous under each repeat mode, and the
 * shuffled walk. They also cover in-place expansion of remote M3U and PLS lists served by a local
 * HttpServer, plus identity checks and a Parcel round trip.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist.PlaylistBuilder builder(String... typesAndFiles) {
        // Arguments alternate type and file, so six arguments give n = 3; an odd trailing argument
        // is dropped by the integer division.
        int n = typesAndFiles.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndFiles[2 * i];
            files[i] = typesAndFiles[2 * i + 1];
            titles[i] = "T" + i;
        }
        // Only one description is supplied for n tracks; builderOrderAndRepeat shows that later
        // items get "".
        return new Playlist.PlaylistBuilder("screen", "Title").addTracks(files, titles, new String[]{"d0"}, types);
    }

    @Test
    public void loaderRoundTripAndBadFiles() throws Exception {
        Playlist.PlaylistBuilder b = builder("asset", "a.wav", "remote", "http://h/b.wav", "stream", "http://h/live");
        b.playOrder = Playlist.PlayOrder.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = b.build();
        // The current index, repeat mode, play order and an artist set after build must all
        // survive the round trip.
        saved.setCurrentIndex(2);
        saved.getItem(1).artist = "Artist";
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.read(context);
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        // The loader's timestamp comes from the save just made, so it is under a minute old.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertTrue(loaded.sameAs(saved) && loaded.hasSameItems(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);

        // The JSON is cut off, so load must throw an IOException other than FileNotFoundException
        // and mark the loader failed; FileNotFoundException is caught first because it is a
        // subclass.
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":1,".getBytes());
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
        }
        try {
            // A file that does not exist gives FileNotFoundException in particular.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException e) {
            // the managers report NOT_FOUND
        }
    }

    @Test
    public void builderOrderAndRepeat() {
        Playlist p = builder("asset", "a.wav", "remote", "http://h/b.wav", "stream", "http://h/live").build();
        assertEquals(3, p.size());
        assertEquals("d0", p.getItem(0).description);
        assertEquals("", p.getItem(2).description);
        assertTrue(p.getItem(0).isAsset() && p.getItem(1).isDownloadable() && !p.getItem(2).isDownloadable());
        assertTrue(p.getItem(2).hasShareableUri() && !p.getItem(0).hasShareableUri());
        // A new playlist sits at -1, where previous fails and next moves to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertFalse(p.previous());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index, a MANUAL next returns false under the builder's repeat mode.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With a COMPLETED advance, ONE_TRACK stays at 2; ALL_TRACKS then wraps 2 to 0, and
        // previous wraps 0 back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        Playlist.PlaylistBuilder cancelled = builder("remote", "http://h/b.wav");
        cancelled.cancel();
        // A builder cancelled before build returns null.
        assertNull(cancelled.build());
    }

    @Test
    public void shuffleSetByAssignmentWalksTheDrawnOrder() throws Exception {
        Playlist p = builder("asset", "a.wav", "asset", "b.wav", "asset", "c.wav", "asset", "d.wav", "asset", "e.wav").build();
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        List<Integer> walked = new ArrayList<>();
        // Starting from -1, each next follows the drawn order until it returns false; the walk
        // must equal the "order" array toJson writes and visit all five indices once.
        while (p.next(Playlist.AdvanceReason.MANUAL))
            walked.add(p.getCurrentIndex());
        assertEquals(Playlist.PlaylistLoader.toJson(p, 0).getJSONArray("order").toString(), new JSONArray(walked).toString());
        assertEquals(5, new HashSet<>(walked).size());
    }

    @Test
    public void expandsRemotePlaylistsInPlace() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ".m3u" paths get two entries and ".pls" paths one; any other path gets 404 with an
            // empty body.
            String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:12,One\nfiles/one.wav\n#EXTINF:-1,Radio\nhttp://radio/live\n"
                    : path.endsWith(".pls") ? "[playlist]\nFile1=http://x/p.wav\nTitle1=P\nLength1=-1\nNumberOfEntries=1\n" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes();
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            Playlist p = builder("asset", "a.wav", "playlist", base + "x.m3u", "playlist", base + "y.pls").build();
            // The asset plus two M3U entries plus one PLS entry make 4 items, with each list
            // replaced where it stood.
            assertEquals(4, p.size());
            // The relative "files/one.wav" resolves against the list's directory, "/lists/".
            assertEquals(base + "files/one.wav", p.getUrl(1));
            assertEquals("One", p.getItem(1).title);
            assertEquals(AudioItem.TrackType.REMOTE, p.getItem(1).type);
            // Both entries with length -1 come out as live streams, while the one of length 12
            // stays REMOTE.
            assertTrue(p.getItem(2).type.isLiveStream() && p.getItem(3).type.isLiveStream());
            assertEquals("P", p.getItem(3).title);
            assertEquals(2, p.indexOf("http://radio/live"));

            Playlist.PlaylistBuilder failing = builder("playlist", base + "gone");
            // "gone" has no list extension and gets a 404, so build returns null, and afterwards
            // the builder is neither running nor cancelled.
            assertNull(failing.build());
            assertFalse(failing.isRunning() || failing.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void identity() {
        Playlist a = builder("remote", "http://h/1", "remote", "http://h/2").build();
        Playlist b = builder("remote", "http://h/1", "remote", "http://h/2").build();
        // matches holds for the playlist itself but not for b, even though b has equal content;
        // sameAs and hasSameItems both accept b.
        assertTrue(a.matches(a) && !a.matches(b));
        assertTrue(a.sameAs(b) && a.hasSameItems(b));
        b.playOrder = Playlist.PlayOrder.SHUFFLE;
        b.setCurrentIndex(1);
        b.shuffle();
        // Once b is shuffled with index 1 current, hasSameItems no longer holds.
        assertFalse(a.hasSameItems(b));
        b.id = "other";
        assertFalse(a.sameAs(b));

        AudioItem item = a.getItem(1);
        assertEquals(1, b.indexOf(item));
        assertTrue(AudioItem.areSame(item, b.getItem(1)) && !AudioItem.areSame(null, item));
        // Two empty items never match each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        Parcel parcel = Parcel.obtain();
        item.year = "1999";
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading; the copy must match the original and
        // keep the year written into it.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item) && "1999".equals(copy.year));
    }
}
