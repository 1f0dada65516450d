package net.mivorio.dev715649.app992346;

final class Audio549846_TrackInfoResultListener
    implements net.mivorio.dev715649.app992346.LiveInfoTask.ResultListener
{
	final Audio549846 audio;
    final AudioItem item;

    Audio549846_TrackInfoResultListener(Audio549846 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onError(final String msg, int errCode)
    {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (errCode == -3 || errCode == -1)
            audio.errorMessage = msg;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }
}
