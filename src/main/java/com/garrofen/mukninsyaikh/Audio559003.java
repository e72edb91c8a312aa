/*
 * Hosts an audio playlist screen: a RecyclerView of tracks plus transport controls that drive a
 * bound AudioService, while local broadcasts from that service, the ringtone-setting service and
 * the playlist manager service update the UI. The playlist comes either straight from resource
 * arrays or, when those arrays are expandable, from Audio559003_PlaylistManager, which loads or
 * expands it in the background and reports back through PlaylistManagerReceiver; the result is
 * then handed to the audio service and shown in the adapter. The fields playlist and audioService
 * are the shared state nearly every method checks, and shuffle and repeat modes live in a private
 * SharedPreferences file. onStart binds the service and registers the three receivers, onStop
 * undoes both, and the service connection callback applies any pending auto-play once the binding
 * arrives. Track details are shown through managed dialogs 3 (progress while fetching) and 2 (the
 * info sheet).
 */
package com.garrofen.mukninsyaikh;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so row taps, long presses and control taps all arrive in this class.
 */
public class Audio559003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	// Service receiver for receiving broadcasts from AudioService.
	private AudioServiceReceiver audioServiceReceiver;
	
	// Ringtone set receiver for receiving broadcasts from the SetRingtoneService class.
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist broadcast receiver for receiving broadcasts from the Audio559003_PlaylistManager
	// class.
	private PlaylistManagerReceiver playlistReceiver;
	
	// Broadcast manager.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it through AppName.resolveId, and both share
	 * actions pass it to AppName.getName for their fallback text.
	 */
	int themeId = -1;

	private static boolean defaultFlag = true;

	// Music controls.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Held so onStop can cancel a running cache reconciliation and drop the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0; onCreate sets
	 * it to false, and each path that acts on it clears it so playback is not started twice.
	 */
	private boolean needsAutoStart;
	
	// Data.
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * -1 means no pending request; otherwise it holds the context menu group waiting for a
	 * permission (1 ringtone, 2 notification, 3 alarm), which also serves as the storage
	 * permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position of the track waiting to become a system sound; -1 when nothing is pending.
	 */
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These track-info fields feed dialog 2; onSaveInstanceState writes them and onCreate reads
	 * them back so an open sheet survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info sheet, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * The track whose info is being fetched; set before showDialog(3) and cleared when a result
	 * arrives, the fetch fails or the progress dialog is cancelled. A non-null value in saved
	 * state tells onCreate a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Last text given to setTrackTitleText, kept even when no title view exists; several branches
	 * compare it with R.string.no_track to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * Running info task, cancelled from the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; hasNewHtml compares against it
	 * so the same stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * One toast reused by showToast, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	// UI.
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the
	 * refresh item is removed, which is why showRefreshButton may only set startProgressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner was requested before the menu existed; onCreateOptionsMenu applies it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * playlistExpandable means the list comes through the manager service rather than directly
	 * from resources; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable, retainingConfig;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private View trackInfoView;
	
	// Features.
	private AudioCacheApi cacheApi;
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested covers the gap between
	 * bindService and that callback so onStart does not bind twice. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Feature switches consulted both when the context menu is built and when one of its items is
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Misc.
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it may touch dialogs
	 * and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * by the service connection or by refreshPlaylistView, whichever first sees both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	
	// Music service connection object
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get service object.
			Audio559003.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio559003.this.serviceBound = true;
			
			// Redraws the controls first so the seek bar and title reflect whatever the service is
			// already doing when the activity reattaches.
			Audio559003.this.refreshPlayerUi();
			// A paused session of this playlist restarts the blinking time label.
			if (Audio559003.this.audioService != null && Audio559003.this.isPlayingCurrentPlaylist())
			{
				if (Audio559003.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (Audio559003.this.blinkTimer != null)
					{
						Audio559003.this.blinkTimer.start();
					}
				}
			}
			
			// An empty service gets this activity's list without auto-play; a service already
			// holding a matching list keeps its own instance, and the activity and adapter adopt
			// it so both share current index and state; a service on another playlist is left
			// alone.
			if (Audio559003.this.playlist != null && Audio559003.this.audioService != null)
			{
				Playlist audioPlaylist = Audio559003.this.audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					Audio559003.this.audioService.setPlaylist(Audio559003.this.playlist);
					Audio559003.this.audioService.playlistIndex = 0;
					Audio559003.this.audioService.setAutoPlay(false);
				}
				else if (Audio559003.this.playlist.matches(audioPlaylist))
				{
					Audio559003.this.playlist = audioPlaylist;
					Audio559003.this.audioService.playlistIndex = 0;
					Audio559003.this.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) Audio559003.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// A track requested by the launching intent wins over needsAutoStart; each is
				// cleared after use so a later reconnect does not restart playback.
				if (Audio559003.this.autoPlayTrack >= 0)
				{
					Audio559003.this.playTrackAt(Audio559003.this.autoPlayTrack);
					Audio559003.this.autoPlayTrack = -1;
					Audio559003.this.needsAutoStart = false;
				}
				else if (Audio559003.this.needsAutoStart)
				{
					Audio559003.this.playTrackAt(0);
					Audio559003.this.needsAutoStart = false;
				}
			}
			
			// Indicators are synced once the service is known, since getShuffleMode and
			// getRepeatMode can fall back to it.
			Audio559003.this.updateShuffleIndicator(Audio559003.this.getShuffleMode());
			Audio559003.this.updateRepeatIndicator(Audio559003.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio559003.this.serviceBound = false;
		}
	};

	// Cache service connection object.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get service object.
			Audio559003.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio559003.this.cacheBound = true;
			
			Audio559003.this.cacheService.selectCache("audio_cache.dat");
			Audio559003.this.cacheService.mergeCache("Audio559003_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio559003.this.cacheBound = false;
			// cacheApi is dropped along with the binding.
			Audio559003.this.cacheApi = null;
		}
	};

	/**
	 * Produces "audio_event": the lowercase of "Audio" followed by "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each tick hides or shows the current-time label in turn; it is started when playback pauses
	 * and stopped by stopBlinking, which also forces the label visible so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio559003.this.currentTimeView != null)
			{
				Audio559003.this.currentTimeView.setVisibility(Audio559003.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				Audio559003.this.titleBlinkOn = !Audio559003.this.titleBlinkOn;
			}
		}
	});
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garrofen.mukninsyaikh.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garrofen.mukninsyaikh.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing the playlist this activity shows,
	 * so playback started from another playlist cannot repaint these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.garrofen.mukninsyaikh.broadcast.STATE_CHANGED".equals(action))
				{
					// The state travels as an enum name; valueOf throws if the name is unknown or
					// the extra is missing.
					String stateName = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.STATE");
					intent.getIntExtra("com.garrofen.mukninsyaikh.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						// Playing runs the full refresh so duration, position and the
						// once-per-second progress updater are set up, then shows the pause button
						// and ends any blinking left from a pause.
						case Playing:
						{
							Audio559003.this.refreshPlayerUi();
							Audio559003.this.updatePlayPauseButtons(true);
							Audio559003.this.stopBlinking();
							break;
						}
						// Preparing shows the new title at once and rewinds the seek bar and time
						// label to zero for the incoming track.
						case Preparing:
						{
							if (Audio559003.this.audioService != null)
							{
								Audio559003.this.setTrackTitleText(Audio559003.this.audioService.getTrackTitle());
							}
							Audio559003.this.updatePlayPauseButtons(true);
							Audio559003.this.stopBlinking();
							if (Audio559003.this.seekBar != null)
							{
								Audio559003.this.seekBar.setProgress(0);
							}
							Audio559003.this.setCurrentTimeText("0:00");
							break;
						}
						// Paused shows the play button and starts the blinking time label.
						case Paused:
						{
							Audio559003.this.updatePlayPauseButtons(false);
							if (Audio559003.this.blinkTimer != null)
							{
								Audio559003.this.blinkTimer.start();
							}
							break;
						}
						// The seek bar is looked up again because onStop clears the cached field.
						case Stopped:
						{
							if (Audio559003.this.seekBar == null)
							{
								Audio559003.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (Audio559003.this.seekBar != null)
							{
								Audio559003.this.seekBar.setProgress(0);
							}
							Audio559003.this.setCurrentTimeText("0:00");
							Audio559003.this.updatePlayPauseButtons(false);
							Audio559003.this.stopBlinking();
							// A track title or error message is blanked on stop, while the "no
							// track" text is left in place.
							if (Audio559003.this.statusText != null && ! Audio559003.this.statusText.equals(Audio559003.this.getString(R.string.no_track)))
							{
								Audio559003.this.setTrackTitleText("");
							}
							break;
						}
					}

					// Rows are redrawn after any state change so the adapter can show the current
					// track's state.
					RecyclerView.Adapter adapter = Audio559003.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garrofen.mukninsyaikh.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position broadcasts move the seek bar and the time label together, the label
					// formatted by TimeFormat.
					if (Audio559003.this.seekBar != null)
					{
						int position = intent.getIntExtra("com.garrofen.mukninsyaikh.extra.SEEK_POSITION", 0);
						Audio559003.this.seekBar.setProgress(position);
						Audio559003.this.setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.garrofen.mukninsyaikh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty or missing text falls back to the "no track" string; while the service
					// is stopped a new title is blanked, unless the title currently shows "no
					// track", in which case the new text is shown.
					String text = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = Audio559003.this.getString(R.string.no_track);
					}
					else if (Audio559003.this.audioService != null)
					{
					    if (Audio559003.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (Audio559003.this.statusText != null && !Audio559003.this.statusText.equals(Audio559003.this.getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					Audio559003.this.setTrackTitleText(text);
				}
				else if ("com.garrofen.mukninsyaikh.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.garrofen.mukninsyaikh.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a broadcast without a message leaves
					// the title as it was.
					String errorMessage = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						Audio559003.this.setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Handles the manager service's load, expand, save and error results; the loaded and expanded
	 * cases both install the manager's current playlist here and in the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceHasPlaylist is false when there is no service or the service holds a
				// non-null playlist that differs from the one shown now; a service with no
				// playlist counts as true. It is computed before this.playlist is replaced, so it
				// compares against the old list.
				boolean serviceHasPlaylist = true;
				if (Audio559003.this.audioService == null
						|| Audio559003.this.audioService.getPlaylist() != null && ! Audio559003.this.audioService.getPlaylist().matches(Audio559003.this.playlist))
				{
					serviceHasPlaylist = false;
				}

				Playlist currentPlaylist;
				// Modes are read before the swap and written onto the loaded playlist, so the
				// saved user choices override whatever the file carried.
				Playlist.RepeatMode repeatMode = Audio559003.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio559003.this.getShuffleMode();
				// The manager publishes its result through a static field; when that is null
				// nothing below runs.
				currentPlaylist = Audio559003_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio559003.this.playlist = currentPlaylist;
					Audio559003.this.playlist.repeatMode = repeatMode;
					Audio559003.this.playlist.shuffleMode = shuffleMode;
					Audio559003.this.syncServicePlaylist(Audio559003.this.playlist);
					Audio559003.this.refreshPlaylistView();
					Audio559003.this.updateShuffleIndicator(Audio559003.this.getShuffleMode());
					Audio559003.this.updateRepeatIndicator(Audio559003.this.getRepeatMode());
					// Sends the playlist, now carrying the current modes, back to the manager to
					// be saved.
					Audio559003.this.savePlaylistFile();
					// Only a service that had no playlist or was on the previous list is switched
					// to the new instance, with playlistIndex reset to 0.
					if (serviceHasPlaylist)
					{
						Audio559003.this.audioService.setPlaylist(Audio559003.this.playlist);
						Audio559003.this.audioService.playlistIndex = 0;
					}
					
					// Unlike the expanded case, a load also refreshes the controls and restarts
					// blinking for a paused session of this playlist.
					Audio559003.this.refreshPlayerUi();
					if (Audio559003.this.audioService != null && Audio559003.this.isPlayingCurrentPlaylist())
					{
						if (Audio559003.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (Audio559003.this.blinkTimer != null)
							{
								Audio559003.this.blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be used, so the list is rebuilt from the resource arrays
				// through an expand request.
				Audio559003.this.expandPlaylist();
			}
			else if ("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors the loaded case, but it does not save, since expandPlaylist already
				// asked the manager to save after expanding, and it hides the spinner even when no
				// playlist was published.
				boolean serviceHasPlaylist = true;
				if (Audio559003.this.audioService == null
						|| Audio559003.this.audioService.getPlaylist() != null && ! Audio559003.this.audioService.getPlaylist().matches(Audio559003.this.playlist))
				{
					serviceHasPlaylist = false;
				}

				Playlist currentPlaylist;
				Playlist.RepeatMode repeatMode = Audio559003.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio559003.this.getShuffleMode();
				currentPlaylist = Audio559003_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio559003.this.playlist = currentPlaylist;
					Audio559003.this.playlist.repeatMode = repeatMode;
					Audio559003.this.playlist.shuffleMode = shuffleMode;
					Audio559003.this.syncServicePlaylist(Audio559003.this.playlist);
					Audio559003.this.refreshPlaylistView();
					Audio559003.this.updateShuffleIndicator(Audio559003.this.getShuffleMode());
					Audio559003.this.updateRepeatIndicator(Audio559003.this.getRepeatMode());
					if (serviceHasPlaylist)
					{
						Audio559003.this.audioService.setPlaylist(Audio559003.this.playlist);
						Audio559003.this.audioService.playlistIndex = 0;
					}
				}
				
				Audio559003.this.hideRefreshButton();
			}
			else if ("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name; only ERROR_EXPANDING is acted on, by hiding
				// the refresh spinner, and an unknown name makes valueOf throw.
				String statusString = intent.getStringExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							Audio559003.this.hideRefreshButton();
							break;
						}
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current
	// track selected when the service is playing a matching playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service is not holding the activity's current list but holds one that
				// matches the new list, the service's current track is carried over to the new
				// list; a non-matching service playlist ends the method with the service
				// untouched.
				if (! audioPlaylist.sameAs(this.playlist))
				{
					if (! audioPlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service playlist's own index is trusted only while it still points at
					// the service's current item; otherwise that item is searched in the new list,
					// first as an item and then by uri, giving -1 when absent. Example: service
					// index 4 holding the playing item X keeps 4; if index 4 holds something else,
					// indexOf(X) in the new list is used.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || ! AudioItem.isSameItem(audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copied so the new list reports the same playback state the service is in; this
				// runs whenever the service already had a playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, held the same list as the activity, or
			// held one matching the new list.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playlistIndex = 0;
		}
	}

	/**
	 * From API 23 changing system sounds needs the write-settings grant; earlier versions have no
	 * such check, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE, as on devices
	 * without a cellular radio, counts as no telephony, which blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Remembers the request, then asks the user to open the system write-settings screen for this
	 * package under request code 50; onActivityResult resumes from there. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettings(int type, int itemId)
	{
		this.pendingPermissionType = type;
		this.pendingItemId = itemId;
		showConfirmDialog
		(
				Audio559003.this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								Audio559003.this.pendingPermissionType = -1;
								Audio559003.this.pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garrofen.mukninsyaikh"));
								Audio559003.this.startActivityForResult(intent, 50);
								break;
							}
							default:
								Audio559003.this.pendingPermissionType = -1;
								Audio559003.this.pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio559003.this.pendingPermissionType = -1;
						Audio559003.this.pendingItemId = -1;
					}
				}
		);
	}
	
	/**
	 * Maps a RingtoneManager type to its user-facing label for the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
    {
        int resId;
	    switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
	            resId = R.string.ringtone;
	            break;
            case RingtoneManager.TYPE_NOTIFICATION:
	            resId = R.string.notification_sound;
	            break;
		    case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
			    break;
		    default:
		    	throw new IllegalArgumentException("Invalid type: " + type);
        }
	    return this.getString(resId);
    }
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position, not a
	 * live stream, and telephony when a ringtone is wanted. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the sound type; SetRingtoneReceiver listens
	 * for its result actions.
	 */
	private void setAsRingtone(int itemId, int ringtoneType)
	{
		if (! Audio559003.isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (this.playlist != null)
		{
			// An out-of-range position yields null and the "could not get selected item" toast.
			final AudioItem item = this.playlist.isValidIndex(itemId) ? this.playlist.getItem(itemId) : null;
			if (item != null)
			{
				if (item.type.isLive())
				{
					Toast.makeText
					(
							this,
							this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Notification and alarm sounds are still allowed on devices without telephony;
				// only the ringtone type is refused.
				if (! this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.garrofen.mukninsyaikh.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.garrofen.mukninsyaikh.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.garrofen.mukninsyaikh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores the request, then makes sure storage write permission is held. Without it, either a
	 * rationale dialog leads to the system request or the request is made directly, using type (1
	 * to 3) as request code so onRequestPermissionsResult knows which sound to set. With it, the
	 * sound is set at once.
	 */
	private void requestSetSound(int type, int itemId)
	{
		this.pendingPermissionType = type;
		this.pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showConfirmDialog
				(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										Audio559003.this.pendingPermissionType = -1;
										Audio559003.this.pendingItemId = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType still equals type here, so the
										// request code is again 1, 2 or 3.
										ActivityCompat.requestPermissions(
												Audio559003.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio559003.this.pendingPermissionType
										);
										break;
									default:
										Audio559003.this.pendingPermissionType = -1;
										Audio559003.this.pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio559003.this.pendingPermissionType = -1;
								Audio559003.this.pendingItemId = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// Context menu groups 1, 2 and 3 map to ringtone, notification and alarm sounds.
			switch (type)
			{
				case 1:
					this.setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here only on the direct path; the permission paths clear them in the dialog
			// listeners or onRequestPermissionsResult.
			this.pendingPermissionType = -1;
			this.pendingItemId = -1;
		}
	}
	
	/**
	 * Asks the manager service to load the saved JSON file, passing maxAge in milliseconds;
	 * PlaylistManagerReceiver handles the loaded or not-loaded broadcast. Example: 24 * 60 * 60 *
	 * 1000 = 86,400,000, one day.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		final Intent intent = new Intent
		(
				"com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.action.LOAD",
				null,
				this,
				Audio559003_PlaylistManager.class
		);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", "Audio559003_playlist.json");
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	/**
	 * True when the uri differs from the last stream that returned empty metadata; a null uri
	 * returns false, so such an item gets the empty result at once.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && ! html.equals(lastBadHtml);
	}
	
	/**
	 * Completion path for every info fetch. Task state is cleared at once, then the dialog work is
	 * posted to the main handler: remove progress dialog 3, fill the track-info fields and show
	 * dialog 2.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final TrackInfo info)
	{
		this.infoTask = null;
		this.pendingItem = null;
		
		if (this.handler != null)
		{
			this.handler.post
			(
					new Runnable()
					{
						@Override
						public void run()
						{
							Audio559003.this.removeDialog(3);
							String shoutcastStatus;
							// Null or the shared empty TrackInfo means no metadata: the sheet
							// shows only the item title, and the uri is remembered so hasNewHtml
							// skips it next time.
							if (info == null || info == TrackInfo.empty())
							{
								Audio559003.this.trackInfoTitle = item.title;
								shoutcastStatus = "";
								Audio559003.this.lastBadHtml = item.uri;
							}
							else
							{
								String newline = System.getProperty("line.separator");
								// A non-empty stream name goes below a blank line; for example
								// title "Morning" and name "Station" become "Morning", two line
								// separators, then "Station".
								Audio559003.this.trackInfoTitle = info.getName().length() > 0 ? (item.title + newline + newline + info.getName()) : item.title;
								// Five lines: online or offline (any nonzero onlineStatus counts
								// as online), current and unique listeners, peak listeners,
								// maximum listeners, then bitrate.
								shoutcastStatus = Audio559003.this.getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										Audio559003.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
										Audio559003.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
										Audio559003.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
										Audio559003.this.getString(R.string.metadata_bitrate, info.bitrate);
							}
							Audio559003.this.trackInfoShoutcast = shoutcastStatus;
							// Artist, album and year are blanked so onPrepareDialog hides those
							// sections; the description comes from the playlist item.
							Audio559003.this.trackInfoArtist = "";
							Audio559003.this.trackInfoAlbum = "";
							Audio559003.this.trackInfoYear = "";
							Audio559003.this.trackInfoDescription = item.description;
							// A freshly loaded sheet starts at the top; only a recreated sheet
							// restores its saved offset.
							Audio559003.this.trackInfoScrollY = 0;
							Audio559003.this.showingTrackInfo = true;
							Audio559003.this.showDialog(2);
							Audio559003.this.hasNewHtml(item.uri);
						}
					}
			);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent classes for up navigation come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is offered only when the theme check for "material" succeeds.
		return Audio559003.themeChecker.hasTheme(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio559003_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		// audio_main supplies the recycler view that onCreate uses without a null check.
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * 0xffffffff marks "no palette colour": the active colour then comes from the toolbar theme's
	 * primary colour when a toolbar theme is set, and otherwise keeps its current value. The
	 * inactive colour is the toolbar theme's secondary colour, computed with the active colour as
	 * second argument. Buttons, title and times take the active tint, the shuffle and repeat
	 * indicators the inactive one.
	 */
	private void applyThemeColors(int paletteColor)
	{
		if (paletteColor == 0xffffffff)
		{
			int toolbarThemeRes = ThemeAttrs.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				this.activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.loadTheme(this, toolbarThemeRes));
			}
		}
		else
		{
			this.activeColor = paletteColor;
		}
		this.inactiveColor = this.activeColor;
		
		int toolbarThemeRes = ThemeAttrs.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.loadTheme(this, toolbarThemeRes), this.activeColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.activeColor);
		}
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.activeColor);
		}

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * A white palette colour leaves the controls background alone; the text colour is passed on,
	 * so a white text colour again selects the toolbar theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textColor)
	{
		if (paletteColor != 0xffffffff)
		{
			this.toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	/**
	 * Order matters: the broadcast manager first, then the controls and recycler view, restored
	 * state, the playlist source, and the theme colours last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must exist before onStart registers the receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Audio559003_activity_title);
		
		// Inflate the music controls layout.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of overriding
			// it.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Each control is looked up and wired to onClick; a missing button is skipped, and play
		// and pause are looked up again lazily in updatePlayPauseButtons.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) this.findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when adapter contents change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (this.themeId == -1)
		{
			this.themeId = AppName.resolveId(this);
		}

		// Restore saved state.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A fetch that was in progress (pendingItem restored) counts as pending track info,
			// which later forces maxAge to 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				// Restores the last title at once, before any service binds.
				this.setTrackTitleText(this.statusText);
			}
			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Consumed later by the service connection or refreshPlaylistView.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.needsAutoStart = false;

		// If the manager is already loading or expanding, no new request is made; on a fresh start
		// only the flags are recomputed, and the spinner is shown while an expansion runs.
		if (! Audio559003_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load the saved playlist file, or build the playlist from resources.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559003_track_types, R.array.Audio559003_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxAge;
				if (! this.showingTrackInfo && ! trackInfoPending)
				{
					maxAge = 24 * 60 * 60 * 1000;
				}
				else
				{
					maxAge = 0;
				}
				this.loadPlaylistFile(maxAge);
			}
			else
			{
				// Fixed lists are built on the spot from four parallel resource arrays (files,
				// titles, descriptions, types) with the current modes and this class's name as
				// owner, then shown immediately.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio559003/playlist_0";
				final Playlist.PlaylistBuilder resourceBuilder =
						builder.withResources(
								this,
								R.array.Audio559003_track_files,
								R.array.Audio559003_track_titles,
								R.array.Audio559003_track_descriptions,
								R.array.Audio559003_track_types
						);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		}
		else
		{
			// After recreation saved state already holds these flags, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559003_track_types, R.array.Audio559003_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio559003_PlaylistManager.isExpanding(this))
			{
				this.showRefreshButton();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		
		// The white marker selects the toolbar theme colours until onToolbarSwatchReady supplies a
		// palette.
		this.applyThemeColors(0xffffffff);
	}
	
	/**
	 * Share is pinned to the action bar with its own icon, or removed when disabled; refresh is
	 * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending)
			{
				this.showRefreshButton();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the radio item matching the current shuffle and repeat modes each time the menu
	 * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Most items report handled; the shuffle items leave it false so the superclass also sees
	 * them, and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll row is saved first because the expanded list reaches
				// refreshPlaylistView, which restores the saved row.
				this.saveListPosition();
				this.expandPlaylist();
				Audio559003.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
			{
				// Share text comes from the service's current title when it has a track, with the
				// current item's uri appended if that item has metadata; otherwise from the
				// playlist's current item; an empty result falls back to the app name.
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String text = this.audioService.getTrackTitle();
					if (text != null && text.length() > 0)
					{
						if (! text.equals(this.getString(R.string.no_track)))
						{
							nowPlaying = this.getString(R.string.listening_to, text);
						}
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasMetadata())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
				if (nowPlaying.length() == 0)
				{
					nowPlaying = this.getString(R.string.listening_to, AppName.getName(this, Audio559003.this.themeId));
				}
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(shareIntent);
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Only expandable lists refresh here: an EXPANDED status triggers a new expand, a SAVED status
	 * a reload accepting a file up to one day old, and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio559003_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Preferences.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind the music service.
		if (! this.serviceBound && ! this.bindRequested)
		{
			// Set before bindService so another onStart before onServiceConnected does not bind
			// again.
			this.bindRequested = true;
			Intent intent = new Intent("com.garrofen.mukninsyaikh.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and nulls it, so each start registers one of each.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.broadcast.STATE_CHANGED");
			filter.addAction("com.garrofen.mukninsyaikh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrofen.mukninsyaikh.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrofen.mukninsyaikh.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrofen.mukninsyaikh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garrofen.mukninsyaikh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// Runs last so the controls reflect a service that was already bound.
		this.refreshPlayerUi();
	}
	
	/**
	 * Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
	 * task and clears pendingItem so no result appears. Dialog 2 is the info sheet; its view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clear
	 * showingTrackInfo.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio559003.this.infoTask != null)
						{
							Audio559003.this.infoTask.cancel(true);
							Audio559003.this.infoTask = null;
							Audio559003.this.pendingItem = null;
							// removeDialog drops the managed dialog so the next showDialog(3)
							// builds a fresh one through onCreateDialog.
							Audio559003.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setCancelable(true).
						setView(this.trackInfoView).
						setPositiveButton
								(
										android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int whichButton)
											{
												Audio559003.this.showingTrackInfo = false;
											}
										}
								).
						setOnCancelListener
								(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												Audio559003.this.showingTrackInfo = false;
											}
										}
								).
						create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * For dialog 3 this starts the fetch chosen by item kind; for dialog 2 it fills the sheet from
	 * the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 3:
				if (this.pendingItem != null)
				{
					final AudioItem item = this.pendingItem;
					// Live streams go to MetadataTask unless their uri already returned empty
					// metadata, in which case the empty result is delivered at once.
					if (item.type.isLive())
					{
						if (this.hasNewHtml(item.uri))
						{
							this.pendingItem = item;
							MetadataTask.MetadataListener listener =
								new MetadataTask.MetadataListener()
								{
									@Override
									public void onMetadataLoaded(TrackInfo metadata)
									{
										Audio559003.this.onTrackInfoLoaded(item, metadata);
									}
									
									@Override
									public void onCancelled(String result)
									{
									}
								};
							MetadataTask task = new MetadataTask(listener);
							this.infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							this.onTrackInfoLoaded(item, TrackInfo.empty());
						}
					}
					else
					{
						this.pendingItem = item;
						RemoteInfoTask.RemoteInfoListener listener =
								new RemoteInfoTask.RemoteInfoListener()
								{
									@Override
									public void onRemoteInfoLoaded(TrackInfo metadata)
									{
										Audio559003.this.onTrackInfoLoaded(item, metadata);
									}
									
									@Override
									public void onCancelled(AssetFileDescriptor result)
									{
									}
								};
						// Asset items are opened from the app's assets, prefixed with the playlist
						// folder when one is set; other items go to RemoteInfoTask with their uri.
						// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							this.infoTask = task;
							try
							{
								final String assetFilename = item.uri;
								final String folder = this.playlist.folder;
								final String filepath;
								if (folder != null && ! "".equals(folder))
								{
									filepath = folder + "/" + assetFilename;
								}
								else
								{
									filepath = assetFilename;
								}
								task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filepath)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// a posted runnable removes the progress dialog, which is still
								// being prepared, then shows a toast naming the track.
								e.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (this.handler != null)
								{
									this.handler.post
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												Audio559003.this.removeDialog(3);
												Toast.makeText(Audio559003.this,
														Audio559003.this.getString(R.string.getting_track_info_failed, item.title),
														Toast.LENGTH_LONG).show();
											}
										}
									);
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							this.infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (this.handler != null)
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed on the next main-thread turn and a failure toast is shown.
					this.handler.post
					(
						new Runnable()
						{
							@Override
							public void run()
							{
								Audio559003.this.removeDialog(3);
								Audio559003.this.showToast(Audio559003.this.getString(R.string.message_getting_track_info_failed));
							}
						}
					);
				}
				break;
			case 2:
				// Filled only while showingTrackInfo is set and the view exists. Each section's
				// heading, divider line and text are shown together when its field is non-empty
				// and hidden together otherwise; the title falls back to track_has_no_title.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					}
						
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(this.trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(this.trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(this.trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}
					
					View serverHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View serverLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView server = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (serverHeading != null)
						{
							serverHeading.setVisibility(View.VISIBLE);
						}
						if (serverLine != null)
						{
							serverLine.setVisibility(View.VISIBLE);
						}
						if (server != null)
						{
							server.setText(this.trackInfoShoutcast);
							server.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (serverHeading != null)
						{
							serverHeading.setVisibility(View.GONE);
						}
						if (serverLine != null)
						{
							serverLine.setVisibility(View.GONE);
						}
						if (server != null)
						{
							server.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(this.trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							
							// Scroll to last position.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the sheet has been laid out
								// and has content height to scroll through.
								scrollView.post
								(
										new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, Audio559003.this.trackInfoScrollY);
											}
										}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, the latter being the shuffle
	 * mode; setRepeatMode and setShuffleMode write it.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.garrofen.mukninsyaikh.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * An unset key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw. The result is null only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	/**
	 * The fallbacks to the playlist, then the service, then OFF are reached only when
	 * getSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as the repeat mode, defaulting to SEQUENTIAL when the key is unset.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending with the active colour filter.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (repeat)
			{
				case OFF:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeAttrs.getColorAttr(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the activity's playlist, updates the icon, then commits
	 * to preferences synchronously so getRepeatMode sees it at once; a non-empty toastText is
	 * shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeat;
		}
		this.updateRepeatIndicator(repeat);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}
	
	/**
	 * SHUFFLE only retints the image already set, keeping the icon from the last SEQUENTIAL or
	 * default call.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The activity's playlist is reshuffled each time SHUFFLE is chosen. The service's playlist
	 * gets the mode too, but is shuffled itself only when there is no activity playlist or
	 * sameTracks reports a difference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (this.audioService != null)
		{
			audioPlaylist = this.audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffle;
			if (shuffle ==  Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffled = this.playlist != null ? ! audioPlaylist.sameTracks(this.playlist) : true;
				if (shuffled)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffle);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}
	
	/**
	 * The playlist is published through the manager's static setter before the SAVE request
	 * starts, since the request itself carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent
		(
				"com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.action.SAVE",
				null,
				this,
				Audio559003_PlaylistManager.class
		);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", "Audio559003_playlist.json");
		Audio559003_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Stores the first fully visible row (0 when the layout manager returns -1 because no row is
	 * fully visible), plus the playlist's playback state and current index, in this activity's own
	 * preferences.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == -1)
			{
				scrollPos = 0;
			}
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollPos);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(scrollPos);
			}
		}
	}
	
	/**
	 * Installs the adapter on first use or swaps in the current playlist, restores the scroll row,
	 * then handles any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			return;
		}
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio559003));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		
		// Start a requested track if the service is idle or busy with another playlist.
		if (this.playlist != null && this.audioService != null)
		{
			// A requested track starts only when the service is stopped, or paused on a different
			// playlist, and the request is cleared either way. For example, a service paused on
			// this same list stays paused.
			if (this.autoPlayTrack >= 0)
			{
				boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && ! matches)
				{
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				// Without a requested track, track 0 starts under the same conditions, and only
				// when needsAutoStart is set.
				if (! this.needsAutoStart)
				{
					return;
				}
				boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && ! matches)
				{
					this.playTrackAt(0);
				}
			}
			this.needsAutoStart = false;
		}
	}
	
	/**
	 * Publishes a playlist built without resource arrays, carrying this screen's id, load mode and
	 * current modes, then asks the manager to expand the resource arrays into it and save the
	 * result to the JSON file. The refresh spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent
		(
				"com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio559003_PlaylistManager.class
		);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio559003/playlist_0";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio559003_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559003_track_files);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559003_track_titles);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559003_track_descriptions);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559003_track_types);
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", "Audio559003_playlist.json");
		intent.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		
		this.showRefreshButton();
	}

	/**
	 * The gate used by the receivers, controls and refreshes: true only when a service exists, a
	 * playlist exists and the two match.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	/**
	 * The seek bar is looked up on every call because onStop clears the seekBar field.
	 */
	private void refreshPlayerUi()
	{
        this.seekBar = (SeekBar) Audio559003.this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			boolean active = this.audioService != null && isPlayingCurrentPlaylist();
			if (active)
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					// The maximum comes from the service's duration before any progress is set, so
					// the thumb is placed on the right scale.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no view is cached, no status exists or the
					// status is "no track", so an error message already on screen stays.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitleText(this.audioService.getTrackTitle());
					}
					int position = this.audioService.getPosition();
					String positionValue = "0:00";
					// A position or duration of -1 is shown as "0:00".
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						positionValue = TimeFormat.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);
					}
					this.setCurrentTimeText(positionValue);
					
					int duration = this.audioService.getDuration();
					String durationValue;
					if (duration != -1)
					{
						durationValue = TimeFormat.format(duration);
					}
					else
					{
						durationValue = "0:00";
					}
					this.setTotalTimeText(durationValue);
					
					// Starts the once-per-second progressUpdater, which keeps rescheduling itself
					// only while the service is playing.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while this playlist is playing; the time label
				// follows the thumb even when no seek is sent.
				this.seekBar.setOnSeekBarChangeListener
				(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								if (fromUser && Audio559003.this.audioService != null)
								{
									if (Audio559003.this.isPlayingCurrentPlaylist())
									{
										Audio559003.this.audioService.seekTo(progress);
									}
									Audio559003.this.setCurrentTimeText(TimeFormat.format(progress));
								}
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						}
				);
				
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				// With no active session everything resets to zero and "no track", and the rows
				// are redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the service position on each run; -1 shows "0:00". It reposts itself after 1000 ms
	 * only while the service reports playing, so a pause or stop ends the loop until
	 * refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio559003.this.audioService != null)
			{
				if (Audio559003.this.seekBar != null)
				{
					int position = Audio559003.this.audioService.getPosition();
					if (position != -1)
					{
						Audio559003.this.seekBar.setProgress(position);
						Audio559003.this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						Audio559003.this.seekBar.setProgress(position);
						Audio559003.this.setCurrentTimeText("0:00");
					}
					if (Audio559003.this.audioService.isPlaying())
					{
						Audio559003.this.seekBar.postDelayed(Audio559003.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Class to sync player cache status.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, as doInBackground dereferences it without a check.
		 */
		Audio559003 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Walks the playlist and reconciles each cache entry: pinned entries whose file is missing
		 * are unpinned; downloaded ones are pinned if the file exists and reset to NONE if not.
		 * With a service, queued items may start downloading, stale PLAYING or STREAMING marks on
		 * other tracks become STOPPED, and this playlist's current track is marked from the
		 * service state. Returns whether anything changed and stops early on cancellation.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.cacheService != null)
			{
				// Without a Wi-Fi connection, every pinned or downloaded file counts as missing.
				boolean wifiConnected = NetworkChecker.isWifiConnected();
				boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
				final boolean hasAudioService = this.activity.audioService != null;
				if (hasAudioService)
				{
					final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// An empty placeholder item stands in when the service is on another playlist,
					// so the per-track comparison below needs no null check.
					final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
					final int totalTracks = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < totalTracks; trackIndex++)
					{
						if (this.isCancelled())
						{
							break;
						}
						
						final AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							final String uri = item.uri;

							boolean currentTrack = item.matches(currentItem);
							if (this.activity.cacheService.containsItem(uri))
							{
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									boolean fileExists;

									if (! wifiConnected)
                                    {
                                        fileExists = false;
                                    }
                                    else
									{
                                        fileExists =
                                                this.activity.cacheService != null
                                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                                        && new File(this.activity.cacheService.getItemPath(cacheItem.filename)).exists();
									}

									if (! fileExists)
									{
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists;

										if (! wifiConnected)
                                        {
                                            fileExists = false;
                                        }
                                        else
										{
                                            fileExists =
                                                    this.activity.cacheService != null
                                                            && cacheItem.filename != null
                                                            && cacheItem.filename.length() > 0
                                                            && new File(this.activity.cacheService.getItemPath(cacheItem.filename)).exists();
										}

										if (fileExists)
										{
											this.activity.cacheService.setItemFlag(uri, true);
										}
										else
										{
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLive())
                                    {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (! playingThisPlaylist || ! currentTrack)
									{
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// For the service's current track the mark follows the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service adds no mark.
							if (playingThisPlaylist && currentTrack)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
									changed = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					final int totalItems = this.activity.playlist.size();
					for (int i = 0; i < totalItems; i++)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;

							if (this.activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									boolean fileExists;
									if (! wifiConnected)
									{
										fileExists = false;
									}
                                    else
                                    {
                                        fileExists =
                                                this.activity.cacheService != null
                                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                                        && new File(this.activity.cacheService.getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (! fileExists)
                                    {
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists;
									if (! wifiConnected)
									{
										fileExists = false;
									}
                                    else
                                    {
                                        fileExists =
                                                this.activity.cacheService != null
                                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                                        && new File(this.activity.cacheService.getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (fileExists)
									{
										this.activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}
		
		/**
		 * Redraws rows only for an uncancelled task that changed something.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (! this.isCancelled() && changed && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Replaces the refresh icon with an indeterminate ProgressBar, or, before the menu exists,
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshButton()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.startProgressPending = false;
		}
		else
		{
			this.startProgressPending = true;
		}
	}
	
	/**
	 * Clears the action view so the refresh icon returns, and drops any deferred spinner request.
	 */
	private void hideRefreshButton()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressPending = false;
	}
	
	/**
	 * The pause button shows only when the argument is true and the service is playing this
	 * playlist; otherwise play shows, so at most one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isActivePlaylist)
	{
		boolean showPause = isActivePlaylist && this.isPlayingCurrentPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Play hands the activity's playlist to the service and requests its current index, or 0
	 * without a playlist. Pause and stop only send actions. Previous and next go through the
	 * service when it plays this playlist, otherwise they just move the local selection and redraw
	 * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with
	 * a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playlistIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.garrofen.mukninsyaikh.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					
					Audio559003.getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				Playlist.RepeatMode newValue;
				switch (repeatMode)
				{
					case OFF:
						newValue = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(newValue, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newValue = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(newValue, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newValue = Playlist.RepeatMode.OFF;
						this.setRepeatMode(newValue, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saved on every pause so refreshPlaylistView can restore the row after a reload.
		this.saveListPosition();
		// onRetainCustomNonConfigurationInstance sets this flag; each pause resets it.
		this.retainingConfig = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Keys must match those read in onCreate. The scroll offset is read from the live sheet only
	 * while it is showing; otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save track info state.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * With an expandable list and an idle manager the current list is sent to be saved. A running
	 * cache sync is cancelled, the service unbound (also while the bind is still pending), the
	 * receivers unregistered and nulled so onStart registers them anew, and the cached title and
	 * seek views dropped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (this.playlistExpandable && ! Audio559003_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylistFile();
		}
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbind the music service if bound or a bind is pending.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		this.titleView = null;
		this.seekBar = null;
		
		// Clears the spinner and any deferred spinner request.
		this.hideRefreshButton();
	}
	
	/**
	 * The info task is cancelled before super.onDestroy so its result does not reach a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Selects the track, then, only if the adapter yields an item and a service exists, hands the
	 * playlist to the service with auto-play off and sends a play request for that index. The
	 * title view is reset so the next update looks it up again; an unbound service is bound with
	 * the same intent, otherwise the controls refresh now.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playlistIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.garrofen.mukninsyaikh.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			
			this.titleView = null;
			if (! this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.refreshPlayerUi();
			}
		}
	}
	
	/**
	 * statusText records the text even when no view is found, since other methods compare against
	 * it.
	 */
	private void setTrackTitleText(String titleText)
	{
		this.statusText = titleText;
		if (this.titleView == null)
		{
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(titleText);
		}
	}
	
	/**
	 * Looks the label up lazily and does nothing when the layout lacks it; setCurrentTimeText
	 * below follows the same pattern.
	 */
	private void setTotalTimeText(String totalTimeText)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(totalTimeText);
		}
	}
	
	private void setCurrentTimeText(String currentTimeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(currentTimeText);
		}
	}
	
	/**
	 * Request codes 1 to 3 are the context menu groups passed by requestSetSound; a grant sets the
	 * matching sound for pendingItemId. Every path, including denial and other codes, clears the
	 * pending request.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingItemId = -1;
	}
	
	/**
	 * Request 50 returns from the write-settings screen: if the grant now holds and a request is
	 * pending, requestSetSound continues and may still ask for storage permission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (this.canWriteSettings())
				{
					if (this.pendingPermissionType != -1 && this.pendingItemId != -1)
					{
						this.requestSetSound(this.pendingPermissionType, this.pendingItemId);
					}
				}
				else
				{
					this.pendingPermissionType = -1;
					this.pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions are ignored; any other tap plays that row's track.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		this.playTrackAt(position);
		Audio559003.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is the track position and the group id selects the action: 6 track info
	 * (only when the item exists), 1 ringtone (also needs telephony), 2 notification, 3 alarm and
	 * 4 share, each behind its feature flag.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
	        if (notificationEnabled)
	        {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled)
	        {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
            if (this.shareEnabled)
            {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Builds "title (artist, album, year)" keeping only the parts present, then appends the uri
	 * when the item has metadata; without a title the uri alone is used. Example: title "Song",
	 * artist "Band", album "Live" give "Song (Band, Live)". The result is passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = item.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        if (hasAlbum)
                        {
                            text += artist + ", " + album;
                        }
                        else
                        {
                            text += artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasMetadata())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

	/**
	 * An id of -1 and unknown groups go to the superclass. Group 6 stores the item and shows
	 * dialog 3, whose onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null)
				{
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		
		Intent intent = null;
		switch (groupId)
		{
			// Each sound group first makes sure the write-settings grant is held; without it the
			// user is sent to the settings screen and the request resumes in onActivityResult.
			case 1:
                if (this.ringtoneEnabled)
                {
	                if (this.canWriteSettings())
	                {
		                this.requestSetSound(1, itemId);
	                }
	                else
	                {
		                this.requestWriteSettings(1, itemId);
	                }
                }
				break;
			case 2:
                if (this.notificationEnabled)
                {
	                if (this.canWriteSettings())
	                {
		                this.requestSetSound(2, itemId);
	                }
	                else
	                {
		                this.requestWriteSettings(2, itemId);
	                }
                }
				break;
			case 3:
                if (this.alarmEnabled)
                {
	                if (this.canWriteSettings())
	                {
		                this.requestSetSound(3, itemId);
	                }
	                else
	                {
		                this.requestWriteSettings(3, itemId);
	                }
                }
				break;
			case 4:
                if (this.shareEnabled)
                {
	                if (this.playlist != null)
	                {
		                AudioItem audioItem = this.playlist.getItem(itemId);
		                if (audioItem != null)
		                {
			                String nowPlaying = this.buildNowPlayingText(audioItem);
			                if (nowPlaying.length() == 0)
			                {
				                nowPlaying = this.getString(R.string.listening_to, AppName.getName(this, Audio559003.this.themeId));
			                }

			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		                }
		                else
		                {
			                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
	                }
	                else
	                {
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if (intent != null)
	                {
		                this.startActivity(intent);
	                }
                }
				break;
			// Group 11 downloads a track and plays it afterwards: a PendingIntent for the
			// service's play action carries the track index, playlist owner, manager prefix, title
			// and a pending reload of the JSON file. It goes to the bound cache service or, when
			// none is bound, into a DOWNLOAD start request.
			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive())
					{
						// Each PendingIntent gets its own request code from IdGenerator so one
						// does not replace another with the same intent.
						final int requestCode = IdGenerator.next();
						Playlist audioPlaylist = this.playlist;
						String artTitle = audioItem.title;
						final Intent autoplayIntent = new Intent("com.garrofen.mukninsyaikh.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.TRACK_INDEX", itemId);
						autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null)
						{
							autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYLIST_ID", audioPlaylist.ownerName);
						}
						autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYLIST_MANAGER_PREFIX", Audio559003_PlaylistManager.getPrefix());
						if (artTitle != null && ! artTitle.isEmpty())
						{
							autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.TITLE", artTitle);
						}
						Intent loadIntent = Audio559003_PlaylistManager.buildLoadIntent(this, "Audio559003_playlist.json");
						autoplayIntent.putExtra("com.garrofen.mukninsyaikh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (autoplayPendingIntent != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
							}
							else
							{
								intent = new Intent
										(
												"com.garrofen.mukninsyaikh.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class
										);
								intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", true);
								intent.putExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								this.startService(intent);
							}
							Audio559003.getEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without auto-play, through the bound cache service or a DOWNLOAD
			// request.
			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive())
					{
						if (this.cacheService == null)
						{
							intent = new Intent
							(
									"com.garrofen.mukninsyaikh.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						else
						{
							this.cacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			// Group 13 cancels a download, and only through a bound cache service.
			case 13:
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				this.playTrackAt(itemId);
				Audio559003.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing.
			case 16:
				if (this.audioService != null && this.playlist != null)
				{
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playlistIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null)
				{
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playlistIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Group 18 rewinds: for the current track it seeks to 0 and resets the cached value,
			// for other tracks it only resets the cached value, which needs a bound cache service;
			// rows are redrawn when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					boolean changed = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playlistIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else
					{
						if (this.cacheService != null)
                        {
                            this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached copy through the bound service or a DELETE request.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (this.cacheService == null)
						{
							intent = new Intent
							(
									"com.garrofen.mukninsyaikh.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
						else
						{
							this.cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
}
