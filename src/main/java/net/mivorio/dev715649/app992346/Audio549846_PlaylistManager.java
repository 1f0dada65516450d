/*
 * An IntentService that loads, rebuilds and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The working playlist lives in the
 * static currentPlaylist, so a successful LOAD, or a call to setCurrentPlaylist, must come before
 * EXPAND or SAVE has anything to act on. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences file, which lets the static isLoading, isSaving and
 * isExpanding queries report progress to other components. Cancel requests are handled in
 * onStartCommand on the main thread, which sets a flag and marks the live loader or builder as
 * cancelled.
 */
package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549846_PlaylistManager extends IntentService
{

	public static final String ACTION_LOAD = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app992346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app992346.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev715649.app992346.PlaylistManager.extra.STATUS";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String SHARED_PREFS_FILENAME = "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager"; 
	private static final String STATUS_SETTING_NAME = "STATUS";
	/**
	 * Static, so the playlist outlives any single service instance. LOAD and EXPAND replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	public Audio549846_PlaylistManager()
	{
		super(Audio549846_PlaylistManager.class.getSimpleName());
	}
	/**
	 * A maxAge of 0 turns off the freshness check in loadPlaylist. An intent that has no such
	 * extra gets one day (86,400,000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			           			   Audio549846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Common prefix of the ACTION and BROADCAST constants; the EXTRA constants use a different
	 * prefix without the Audio549846 segment.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app992346.Audio549846.PlaylistManager.";
	}	

	/**
	 * The loader is kept in a field so onStartCommand and onDestroy can cancel it while it runs.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		try
		{
			// The time is taken before loading, so age is measured from the start of the request.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancel or failure it returns null and leaves the status as LOADING;
			// onHandleIntent then looks at the cancel flags.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
			// Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of 90,000,000,
			// which is STALE. A timestamp in the future (negative age) is also STALE.
			long age = now - playlistLoader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a context can ask for it; with no stored
	 * value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS_SETTING_NAME)))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_SETTING_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before they call
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later cancel or onDestroy acts on this save loader, not
			// on an earlier load loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS_SETTING_NAME, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context)
	{ 
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{ 
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true during EXPANDING, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{ 
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast needs
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled; pending or running loads and builds
		// are.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread; an intent that arrives later waits until this one returns.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day in milliseconds.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a playlist that loaded completely is still
			// thrown away if any cancel flag is set.
			if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled())
				|| ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				// notify UI that the playlist was loaded
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
					// currentPlaylist is set before sending, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
				// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when
				// the loader failed without an exception.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Works on a snapshot of currentPlaylist and needs a playlist to be loaded already.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// All four ids must be supplied; 0 is not a valid resource id, so getStringArray would
			// throw.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one gets through here, but savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
			                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (getResources() != null)
			{
				// The rebuilt playlist keeps the old id, title, description, folder,
				// image name and author.
				playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
				if (playlistExpander != null)
				{
					String[] files = getResources().getStringArray(filesResId);
					String[] titles = getResources().getStringArray(titlesResId);
					String[] descriptions = getResources().getStringArray(descriptionsResId);
					String[] trackTypes = getResources().getStringArray(trackTypesResId);
					playlistExpander.description = oldPlaylist.description;
					playlistExpander.folder = oldPlaylist.folder;
					playlistExpander.imageName = oldPlaylist.imageName;
					playlistExpander.author = oldPlaylist.author;
					if (playlistExpander != null)
						playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
				}
			}
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the old playlist before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(oldPlaylist);
				// notify UI that the playlist was updated
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
					// The save runs in the same intent, so the status goes from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If nothing was loaded yet, this is null and savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	/**
	 * Runs on the main thread as each intent arrives. A cancel takes effect here at once instead
	 * of waiting behind the intent being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelRequested = true;
	    		if (playlistLoader != null)
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
	    		// The cancel intent is still passed to super, so it is queued and later reaches
	    		// the empty branch in onHandleIntent.
	    		stopSelf();
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
