package net.mivorio.dev715649.app992346;

import android.content.Context;

/**
 * The app's name, for texts such as the default share text.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's name, as the manifest labels the app; -1 when it has none. */
	public static int getAppNameResId(Context context) {
		int resId = context.getApplicationInfo().labelRes;
		return resId != 0 ? resId : -1;
	}

	/** The name in the given string resource, or the app's label for -1. */
	public static String getAppName(Context context, int resId) {
		if (resId != -1) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
