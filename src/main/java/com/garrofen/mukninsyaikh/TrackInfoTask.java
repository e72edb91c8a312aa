package com.garrofen.mukninsyaikh;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * A task that gets a track's info in the background; the tasks for streams, assets and remote
 * files share it, and so do the readers of a file's tags.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
	/** The file's title as a TrackInfo, or TrackInfo.empty() when it has none. */
	static TrackInfo readInfo(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// A title that is present but empty counts as none.
		return title != null && title.length() > 0 ? new TrackInfo(title) : TrackInfo.empty();
	}

	/** The file's artist, album and genre, or null when it has none of them. */
	static TrackDetails readDetails(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// Null only when all three tags are missing; if any one is present, the others become "".
		if (artist == null && album == null && genre == null)
		{
			return null;
		}
		return new TrackDetails(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
	}

	/** Points the retriever at an asset (under the playlist's folder) or at a URL. */
	static void setSource(MediaMetadataRetriever retriever, Context context, AudioItem item, String folder) throws java.io.IOException
	{
		if (item.isAsset())
		{
			// openFd throws IOException on a compressed asset, which readDetails answers with
			// failed.
			AssetFileDescriptor descriptor = context.getAssets().openFd(item.assetPath(folder));
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The retriever needs the descriptor only for the duration of setDataSource, so it is
			// closed right after.
			descriptor.close();
		}
		else
		{
			retriever.setDataSource(item.uri, new HashMap<String, String>());
		}
	}

	/**
	 * Reads an item's tags in the background and answers on the main thread: the callback with
	 * them, noDetails when the file has none, failed when it can't be read.
	 */
	static AsyncTask<Void, Void, Object> readDetails(final Context context, final AudioItem item, final String folder,
			final TrackDetailsCallback callback, final Runnable noDetails, final Runnable failed)
	{
		// Runs on the thread pool so reads overlap rather than queue on the serial executor; the
		// returned task can be cancelled, and then no answer runs.
		return new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... params)
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					setSource(retriever, context, item, folder);
					TrackDetails details = readDetails(retriever);
					// The result is the details or one of the two Runnables; onPostExecute tells
					// them apart by type.
					return details != null ? details : noDetails;
				}
				catch (Exception e)
				{
					// Any exception, including a missing asset or an unreachable URL, answers
					// failed rather than ending the worker.
					return failed;
				}
				finally
				{
					try
					{
						// Releasing in finally frees the retriever on every path; a failing
						// release is only logged, so the answer already chosen stands.
						retriever.release();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof TrackDetails)
				{
					callback.onResult((TrackDetails) result);
				}
				else
				{
					((Runnable) result).run();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
