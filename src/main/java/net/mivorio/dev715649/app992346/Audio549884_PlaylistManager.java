/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load reads a file through Playlist.PlaylistLoader with an age check, expand rebuilds the
 * static currentPlaylist from four string-array resources through Playlist.PlaylistBuilder, and
 * save writes currentPlaylist back out. Every step passes through setStatus, which keeps the
 * status both in a field and in private shared preferences, so the static helpers such as
 * isLoadingOrExpanding can read it from any context. Cancel requests are handled in onStartCommand
 * on the main thread, where they set flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549884_PlaylistManager extends IntentService {
    /**
     * Each action string selects one branch of onHandleIntent; getActionPrefix returns the shared
     * prefix of these and the broadcast actions but not of the extra keys below.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PARAM_FILENAME = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_STATUS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS";
    /**
     * Value is in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    public static final String EXTRA_PARAM_MAX_AGE = "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_FILES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    protected static final String STATUS_PREFERENCE_NAME = "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager";
    private static final String STATUS_PREFERENCE_ID = "STATUS";
    /**
     * Static, so the playlist outlives any single service instance; load, expand and
     * setCurrentPlaylist replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander, cancelled flag and status are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class resets the flag, so after a cancel every later load or expand handled
     * by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audio549884_PlaylistManager() {
        super("Audio549884_PlaylistManager");
    }

    /**
     * Passing a max age of 0 skips the age check, so any saved file is accepted; without this
     * extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(Audio549884_PlaylistManager.ACTION_LOAD, null, context, Audio549884_PlaylistManager.class);
        intent.putExtra(Audio549884_PlaylistManager.EXTRA_PARAM_FILENAME, path);
        intent.putExtra(Audio549884_PlaylistManager.EXTRA_PARAM_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {

        return "net.mivorio.dev715649.app992346.Audio549884.PlaylistManager.";
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING on those failures; if the loader
     * reports cancelled or failed without throwing, it returns null and leaves the status the
     * caller set. With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before the call,
     * the age exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the call rather than
                // after the file is read.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long createdAgeMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0) {
                        // A negative age means the stored timestamp lies after the start time, and
                        // it is treated as stale like an overly old file.
                        if (createdAgeMillis < 0 || createdAgeMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance; values are written only by setStatus as enum names, which valueOf turns back into
     * constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE_ID)) {
            readStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_ID, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * The status extra carries the current field, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (path != null) intent.putExtra(EXTRA_PARAM_FILENAME, path);
        if (playlistId != null) intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException from save all end in ERROR_SAVING
     * plus an error broadcast; only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here means a loader left from an earlier load is no
            // longer the one onStartCommand or onDestroy would cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PARAM_FILENAME, path);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_ID, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent ends by
        // broadcasting through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched; otherwise a running or pending loader or
        // expander is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // With no extra the default is one day.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    playlist = loadPlaylist(path, maxAgeMilliSecs);
                    // A cancel from any of three sources, the flag, the loader state or the
                    // expander, overrides whatever loadPlaylist returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PARAM_FILENAME, path);
                            playlistIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        playlistIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_PARAM_FILENAME, path);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works only on currentPlaylist; with none set, the outer else sends
                // ERROR_EXPANDING with neither path nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four resource IDs is 0 when its extra is absent and is passed
                    // unchanged to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String path = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null path passes the empty-string test, so a save can still be requested
                    // here, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveFileAfterExpansion = !"".equals(path) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was handled returns early, before
                    // any resources are read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {

                            // The new playlist keeps id, title, author, image name, description
                            // and website from the current one, but its tracks come only from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageName = playlist.imageName;
                                expander.description = playlist.description;
                                expander.website = playlist.website;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during the build wins over a built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or an error.
                        if (saveFileAfterExpansion) {
                            savePlaylist(expandedPlaylist, path);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set inside savePlaylist when its inputs are valid; with a null
                // current playlist the status moves straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start, before the intent is queued, so
        // a cancel reaches the loader and expander even while the worker is busy. The cancel
        // intent is still passed to super and later reaches the empty ACTION_CANCEL branch, and
        // stopSelf leads to onDestroy, which repeats the cancellation for anything still running
        // or pending.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
