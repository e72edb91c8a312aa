/*
 * Reads a remote file's title on a background thread and hands the result, or a cancel, to its
 * listener on the main thread.
 */
package com.garrofen.mukninsyaikh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
	public interface RemoteInfoListener
	{
		void onRemoteInfoLoaded(TrackInfo info);

		/**
		 * RemoteInfoTask always passes null here.
		 */
		void onCancelled(AssetFileDescriptor result);
	}

	private final RemoteInfoListener listener;

	public RemoteInfoTask(RemoteInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first URL is used; a bad or unreachable source throws a RuntimeException,
			// caught below so the listener still gets TrackInfo.empty().
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		this.listener.onRemoteInfoLoaded(info);
	}

	@Override
	protected void onCancelled()
	{
		this.listener.onCancelled(null);
	}
}
