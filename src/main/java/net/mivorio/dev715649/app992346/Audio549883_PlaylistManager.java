/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Loading reads a file through PlaylistLoader and may reject it as too old. Expanding rebuilds the
 * most recent playlist with tracks from string-array resources, and saving writes that playlist to
 * a file. The most recent playlist is held in a static field, so expand and save work only after a
 * load or setLastPlaylist has filled it. Each phase is kept both in a volatile field and in
 * private shared preferences, and cancel requests reach the worker through flags set in
 * onStartCommand.
 */
package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549883_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name below; getActionPrefix exposes it so
     * receivers can match these names.
     */
    private static final String ACTION_BASE = "net.mivorio.dev715649.app992346.Audio549883.PlaylistManager.";

    /**
     * Name of the private preferences file that stores the last status under the key LAST_STATUS.
     */
    private static final String PREFS_NAME = "net.mivorio.dev715649.app992346.Audio549883.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Error broadcasts carry EXTRA_STATUS with the status name, plus the filename or playlist id
     * when one is known.
     */
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds; a value of 0 or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS";

    private static final String LAST_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save and the builder of the current expand, so a
	 * cancel request can reach whichever job is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the value persisted by setStatus; broadcastError reads this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; SAVE and EXPAND read it, and LOAD and
     * EXPAND replace it.
     */
    private static Playlist lastPlaylist;

	public Audio549883_PlaylistManager() {
		super("Audio549883_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader, then the saving one, is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so it is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549883_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this load accepts the file however old
		// it is; without the extra, onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

	static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

    /**
     * Reads the status persisted by setStatus, so callers outside the service still see the last
     * phase after it has stopped. A missing key yields UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(LAST_STATUS)) {
            String status = prefs.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(status);
        }
        return retval;
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that usually
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(LAST_STATUS, status.name());
				editor.commit();
			}
		}
	}

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns the playlist only when the load succeeded and passed the age check. Every other
	 * outcome returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000
					// ms before now is STALE. A negative age, meaning a timestamp later than now,
					// is STALE too.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a successful save returns early after sending PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, so onDestroy and onStartCommand see the saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Sends whatever status is current, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one at a time on its worker thread, so these branches
		// never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L);

				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
				else {
	                Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns because a cancel from onStartCommand can
                    // arrive while it runs; any of the three signals counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Kept as the last playlist so a later SAVE or EXPAND works on it.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
			}
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static last playlist, not anything carried by the intent; with none
                // set, this ends at ERROR_SAVING.
                savePlaylist(Audio549883_PlaylistManager.getLastPlaylist(), filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio549883_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays go to
                    // addTracks together; an absent extra yields id 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty. A
                    // null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before the expansion began stops here, before anything
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the original id and title, so the expanded
                            // playlist is reported under the same id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the playback settings so the expanded playlist keeps the
                                // original's expand policy, repeat mode, play order and name.
                                expander.expandPolicy = playlist.expandPolicy;
                                expander.repeatMode = playlist.repeatMode;
                                expander.playOrder = playlist.playOrder;
                                expander.name = playlist.name;

                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder, set by onStartCommand or onDestroy, takes precedence
                    // over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes the last playlist, so a following SAVE
                            // writes the expanded version.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast and moves status on to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing to expand, because no playlist was loaded or set beforehand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
            else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		// Every intent, cancel included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
