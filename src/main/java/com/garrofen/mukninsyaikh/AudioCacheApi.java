package com.garrofen.mukninsyaikh;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi
{
	/**
	 * A cache file is named by its file name and a track by its uri.
	 */
	void selectCache(String filename);

	void mergeCache(String filename);

	boolean startDownload(String uri);

	void cancelDownload(String uri);

	boolean deleteCache(String uri);
}
