/*
 * Callback told of a URI's new cache state.
 */
package com.garrofen.mukninsyaikh;

public interface StatusListener
{
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
