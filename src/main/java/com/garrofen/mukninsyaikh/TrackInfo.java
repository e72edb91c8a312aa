package com.garrofen.mukninsyaikh;

/**
 * What a track's source tells of it: a stream server's status (from its SHOUTcast status page) and
 * the name of what plays. empty() is the one instance that means "nothing known".
 */
public class TrackInfo
{
	/**
	 * One shared instance, so an empty() result can be compared with ==.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	private final String name;
	/**
	 * The counters stay 0 until they are set from a status page.
	 */
	public int onlineStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	TrackInfo(String name)
	{
		this.name = name;
	}

	public static TrackInfo empty()
	{
		return EMPTY;
	}

	public String getName()
	{
		return this.name;
	}
}
