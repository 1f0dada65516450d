package net.mivorio.dev715649.app992346;

/**
 * Implemented by the services the screens bind to.
 */
public interface BoundServiceInfo
{
	/**
	 * Told of every change of a cache item, with the item's state after the change.
	 */
	interface AudioCacheControlListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
	}
}
