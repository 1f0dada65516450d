/*
 * Keeps the map of cached audio items for the current cache map file and coordinates four worker
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read map
 * files, and AudioCacheUpdater records downloads that belong to another map file. Commands arrive
 * as started-service intents in onStartCommand or as direct calls from bound clients. Each worker
 * is started with an intent, and its results come back as local broadcasts to one of four
 * receivers registered in onCreate. Those receivers update cacheMap, the downloading set and the
 * active-download counter, then rebroadcast the outcome under this service's public broadcast
 * actions. Maps are shared with the workers through a static registry keyed by file name, and the
 * savingFile and loadingFile fields stop a second save or load of the same file from starting.
 */
package net.mivorio.dev715649.app992346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements BoundServiceInfo, and onBind wraps this instance in a ServiceBinder, so bound clients
 * call the public methods below directly instead of sending intents.
 */
public class AudioCacheService extends Service implements BoundServiceInfo
{
	// Action name format: "net.mivorio.dev715649.app992346.AudioCache.action.ActionName".
	static final String ACTION_START = "net.mivorio.dev715649.app992346.AudioCache.action.START";
	/**
	 * onStartCommand compares the incoming intent action against these strings; an unknown action
	 * falls through to START_NOT_STICKY without doing anything.
	 */
	static final String ACTION_SAVE_CACHE = "net.mivorio.dev715649.app992346.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "net.mivorio.dev715649.app992346.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SET_ITEM = "net.mivorio.dev715649.app992346.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD = "net.mivorio.dev715649.app992346.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "net.mivorio.dev715649.app992346.AudioCache.action.DELETE";

	// Broadcast action name format: "net.mivorio.dev715649.app992346.AudioCache.broadcast.ActionName".
	public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev715649.app992346.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Every outgoing broadcast adds CATEGORY_DEFAULT, and an IntentFilter matches only if it lists
	 * every category on the intent, so a receiver for these actions must add CATEGORY_DEFAULT to
	 * its filter.
	 */
	public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app992346.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app992346.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev715649.app992346.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "net.mivorio.dev715649.app992346.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "net.mivorio.dev715649.app992346.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "net.mivorio.dev715649.app992346.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app992346.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app992346.AudioCache.broadcast.ERROR";

	// Key name format: "net.mivorio.dev715649.app992346.extra.KEYNAME".
	static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app992346.extra.OVERWRITE";
	/**
	 * Extra keys read from incoming command intents or written onto outgoing broadcasts; the same
	 * key is reused across several actions, for example EXTRA_FROM_URI on downloads, deletes and
	 * status broadcasts.
	 */
	static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app992346.extra.MERGE_AND_DELETE";
	public static final String EXTRA_STATUS = "net.mivorio.dev715649.app992346.extra.STATUS";
	public static final String EXTRA_FILE = "net.mivorio.dev715649.app992346.extra.FILE";
	public static final String EXTRA_FILENAME = "net.mivorio.dev715649.app992346.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app992346.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app992346.extra.TO_PATH";
	static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev715649.app992346.extra.ONLY_IF_CHANGED";
	static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev715649.app992346.extra.AUTOPLAY_INTENT";
	static final String EXTRA_AUTOPLAY = "net.mivorio.dev715649.app992346.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app992346.extra.ERROR_MESSAGE";


	/**
	 * Extra keys exchanged only with the worker services; EXTRA_AUDIO_CACHE_FILENAME tags each
	 * download with the map file that started it, and FileDownloaderReceiver compares it with
	 * currentFile.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev715649.app992346.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app992346.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app992346.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app992346.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app992346.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app992346.extra.TOTAL_BYTES";

	/**
	 * The updater's SAVED, CANCELLED and ERROR broadcasts carry the source URI under this key
	 * rather than under EXTRA_FROM_URI.
	 */
	private static final String EXTRA_KEY = "net.mivorio.dev715649.app992346.extra.KEY"; // AudioCacheUpdater
	private static final String EXTRA_PATH = "net.mivorio.dev715649.app992346.extra.PATH"; // AudioCacheUpdater

	// FileDownloader
	private static final String DOWNLOADER_ACTION_CANCEL = "net.mivorio.dev715649.app992346.FileDownloader.action.CANCEL";
	/**
	 * The five downloader broadcast actions below are the ones listed in the filter built in
	 * onCreate; the cancel action is the one cancelDownload sends to FileDownloader.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "net.mivorio.dev715649.app992346.FileDownloader.broadcast.ERROR";

	// AudioCacheSaver
	private static final String SAVER_BROADCAST_SAVED = "net.mivorio.dev715649.app992346.AudioCacheSaver.broadcast.SAVED";
	/**
	 * Matched by AudioCacheSaverReceiver, which acts on a result only when its file name equals
	 * savingFile.
	 */
	private static final String SAVER_BROADCAST_CANCELLED = "net.mivorio.dev715649.app992346.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "net.mivorio.dev715649.app992346.AudioCacheSaver.broadcast.ERROR";

	// AudioCacheLoader
	private static final String LOADER_BROADCAST_LOADED = "net.mivorio.dev715649.app992346.AudioCacheLoader.broadcast.LOADED";
	/**
	 * Matched by AudioCacheLoaderReceiver; FILE_NOT_FOUND and ERROR are handled differently
	 * depending on whether the load was a merge-and-delete request.
	 */
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev715649.app992346.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "net.mivorio.dev715649.app992346.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "net.mivorio.dev715649.app992346.AudioCacheLoader.broadcast.ERROR";

	// AudioCacheUpdater
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "net.mivorio.dev715649.app992346.AudioCacheUpdater.action.SET_DOWNLOADED";
	/**
	 * The SET_DOWNLOADED action starts the updater for a finished download whose map file is not
	 * the current one; the three broadcasts report its outcome.
	 */
	private static final String UPDATER_BROADCAST_SAVED = "net.mivorio.dev715649.app992346.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "net.mivorio.dev715649.app992346.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "net.mivorio.dev715649.app992346.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Private preferences file that holds only the not-found flags written by markNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Prepended to a map file name to form a flag key, so "a.map" is stored as "notfound_a.map";
	 * mergeCacheFile reads the same key.
	 */
	private static final String PREF_NOT_FOUND_PREFIX = "notfound_";


	/**
	 * Static, so registered maps live as long as the process, not just one service instance; it is
	 * created on the first registration and stays null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored, so
	 * registering an empty currentFile changes nothing.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap)
	{
		if (fileName == null || fileName.length() == 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (audioCacheMap == null) cacheMaps.remove(fileName);
		else cacheMaps.put(fileName, audioCacheMap);
	}

	/**
	 * Returns null for an empty name or before anything has been registered; otherwise the map
	 * stored under that exact name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName == null || fileName.length() == 0) return null;
		if (cacheMaps == null) return null;
		return cacheMaps.get(fileName);
	}

	// Remembers that the given cache map file does not exist, so it is not merged again.
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() == 0) return;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		// apply writes asynchronously, but the in-memory preferences already hold the flag, so a
		// mergeCacheFile call right after this sees it.
		editor.putBoolean(PREF_NOT_FOUND_PREFIX + fileName, true);
		editor.apply();
	}


	/**
	 * Obtained in onCreate and used to post progress updates under the same id as the foreground
	 * notification.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads counted as this service's own; each started download adds one, and each
	 * finished, cancelled or failed one subtracts one, leaving foreground mode when it reaches
	 * zero.
	 */
	private int activeDownloads;

	/**
	 * URIs of downloads in progress for this service; set to null when it empties, and
	 * isDownloading treats null as empty.
	 */
	private Set<String> downloadingFiles;

	LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Empty until the first switch; downloads started while it is empty are tagged with an empty
	 * map file name.
	 */
	private String currentFile = ""; // The cache map file we are currently working on.
	private String savingFile = ""; // The cache map file we are trying to save through the AudioCacheSaver service.
	private String loadingFile = ""; // The cache map file we are trying to load through the AudioCacheLoader service.
	/**
	 * Loaded by the saver receiver once savingFile's save reports saved, cancelled or failed, so a
	 * load never reads a file while it is being written.
	 */
	private String pendingFile = ""; // Cache map file to load once the running save has finished.

	/**
	 * Compared with lastSaveTime by isDirty; both are wall-clock milliseconds.
	 */
	private long lastChangeTime; // Time of last cached file state change.
	private long lastSaveTime; // Time of last saved cache map file.


	/**
	 * Attached to whichever map is current, so each state change marks the cache dirty, is
	 * rebroadcast as BROADCAST_STATUS_CHANGE and is passed on to statusListener.
	 */
	private BoundServiceInfo.AudioCacheControlListener cacheListener = new BoundServiceInfo.AudioCacheControlListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheItemState state)
		{
			// Stamping the change time makes isDirty true, which lets saveIfChanged start a save
			// when downloads finish or the service is destroyed.
			lastChangeTime = System.currentTimeMillis();
			broadcastManager.sendBroadcast(new Intent()
					.setAction(BROADCAST_STATUS_CHANGE)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_STATUS, state.name())
					.putExtra(EXTRA_FILE, fromUri));
			if (statusListener != null) statusListener.onStatusChanged(fromUri, state);
		}
	};

	/**
	 * Optional second receiver of status changes; when null, only the broadcast is sent.
	 */
	private BoundServiceInfo.AudioCacheControlListener statusListener;

	/**
	 * Attached to every map made current, so deletions the map performs are reported with
	 * BROADCAST_DELETED on success or BROADCAST_ERROR with a message naming the path on failure.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success) broadcastDeleted(fromUri, toPath);
			else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Starts with only the delete callback; onCreate adds the status listener, so changes made
	 * before onCreate are not reported.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Saves unconditionally; saveIfChanged is the variant that checks isDirty first.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	private void markDownloading(String fromUri)
	{
		// Created lazily; ArraySet keeps memory small for the few downloads expected at once.
		if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
		downloadingFiles.add(fromUri);
	}

	final boolean isDownloading(String fromUri)
	{
		// False for a null URI or when no download is in progress.
		return (downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri));
	}

	/**
	 * For example, a change at 5000 ms after a save confirmed at 4000 ms is dirty; a confirmation
	 * at 6000 ms clears it until the next change.
	 */
	private boolean isDirty() { return lastChangeTime > lastSaveTime; }

	private void saveIfChanged()
	{
		if (isDirty())
		{
			// Always saves to currentFile, so a save after a switch goes to the new file.
			startSaver(currentFile, cacheMap);
		}
	}

	private void startSaver(String fileName, AudioCacheMap audioCacheMap)
	{
		if (fileName == null || fileName.length() == 0 || audioCacheMap == null) return;
		// A save of the same file already in progress is not started twice; savingFile is cleared
		// only when the saver reports saved, cancelled or an error, or when the receiver is
		// registered or unregistered.
		if (fileName.equals(savingFile)) return;
		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(fileName, audioCacheMap); // The saver looks the map up by its file name.
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		savingFile = fileName;
		// Started as a foreground service so it may run while the app is in the background on
		// newer Android versions.
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	final void loadFile(String fileName)
	{
		if (fileName == null || fileName.length() == 0) return;
		// Same duplicate guard as startSaver; the loader receiver clears loadingFile when a load
		// ends.
		if (fileName.equals(loadingFile)) return;
		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		loadingFile = fileName;
		startService(serviceIntent);
		// The pending request has been served now, so the saver receiver will not start it again.
		if (fileName.equals(pendingFile)) pendingFile = "";
	}

	/**
	 * Carries an empty EXTRA_FILE and no message, so listeners can only tell that some operation
	 * failed.
	 */
	final void broadcastError()
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILE, ""));
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_TO_PATH, toPath));
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_DELETED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_TO_PATH, toPath));
	}

	final void broadcastErrorMessage(String file, String message)
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_ERROR_MESSAGE, message)
				.putExtra(EXTRA_FILE, file));
	}

	final void broadcastLoaded(String fileName)
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName));
	}

	final void broadcastCancelled(String fileName)
	{
		broadcastManager.sendBroadcast(new Intent()
				.setAction(BROADCAST_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName));
	}


	/**
	 * Keeps the part after the last separator. A backslash is used only when there is no forward
	 * slash. For example, "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", "c.mp3" is
	 * unchanged, and null gives "".
	 */
	private static String getFileNameOf(String fileName)
	{
		if (fileName == null) return "";
		int lastSlashPos = fileName.lastIndexOf('/');
		if (lastSlashPos < 0) lastSlashPos = fileName.lastIndexOf('\\');
		if (lastSlashPos >= 0) fileName = fileName.substring(lastSlashPos + 1);
		return fileName;
	}

	/**
	 * Makes the map registered under fileName the current one; with none registered, it installs
	 * an empty map and asks the loader for the file. mergeCurrent copies the old map's entries
	 * into the new one.
	 */
	private void setCurrentFile(String fileName, boolean mergeCurrent)
	{
		AudioCacheMap audioCacheMap = getCacheMap(fileName);

		if (audioCacheMap == null)
		{
			// The fresh map is registered before the load starts, so a LOADED result, which calls
			// this method again, finds it and takes the registered branch.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else
		{
			// Callbacks move to the incoming map so its status changes and deletions are reported
			// by this service.
			audioCacheMap.deleteCallback = mapListener;
			audioCacheMap.statusListener = cacheListener;
			// Merging is skipped when both references are the same map, which would otherwise
			// merge a map into itself.
			if (mergeCurrent && cacheMap != null && audioCacheMap != cacheMap)
				audioCacheMap.mergeFrom(cacheMap);
			cacheMap = audioCacheMap;
		}

		currentFile = fileName;
	}

	/**
	 * Built once and reused, so each progress update changes only the text and bar; the channel id
	 * "audio_cache" must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Clears savingFile when the save of that file ends in any way and then serves pendingFile;
	 * results for any other file name are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					// The save time is stamped only on confirmation, so a failed or cancelled save
					// leaves the map dirty for the next saveIfChanged.
					lastSaveTime = System.currentTimeMillis();
					broadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_SAVED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_FILENAME, fileName));
					savingFile = "";
					// Starts the load that was waiting for this save to finish.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
				return;
			}

			if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{ loadFile(pendingFile); pendingFile = ""; }
				}
				return;
			}

			if (SAVER_BROADCAST_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{ loadFile(pendingFile); pendingFile = ""; }
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress and results. A download counts as this map's if it was
	 * tagged with currentFile or if the current map tracks its URI; finished downloads for other
	 * map files are also passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Null or a different map file name makes this false; the isTracked checks below can
			// still claim the URI.
			boolean isCurrentFile = (fileName != null && fileName.equals(currentFile));

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
						// Also records downloads started elsewhere for a tracked URI, so later
						// results for it decrement activeDownloads.
						markDownloading(fromUri);
						broadcastManager.sendBroadcast(new Intent()
											  .setAction(BROADCAST_DOWNLOADING)
											  .addCategory(Intent.CATEGORY_DEFAULT)
											  .putExtra(EXTRA_FROM_URI, fromUri)
											  .putExtra(EXTRA_TO_PATH, toPath)
						);
					}
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean isMyFile = isCurrentFile || cacheMap.isTracked(fromUri);
					if (isMyFile)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Marking and setting the state both go through the map's status listener,
						// which stamps lastChangeTime so the finished download is saved.
						cacheMap.setCacheMarked(fromUri, true);
						cacheMap.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							// The PendingIntent supplied with the download is sent only for
							// autoplay requests; a cancelled PendingIntent is ignored.
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
							{ try { pendingIntent.send(); } catch (PendingIntent.CanceledException unused) {} }
						}

						// Computed before the URI is removed from downloadingFiles, because
						// isDownloading reads that set and would be false afterwards.
						boolean wasMyJob = isCurrentFile || isDownloading(fromUri);

						if (downloadingFiles != null)
						{
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}

						broadcastDownloaded(fromUri, toPath);

						if (wasMyJob)
						{
							// Clamped at zero so results for downloads not counted here cannot
							// push it negative; at zero the dirty map is saved and the foreground
							// notification removed.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache map file are handed over to AudioCacheUpdater.
					if (!isCurrentFile)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The updater needs a map file name, a URI and a destination path; without
						// any of them the result is dropped for the other map.
						if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							// Copies every extra of the downloader's broadcast, including the
							// autoplay flag and intent, so the updater's SAVED broadcast can
							// trigger autoplay.
							Intent startIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) startIntent.putExtras(intent.getExtras());
							startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							startIntent.putExtra(EXTRA_KEY, fromUri);
							startIntent.putExtra(EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
						}
					}
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						// Missing extras default to 0; setProgress takes the maximum first, so
						// total 2,000,000 and progress 500,000 show a bar a quarter full.
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

						String fileNameShort = "";
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (toPath != null) fileNameShort = getFileNameOf(toPath);

						Notification notification = getNotificationBuilder()
								.setContentText(fileNameShort)
								.setProgress((int)total, (int)progress, false)
								.build();

						// Uses the same id as startForeground in download, so updates replace the
						// foreground notification instead of adding one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// A cancelled download is marked CANCELLED and leaves the cache unmarked; only
					// this service's own jobs decrement the counter.
					boolean isMyFile = isCurrentFile || cacheMap.isTracked(fromUri);
					if (isMyFile)
					{
						cacheMap.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);

						if (isCurrentFile || isDownloading(fromUri))
						{
							if (downloadingFiles != null)
							{
								downloadingFiles.remove(fromUri);
								if (downloadingFiles.isEmpty()) downloadingFiles = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}


			if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean isMyFile = isCurrentFile || cacheMap.isTracked(fromUri);
					if (isMyFile)
					{
						// The state changes to ERROR for any tracked URI, but only this service's
						// own jobs below change the download count.
						cacheMap.setItemState(fromUri, CacheItem.CacheItemState.ERROR);

						// A downloader message is forwarded with the URI; without one, the generic
						// error with an empty file is sent.
						String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (error != null && error.length() > 0)
						{
							broadcastManager.sendBroadcast(new Intent()
									.setAction(BROADCAST_ERROR)
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra(EXTRA_ERROR_MESSAGE, error)
									.putExtra(EXTRA_FILE, fromUri));
						}
						else broadcastError();

						if (isCurrentFile || isDownloading(fromUri))
						{
							if (downloadingFiles != null)
							{
								downloadingFiles.remove(fromUri);
								if (downloadingFiles.isEmpty()) downloadingFiles = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader results in two modes: a normal load of currentFile, and merge-and-delete,
	 * where another map file is folded into the current map and then removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() == 0) return;
				// Merge-and-delete results come from mergeCacheFile and are ignored for the
				// current file.
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete)
				{
					boolean mergedAndDeleted = false;
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
					{
						AudioCacheMap loadedMap = getCacheMap(fileName);
						if (loadedMap != null)
						{
							if (loadedMap != null)
							{
								loadedMap.deleteCallback = mapListener;
								loadedMap.statusListener = cacheListener;
								// The loaded map takes over the current map's entries and becomes
								// current, but stays registered under currentFile's name so later
								// saves write it there.
								if (loadedMap != cacheMap && cacheMap != null)
									loadedMap.mergeFrom(cacheMap);
								cacheMap = loadedMap;
								registerCacheMap(currentFile, cacheMap);
							}

							// The merged file is no longer needed.
							File file = getFileStreamPath(fileName);
							// Deletion runs asynchronously on the absolute path from the app's
							// private files directory; its result is not acted on.
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
								{
									@Override
									public final void onDeleteFinished(boolean success)
									{
									}
								}).execute(path);
							}

							// Flagging the file as not found stops mergeCacheFile from requesting
							// it again, and dropping its registry entry leaves only the
							// currentFile registration.
							markNotFound(AudioCacheService.this, fileName);
							if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);

							mergedAndDeleted = true;
						}
					}

					if (mergedAndDeleted)
					{
						// Marks the map dirty so the merged entries are saved to currentFile.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}

					return;
				}

				// A load result is applied only if its file is still current; a load for a file
				// switched away from is not applied.
				if (fileName != null && fileName.equals(currentFile))
				{
					// mergeCurrent is true so entries changed while the load was running are
					// merged into the loaded map.
					setCurrentFile(fileName, true);
					if (fileName.equals(pendingFile)) pendingFile = "";

					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					loadingFile = "";
				}
				return;
			}

			// Only the load tracked in loadingFile is reported cancelled.
			if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loadingFile = "";
				}
				return;
			}

			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing merge source is flagged so it is not requested again; a missing normal
				// load is reported as an error.
				if (mergeAndDelete) markNotFound(AudioCacheService.this, fileName);
				else
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
				return;
			}

			// Errors on merge-and-delete loads are silent; only a normal load of loadingFile is
			// reported.
			if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete)
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into another map file; whether the
	 * counter changes depends only on isDownloading, because these URIs need not be tracked by the
	 * current map.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra(EXTRA_PATH);

					// Autoplay uses the extras the downloader broadcast carried and that were
					// copied onto the updater intent.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{ try { pendingIntent.send(); } catch (PendingIntent.CanceledException unused) {} }
					}

					// Only downloads this service recorded decrement activeDownloads; the
					// downloaded broadcast is sent either way.
					boolean isMyFile = isDownloading(fromUri);
					if (isMyFile)
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}

						// Broadcast after the URI leaves downloadingFiles, so a listener that
						// calls download again for it starts a new job instead of being told one
						// is running.
						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(fromUri, toPath);
				}
				return;
			}



			// A cancelled update only releases this service's own download; no cancellation
			// broadcast is sent.
			if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean isMyFile = isDownloading(fromUri);
					if (isMyFile)
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}



			// An update error is handled like a cancellation here: no error broadcast, only the
			// download count and possible save.
			if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean isMyFile = isDownloading(fromUri);
					if (isMyFile)
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) downloadingFiles = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

	/**
	 * Each bind gets a new binder holding this service, giving clients direct access to its public
	 * methods.
	 */
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	/**
	 * Returning true makes Android call onRebind, not onBind, when a client binds again after all
	 * have unbound.
	 */
	@Override public boolean onUnbind(Intent intent) { return (true); }

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8.0; the id must equal the one passed to
		// the builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String CHANNEL_ID = "audio_cache";

			NotificationChannel channel =
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
											NotificationManager.IMPORTANCE_LOW);

			// Low importance, no lights, no vibration and hidden on the lock screen, so download
			// progress stays quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null or shared empty map is replaced with a private one before the status listener is
		// attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = cacheListener;


		// Each receiver is registered once per instance; the null checks also let onDestroy tell
		// which receivers to unregister.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverFilter.addAction(SAVER_BROADCAST_ERROR);
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Any stale save or load marker is cleared so new requests for the same file are
				// not blocked.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}

	}

	/**
	 * Unregisters all four receivers, starts a final save if the map changed, and detaches the
	 * map's callbacks.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		// Starts the saver for currentFile when changes are unsaved; the saver runs as its own
		// service.
		saveIfChanged();


		// Callbacks are detached because the map may stay in the static registry after this
		// service is gone.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null; // Release local reference to the listener
			cacheMap.deleteCallback = null; // and to the map callback too.
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; ACTION_START and ACTION_SET_ITEM only start the service.
	 * START_NOT_STICKY means Android does not recreate the service after killing it unless intents
	 * are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without a file name, the command applies to currentFile; if that is empty too,
			// nothing happens.
			if (fileName == null || fileName.length() == 0) fileName = currentFile;
			if (fileName != null && fileName.length() > 0)
			{
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With onlyIfChanged, a clean map is not saved; otherwise the map is saved even if
				// clean.
				if (onlyIfChanged && !isDirty()) {} // Skip.
				else saveCache(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) fileName = currentFile;
			if (fileName != null && fileName.length() > 0)
				loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// The autoplay PendingIntent travels with the download so it can be sent when the file
			// arrives.
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFromCache(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	public final void setItemProgress(String fromUri, int progress)
	{
		if (cacheMap != null) cacheMap.setItemProgress(fromUri, progress);
	}

	public final void setItemState(String fromUri, CacheItem.CacheItemState state)
	{
		if (cacheMap != null) cacheMap.setItemState(fromUri, state);
	}

	public final void setCacheMarked(String fromUri, boolean marked)
	{
		if (cacheMap != null) cacheMap.setCacheMarked(fromUri, marked);
	}

	/**
	 * Returns true when the URI is already downloading, already cached or newly queued. Returns
	 * false when there is no map, the URI is empty or storage is unavailable.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isDownloading(fromUri)) return true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cache hit needs both the mark and the file on disk; a marked entry whose file is
			// gone is downloaded again.
			if (!overwrite && cacheMap.isCacheMarked(fromUri))
			{
				String toPath = cacheMap.getCachePath(fromUri);
				if (new File(toPath).exists())
				{
					cacheMap.setItemState(fromUri, CacheItem.CacheItemState.READY);
					broadcastManager.sendBroadcast(new Intent()
							.setAction(BROADCAST_ALREADY_IN_CACHE)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_FROM_URI, fromUri)
							.putExtra(EXTRA_TO_PATH, toPath));
					return true;
				}
			}

			if (StorageUtils.isStorageAvailable())
			{
				// QUEUED lets cancelDownload cancel this job before the downloader reports
				// DOWNLOADING.
				cacheMap.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
				// The cache directory is created before the path is made; mkdirs does nothing when
				// the directory already exists.
				new File(cacheMap.getCacheDirectory()).mkdirs();
				String toPath = cacheMap.makeCachePath(fromUri);
				cacheMap.setCachePath(fromUri, toPath);

				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
				serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getCachePath(fromUri));
				serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				serviceIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Incremented once per started job and balanced by one decrement when its result
				// arrives; entering foreground keeps the service running while downloads are in
				// progress.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(serviceIntent);
				// Recorded so a second request for the same URI returns at the top, and so result
				// handlers count this job as this service's own.
				markDownloading(fromUri);
				return true;
			}
		}
		return false;
	}

	// Merges the given cache map file into the current one and deletes it, unless it is known to be missing.
	public final void mergeCacheFile(String fileName)
	{
		// Merges the named map file into the current map through the loader in merge-and-delete
		// mode; the result is handled by the loader receiver.
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Files flagged by markNotFound are skipped, so each merge source is requested until
			// it is merged or found missing.
			if (preferences != null) notFound = preferences.getBoolean(PREF_NOT_FOUND_PREFIX + fileName, false);

			if (!notFound && !fileName.equals(currentFile))
			{
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra(EXTRA_FILENAME, fileName);
				serviceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Switches the current map file. The old map is registered and saved under its own name before
	 * the new file's registered map is used, or a load is started when none is registered.
	 */
	public final void switchCacheFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFile)) return;
				// On the first switch, the unnamed current map has no file to save to, so its
				// entries are merged into the new file's map.
				if (currentFile == null || currentFile.length() <= 0)
				{
					setCurrentFile(fileName, true);
					return;
				}
				// Registering first lets the saver find this map under currentFile even if it was
				// never registered.
				registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			// mergeCurrent is false because the old map has already been saved under its own name.
			setCurrentFile(fileName, false);
		}
	}

	public final boolean download(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Sends a cancel only for QUEUED or DOWNLOADING items; the downloader's CANCELLED broadcast
	 * then updates the state and count.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheItemState state = cacheMap.getItemState(fromUri);
			if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
			{
				Intent serviceIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
				serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns true whenever the URI is marked as cached, even if the file is already gone, and
	 * false otherwise. A missing file is unmarked at once; an existing file is unmarked only after
	 * the asynchronous delete succeeds.
	 */
	public final boolean deleteFromCache(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isCacheMarked(fromUri))
		{
			final String toPath = cacheMap.getCachePath(fromUri);
			if (toPath != null && toPath.length() > 0)
			{
				if (new File(toPath).exists())
				{
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onDeleteFinished(boolean success)
						{
							if (success)
							{
								cacheMap.setCacheMarked(fromUri, false);
								cacheMap.setItemState(fromUri, CacheItem.CacheItemState.READY);
								broadcastDeleted(fromUri, toPath);
								return;
							}
							// On failure the item stays marked and an error names the path.
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}).execute(toPath);
					return true;
				}
				// The file is already gone, so only the mark is cleared and the item is set READY
				// for a new download.
				cacheMap.setCacheMarked(fromUri, false);
				cacheMap.setItemState(fromUri, CacheItem.CacheItemState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() when the map has been released, as after onDestroy.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null) return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean isTracked(String fromUri)
	{
		if (cacheMap != null) return cacheMap.isTracked(fromUri);
		return false;
	}

	public final boolean isCacheMarked(String fromUri)
	{
		if (cacheMap != null) return cacheMap.isCacheMarked(fromUri);
		return false;
	}

	/**
	 * Returns an empty path instead of null when no map is present.
	 */
	public final String getCachePath(String fromUri)
	{
		if (cacheMap != null) return cacheMap.getCachePath(fromUri);
		return "";
	}

}
