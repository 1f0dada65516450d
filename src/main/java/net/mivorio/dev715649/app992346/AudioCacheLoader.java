package net.mivorio.dev715649.app992346;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache map file EXTRA_FILENAME and registers the map under that name
 * (AudioCacheService.registerCacheMap). Answers with LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped first) or ERROR, each carrying the request's extras.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		try
		{
			AudioCacheMap audioCacheMap = AudioCacheMap.load(this, fileName);
			if (cancelled)
			{
				broadcast("CANCELLED", intent, null);
				return;
			}
			AudioCacheService.registerCacheMap(fileName, audioCacheMap);
			broadcast("LOADED", intent, null);
		}
		catch (FileNotFoundException e)
		{
			broadcast("FILE_NOT_FOUND", intent, null);
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			broadcast("ERROR", intent, e.getMessage());
		}
	}
}
