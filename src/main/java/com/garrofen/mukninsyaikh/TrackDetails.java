package com.garrofen.mukninsyaikh;

/**
 * The tags of an audio file.
 */
public class TrackDetails
{
	public final String artist;
	public final String album;
	public final String genre;

	/**
	 * readDetails passes "" for a missing tag, never null.
	 */
	TrackDetails(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
