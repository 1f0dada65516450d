package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache map file, keyed by source URI. An item is tracked from its first
 * change on. Every change of state, mark or path is told to statusListener; the result of a delete
 * done by mergeFrom goes to deleteCallback.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	DeleteCallback deleteCallback;
	BoundServiceInfo.AudioCacheControlListener statusListener;

	// Changed on the main thread while the saver and updater may read it on their worker threads.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	private CacheItem track(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null) items.put(fromUri, item = new CacheItem());
		return item;
	}

	private void changed(String fromUri, CacheItem item)
	{
		if (statusListener != null) statusListener.onStatusChanged(fromUri, item.state);
	}

	public final boolean isTracked(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * An untracked URI gives CacheItem.empty().
	 */
	public final CacheItem getItem(String fromUri)
	{
		CacheItem item = (fromUri == null ? null : items.get(fromUri));
		return (item != null ? item : CacheItem.empty());
	}

	public final CacheItem.CacheItemState getItemState(String fromUri) { return getItem(fromUri).state; }

	public final boolean isCacheMarked(String fromUri) { return getItem(fromUri).cached; }

	public final String getCachePath(String fromUri) { return getItem(fromUri).fileName; }

	public final void setItemState(String fromUri, CacheItem.CacheItemState state)
	{
		CacheItem item = track(fromUri);
		if (item.state == state) return;
		item.state = state;
		changed(fromUri, item);
	}

	public final void setItemProgress(String fromUri, int progress)
	{
		track(fromUri).progress = progress;
	}

	public final void setCacheMarked(String fromUri, boolean marked)
	{
		CacheItem item = track(fromUri);
		if (item.cached == marked) return;
		item.cached = marked;
		changed(fromUri, item);
	}

	public final void setCachePath(String fromUri, String toPath)
	{
		CacheItem item = track(fromUri);
		if (item.fileName.equals(toPath)) return;
		item.fileName = toPath;
		changed(fromUri, item);
	}

	/**
	 * The app's cache folder on external storage; the system may clear it when space runs low.
	 */
	public final String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/net.mivorio.dev715649.app992346/cache/audio").getAbsolutePath();
	}

	/**
	 * The file name comes from the URI; the hash prefix keeps equal names of different URIs apart.
	 */
	public final String makeCachePath(String fromUri)
	{
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	/**
	 * Folds the other map's items into this one. This map's item stays, unless it is missing, or
	 * its cached file is gone, or the other item is cached and this one is not. When both hold a
	 * cached file of the same URI at different paths, the other copy is deleted.
	 */
	public final void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String fromUri = entry.getKey();
			CacheItem mine = items.get(fromUri);
			CacheItem theirs = entry.getValue();
			boolean keepMine = mine != null && (mine.cached ? new File(mine.fileName).exists() : !theirs.cached);
			if (!keepMine) items.put(fromUri, theirs);
			else if (mine.cached && theirs.cached && !mine.fileName.equals(theirs.fileName))
				delete(fromUri, theirs.fileName);
		}
	}

	private void delete(final String fromUri, final String toPath)
	{
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
		{
			@Override
			public final void onDeleteFinished(boolean success)
			{
				if (deleteCallback != null) deleteCallback.onDeleted(fromUri, toPath, success);
			}
		}).execute(toPath);
	}

	/**
	 * Writes the items to the app's file fileName as one JSON object keyed by source URI.
	 */
	public final void save(Context context, String fileName) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("state", item.state.name())
					.put("progress", item.progress)
					.put("cached", item.cached)
					.put("fileName", item.fileName));
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads a map written by save. A missing file throws FileNotFoundException; an unknown state
	 * throws IllegalArgumentException.
	 */
	public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap audioCacheMap = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String fromUri = keys.next();
			JSONObject itemJson = json.getJSONObject(fromUri);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheItemState.valueOf(itemJson.getString("state"));
			item.progress = itemJson.getInt("progress");
			item.cached = itemJson.getBoolean("cached");
			item.fileName = itemJson.getString("fileName");
			audioCacheMap.items.put(fromUri, item);
		}
		return audioCacheMap;
	}
}
