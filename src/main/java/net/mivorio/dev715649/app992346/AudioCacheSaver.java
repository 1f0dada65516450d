package net.mivorio.dev715649.app992346;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.registerCacheMap) to the
 * app's file of that name. Answers with SAVED, CANCELLED (no map registered, or the service was
 * stopped first) or ERROR, each carrying the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
		if (cancelled || audioCacheMap == null)
		{
			broadcast("CANCELLED", intent, null);
			return;
		}
		try
		{
			audioCacheMap.save(this, fileName);
			broadcast("SAVED", intent, null);
		}
		catch (IOException | JSONException e)
		{
			broadcast("ERROR", intent, e.getMessage());
		}
	}
}
