package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

	static final String KEY_PLAYBACK_TYPE = "playback_type";

	private PodcastPreferences() {
	}

	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
	}
}
