/*
 * Ends a failed track info lookup: closes Audio549881's GETTING_TRACK_INFO_DIALOG_ID dialog, then
 * shows a long toast saying the info could not be had.
 */
package net.mivorio.dev715649.app992346;

import android.widget.Toast;

final class Audio549881_TrackInfoErrorRunnable implements Runnable {
    final Audio549881 audio;

    Audio549881_TrackInfoErrorRunnable(Audio549881 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio549881.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
