package net.mivorio.dev715649.app992346;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. A tag the file does not have is null.
 */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;

	/** Reads the tags of the retriever's data source. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}
}
