/*
 * Handles the result of a metadata lookup for one item: it closes dialog 3 and ends the lookup,
 * then copies the item's title and description and the metadata's artist, album and year into the
 * owner's track-info fields before refreshing the views and showing dialog 2.
 */
package net.mivorio.dev715649.app992346;

final class Audio549883_TrackInfoMetadataListener implements MetadataListener {


	Audio549883_TrackInfoMetadataListener(Audio549883 audio, AudioItem item) {
        outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.scrollTrackInfoToTop();
		outer.showDialog(2);
	}

	final Audio549883 outer;
	final AudioItem item;
}
