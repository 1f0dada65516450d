/*
 * Passes the result of a live stream info request for one audio item back to the activity. A
 * StreamInfo result goes to showTrackInfo together with the item.
 */
package net.mivorio.dev715649.app992346;

/**
 * Only error codes -1 and -3 keep the request in activity.lastBadHtml. Every other code is ignored.
 */
final class TrackInfoResultListener implements LiveInfoTask.ResultListener {

    final Audio549884 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio549884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String request, int errorCode) {
        switch (errorCode) {
            case -1 :
                // Overwrites any request stored earlier.
                activity.lastBadHtml = request;
                break;
            case -3 :
                activity.lastBadHtml = request;
                break;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }
}
