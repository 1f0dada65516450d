/*
 * Shows the track-info dialog for one item without metadata: it closes dialog 3 and ends the
 * lookup, sets the title and description and blanks the other fields, then refreshes the views and
 * shows dialog 2.
 */
package net.mivorio.dev715649.app992346;

final class Audio549883_TrackInfoRunnable implements Runnable {

	Audio549883_TrackInfoRunnable(Audio549883 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		// Here the scroll comes before the views are refreshed.
		outer.scrollTrackInfoToTop();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio549883 outer;
	final AudioItem item;
}
