/*
 * Holds an ordered list of AudioItem tracks with a current index and works out, from the repeat
 * and shuffle modes, which track comes next. playOrder gives either the item indices in sequence
 * or a shuffled order that shuffle builds around the current track. previous and advance walk that
 * order and return whether a track was chosen, and AudioService uses that result to choose between
 * playing and stopping. PlaylistBuilder creates a playlist from string arrays, expanding .m3u and
 * .pls files read from assets or over HTTP, and PlaylistStore reads and writes a playlist as JSON,
 * reaching the public text fields named in TEXT_FIELDS by reflection.
 */
package com.garrofen.mukninsyaikh;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with their current track, play order and modes.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** MANUAL: the user asked for the next track; TRACK_ENDED: the track played to its end. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	public enum PlaylistLoadMode
	{
		AUTOMATIC, MANUAL
	}

	/** Fields kept in a playlist file under their own names. */
	private static final String[] TEXT_FIELDS = {"id", "title", "name", "description", "imageName", "author",
			"language", "artist", "album", "genre", "cover", "folder", "ownerName"};

	/**
	 * Shared by every playlist; after prepare replaces it, shuffles draw from a fresh generator.
	 */
	private static Random random = new Random();

	public String id;
	public String title;
	public String name;
	public String description;
	public String imageName;
	public String author;
	public String language;
	public String artist;
	public String album;
	public String genre;
	public String cover;
	public String folder;
	public String ownerName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	/**
	 * AudioService writes this in setState and setPlaylist.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The shuffled play order as item indices; null until shuffled. */
	private List<Integer> shuffledOrder;
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	/** Starts a new sequence of shuffles. */
	static void prepare()
	{
		random = new Random();
	}

	/**
	 * True when one of the tracks is a playlist file to expand, by its type or its name.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		for (String type : resources.getStringArray(typesRes))
		{
			if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST)
			{
				return true;
			}
		}
		for (String file : resources.getStringArray(filesRes))
		{
			if (isPlaylistFile(file))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String uri)
	{
		// The query and fragment are cut off before the extension test: 'radio/List.M3U?v=2'
		// becomes 'radio/list.m3u' and counts as a playlist file.
		String path = uri.toLowerCase().split("[?#]")[0];
		return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
	}

	public int size()
	{
		return this.items.size();
	}

	public AudioItem getItem(int index)
	{
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = this.getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An index out of range leaves the current one as it was: with three items, 5 is ignored,
		// while -1 clears the current track.
		if (index == -1 || this.isValidIndex(index))
		{
			this.currentIndex = index;
		}
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < this.items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even when no track is current.
		return index != -1 && index == this.currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return this.getItem(this.currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			if (this.items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			if (this.items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** Two playlists match when they are built from the same source, whatever their tracks. */
	public boolean matches(Playlist other)
	{
		// Playlists without an id never match, not even themselves.
		return other != null && this.id != null && this.id.equals(other.id);
	}

	public boolean sameAs(Object other)
	{
		return this == other;
	}

	/** True when both play the same tracks in the same order. */
	public boolean sameTracks(Playlist other)
	{
		if (other == null || other.size() != this.size())
		{
			return false;
		}
		// Tracks are compared by uri in play order, so the same tracks shuffled differently do not
		// count as the same; playOrder may reshuffle either playlist while doing this.
		List<Integer> order = this.playOrder();
		List<Integer> otherOrder = other.playOrder();
		for (int i = 0; i < order.size(); i++)
		{
			if (! this.items.get(order.get(i)).uri.equals(other.items.get(otherOrder.get(i)).uri))
			{
				return false;
			}
		}
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle()
	{
		// The current track is left out, the others are shuffled and the current one is put first:
		// with four items and current 2, [0, 1, 3] may become [3, 0, 1] and then [2, 3, 0, 1].
		// With no valid current track, all items are shuffled.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++)
		{
			if (i != this.currentIndex)
			{
				order.add(i);
			}
		}
		Collections.shuffle(order, random);
		if (this.isValidIndex(this.currentIndex))
		{
			order.add(0, this.currentIndex);
		}
		this.shuffledOrder = order;
	}

	private List<Integer> playOrder()
	{
		if (this.shuffleMode == ShuffleMode.SHUFFLE)
		{
			// A stored order whose size no longer matches the items is rebuilt.
			if (this.shuffledOrder == null || this.shuffledOrder.size() != this.items.size())
			{
				this.shuffle();
			}
			return this.shuffledOrder;
		}
		// In sequential mode a new order 0..n-1 is built on each call.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	/** Moves to the track before the current one in play order, from the first to the last. */
	public boolean previous()
	{
		if (this.items.isEmpty())
		{
			return false;
		}
		List<Integer> order = this.playOrder();
		// A current track missing from the order (position -1) is treated like the first one: with
		// three items in sequence and current 0 or -1, the previous track is 2.
		int position = order.indexOf(this.currentIndex);
		this.currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		return true;
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK stays on it, and after the
	 * last track only ALL_TRACKS (or the user) goes back to the first; false means playback ends.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (this.items.isEmpty())
		{
			return false;
		}
		List<Integer> order = this.playOrder();
		int position = order.indexOf(this.currentIndex);
		// With no current track the first in the order is chosen, whatever the reason.
		if (position == -1)
		{
			this.currentIndex = order.get(0);
			return true;
		}
		// ONE_TRACK keeps the index only for a track that ended; a manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK)
		{
			return true;
		}
		if (position + 1 < order.size())
		{
			this.currentIndex = order.get(position + 1);
			return true;
		}
		// Example: three items in sequence, current 2, repeat OFF: TRACK_ENDED returns false and
		// keeps 2, while MANUAL moves to 0.
		if (reason == AdvanceReason.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS)
		{
			this.currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from track arrays. A track that is a playlist file (.m3u or .pls, an asset
	 * or a URL) is expanded into its entries; one that can't be read is left out. Cancellable from
	 * another thread.
	 */
	public static class PlaylistBuilder
	{
		public String playlistId;
		public String title;
		public String description;
		public String imageName;
		public String author;
		public String language;
		public String artist;
		public String album;
		public String genre;
		public String cover;
		public String folder;
		public String ownerName;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final Context context;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * cancel writes this from another thread and the build loop reads it, so it is volatile;
		 * other threads read running and expanding the same way.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean expanding;

		public PlaylistBuilder(Context context)
		{
			this.context = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name)
		{
			this(ActivityThread.currentApplication());
			this.playlistId = id;
			this.title = name;
		}

		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return this.setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public void cancel()
		{
			this.cancelled = true;
		}

		public boolean isCancelled()
		{
			return this.cancelled;
		}

		public boolean isRunning()
		{
			return this.running;
		}

		public boolean isExpanding()
		{
			return this.expanding;
		}

		/**
		 * The playlist, or null when cancelled or when tracks were given and none could be had.
		 */
		public Playlist build()
		{
			this.running = true;
			try
			{
				Playlist playlist = new Playlist();
				playlist.id = this.playlistId;
				playlist.title = this.title;
				playlist.name = this.title;
				playlist.description = this.description;
				playlist.imageName = this.imageName;
				playlist.author = this.author;
				playlist.language = this.language;
				playlist.artist = this.artist;
				playlist.album = this.album;
				playlist.genre = this.genre;
				playlist.cover = this.cover;
				playlist.folder = this.folder;
				playlist.ownerName = this.ownerName;
				playlist.loadMode = this.loadMode;
				playlist.shuffleMode = this.shuffleMode;
				playlist.repeatMode = this.repeatMode;
				// Cancellation is checked before each track, so an expansion that has started
				// finishes its read before the build stops.
				for (int i = 0; i < this.files.length && ! this.cancelled; i++)
				{
					String title = element(this.titles, i);
					String description = element(this.descriptions, i);
					AudioItem.Type type = AudioItem.Type.parse(element(this.types, i));
					if (type == AudioItem.Type.PLAYLIST || isPlaylistFile(this.files[i]))
					{
						this.expanding = true;
						try
						{
							// A playlist file that can't be read or resolved is logged and
							// skipped, and the build goes on with the next track.
							playlist.items.addAll(this.expand(this.files[i], description));
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						this.expanding = false;
					}
					else
					{
						playlist.items.add(new AudioItem(this.files[i], title, description, type));
					}
				}
				// No tracks at all gives an empty playlist, but tracks with none usable give null:
				// for example, two playlist files that both fail to load.
				if (this.cancelled || this.files.length > 0 && playlist.items.isEmpty())
				{
					return null;
				}
				return playlist;
			}
			finally
			{
				// Reset even when an exception leaves build, so isRunning and isExpanding do not
				// stay true.
				this.running = false;
				this.expanding = false;
			}
		}

		private static String element(String[] array, int index)
		{
			// Missing or short arrays give an empty string, so titles, descriptions and types are
			// optional for each track.
			return array != null && index < array.length ? array[index] : "";
		}

		private List<AudioItem> expand(String uri, String description) throws IOException
		{
			String text = readText(uri);
			List<AudioItem> entries = new ArrayList<AudioItem>();
			// A file is read as .pls when its text contains '[playlist]' in any case, whatever the
			// file is called; all other files are read as .m3u.
			if (text.toLowerCase().contains("[playlist]"))
			{
				// .pls: FileN=, TitleN= in any order.
				List<String> lines = new ArrayList<String>();
				Collections.addAll(lines, text.split("\\r?\\n"));
				// Entries are numbered from 1, and the first missing FileN ends the list: File1
				// and File3 without File2 give one entry. An entry without a TitleN is titled with
				// its file value.
				for (int n = 1; ; n++)
				{
					String file = plsValue(lines, "File" + n);
					if (file == null)
					{
						break;
					}
					String entryTitle = plsValue(lines, "Title" + n);
					entries.add(this.entry(uri, file, entryTitle != null ? entryTitle : file, description));
				}
			}
			else
			{
				// .m3u: "#EXTINF:length,title" lines name the entry that follows.
				String entryTitle = null;
				for (String line : text.split("\\r?\\n"))
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// '#EXTINF:123,Song' gives the title 'Song'; the title applies only to the
						// next entry line and is then reset.
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && ! line.startsWith("#"))
					{
						entries.add(this.entry(uri, line, entryTitle != null ? entryTitle : line, description));
						entryTitle = null;
					}
				}
			}
			return entries;
		}

		private static String plsValue(List<String> lines, String key)
		{
			for (String line : lines)
			{
				int equals = line.indexOf('=');
				// The whole key before '=' is compared, ignoring case, so 'File1' does not match a
				// 'File10' line; the first matching line wins.
				if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key))
				{
					return line.substring(equals + 1).trim();
				}
			}
			return null;
		}

		/**
		 * An entry of a remote playlist file is resolved against its URL; one of an asset stays an
		 * asset name. Entries named as audio files are files, the others live streams.
		 */
		private AudioItem entry(String playlistUri, String entryUri, String title, String description) throws IOException
		{
			// An absolute entry, or any entry of an asset list, is kept as written; otherwise
			// java.net.URL resolves it, so 'b.mp3' in a remote list at /a/list.m3u becomes
			// /a/b.mp3 on the same host.
			String uri = entryUri.contains("://") || ! playlistUri.contains("://") ? entryUri : new URL(new URL(playlistUri), entryUri).toString();
			String path = uri.toLowerCase().split("[?#]")[0];
			// The extension is tested after the query and fragment are cut off: 'song.MP3?x=1' is
			// a FILE, while an entry ending in '.m3u8' becomes LIVE.
			boolean file = path.matches(".*\\.(mp3|wav|ogg|oga|m4a|aac|flac|opus)$");
			return new AudioItem(uri, title, description, file ? AudioItem.Type.FILE : AudioItem.Type.LIVE);
		}

		private String readText(String uri) throws IOException
		{
			InputStream in;
			// A uri with a scheme is fetched over HTTP with 10-second timeouts; anything else is
			// opened as an asset, under folder when one is set.
			if (uri.contains("://"))
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				in = connection.getInputStream();
			}
			else
			{
				in = this.context.getAssets().open(this.folder != null && this.folder.length() > 0 ? this.folder + "/" + uri : uri);
			}
			try
			{
				return new String(readAll(in), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Reads to the end of the stream and leaves closing it to the caller.
	 */
	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Loads and saves a playlist as a JSON file in the app's files, with the time it was saved.
	 */
	public static class PlaylistStore
	{
		public enum Action
		{
			NONE, CANCEL
		}

		/**
		 * Set to CANCEL from another thread; load checks it once, after the file is read and
		 * before it is parsed.
		 */
		public volatile Action pendingAction = Action.NONE;
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean invalid;

		public PlaylistStore()
		{
			this(null);
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isLoading()
		{
			return this.loading;
		}

		public boolean isSaving()
		{
			return this.saving;
		}

		public boolean isCancelled()
		{
			return this.pendingAction == Action.CANCEL;
		}

		public boolean isInvalid()
		{
			return this.invalid;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, a broken one IOException.
		 */
		public void load(Context context, String filename) throws IOException
		{
			this.loading = true;
			try
			{
				// An absent file raises FileNotFoundException here, which passes through without
				// marking the store invalid.
				InputStream in = context.openFileInput(filename);
				try
				{
					String text = new String(readAll(in), "UTF-8");
					if (this.isCancelled())
					{
						// A cancelled load keeps any JSON and timestamp loaded before.
						return;
					}
					this.json = new JSONObject(text);
					this.timestamp = this.json.getLong("timestamp");
				}
				finally
				{
					in.close();
				}
			}
			catch (JSONException e)
			{
				this.invalid = true;
				throw new IOException("Broken playlist file " + filename, e);
			}
			finally
			{
				this.loading = false;
			}
		}

		/** The playlist of the file loaded last. */
		public Playlist read(Context context) throws IOException
		{
			try
			{
				Playlist playlist = new Playlist();
				// read needs a successful load first, since it works on the JSON that load parsed.
				JSONObject source = this.json.getJSONObject("playlist");
				for (String field : TEXT_FIELDS)
				{
					// Each name in TEXT_FIELDS is a public String field of Playlist, found by
					// reflection; a missing or JSON-null key gives null.
					Playlist.class.getField(field).set(playlist, source.isNull(field) ? null : source.getString(field));
				}
				// An unknown enum name throws IllegalArgumentException, which becomes an
				// IOException and marks the store invalid.
				playlist.repeatMode = RepeatMode.valueOf(source.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(source.getString("shuffleMode"));
				playlist.loadMode = PlaylistLoadMode.valueOf(source.getString("loadMode"));
				JSONArray items = source.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject entry = items.getJSONObject(i);
					// optString gives an empty string for a missing key, so an item saved with no
					// artist reads back with an empty artist, not null.
					AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
							entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist");
					item.album = entry.optString("album");
					item.year = entry.optString("year");
					playlist.items.add(item);
				}
				// Applied after the items are added so setCurrentIndex can check it; a saved index
				// beyond the items is ignored and the index stays -1.
				playlist.setCurrentIndex(source.optInt("currentIndex", -1));
				return playlist;
			}
			catch (JSONException | ReflectiveOperationException | IllegalArgumentException e)
			{
				this.invalid = true;
				throw new IOException("Broken playlist", e);
			}
		}

		/** Writes the playlist with the current time; a save runs to its end once started. */
		public void write(Context context, String filename) throws IOException
		{
			this.saving = true;
			try
			{
				JSONObject target = new JSONObject();
				for (String field : TEXT_FIELDS)
				{
					// A null field is not written, because put removes the key for a null value;
					// read turns the missing key back into null.
					target.put(field, Playlist.class.getField(field).get(this.playlist));
				}
				target.put("repeatMode", this.playlist.repeatMode.name());
				target.put("shuffleMode", this.playlist.shuffleMode.name());
				target.put("loadMode", this.playlist.loadMode.name());
				target.put("currentIndex", this.playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : this.playlist.items)
				{
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				target.put("items", items);
				// The timestamp is taken while the file is being built, so it changes even if
				// writing then fails.
				this.timestamp = System.currentTimeMillis();
				JSONObject file = new JSONObject().put("timestamp", this.timestamp).put("playlist", target);
				// MODE_PRIVATE replaces any earlier file with the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					// toString(1) indents each level by one space.
					out.write(file.toString(1).getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch (JSONException | ReflectiveOperationException e)
			{
				throw new IOException("Unable to write " + filename, e);
			}
			finally
			{
				this.saving = false;
			}
		}
	}
}
