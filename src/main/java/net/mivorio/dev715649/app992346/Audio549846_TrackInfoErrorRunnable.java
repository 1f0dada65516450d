/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev715649.app992346;

import android.widget.Toast;

final class Audio549846_TrackInfoErrorRunnable
    implements Runnable
{
	  
	final Audio549846 audio;

	Audio549846_TrackInfoErrorRunnable(Audio549846 audio)
    {
		this.audio = audio;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(Audio549846.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
