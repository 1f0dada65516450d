/*
 * Run on the UI thread after a failed track-info lookup, it removes dialog 3 from the given
 * Audio549883 and shows a long error toast.
 */
package net.mivorio.dev715649.app992346;

import android.widget.Toast;

final class Audio549883_TrackInfoErrorRunnable implements Runnable {


	Audio549883_TrackInfoErrorRunnable(Audio549883 audio) {
        outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio549883 outer;
}
