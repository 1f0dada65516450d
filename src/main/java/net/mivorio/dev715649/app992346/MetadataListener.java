package net.mivorio.dev715649.app992346;

/**
 * Hears a track's tags; null when they could not be read.
 */
public interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}
