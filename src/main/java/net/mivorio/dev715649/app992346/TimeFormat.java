package net.mivorio.dev715649.app992346;

import java.util.Locale;

public final class TimeFormat {

	private TimeFormat() {
	}

	/** Milliseconds as m:ss, or h:mm:ss from one hour on: 75000 gives "1:15". */
	public static String format(int millisecs) {
		int seconds = millisecs / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
