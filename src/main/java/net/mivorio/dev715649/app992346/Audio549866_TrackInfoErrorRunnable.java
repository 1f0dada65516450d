/*
 * Ends a failed track info lookup: removes Audio549866's kGettingTrackInfo dialog, then shows a
 * long failure toast.
 */
package net.mivorio.dev715649.app992346;

import android.widget.Toast;

final class Audio549866_TrackInfoErrorRunnable implements Runnable {
    final Audio549866 audio;

    Audio549866_TrackInfoErrorRunnable(Audio549866 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // removeDialog also discards the dialog, so showDialog later builds a new one.
        this.audio.removeDialog(Audio549866.kGettingTrackInfo);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message appears.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
