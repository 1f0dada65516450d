package net.mivorio.dev715649.app992346;

import android.os.Environment;

/**
 * Whether tracks may be kept in and downloaded to the cache: both need mounted external storage.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** Cached files count only while the storage holding them is mounted. */
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A queued download may run only where it can be stored. */
	public static boolean isDownloadEnabled() {
		return isCacheEnabled();
	}
}
