/*
 * Passes a live stream-info result on to Audio549881.showTrackInfo for this item; on error, it
 * keeps the request text for statuses -3 and -1 only.
 */
package net.mivorio.dev715649.app992346;

final class Audio549881_TrackInfoResultListener implements LiveInfoTask.ResultListener {
    final Audio549881 audio;
    final AudioItem item;

    Audio549881_TrackInfoResultListener(Audio549881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String request, int status) {
        // Every other error status is ignored.
        if (status == -3 || status == -1) {
            this.audio.lastBadHtml = request;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }
}
