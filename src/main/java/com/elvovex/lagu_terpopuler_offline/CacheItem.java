/*
 * Holds one cache entry as plain public fields: the file name, a downloaded flag, the download
 * state and two integers. Callers read and write the fields directly.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * One entry of an audio cache.
 */
public class CacheItem
	{
	public enum CacheState
		{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
		}

	// Name of the cached file inside the cache directory; empty when none is recorded.
	public String fileName="";
	public boolean downloaded;
	/**
	 * A new item starts READY.
	 */
	public CacheState state=CacheState.READY;
	// Recorded by setItemStatus and setCacheLimit.
	public int value;
	public int limit;

	/**
	 * An entry for a key the cache does not know. Each call gives a new item.
	 */
	public static CacheItem empty()
		{
		// Because each call gives a new item, changing the result does not affect any other item.
		return new CacheItem();
		}
	}
