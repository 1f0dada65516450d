package net.mivorio.dev715649.app992346;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The common part of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater: a cancel flag set
 * when the service is stopped, and the answer broadcast
 * "net.mivorio.dev715649.app992346.<name>.broadcast.<action>" carrying the request's extras; the
 * ones AudioCacheService starts through startForegroundService enter the foreground at once.
 */
abstract class AudioCacheWorker extends IntentService
{
	protected volatile boolean cancelled;
	private final String name;
	private final boolean foreground;

	AudioCacheWorker(String name, boolean foreground)
	{
		super(name);
		this.name = name;
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (foreground)
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	void broadcast(String action, Intent request, String errorMessage)
	{
		Intent intent = new Intent("net.mivorio.dev715649.app992346." + name + ".broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request);
		if (errorMessage != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
