/*
 * Plays one MediaPlayer per track for the current Playlist and keeps screens informed of its
 * state. Commands arrive as intents in onStartCommand. play releases any earlier player, takes the
 * item at the chosen index, sets the data source and prepares asynchronously; onPrepared starts
 * playback, and onCompletion either asks the playlist to advance or stops. Every state change goes
 * through setState, which mirrors it into the playlist and broadcasts it. A play request for a
 * playlist that is not loaded waits in autoPlay, pendingPlaylistId and pendingIndex until
 * onPlaylistLoaded hands that playlist over on the main thread.
 */
package com.garrofen.mukninsyaikh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset through its file descriptor, a file or
 * a live stream by its URL. Screens bind it with the START action and command it with the action
 * names its getters give; it reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused mean the player
	 * has been prepared, and isPrepared relies on that.
	 */
	public enum PlaybackState
	{
		Playing, Preparing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.garrofen.mukninsyaikh.audio.action.";
	private static final String EXTRA_PREFIX = "com.garrofen.mukninsyaikh.extra.";
	private static final String BROADCAST_PREFIX = "com.garrofen.mukninsyaikh.broadcast.";

	/**
	 * Lets the static playlist callbacks reach the running service without keeping it alive;
	 * onDestroy clears it, so a callback after that finds null and does nothing.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/** Which of the service's playlists plays; the service holds one, so it is always 0. */
	public int playlistIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	/** Set while a play request waits for its playlist to be loaded. */
	private boolean autoPlay;
	/**
	 * Owner name and track index of the waiting play request; onPlaylistLoaded takes only a
	 * playlist whose ownerName equals this id, and hands the index to play unchanged.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** A playlist manager loaded a playlist: it plays if a play request waits for it. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance.get();
		if (service != null && playlist != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is checked again on the main thread because setAutoPlay or a failed
					// send may have cleared it since the post; playlists of other owners are
					// ignored.
					if (service.autoPlay && playlist.ownerName != null && playlist.ownerName.equals(service.pendingPlaylistId))
					{
						service.autoPlay = false;
						service.setPlaylist(playlist);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy()
	{
		this.releasePlayer();
		instance.clear();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (this.getPlayAction().equals(action))
		{
			// -1 when the extra is absent: a paused track then resumes, and otherwise the current
			// track plays, or the first one when none is current, since Math.max turns -1 into 0.
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// A load is requested only when the intent names a playlist and a way to load it, and
			// the held playlist has another owner or none is held.
			if (loadIntent != null && playlistId != null && (this.playlist == null || ! playlistId.equals(this.playlist.ownerName)))
			{
				// The track's playlist is not here: it plays once its manager has loaded it.
				this.autoPlay = true;
				this.pendingPlaylistId = playlistId;
				this.pendingIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled load intent will never call back, so the waiting request is
					// dropped.
					this.autoPlay = false;
				}
			}
			else if (this.state == PlaybackState.Paused && (index == -1 || this.playlist != null && this.playlist.isCurrentIndex(index)))
			{
				this.player.start();
				this.setState(PlaybackState.Playing);
			}
			else if (this.playlist != null)
			{
				this.play(index != -1 ? index : Math.max(this.playlist.getCurrentIndex(), 0));
			}
		}
		else if (this.getPauseAction().equals(action))
		{
			if (this.state == PlaybackState.Playing)
			{
				this.player.pause();
				this.setState(PlaybackState.Paused);
			}
		}
		else if (this.getStopAction().equals(action))
		{
			this.stop();
		}
		else if (this.getPrevAction().equals(action) || this.getNextAction().equals(action))
		{
			if (this.playlist != null)
			{
				// On a non-empty playlist both calls return true, because previous wraps from
				// first to last and a MANUAL advance wraps from last to first; on an empty one
				// nothing plays.
				if (this.getPrevAction().equals(action) ? this.playlist.previous() : this.playlist.advance(Playlist.AdvanceReason.MANUAL))
				{
					this.play(this.playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void play(int index)
	{
		this.releasePlayer();
		// setCurrentIndex ignores an index outside the playlist, so the current track plays
		// instead; with no current track getCurrentItem returns null and nothing starts.
		this.playlist.setCurrentIndex(index);
		AudioItem item = this.playlist.getCurrentItem();
		if (item == null)
		{
			return;
		}
		this.currentItem = item;
		this.streaming = ! item.isAsset();
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// The asset's descriptor points into the app package, and the offset and length
				// select this track's bytes; the caller may close it once setDataSource returns.
				AssetFileDescriptor descriptor = this.getAssets().openFd(item.assetPath(this.playlist.folder));
				this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else
			{
				this.player.setDataSource(item.uri);
			}
			// The state and the title go out before prepareAsync, so screens show the new track
			// while it loads.
			this.setState(PlaybackState.Preparing);
			this.sendBroadcast("TRACK_CHANGED", null, null);
			this.sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", item.title);
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A missing asset and a data source the player rejects both end in fail; currentItem
			// is already set, so the error names this track.
			this.fail();
		}
	}

	private void stop()
	{
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
	}

	/** The track can't be played: playback stops and the error names the track. */
	private void fail()
	{
		this.stop();
		this.sendBroadcast("ERROR", "ERROR_MESSAGE", this.getString(R.string.error_playing_track, this.currentItem.title));
	}

	private void releasePlayer()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
		this.streaming = false;
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (this.playlist != null)
		{
			// The playlist holds a copy of the state so that it is known to whoever holds the
			// playlist.
			this.playlist.playbackState = state;
		}
		Intent intent = this.broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		this.broadcastManager.sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void sendBroadcast(String name, String extra, String value)
	{
		Intent intent = this.broadcastIntent(name);
		if (extra != null)
		{
			intent.putExtra(EXTRA_PREFIX + extra, value);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		player.start();
		this.setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist's repeat mode picks the next track, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		// With repeat ONE_TRACK, advance returns true without moving, so the same track is built
		// and prepared again.
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			this.play(this.playlist.getCurrentIndex());
		}
		else
		{
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		this.fail();
		// Returning true tells MediaPlayer that the error is handled, so onCompletion is not
		// called as well.
		return true;
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playbackState = this.state;
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState()
	{
		return this.state;
	}

	public String getTrackTitle()
	{
		return this.currentItem != null ? this.currentItem.title : "";
	}

	public AudioItem getCurrentItem()
	{
		return this.currentItem;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION_PREFIX + "PREV";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public boolean hasTrack()
	{
		return this.player != null;
	}

	public boolean isPlaying()
	{
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return this.state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return this.streaming;
	}

	private boolean isPrepared()
	{
		// MediaPlayer allows duration, position and seeking only after preparation; while
		// Preparing or Stopped, callers get -1 and seeks are ignored.
		return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused);
	}

	public int getDuration()
	{
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	public int getPosition()
	{
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (this.isPrepared())
		{
			this.player.seekTo(position);
			Intent intent = this.broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
}
