/*
 * Keeps per-uri cache entries (pinned flag, file name, state and a number) in a concurrent map,
 * creating an entry on first write and answering reads of unknown uris with CacheItem.empty().
 * Files live in one audio folder under the app's cache directory, named by makeFilename. toJson
 * and fromJson turn a map into the JSON that the cache loader, saver and updater read and write,
 * and a status listener hears every state change.
 */
package com.garrofen.mukninsyaikh;

import android.app.ActivityThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, by uri, with their files in the app's audio cache folder.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String uri, String filePath, boolean success);
	}

	/**
	 * Capacity 0 is raised to 1 by the constructor.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final Map<String, CacheItem> items;
	DeleteListener deleteListener;
	StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.items = new ConcurrentHashMap<String, CacheItem>(Math.max(capacity, 1));
		this.deleteListener = deleteListener;
	}

	/** Takes in the other map's items that this one lacks, and the other's complete files. */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem item = this.items.get(entry.getKey());
			// An item is replaced only when this map lacks the uri, or the other's item is pinned
			// and this one is not; when both are pinned, this map's item stays.
			if (item == null || entry.getValue().pinned && ! item.pinned)
			{
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	boolean containsItem(String uri)
	{
		// ConcurrentHashMap rejects null keys, so a null uri is answered here instead of reaching
		// it.
		return uri != null && this.items.containsKey(uri);
	}

	CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? this.items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Writes go through here, so setting any field of an unknown uri adds an entry; a null uri
	 * would throw from the map.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = this.items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	CacheItem.CacheState getStatus(String uri)
	{
		return this.getItem(uri).state;
	}

	/** A download counts as complete once its file is pinned. */
	boolean isComplete(String uri)
	{
		CacheItem item = this.getItem(uri);
		return item.pinned && item.filename.length() > 0;
	}

	String getDirectory()
	{
		return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getAbsolutePath();
	}

	String getItemDirectory(String uri)
	{
		return this.getDirectory();
	}

	String getItemPath(String uri)
	{
		CacheItem item = this.getItem(uri);
		// An item with no file name yet gives "" rather than a path in the directory.
		return item.filename.length() > 0 ? new File(this.getItemDirectory(uri), item.filename).getAbsolutePath() : "";
	}

	/** The uri's last path segment, made safe for a file name, behind the uri's hash. */
	String makeFilename(String uri)
	{
		String path = uri.split("[?#]")[0];
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	void setItemFilename(String uri, String filename)
	{
		this.item(uri).filename = filename;
	}

	void setItemFlag(String uri, boolean pinned)
	{
		this.item(uri).pinned = pinned;
	}

	void setItemStatus(String uri, CacheItem.CacheState state)
	{
		this.item(uri).state = state;
		// The listener is told after the new state is stored.
		if (this.statusListener != null)
		{
			this.statusListener.onStatusChanged(uri, state);
		}
	}

	void setItemValue(String uri, int value)
	{
		this.item(uri).value = value;
	}

	void setItemValueWithStatus(String uri, int value, CacheItem.CacheState state)
	{
		this.setItemValue(uri, value);
		this.setItemStatus(uri, state);
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("pinned", item.pinned).put("filename", item.filename)
					.put("state", item.state.name()).put("value", item.value));
		}
		return json;
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String uri = keys.next();
			JSONObject source = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.pinned = source.getBoolean("pinned");
			item.filename = source.getString("filename");
			// An unknown state name makes Enum.valueOf throw IllegalArgumentException, not
			// JSONException.
			item.state = CacheItem.CacheState.valueOf(source.getString("state"));
			item.value = source.getInt("value");
		}
		return map;
	}
}
