/*
 * Defines the callback through which an audio cache reports each change of an entry's state.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * What a host of audio caches offers to the caches it holds.
 */
public interface AudioCacheHost
	{
	/**
	 * Told when the state of an entry changes, with the entry's key.
	 */
	interface StatusListener
		{
		/**
		 * Called by AudioCacheMap.setStatus and setItemStatus while they hold that map's lock,
		 * once for every state set, even when the state is the same as before.
		 */
		void onStatusChanged(String key,CacheItem.CacheState state);
		}
	}
