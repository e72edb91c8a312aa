/*
 * Shows one screen's tracks in a list, fills it from the playlist manager's broadcasts and plays a
 * tapped track through the bound AudioService. On create it asks Audio559011_PlaylistManager to
 * load a saved playlist file; if the manager reports none, expandPlaylist asks it to build the
 * playlist from resource arrays instead. Track info runs through shared fields: the context menu
 * stores pendingItem and shows dialog 3, whose preparation starts a task. That task's callback
 * fills the trackInfo fields, removes dialog 3 and shows dialog 2, whose preparation copies those
 * fields into its view. onStart binds the service and registers the receiver, and onStop undoes
 * both.
 */
package com.garrofen.mukninsyaikh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The second audio screen: lists its tracks through Audio559011_PlaylistManager, plays a tapped
 * track through AudioService and shows a track's info from its context menu.
 */
public class Audio559011 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	/**
	 * Name of the playlist file, handed to the load request in onCreate and, with
	 * SAVE_AFTER_EXPANDING, to the expand request.
	 */
	private static final String PLAYLIST_FILE = "Audio559011_playlist.json";
	/**
	 * Extras for the playlist manager are keyed by this prefix plus a name, such as EXTRA_PREFIX +
	 * "FILENAME".
	 */
	private static final String EXTRA_PREFIX = "com.garrofen.mukninsyaikh.PlaylistManager.extra.";

	/**
	 * Text of the info dialog's sections, written by the info callbacks before they show dialog 2
	 * and read back in onPrepareDialog for id 2.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoLocation;
	/**
	 * Set by a live stream's error callback; when not null it replaces trackInfoComment in the
	 * comment section.
	 */
	String metadataError;
	/**
	 * False while an info request runs; onPrepareDialog fills dialog 2 only once a callback has
	 * set it true.
	 */
	boolean trackInfoReady;
	/**
	 * Vertical scroll applied to the info view's scrollview each time dialog 2 is prepared.
	 */
	private int trackInfoScrollY;
	/**
	 * The running info request, kept so that cancelling the progress dialog can cancel it.
	 */
	private AsyncTask infoTask;
	/**
	 * Track chosen from the context menu; onPrepareDialog for id 3 starts a request only while
	 * this is set, and the callbacks or a cancel clear it.
	 */
	private AudioItem pendingItem;
	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private boolean serviceBound;
	private ScreenReceiver receiver;
	private View trackInfoView;

	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is the app's ServiceBinder; its serviceReference yields the AudioService
			// that onItemClick drives.
			Audio559011.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio559011.this.serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio559011.this.serviceBound = false;
		}
	};

	/** The playlist manager's and the player's broadcasts. */
	private final class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Playlist actions are the manager's action prefix plus "broadcast." and a name, the
			// same strings onStart registers.
			String prefix = Audio559011_PlaylistManager.getActionPrefix() + "broadcast.";
			if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action))
			{
				// A loaded and a newly expanded playlist both become the list's adapter; a null
				// current playlist leaves the list as it was.
				Playlist loaded = Audio559011_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					Audio559011.this.playlist = loaded;
					Audio559011.this.recyclerView.setAdapter(new PlaylistAdapter(Audio559011.this, Audio559011.this,
							Audio559011.this, loaded, R.layout.audio_list_row_audio559003));
				}
			}
			else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// No saved playlist could be used, so the playlist is built from the resource
				// arrays instead.
				Audio559011.this.expandPlaylist();
			}
			else if (Audio559011.this.recyclerView.getAdapter() != null)
			{
				// Any other registered action (saved, error, player state change) only redraws the
				// rows of the adapter already shown.
				Audio559011.this.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/** A live stream's status page was read: the info dialog shows it. */
	static void showStreamInfo(Audio559011 activity, AudioItem item, TrackInfo info)
	{
		// Dialog 3 is the progress dialog; removing rather than dismissing it makes the next
		// showDialog build a fresh one through onCreateDialog.
		activity.removeDialog(3);
		forgetInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		// A stream has no tags, so only its status page's name goes in the comment section, and
		// the empty tag sections stay hidden.
		activity.trackInfoComment = info != null ? info.getName() : "";
		activity.trackInfoLocation = item.uri;
		forgetPendingItem(activity);
		activity.trackInfoReady = true;
		resetInfoScroll(activity);
		// Dialog 2 is the info dialog; its onPrepareDialog copies the fields set above into the
		// view.
		activity.showDialog(2);
	}

	/** Forgets the item whose info was asked for. */
	static void forgetPendingItem(Audio559011 activity)
	{
		activity.pendingItem = null;
	}

	/** Forgets the task that got the info. */
	static void forgetInfoTask(Audio559011 activity)
	{
		activity.infoTask = null;
	}

	/** The info dialog opens at its top. */
	static void resetInfoScroll(Audio559011 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/** A live stream's status page, or the error met while reading it. */
	static final class StreamInfoListener implements MetadataTask.Listener
	{
		final Audio559011 activity;
		final AudioItem item;

		StreamInfoListener(Audio559011 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo)
		{
			Audio559011.showStreamInfo(this.activity, this.item, trackInfo);
		}

		@Override
		public final void onError(String errorMessage, int errorType)
		{
			// Only HTTP status and connection errors keep the message; other errors are ignored.
			if (errorType == MetadataTask.ERROR_HTTP_STATUS || errorType == MetadataTask.ERROR_CONNECTION)
			{
				this.activity.metadataError = errorMessage;
			}
		}
	}

	/** A file's tags were read: the info dialog shows them. */
	static final class DetailsCallback implements TrackDetailsCallback
	{
		final Audio559011 activity;
		final AudioItem item;

		DetailsCallback(Audio559011 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onResult(TrackDetails result)
		{
			// Same order as showStreamInfo: close the progress dialog and drop the task before
			// filling the fields and showing dialog 2.
			this.activity.removeDialog(3);
			Audio559011.forgetInfoTask(this.activity);
			this.activity.trackInfoTitle = this.item.title;
			// With no result the tag fields are blanked, so showSection hides their sections
			// instead of showing the previous track's tags.
			if (result != null)
			{
				this.activity.trackInfoArtist = result.artist;
				this.activity.trackInfoAlbum = result.album;
				this.activity.trackInfoGenre = result.genre;
			}
			else
			{
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoGenre = "";
			}
			this.activity.trackInfoComment = "";
			this.activity.trackInfoLocation = this.item.uri;
			Audio559011.forgetPendingItem(this.activity);
			this.activity.trackInfoReady = true;
			Audio559011.resetInfoScroll(this.activity);
			this.activity.showDialog(2);
		}
	}

	/** A file without tags: the info dialog shows its title and location. */
	static final class NoDetails implements Runnable
	{
		final Audio559011 activity;
		final AudioItem item;

		NoDetails(Audio559011 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void run()
		{
			this.activity.removeDialog(3);
			Audio559011.forgetInfoTask(this.activity);
			Audio559011.resetInfoScroll(this.activity);
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
			this.activity.trackInfoComment = "";
			this.activity.trackInfoLocation = this.item.uri;
			Audio559011.forgetPendingItem(this.activity);
			this.activity.trackInfoReady = true;
			this.activity.showDialog(2);
		}
	}

	/** The file could not be read: a toast instead of the info dialog. */
	static final class DetailsFailed implements Runnable
	{
		final Audio559011 activity;

		DetailsFailed(Audio559011 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Only the progress dialog closes; trackInfoReady stays false from onPrepareDialog, so
			// no info dialog follows.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs the setContentView hook, so the recycler view can be found only
		// after this call.
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio559011_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// A new load is asked for only when the manager does not report one in progress.
		if (! Audio559011_PlaylistManager.isLoading(this))
		{
			// A saved playlist up to a day old is used; an older or missing one is expanded again.
			Intent intent = Audio559011_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
			// 24L * 60 * 60 * 1000 = 86,400,000 ms; the L makes the extra a long rather than an
			// int.
			intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
			this.startService(intent);
		}
	}

	/**
	 * ScreenReceiver treats a PLAYLIST_EXPANDED broadcast like a load and shows the manager's
	 * current playlist.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio559011/playlist_0";
		builder.title = this.getString(R.string.Audio559011_activity_title);
		builder.ownerName = this.getClass().getName();
		Audio559011_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Audio559011_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio559011_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio559011_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio559011_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio559011_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio559011_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// Together with FILENAME this names PLAYLIST_FILE, the same file onCreate's load request
		// reads.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Intent intent = new Intent("com.garrofen.mukninsyaikh.audio.action.START", null, this, AudioService.class);
		// BIND_AUTO_CREATE creates the service if needed; audioService is set only once
		// onServiceConnected runs, so a tap before then does nothing.
		this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		String prefix = Audio559011_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_SAVED");
		filter.addAction(prefix + "ERROR");
		filter.addAction("com.garrofen.mukninsyaikh.broadcast.STATE_CHANGED");
		// An IntentFilter matches only if it lists every category the intent carries, so
		// broadcasts sent with CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver = new ScreenReceiver();
		// A new receiver is registered on each start and that same instance unregistered in
		// onStop, so the two calls must stay paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		// onStart always binds, so the binding is released even before it connected.
		this.unbindService(this.playerConnection);
		this.serviceBound = false;
	}

	@Override
	public void onItemClick(int position)
	{
		// A tap is ignored until the service is connected, a playlist is shown and the position
		// lies inside it.
		if (this.audioService != null && this.playlist != null && this.playlist.isValidIndex(position))
		{
			this.playlist.setCurrentIndex(position);
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playlistIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra("com.garrofen.mukninsyaikh.extra.TRACK_INDEX", position);
			this.startService(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 marks the track info entry and the item id carries the row's position; a
			// long press on row 4 adds item 4, which onContextItemSelected turns back into
			// playlist.getItem(4).
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
		// Items of other groups, or ids with no track, go to the default handling.
		if (item.getGroupId() == 6 && audioItem != null)
		{
			this.pendingItem = audioItem;
			// The item is stored before showDialog because onPrepareDialog, run by showDialog,
			// reads it to start the request.
			this.showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: onCreateDialog runs once per id until removeDialog, while
		// onPrepareDialog runs on every showDialog, which is why the requests start there.
		if (id == 3)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling interrupts the running task; clearing the task and item and
					// removing the dialog leaves the screen ready for the next request.
					if (Audio559011.this.infoTask != null)
					{
						Audio559011.this.infoTask.cancel(true);
					}
					forgetInfoTask(Audio559011.this);
					forgetPendingItem(Audio559011.this);
					Audio559011.this.removeDialog(3);
				}
			});
			return progressDialog;
		}
		if (id == 2)
		{
			// The view is kept in a field because onPrepareDialog and showSection fill it each
			// time dialog 2 is shown.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		AudioItem item = this.pendingItem;
		// With pendingItem null, showing dialog 3 starts no request.
		if (id == 3 && item != null)
		{
			// Live streams are asked their server's status page; files are read for their tags.
			this.metadataError = null;
			// Clears the previous request's error and marks the info not ready until a callback
			// answers.
			this.trackInfoReady = false;
			if (item.type.isLive())
			{
				// execute returns the task itself, which is kept for cancelling.
				this.infoTask = new MetadataTask(new StreamInfoListener(this, item)).execute(new String[]{item.uri});
			}
			else
			{
				// Files are handed to TrackInfoTask.readDetails with the playlist's folder and one
				// callback for each outcome: tags read, no tags, or failure.
				this.infoTask = TrackInfoTask.readDetails(this, item, this.playlist.folder,
						new DetailsCallback(this, item), new NoDetails(this, item), new DetailsFailed(this));
			}
		}
		else if (id == 2 && this.trackInfoReady && this.trackInfoView != null)
		{
			((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle);
			this.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.string.artist, this.trackInfoArtist);
			this.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, R.string.album, this.trackInfoAlbum);
			// The genre is shown in the views with year ids, under the genre heading.
			this.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, R.string.genre, this.trackInfoGenre);
			// A stored metadataError wins over trackInfoComment in the comment section.
			this.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.string.comment,
					this.metadataError != null ? this.metadataError : this.trackInfoComment);
			this.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, R.string.location, this.trackInfoLocation);
			this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
		}
	}

	/** A heading, its line and its text, shown only when the text is not empty. */
	private void showSection(int headingId, int lineId, int textId, int headingRes, String text)
	{
		// Null and empty text both give GONE; an album of "" hides the album heading, its line and
		// its text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		TextView heading = (TextView) this.trackInfoView.findViewById(headingId);
		heading.setText(headingRes);
		heading.setVisibility(visibility);
		this.trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView body = (TextView) this.trackInfoView.findViewById(textId);
		body.setText(text);
		body.setVisibility(visibility);
	}
}
