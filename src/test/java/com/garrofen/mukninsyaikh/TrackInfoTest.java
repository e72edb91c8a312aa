/*
 * Tests the track-info flow on Audio559003: a row's context menu starts a task behind a progress
 * dialog, and the info dialog shows the title, tags and, for live streams, the server status. The
 * constructor writes a saved playlist of six rows that point at two local MediaServers, then
 * starts the activity, which reads that playlist. trackInfo() waits on the activity's
 * showingTrackInfo flag, and shown() reads a dialog's text views. The servers are closed after
 * each test, and the last test checks MetadataTask.parse directly.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

import localserver.MediaServer;

/** Track info on Audio559003: a row's context menu, the progress dialog, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final Host host = new Host(30000);
	private final MediaServer server = new MediaServer();
	/**
	 * This server answers /7.html with a plain HTML page instead of a comma-separated status.
	 */
	private final MediaServer notShoutcast = new MediaServer();
	private Audio559003 activity;

	public TrackInfoTest() throws Exception
	{
		// The screen is given a saved playlist that names the local servers.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.host.app);
		builder.playlistId = "Audio559003/playlist_0";
		// Rows by position: 0 a live local server, 1 an asset, 2 a remote file, 3 an asset that
		// cannot be opened, 4 a live address on port 1 that this test does not serve, 5 a live
		// stream whose status page is ordinary HTML.
		builder.setTracks(new String[]{this.server.url("/live"), "sample_tone.wav", this.server.url("/song.mp3"), "missing.wav",
						"http://127.0.0.1:1/live", this.notShoutcast.url("/live")},
				new String[]{"Local Radio", "Sample Tone", "Song", "Missing", "Dead Radio", "Web Page"},
				new String[]{"", "A short tone.", "", "", "", ""}, new String[]{"live", "file", "file", "file", "live", "live"});
		// Written before the activity starts, so the screen finds this playlist when it starts.
		new Playlist.PlaylistStore(builder.build()).write(this.host.app, "Audio559003_playlist.json");
		this.notShoutcast.put("/7.html", "text/html", "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8));
		// Assigned here rather than as a field initializer, since that would start the activity
		// before the playlist file exists.
		this.activity = this.host.start(Audio559003.class).get();
	}

	@After
	public void stopServers()
	{
		this.server.close();
		this.notShoutcast.close();
	}

	/** Picks "Track info" on a row and waits for the info dialog. */
	private Dialog trackInfo(int position)
	{
		Host.pickFromContextMenu(this.activity, position, R.string.audio_context_menu_track_info);
		this.host.settleUntil(() -> this.activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view gives null, so the tests can check that a section is not shown at all.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aLiveStreamShowsItsServersStatus()
	{
		// In argument order: 12 current, online 1, peak 40, max 100, 9 unique, 128 kbps, and a
		// song title holding a comma that must survive parsing.
		this.server.setStatus(12, 1, 40, 100, 9, 128, "Now, Then");
		Dialog dialog = this.trackInfo(0);
		assertEquals("Local Radio\n\nNow, Then", shown(dialog, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void anAssetShowsItsTagsOrAToastWhenItCannotBeOpened() throws Exception
	{
		// Tags are keyed by the asset's data source, so the retriever returns "Tone Tag" only when
		// the asset itself is opened.
		ShadowMediaMetadataRetriever.addMetadata(this.host.assetSource("sample_tone.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
		Dialog dialog = this.trackInfo(1);
		assertEquals("Sample Tone\n\nTone Tag", shown(dialog, R.id.title_text));
		assertEquals("A short tone.", shown(dialog, R.id.description_text));
		// missing.wav cannot be opened, so no info dialog appears, and a plain settle() replaces
		// the wait on showingTrackInfo.
		Host.pickFromContextMenu(this.activity, 3, R.string.audio_context_menu_track_info);
		this.host.settle();
		assertEquals("Getting track info for Missing failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRemoteFileShowsItsTags()
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(this.server.url("/song.mp3")), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song Tag");
		assertEquals("Song\n\nSong Tag", shown(this.trackInfo(2), R.id.title_text));
	}

	@Test
	public void aServerThatFailsGivesTheTitleOnly()
	{
		Dialog dialog = this.trackInfo(4);
		assertEquals("Dead Radio", shown(dialog, R.id.title_text));
		// With no readable status, the SHOUTcast section stays hidden and the title has no tag
		// line.
		assertNull(shown(dialog, R.id.shoutcast_text));
		dialog.cancel();
		this.host.settle();
		// Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
		this.activity.removeDialog(2);
		dialog = this.trackInfo(5);
		assertEquals("Web Page", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask()
	{
		// A 2000 ms pause before each 1 KiB keeps the task running while its progress dialog is
		// cancelled.
		this.server.setChunkDelay(2000);
		this.server.setStatus(1, 1, 1, 1, 1, 1, "Slow");
		Host.pickFromContextMenu(this.activity, 0, R.string.audio_context_menu_track_info);
		// Read straight after the pick, before any settle, while the task is still running.
		TrackInfoTask task = this.activity.infoTask;
		assertNotNull(task);
		ShadowDialog.getLatestDialog().cancel();
		this.host.settle();
		assertNull(this.activity.infoTask);
		assertNull(this.activity.pendingItem);
		assertEquals(true, task.isCancelled());
	}

	@Test
	public void theStatusPageIsReadOrRefused()
	{
		// Fields are taken in order, and everything after the sixth comma is the name, so "Artist
		// - A, B" keeps its comma; bitrate is the sixth field, 64.
		TrackInfo info = MetadataTask.parse("<HTML><body>3,0,5,50,2,64,Artist - A, B</body></HTML>");
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.onlineStatus);
		assertEquals(64, info.bitrate);
		assertEquals("Artist - A, B", info.getName());
		// Fewer than seven fields, or a number field that does not parse, gives null.
		assertNull(MetadataTask.parse("<html><body>1,1,1</body></html>"));
		assertNull(MetadataTask.parse("<html><body>a,1,1,1,1,1,Song</body></html>"));
		// empty() hands back one shared instance on each call.
		assertSame(TrackInfo.empty(), TrackInfo.empty());
	}
}
