package com.garrofen.mukninsyaikh;

/**
 * A cached track: its file in the cache folder, whether that file is complete (pinned), its state
 * and a saved value (the playback position).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean pinned;
	public String filename = "";
	public CacheState state = CacheState.NONE;
	/**
	 * Holds the playback position saved with the item.
	 */
	int value;

	/**
	 * Each call gives a fresh item: NONE, not pinned, with an empty filename.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
