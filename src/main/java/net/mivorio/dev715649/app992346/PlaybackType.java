package net.mivorio.dev715649.app992346;

/**
 * How the player plays remote tracks: STREAM plays them while they load.
 */
public enum PlaybackType {
	STREAM
}
