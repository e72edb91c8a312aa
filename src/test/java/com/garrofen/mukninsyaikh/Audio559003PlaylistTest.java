/*
 * Robolectric tests of saving, reloading, expanding and cancelling the Audio559003 playlist. JUnit
 * makes a new instance for each test, so each gets its own Host and a first activity started by
 * the field initializers, and Host.settle or settleUntil runs pending work before asserting. Most
 * tests edit the saved JSON file to tell a reload from a fresh expansion: a changed first title
 * survives only when the file is read back.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The playlist jobs of Audio559003 and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio559003PlaylistTest
{
	private static final String PREFIX = "com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.action.";
	private final Host host = new Host(30000);
	/**
	 * Starting this activity already expands the shipped tracks and saves the file that
	 * editSavedFile rewrites.
	 */
	private final ActivityController<Audio559003> first = this.host.start(Audio559003.class);
	private final File file = new File(this.host.app.getFilesDir(), "Audio559003_playlist.json");

	private static String title(Audio559003 activity, int position)
	{
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
	}

	/** Changes the saved playlist's first title and moves its timestamp by the given age. */
	private void editSavedFile(String firstTitle, long ageMs) throws Exception
	{
		JSONObject json = new JSONObject(new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
		// Only playlist.items[0].title changes; the other fields keep what the app wrote.
		json.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", firstTitle);
		// The timestamp becomes now minus ageMs, so a negative age places the save in the future.
		json.put("timestamp", System.currentTimeMillis() - ageMs);
		Files.write(this.file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aFreshSavedPlaylistIsReadWithTheSavedModes() throws Exception
	{
		// One tap on repeat sets ONE_TRACK, checked after the reload to show the saved mode is
		// read back.
		this.first.get().findViewById(R.id.indicator_repeat).performClick();
		// An hour old counts as fresh, so the second activity shows the edited title.
		this.editSavedFile("Changed Tone", 60 * 60 * 1000L);
		Audio559003 second = this.host.start(Audio559003.class).get();
		assertEquals("Changed Tone", title(second, 0));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio559003_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void aStaleOrFutureSavedPlaylistIsExpandedAgain() throws Exception
	{
		// Twenty-five hours old is stale and an hour ahead is in the future; both make the manager
		// expand the shipped tracks again, restoring "Sample Tone".
		this.editSavedFile("Changed Tone", 25 * 60 * 60 * 1000L);
		assertEquals("Sample Tone", title(this.host.start(Audio559003.class).get(), 0));
		this.editSavedFile("Changed Tone", -60 * 60 * 1000L);
		assertEquals("Sample Tone", title(this.host.start(Audio559003.class).get(), 0));
	}

	@Test
	public void refreshShowsItsProgressUntilTheListIsExpanded()
	{
		Audio559003 activity = this.first.get();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh item carries an action view while the job runs and loses it once the
		// playlist is expanded and saved.
		assertNotNull(refresh.getActionView());
		this.host.settle();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio559003_PlaylistManager.readStatus(activity));
	}

	@Test
	public void leavingSavesAndComingBackReloads() throws Exception
	{
		this.first.get().findViewById(R.id.indicator_shuffle).performClick();
		// Pausing and stopping the activity saves the playlist with its shuffle mode.
		this.first.pause().stop();
		this.host.settle();
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
		assertEquals("SHUFFLE", saved.getJSONObject("playlist").getString("shuffleMode"));
		// Age 0 keeps the file fresh, so restart and resume read it instead of expanding.
		this.editSavedFile("Changed Tone", 0);
		this.first.restart().resume();
		this.host.settle();
		assertEquals("Changed Tone", title(this.first.get(), 0));
	}

	@Test
	public void cancelStopsAnExpansionButLetsASaveFinish()
	{
		Audio559003_PlaylistManager manager = this.host.service(Audio559003_PlaylistManager.class);
		Intent expand = new Intent(PREFIX + "EXPAND", null, this.host.app, Audio559003_PlaylistManager.class);
		expand.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559003_track_files);
		expand.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559003_track_titles);
		expand.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559003_track_descriptions);
		expand.putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559003_track_types);
		// Each onStartCommand gets its own start id; CANCEL is sent before the expansion can
		// finish, so the status ends as CANCELLED_EXPANDING.
		manager.onStartCommand(expand, 0, 100);
		manager.onStartCommand(new Intent(PREFIX + "CANCEL"), 0, 101);
		this.host.settleUntil(() -> Audio559003_PlaylistManager.readStatus(manager) == PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio559003_PlaylistManager.readStatus(manager));
		// A SAVE after the cancel still runs to SAVED, so the cancel does not hold back later
		// jobs.
		manager.onStartCommand(new Intent(PREFIX + "SAVE").putExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.FILENAME", "other.json"), 0, 102);
		this.host.settleUntil(() -> Audio559003_PlaylistManager.readStatus(manager) == PlaylistStatus.SAVED);
		assertEquals(PlaylistStatus.SAVED, Audio559003_PlaylistManager.readStatus(manager));
	}

	@Test
	public void aBrokenSavedPlaylistIsAnErrorAndCancelStopsALoad() throws Exception
	{
		// Not valid JSON, so loading ends with a PLAYLIST_NOT_LOADED broadcast whose STATUS extra
		// is ERROR_LOADING.
		Files.write(this.file.toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
		Audio559003_PlaylistManager manager = this.host.service(Audio559003_PlaylistManager.class);
		List<Intent> notLoaded = this.host.record("com.garrofen.mukninsyaikh.Audio559003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		manager.onStartCommand(Audio559003_PlaylistManager.buildLoadIntent(this.host.app, "Audio559003_playlist.json"), 0, 100);
		this.host.settleUntil(() -> ! notLoaded.isEmpty());
		assertEquals("ERROR_LOADING", notLoaded.get(0).getStringExtra("com.garrofen.mukninsyaikh.PlaylistManager.extra.STATUS"));
		manager.onStartCommand(new Intent(PREFIX + "CANCEL"), 0, 101);
		// This load comes right after CANCEL and ends as CANCELLED_LOADING.
		manager.onStartCommand(Audio559003_PlaylistManager.buildLoadIntent(this.host.app, "Audio559003_playlist.json"), 0, 102);
		this.host.settleUntil(() -> Audio559003_PlaylistManager.readStatus(manager) == PlaylistStatus.CANCELLED_LOADING);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio559003_PlaylistManager.readStatus(manager));
	}
}
