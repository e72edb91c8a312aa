/*
 * Receives an item's artist, album and genre once they are read.
 */
package com.garrofen.mukninsyaikh;

public interface TrackDetailsCallback
{
	void onResult(TrackDetails result);
}
