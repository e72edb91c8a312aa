package com.garrofen.mukninsyaikh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is false when the file was not deleted,
		// including when it did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The callback runs on the main thread.
		this.callback.onComplete(success);
	}
}
