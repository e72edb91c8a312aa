/*
 * Reads an asset's audio tags on the background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo to the listener; a cancelled task instead hands the listener its descriptor.
 */
package com.garrofen.mukninsyaikh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets through its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final RemoteInfoTask.RemoteInfoListener listener;
	private AssetFileDescriptor descriptor;

	public AssetInfoTask(RemoteInfoTask.RemoteInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		// Only the first descriptor is read, and the field stays null if the task is cancelled
		// before this line runs.
		this.descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset's descriptor points into a larger file, so the start offset and length pick
			// out the asset's bytes.
			retriever.setDataSource(this.descriptor.getFileDescriptor(), this.descriptor.getStartOffset(), this.descriptor.getLength());
			return readInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			try
			{
				this.descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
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
		this.listener.onCancelled(this.descriptor);
	}
}
