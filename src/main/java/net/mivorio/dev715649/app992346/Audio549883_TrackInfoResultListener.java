/*
 * Passes the outcome of a live-info lookup for one item back to its owner: a result goes to
 * showTrackInfo, and a failure only records the request string for some codes.
 */
package net.mivorio.dev715649.app992346;

final class Audio549883_TrackInfoResultListener implements LiveInfoTask.ResultListener {


	Audio549883_TrackInfoResultListener(Audio549883 audio, AudioItem item) {
        outer = audio;
		this.item = item;
	}

	@Override
	public final void onError(String request, int diagnosticCode) {
		switch (diagnosticCode) {
		// Only codes -3 and -1 keep the failed request. Other failure codes are ignored.
		case -3:
		case -1:
			// Overwrites whatever request was stored before.
			outer.lastBadHtml = request;
			break;
		}
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
	final Audio549883 outer;
	final AudioItem item;
}
