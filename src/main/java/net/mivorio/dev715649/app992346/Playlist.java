package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current index, the play order and the repeat mode. Built by
 * PlaylistBuilder (from the screen's resource arrays) or read back by PlaylistLoader from the
 * JSON file a playlist manager saved.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: build() puts the tracks of each expandable entry's remote playlist in its place. */
    public enum ExpandPolicy { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The screen this list belongs to (its class name); the player's notification opens it. */
    public String id;
    public String title;
    /** The storage key the screen gives its list. */
    public String name;
    /** The assets folder of the asset tracks. */
    public String folder = "audio";
    public String author;
    public String description;
    public String imageName;
    public String website;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order; used while playOrder is SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the item at index, or null. */
    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 while no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track stays current under ONE_TRACK; past
     * the last track only ALL_TRACKS wraps. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1)
                return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Under SHUFFLE a missing order (the mode was set by assignment) is drawn first. */
    private int positionOf(int index) {
        if (playOrder == PlayOrder.SHUFFLE && order.size() != items.size())
            shuffle();
        return playOrder == PlayOrder.SHUFFLE && order.size() == items.size() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playOrder == PlayOrder.SHUFFLE && order.size() == items.size() ? order.get(position) : position;
    }

    /** Draws a new shuffled order that starts with the current track. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** True only for this very list. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same screen's list, whatever its tracks or state. */
    public boolean sameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same shuffled order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size() || !other.order.equals(order))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Called by the screens before they hand a freshly loaded list to the player. The model keeps
     * no shared state to prepare for that, so there is nothing to do.
     */
    public static void syncMarker() {
    }

    /** True when one of the resource tracks is an expandable entry (a remote playlist). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Collects the tracks and the settings of a new playlist. Expanding fetches remote playlists,
     * so a builder with expandable entries is built off the main thread; another thread may
     * cancel it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String name;
        public String folder = "audio";
        public String author;
        public String description;
        public String imageName;
        public String website;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A screen's builder; its tracks come from fromResources. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** One track per file; a missing title, description or type reads as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.TrackType.fromCode(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /** Returns null when cancelled or when an expandable entry cannot be fetched. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED)
                return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.name = name;
            playlist.folder = folder;
            playlist.author = author;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.website = website;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.expandPolicy = expandPolicy;
            for (AudioItem item : items) {
                if (item.type == AudioItem.TrackType.PLAYLIST && expandPolicy == ExpandPolicy.AUTOMATIC) {
                    try {
                        playlist.items.addAll(expand(item));
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (state != PlaylistLoader.LoaderState.CANCELLED)
                            state = PlaylistLoader.LoaderState.FAILED;
                        return null;
                    }
                } else {
                    playlist.items.add(item);
                }
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    return null;
            }
            if (playOrder == PlayOrder.SHUFFLE)
                playlist.shuffle();
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /** Reads the entry's remote M3U (or PLS) playlist into tracks: -1 seconds marks a live stream. */
        static List<AudioItem> expand(AudioItem entry) throws IOException {
            URL base = new URL(entry.uri);
            String text;
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                text = new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<>();
            String title = null;
            int seconds = 0;
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String file = null;
                if (pls) {
                    String key = line.contains("=") ? line.substring(0, line.indexOf('=')).toLowerCase() : "";
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (key.startsWith("file"))
                        file = value;
                    else if (key.startsWith("title") && !tracks.isEmpty())
                        tracks.get(tracks.size() - 1).title = value;
                    else if (key.startsWith("length") && value.startsWith("-") && !tracks.isEmpty())
                        tracks.get(tracks.size() - 1).type = AudioItem.TrackType.STREAM;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    seconds = length.trim().startsWith("-") ? -1 : 0;
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    file = line;
                }
                if (file != null) {
                    String uri = new URL(base, file).toString();
                    tracks.add(new AudioItem(uri, title != null ? title : entry.title, entry.description,
                            seconds < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                    title = null;
                    seconds = 0;
                }
            }
            return tracks;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and reads it back, with the time it was
     * saved. Another thread may cancel a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            try {
                String text = new String(readAll(new FileInputStream(new File(context.getFilesDir(), fileName))), "UTF-8");
                if (state == LoaderState.CANCELLED)
                    return;
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException | JSONException | RuntimeException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        /** The playlist that load read. */
        public Playlist read(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.code)
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            return new JSONObject().put("timestamp", timestamp).putOpt("id", p.id).putOpt("title", p.title)
                    .putOpt("name", p.name).putOpt("folder", p.folder).putOpt("author", p.author)
                    .putOpt("description", p.description).putOpt("imageName", p.imageName)
                    .putOpt("website", p.website).put("playOrder", p.playOrder.name())
                    .put("repeatMode", p.repeatMode.name())
                    .putOpt("expandPolicy", p.expandPolicy == null ? null : p.expandPolicy.name())
                    .put("currentIndex", p.currentIndex).put("order", new JSONArray(p.order)).put("tracks", tracks);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.imageName = json.optString("imageName", null);
            p.website = json.optString("website", null);
            p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandPolicy = json.has("expandPolicy") ? ExpandPolicy.valueOf(json.getString("expandPolicy")) : null;
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.fromCode(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++)
                p.order.add(order.getInt(i));
            p.currentIndex = p.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex") : -1;
            return p;
        }
    }
}
