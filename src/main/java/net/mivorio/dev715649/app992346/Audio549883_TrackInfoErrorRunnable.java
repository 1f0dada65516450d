package net.mivorio.dev715649.app992346;

import android.widget.Toast;

final class Audio549883_TrackInfoErrorRunnable implements Runnable {


	Audio549883_TrackInfoErrorRunnable(Audio549883 audio) {
        outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio549883 outer;
}
