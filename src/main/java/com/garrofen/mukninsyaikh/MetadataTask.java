package com.garrofen.mukninsyaikh;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title".
 */
public class MetadataTask extends TrackInfoTask<String>
{
	public interface MetadataListener
	{
		void onMetadataLoaded(TrackInfo metadata);

		void onCancelled(String result);
	}

	public interface Listener
	{
		void onTrackInfoLoaded(TrackInfo trackInfo);

		void onError(String message, int errorType);
	}

	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered with a page that is no status page. */
	static final int ERROR_NOT_STATUS_PAGE = -2;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP_STATUS = -3;

	private final MetadataListener metadataListener;
	private final Listener listener;
	private String url;
	private String errorMessage;
	private int errorType;

	public MetadataTask(MetadataListener listener)
	{
		this.metadataListener = listener;
		this.listener = null;
	}

	public MetadataTask(Listener listener)
	{
		this.metadataListener = null;
		this.listener = listener;
	}

	/** The status page of the stream's server: same scheme, host and port. */
	static String statusPageUrl(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
	}

	/** The page's body as TrackInfo, or null when it is no status page. */
	static TrackInfo parse(String html)
	{
		// Tags are stripped, and the split makes at most 7 fields, so commas in the title stay in
		// it. For example, "5,1,9,100,7,128,Band, Live" gives the title "Band, Live".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		TrackInfo info = new TrackInfo(fields[6].trim());
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.onlineStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return info;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		// Only the first URL is read.
		this.url = urls[0];
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(this.url)).openConnection();
			// SHOUTcast servers send the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				int code = connection.getResponseCode();
				// Only 200 counts as a status page; any other code is an HTTP error.
				if (code != HttpURLConnection.HTTP_OK)
				{
					return this.fail("HTTP " + code + " " + connection.getResponseMessage(), ERROR_HTTP_STATUS);
				}
				InputStream in = connection.getInputStream();
				TrackInfo info = parse(new String(Playlist.readAll(in), "UTF-8"));
				in.close();
				return info != null ? info : this.fail("No status page at " + this.url, ERROR_NOT_STATUS_PAGE);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return this.fail(e.toString(), ERROR_CONNECTION);
		}
	}

	private TrackInfo fail(String message, int type)
	{
		this.errorMessage = message;
		this.errorType = type;
		// A failure returns TrackInfo.empty() rather than null, and keeps the message and type for
		// onPostExecute.
		return TrackInfo.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (this.metadataListener != null)
		{
			// The metadata listener gets the result without any error message.
			this.metadataListener.onMetadataLoaded(info);
		}
		else
		{
			// The listener hears the error first, then receives the empty TrackInfo.
			if (this.errorMessage != null)
			{
				this.listener.onError(this.errorMessage, this.errorType);
			}
			this.listener.onTrackInfoLoaded(info);
		}
	}

	@Override
	protected void onCancelled()
	{
		if (this.metadataListener != null)
		{
			// Only the metadata listener hears of a cancel, and it gets the URL.
			this.metadataListener.onCancelled(this.url);
		}
	}
}
