/*
 * Loads a named cache file on the service's worker thread, registers the parsed map with
 * AudioCacheService under the same name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras copied.
 */
package com.garrofen.mukninsyaikh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a cache map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		InputStream in = context.openFileInput(filename);
		try
		{
			// A parse failure is rethrown as IOException, so onHandleIntent reports it as ERROR;
			// the stream is closed in either case.
			return AudioCacheMap.fromJson(new JSONObject(new String(Playlist.readAll(in), "UTF-8")));
		}
		catch (JSONException e)
		{
			throw new IOException("Broken cache file " + filename, e);
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try
		{
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// openFileInput throws FileNotFoundException for a missing file; it is caught before
			// the wider IOException so it is reported apart.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
