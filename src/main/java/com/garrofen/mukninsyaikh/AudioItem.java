package com.garrofen.mukninsyaikh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name (relative to the playlist's folder), the URL
 * of a file, or the URL of a live stream.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		FILE, LIVE, PLAYLIST;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/** Reads a track type as the resource arrays spell it: "file", "live" or "playlist". */
		static Type parse(String name)
		{
			for (Type type : values())
			{
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			// Case is ignored: "Live" gives LIVE. A null or unknown name gives FILE.
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem emptyItem()
	{
		return EMPTY;
	}

	static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Two nulls match; a null and an item do not.
		return a == null ? b == null : a.matches(b);
	}

	/** A live stream carries its own metadata (its server's status page). */
	public boolean hasMetadata()
	{
		return this.type.isLive();
	}

	public boolean isAsset()
	{
		return this.uri != null && ! this.uri.contains("://");
	}

	/** An asset's path in the app's assets: under the playlist's folder when there is one. */
	String assetPath(String folder)
	{
		// E.g. folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder gives the
		// uri alone.
		return folder != null && folder.length() > 0 ? folder + "/" + this.uri : this.uri;
	}

	public boolean isDownloadable()
	{
		// Only remote files, never live streams, can be downloaded.
		return ! this.isAsset() && ! this.type.isLive();
	}

	public boolean matches(AudioItem other)
	{
		// Only uri and title are compared. Description, tags and type are ignored.
		return other != null && equal(this.uri, other.uri) && equal(this.title, other.title);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		// The write order must match the read order in CREATOR. The type goes as its enum name.
		out.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The type is null until its string, written last, is read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf takes the exact name written above and throws for any other.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
