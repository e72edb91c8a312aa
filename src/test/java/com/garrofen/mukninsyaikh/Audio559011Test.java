/*
 * Drives the Audio559011 screen under Robolectric through a shared Host and a local MediaServer.
 * Host starts the activity, hands started intents to services and runs the main looper until
 * things are quiet. Tests read the list through its adapter, click rows or pick context-menu
 * items, and then check the bound AudioService, the track-info dialog or a toast. Each test that
 * writes the playlist file does so before starting the activity, so the screen loads that file.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import localserver.MediaServer;

/** The Audio559011 screen: its list, playing a row and a track's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio559011Test
{
	/**
	 * Every track that MediaPlayer is handed is reported as 30000 ms long, and none is refused.
	 */
	private final Host host = new Host(30000);
	/**
	 * Serves the "/live" stream for the track-info test and is closed after each test.
	 */
	private final MediaServer server;

	public Audio559011Test() throws Exception
	{
		this.server = new MediaServer();
	}

	@After
	public void stopServer()
	{
		// Frees the server's port, so the next test's new MediaServer can start.
		this.server.close();
	}

	private static String row(Audio559011 activity, int position)
	{
		// Reads the title from the adapter's item rather than from a laid-out view, so rows off
		// screen can be checked too.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
	}

	private static String shown(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// A field the dialog hides counts as null, so a test can tell a hidden field from one
		// showing empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Picks "Track info" on a row and waits for the info dialog. */
	private Dialog trackInfo(Audio559011 activity, int position)
	{
		// Robolectric prepares a managed dialog only when it creates it, so each one is made anew.
		activity.removeDialog(2);
		// Clearing the flag first makes the wait below stop on this request's result, not on an
		// earlier dialog's.
		activity.trackInfoReady = false;
		Host.pickFromContextMenu(activity, position, R.string.audio_context_menu_track_info);
		this.host.settleUntil(() -> activity.trackInfoReady);
		// Only the latest dialog is read, because removeDialog above forces a fresh one for each
		// call.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void itOpensWithItsOwnTracksAndKeepsThemForADay() throws Exception
	{
		Audio559011 activity = this.host.start(Audio559011.class).get();
		assertEquals("More Audio", activity.getTitle());
		// The screen's default playlist has five entries, with "Other Track" at index 1 and
		// "Remote Song" at index 4.
		assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Other Track", row(activity, 1));
		assertEquals("Remote Song", row(activity, 4));
		assertTrue(new File(this.host.app.getFilesDir(), "Audio559011_playlist.json").exists());
		// The file written here replaces the saved one, so the second start below must show "Kept
		// Tone" from the file rather than rebuilding the default list.
		Playlist saved = Audio559011_PlaylistManager.getCurrentPlaylist();
		saved.getItem(0).title = "Kept Tone";
		new Playlist.PlaylistStore(saved).write(this.host.app, "Audio559011_playlist.json");
		assertEquals("Kept Tone", row(this.host.start(Audio559011.class).get(), 0));
	}

	@Test
	public void tappingARowPlaysItsTrack()
	{
		Audio559011 activity = this.host.start(Audio559011.class).get();
		Host.row(activity, 1).performClick();
		this.host.settle();
		// This is the same AudioService instance that Host created and bound in its constructor,
		// so it reflects what the screen asked it to do.
		AudioService service = this.host.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Other Track", service.getTrackTitle());
		// The row's second line is expected to report the playing state once the click has been
		// handled.
		assertTrue(Host.text(Host.row(activity, 1), android.R.id.text2).startsWith("Playing"));
	}

	@Test
	public void trackInfoShowsAStreamsSongOrItsErrorAndAFilesTags() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.host.app);
		builder.playlistId = "Audio559011/playlist_0";
		// The second stream points at port 1 on the loopback address, where the connection is
		// expected to be refused; the two files are assets looked up by name.
		builder.setTracks(new String[]{this.server.url("/live"), "http://127.0.0.1:1/live", "sample_tone.wav", "missing.wav"},
				new String[]{"Local Radio", "Dead Radio", "Sample Tone", "Missing"}, new String[]{"", "", "", ""},
				new String[]{"live", "live", "file", "file"});
		new Playlist.PlaylistStore(builder.build()).write(this.host.app, "Audio559011_playlist.json");
		// The last argument is the song title the stream reports, which the dialog should show.
		this.server.setStatus(5, 1, 9, 50, 4, 96, "Evening Song");
		Audio559011 activity = this.host.start(Audio559011.class).get();

		Dialog dialog = this.trackInfo(activity, 0);
		assertEquals("Local Radio", shown(dialog, R.id.title_text));
		assertEquals("Evening Song", shown(dialog, R.id.shoutcast_text));
		assertEquals(this.server.url("/live"), shown(dialog, R.id.description_text));

		dialog = this.trackInfo(activity, 1);
		// A failed stream shows its exception text in the song field instead of a title.
		assertTrue(shown(dialog, R.id.shoutcast_text).contains("ConnectException"));

		dialog = this.trackInfo(activity, 2);
		assertEquals("Sample Tone", shown(dialog, R.id.title_text));
		// Without any metadata for the asset, the artist field stays hidden.
		assertEquals(null, shown(dialog, R.id.artist_text));
		assertEquals("sample_tone.wav", shown(dialog, R.id.description_text));

		// Metadata is keyed by the asset's source as Host names it, so the retriever finds it when
		// the dialog is opened again.
		ShadowMediaMetadataRetriever.addMetadata(this.host.assetSource("sample_tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(this.host.assetSource("sample_tone.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
		dialog = this.trackInfo(activity, 2);
		assertEquals("Tone Maker", shown(dialog, R.id.artist_text));
		assertEquals("Test", shown(dialog, R.id.year_text));
		assertEquals(null, shown(dialog, R.id.album_text));

		// A plain settle is used here because a toast is expected for the missing file, not the
		// dialog.
		Host.pickFromContextMenu(activity, 3, R.string.audio_context_menu_track_info);
		this.host.settle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
