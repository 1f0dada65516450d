package net.mivorio.dev715649.app992346;

import android.os.Environment;

public final class StorageUtils
{
	private StorageUtils() {}

	/**
	 * The audio cache lives on external storage, which can be used only while it is mounted.
	 */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
