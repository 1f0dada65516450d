package net.mivorio.dev715649.app992346;

/**
 * One entry of an AudioCacheMap: the cache state of a source URI, its download progress, whether
 * its file is in the cache (cached) and the path of that file (fileName).
 */
public class CacheItem
{
	public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING }

	public CacheItemState state = CacheItemState.NONE;
	public int progress;
	public boolean cached;
	public String fileName = "";

	/**
	 * A new untracked item: NONE, not cached, no path.
	 */
	public static CacheItem empty() { return new CacheItem(); }
}
