package net.mivorio.dev715649.app992346;

/**
 * Receives live stream info for one item.
 */
final class Audio549883$16 implements LiveInfoTask.ResultListener {


	Audio549883$16(Audio549883 audio, AudioItem item) {
        outer = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int diagnosticCode) {
		switch (diagnosticCode) {
		// Only codes -3 and -1 keep the returned HTML. Other failure codes are ignored.
		case -3:
		case -1:
			outer.lastBadHtml = html;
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
