/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through local broadcasts. A load reads a saved playlist file and accepts it only if it is young
 * enough. An expand builds a new playlist from the shared current playlist plus four string-array
 * resources, and can then save it. A save writes the current playlist to a file. Each step records
 * a status both in a volatile field and in private SharedPreferences, so the static helpers can
 * answer "is it loading or expanding" from any component. The static current playlist links the
 * steps: a successful load or expand sets it, and expand and save read it.
 */
package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549866_PlaylistManager extends IntentService {
    /**
     * Intent actions this service handles; the broadcast actions below are what it sends back, and
     * every outgoing broadcast carries the DEFAULT category.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.";
    private static final String ACTION_SAVE = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preference key and file name under which setStatus stores the status name and readStatus
     * reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.mivorio.dev715649.app992346.Audio549866.PlaylistManager";
    /**
     * Shared by every caller in the process; set after a successful load or expand, and read as
     * the source for expand and save.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; it is never reset, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the builder and loader of the most recent job so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio549866_PlaylistManager() {
        super("Audio549866_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted value, not the field. A missing entry yields
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        // Only setStatus writes this key, and it always stores an enum name; any other stored
        // string would make valueOf throw IllegalArgumentException.
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Callers must call this before broadcastError, because the error broadcast reports the field
     * set here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that usually follows, and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file at any age, unlike an intent with no
        // extra, which falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, not the field of a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus psStatus = readStatus(context);
        if (psStatus == PlaylistStatus.LOADING || psStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus psStatus = readStatus(context);
        if (psStatus == PlaylistStatus.SAVING || psStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result and error is sent through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when it exists, is running or pending, and the status is not
        // SAVING, so a save still in progress is not cancelled on destroy.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || !(this.playlistLoader.isRunning() || this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the builder only when it exists and is pending or running.
        if (!(this.playlistBuilder == null || !(this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist only when the file loads and is fresh enough; otherwise returns
     * null. Null comes with status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged
     * when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's age.
                long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return playlist;
                }
                long itemAge = currentTime - this.playlistLoader.timestamp;
                // A max age of zero or less accepts any age. Otherwise the age must lie in 0..max:
                // with one day (86,400,000 ms), a file saved two hours earlier (age 7,200,000) is
                // FRESH. A timestamp in the future gives a negative age and is STALE.
                if (maxAgeMillis <= 0 || (itemAge >= 0 && itemAge <= maxAgeMillis)) {
                    playlist = this.playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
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
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * the file system. On success the status becomes SAVED and the saved broadcast carries the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this save and, because the status is
        // SAVING, leaves it running.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Reports the current status field, plus the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // job is still running on the worker thread. It flags cancellation, cancels the loader and
        // builder, and stops the service.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String playlistId;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than a day counts as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once, after LOADING was already stored.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: even a playlist that did load is dropped and
                // reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast, so receivers can read the new playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = basePlaylist.id;
                // Each of the four resource ids defaults to 0, which is not a valid resource id;
                // getStringArray throws Resources.NotFoundException for it, so all four extras
                // must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name does not, and savePlaylist then
                // reports ERROR_SAVING after the expand has succeeded.
                boolean saveAfterExpand = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    playlist = null;
                    return;
                } else if (basePlaylist == null) {
                    playlist = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        // The new playlist keeps the base playlist's id and title, and the four
                        // lines below also copy over its description, author, image name and
                        // website.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (this.playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            builder.description = basePlaylist.description;
                            builder.author = basePlaylist.author;
                            builder.imageName = basePlaylist.imageName;
                            builder.website = basePlaylist.website;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                // The result counts only if the builder was not cancelled during build; a
                // cancelled builder gives CANCELLED_EXPANDING.
                if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the shared current playlist with the expanded one before
                            // the broadcast.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Save runs on the same worker thread right after the expand, so it writes
                        // the playlist just built.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                        return;
                    }
                    // Reached when the Resources object or the built playlist is null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // The status is already SAVING when savePlaylist runs, and savePlaylist moves it
                // on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
