/*
 * Robolectric tests that tap the Audio559003 screen and check the AudioService state, the shown
 * texts and the saved preferences. Each test gets a new Host set up with a remote track URL, an
 * activity that has already expanded the playlist, and the service. tap and tapRow click and then
 * let Host.settle run the resulting work, while idleFor moves the main looper's clock to reach
 * timed events such as the time blink or a track's end.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playback on the Audio559003 screen, as its user taps it. */
@RunWith(RobolectricTestRunner.class)
public class Audio559003Test
{
	private final Host host = new Host(30000, "https://media.example.com/audio/sample-track.mp3");
	private final Audio559003 activity = this.host.start(Audio559003.class).get();
	/**
	 * The service instance the activity plays through, read back for its state, title and
	 * position.
	 */
	private final AudioService service = this.host.service(AudioService.class);

	private void tap(int viewId)
	{
		this.activity.findViewById(viewId).performClick();
		// Settling after each click lets the service's answer reach the screen before the test
		// asserts.
		this.host.settle();
	}

	private void tapRow(int position)
	{
		Host.row(this.activity, position).performClick();
		this.host.settle();
	}

	private static void idleFor(int milliseconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	@Test
	public void firstStartExpandsTheShippedTracksAndSavesThem()
	{
		RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
		// Six shipped tracks, from "Sample Tone" at index 0 to "Remote Song" at 5.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Sample Tone", ((PlaylistAdapter) list.getAdapter()).getItem(0).title);
		assertEquals("Remote Song", ((PlaylistAdapter) list.getAdapter()).getItem(5).title);
		assertTrue(new File(this.host.app.getFilesDir(), "Audio559003_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio559003_PlaylistManager.readStatus(this.activity));
	}

	@Test
	public void tappingARowPlaysItsTrack()
	{
		this.tapRow(0);
		assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
		assertEquals("Sample Tone", Host.text(this.activity, R.id.track_title));
		assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
		// TimeFormat shows a 30-second track as "0:30".
		assertEquals("0:30", Host.text(this.activity, R.id.time_total));
		// The adapter puts the playback state's name before the current row's description.
		assertTrue(Host.text(Host.row(this.activity, 0), android.R.id.text2).startsWith("Playing"));
	}

	@Test
	public void pauseBlinksTheTimeAndStopResetsIt()
	{
		this.tapRow(0);
		this.tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
		// 600 ms into the pause the current time is hidden as part of its blink; stop later makes
		// it visible again at "0:00".
		idleFor(600);
		assertEquals(View.INVISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
		this.tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
		shadowOf(this.activity).clickMenuItem(R.id.stop);
		this.host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		assertEquals("0:00", Host.text(this.activity, R.id.time_current));
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void prevAndNextGoThroughTheServiceOrMoveTheSelection()
	{
		this.tapRow(0);
		this.tap(R.id.next);
		assertEquals("Sample Track", this.service.getTrackTitle());
		this.tap(R.id.prev);
		assertEquals("Sample Tone", this.service.getTrackTitle());
		// While the service plays another playlist, the buttons move this list's selection.
		this.service.setPlaylist(new Playlist());
		Playlist shown = Audio559003_PlaylistManager.getCurrentPlaylist();
		this.tap(R.id.next);
		assertEquals(1, shown.getCurrentIndex());
		this.tap(R.id.prev);
		this.tap(R.id.prev);
		// From index 1, two prev taps go to 0 and then wrap to the last index, 5, of six tracks.
		assertEquals(5, shown.getCurrentIndex());
	}

	@Test
	public void prevWithoutAPlaylistSaysSo()
	{
		// Built directly rather than through Host; prev then shows the no-playlist message.
		Audio559003 fresh = org.robolectric.Robolectric.buildActivity(Audio559003.class).setup().get();
		fresh.findViewById(R.id.prev).performClick();
		assertEquals(fresh.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheTimeMovesWhilePlaying()
	{
		this.tapRow(0);
		android.widget.SeekBar seekBar = (android.widget.SeekBar) this.activity.findViewById(R.id.seekbar);
		// Reports a user drag to 5000 ms; idleFor(0) then runs the posted work so the position and
		// "0:05" can be checked.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		idleFor(0);
		assertEquals(5000, this.service.getPosition());
		assertEquals("0:05", Host.text(this.activity, R.id.time_current));
		idleFor(2000);
		// After 2 s of playing from 5000, progress has reached at least 6000 and the label matches
		// TimeFormat of it.
		assertTrue(seekBar.getProgress() >= 6000);
		assertEquals(TimeFormat.format(seekBar.getProgress()), Host.text(this.activity, R.id.time_current));
	}

	@Test
	public void shuffleIsKeptAcrossRestartsAndPlaysEveryTrackOnce()
	{
		this.tap(R.id.indicator_shuffle);
		assertEquals(this.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", this.activity.getSharedPreferences("com.garrofen.mukninsyaikh.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
		Audio559003 again = this.host.start(Audio559003.class).get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio559003_PlaylistManager.getCurrentPlaylist().shuffleMode);
		Host.row(again, 0).performClick();
		this.host.settle();
		Set<String> played = new HashSet<>();
		// Six next taps from the first track collect six distinct titles, so shuffle plays each
		// track once before any repeats.
		for (int i = 0; i < 6; i++)
		{
			played.add(this.service.getTrackTitle());
			again.findViewById(R.id.next).performClick();
			this.host.settle();
		}
		assertEquals(6, played.size());
		again.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatCyclesItsModesAndRepeatsTheTrackAtItsEnd()
	{
		// The first repeat tap selects repeating the current song.
		this.tap(R.id.indicator_repeat);
		assertEquals(this.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		this.tapRow(0);
		// 31 s passes the end of the 30-second track; with one-track repeat the same title plays
		// again.
		idleFor(31000);
		this.host.settle();
		assertEquals("Sample Tone", this.service.getTrackTitle());
		assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
		// Further taps cycle to repeating all songs and then off, which is saved as OFF.
		this.tap(R.id.indicator_repeat);
		assertEquals(this.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		this.tap(R.id.indicator_repeat);
		assertEquals(this.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", this.activity.getSharedPreferences("com.garrofen.mukninsyaikh.AudioActivity", 0).getString("REPEAT_MODE", ""));
		// Without repeat, playback goes on to the next track at a track's end.
		idleFor(31000);
		this.host.settle();
		assertEquals("Sample Track", this.service.getTrackTitle());
	}

	@Test
	public void shareSendsWhatPlaysAndGoToCurrentTrackAnswers()
	{
		this.tapRow(0);
		shadowOf(this.activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to " plus the playing title.
		assertEquals("Listening to Sample Tone", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(this.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheError()
	{
		this.tapRow(1);
		// Row 1, "Sample Track", cannot be played: the title shows the error, playback stays
		// Stopped and pause is not shown.
		assertEquals("Unable to play Sample Track", Host.text(this.activity, R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
		assertNotEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
	}
}
