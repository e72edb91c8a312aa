/*
 * Runs download requests one after another on the IntentService worker thread, while cancel
 * requests are recorded on the main thread as soon as they arrive. onStartCommand adds a cancelled
 * uri to a concurrent set, and the read loop in onHandleIntent checks that set before each chunk
 * is written. When a download ends its uri is removed from the set, so an old cancel does not stop
 * a later download of the same uri.
 */
package com.garrofen.mukninsyaikh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri to a file, one at a time, reporting DOWNLOADING, PROGRESS and then DOWNLOADED,
 * CANCELLED or ERROR; every broadcast carries the request's extras. The file is written beside
 * its path and moved there only when complete.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
	/**
	 * With full 8192-byte reads a report goes out every eighth chunk: a 200000-byte body reports
	 * at 65536, 131072 and 196608 bytes, then at 200000 after the loop.
	 */
	private static final long PROGRESS_STEP_BYTES = 64 * 1024;

	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/** A cancel takes effect at once, on the download that runs; the queued intent then does nothing. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel that arrives before its download starts stays in the set and stops that
			// download at its first chunk.
			this.cancelledUris.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		File partial = new File(target.getPath() + ".part");
		try
		{
			this.broadcast(intent, "DOWNLOADING", null);
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			try
			{
				int code = connection.getResponseCode();
				if (code >= 400)
				{
					this.fail(intent, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, lowercased and without parameters: 'Audio/MPEG;
				// charset=x' is checked as 'audio/mpeg', so the list has to hold lowercase names.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				{
					this.fail(intent, "Unacceptable content type " + type + " from " + uri);
					return;
				}
				// -1 when the server sends no length; it is passed on unchanged in the progress
				// broadcasts.
				long total = connection.getContentLengthLong();
				long done = 0;
				long reported = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// The chunk just read is dropped, and the partial file is deleted so
						// nothing half-downloaded is left beside the target.
						if (this.cancelledUris.remove(uri))
						{
							out.close();
							partial.delete();
							this.broadcast(intent, "CANCELLED", null);
							return;
						}
						out.write(buffer, 0, count);
						done += count;
						if (done - reported >= PROGRESS_STEP_BYTES)
						{
							reported = done;
							this.progress(intent, done, total);
						}
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				this.progress(intent, done, total);
				// The target file appears only through this rename; a failed rename becomes an
				// IOException, which deletes the partial file and reports ERROR.
				if (! partial.renameTo(target))
				{
					throw new IOException("Unable to move " + partial + " to " + target);
				}
				this.broadcast(intent, "DOWNLOADED", null);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			partial.delete();
			this.fail(intent, e.toString());
		}
		finally
		{
			this.cancelledUris.remove(uri);
		}
	}

	private void progress(Intent request, long done, long total)
	{
		Intent intent = new Intent();
		intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
		intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
		this.broadcast(request, "PROGRESS", intent);
	}

	private void fail(Intent request, String message)
	{
		this.broadcast(request, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent request, String name, Intent extras)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, such as FROM_URI and TO_PATH, are copied so receivers can tell
		// which download a report belongs to; the report's own extras are added afterwards.
		intent.putExtras(request);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
