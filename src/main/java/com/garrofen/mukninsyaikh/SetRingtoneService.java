/*
 * Each request runs on the IntentService worker thread, one after another. onHandleIntent reads
 * the item, asset folder and type extras, picks the public directory for the type, lets copy write
 * the file, inserts a MediaStore row and sets the default. It then sends one local broadcast
 * carrying the type, for success and failure alike.
 */
package com.garrofen.mukninsyaikh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset or a remote file) into the public folder for that use, adds it to MediaStore marked for
 * that use and sets it as the default. Sends RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means ringtone; any type other than alarm or notification also lands in
		// the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try
		{
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File target = this.copy(item, folder, Environment.getExternalStoragePublicDirectory(directory));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only a .wav name gets audio/x-wav; every other extension is recorded as audio/mpeg.
			values.put(MediaStore.MediaColumns.MIME_TYPE, target.getName().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			// A refused insert becomes an IOException so it takes the same ERROR broadcast as a
			// failed copy.
			if (uri == null)
			{
				throw new IOException("MediaStore refused " + target);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught too, so a NullPointerException from a missing item extra
			// or a security failure still reports ERROR.
			e.printStackTrace();
			result = PREFIX + "ERROR";
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The type goes back in the broadcast so a receiver can tell which default was set or
		// failed.
		done.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** The track's audio in the folder, named after its title with the uri's file extension. */
	private File copy(AudioItem item, String folder, File directory) throws IOException
	{
		if (! directory.isDirectory() && ! directory.mkdirs())
		{
			throw new IOException("Unable to make " + directory);
		}
		String path = item.uri.split("[?#]")[0];
		int dot = path.lastIndexOf('.');
		String extension = dot > path.lastIndexOf('/') && dot >= 0 ? path.substring(dot) : ".mp3";
		// Characters other than letters, digits, space, dot, underscore and hyphen become
		// underscores, so "Rock & Roll?" is saved as "Rock _ Roll_" plus the extension; a file of
		// that name already there is overwritten.
		File target = new File(directory, item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension);
		InputStream in;
		if (item.isAsset())
		{
			in = this.getAssets().open(item.assetPath(folder));
		}
		else
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// Connect and read each wait at most 15 seconds, then throw SocketTimeoutException, an
			// IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			in = connection.getInputStream();
		}
		OutputStream out = new FileOutputStream(target);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
			in.close();
		}
		return target;
	}
}
