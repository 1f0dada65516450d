package net.mivorio.dev715649.app992346;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and leaves the ad
 * layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would show a content ad in the layout; shows nothing. */
	public static void showContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would reload the ads when a screen comes back; does nothing. */
	public static void onActivityRestart() {
	}
}
