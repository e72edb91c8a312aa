package com.garrofen.mukninsyaikh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the file's map (as
 * registered, or read from the file) gets the item as downloaded and is written back.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// An unregistered map is read from its file. A missing file gives a new empty map, so
			// the first download is still recorded.
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// Only the file's name is stored; the folder comes from getItemDirectory.
			map.setItemFilename(uri, new File(path).getName());
			// Pinned with a filename is what isComplete counts as complete.
			map.setItemFlag(uri, true);
			map.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
			// The whole map is written back, replacing the file.
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
