package net.mivorio.dev715649.app992346;

import android.widget.Toast;

/**
 * Removes the progress dialog before showing a long toast with the failure message.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio549884 activity;

    TrackInfoErrorRunnable(Audio549884 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio549884.ID_DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
