/*
 * Passes a live stream lookup's outcome to Audio549846: a failed address goes into lastBadHtml, so
 * the next lookup for it answers with StreamInfo.empty() without asking.
 */
package net.mivorio.dev715649.app992346;

final class Audio549846_TrackInfoResultListener
    implements net.mivorio.dev715649.app992346.LiveInfoTask.ResultListener
{
	final Audio549846 audio;
    final AudioItem item;

    Audio549846_TrackInfoResultListener(Audio549846 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String request, int errorCode)
    {
        // Only error codes -3 and -1 keep the failed request; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = request;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // An empty StreamInfo shows only the track's title and description.
        audio.showTrackInfo(item, streamInfo);
    }
}
