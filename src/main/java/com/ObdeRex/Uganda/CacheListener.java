/*
 * Holds the listener type through which AudioCacheMap reports status changes.
 */
package com.ObdeRex.Uganda;

/**
 * Listener types of the audio cache.
 **/
public interface CacheListener
{
	/**
	 * Told each status change of a cached item.
	 **/
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
