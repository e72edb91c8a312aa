/*
 * Saves a cache map registered with AudioCacheService to the app's private file of the same name
 * on the worker thread, then broadcasts SAVED or ERROR with the file name. write and
 * startForeground are shared with the updater, which uses them to save maps it reads itself and to
 * show the notification.
 */
package com.garrofen.mukninsyaikh;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * From API 26 the cache starts the saver and the updater as foreground services, so they show
	 * the cache's notification while they run.
	 */
	static void startForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			// NotificationCompat.Builder takes a channel id because from API 26 a notification
			// needs a channel.
			service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.app_name)).build());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content, so the file holds only this map's JSON.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(map.toJson().toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name, in which case the file is left
		// untouched.
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
