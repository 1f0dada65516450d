package net.mivorio.dev715649.app992346;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY the source URI, EXTRA_PATH its file) as cached and
 * DOWNLOADED in the cache map file EXTRA_AUDIO_CACHE_FILENAME, which is not the service's current
 * one. The map registered under that name is updated when there is one, else the file's map or a
 * new one; then the file is written. Answers with SAVED, CANCELLED (the service was stopped first)
 * or ERROR, each carrying the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String fromUri = intent.getStringExtra(EXTRA_KEY);
		String toPath = intent.getStringExtra(EXTRA_PATH);
		try
		{
			AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
			if (audioCacheMap == null)
			{
				try { audioCacheMap = AudioCacheMap.load(this, fileName); }
				catch (FileNotFoundException e) { audioCacheMap = new AudioCacheMap(null); }
			}
			if (cancelled)
			{
				broadcast("CANCELLED", intent, null);
				return;
			}
			audioCacheMap.setCachePath(fromUri, toPath);
			audioCacheMap.setCacheMarked(fromUri, true);
			audioCacheMap.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
			audioCacheMap.save(this, fileName);
			broadcast("SAVED", intent, null);
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			broadcast("ERROR", intent, e.getMessage());
		}
	}

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev715649.app992346.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "net.mivorio.dev715649.app992346.extra.KEY";
	private static final String EXTRA_PATH = "net.mivorio.dev715649.app992346.extra.PATH";
}
