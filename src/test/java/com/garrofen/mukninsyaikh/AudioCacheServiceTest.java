/*
 * Runs the audio cache service the way the app does: by intents carrying action and extra names
 * under one package prefix, and by direct calls. A local MediaServer serves one 200 KiB track.
 * Host delivers started intents to one service instance per class, and the test records the
 * cache's local broadcasts. Most tests start a download and wait for a DOWNLOADED or ERROR
 * broadcast before checking the cache item's state, its file, or the saved cache file that
 * AudioCacheLoader reads back. The constructor selects "audio_cache.dat" first, so every test
 * works on that cache file unless it picks another one.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import localserver.MediaServer;

/** The audio cache, started with the intents and calls the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Every action, extra and broadcast name used in these tests starts with this prefix.
	 */
	private static final String PREFIX = "com.garrofen.mukninsyaikh.";
	private final Host host = new Host(30000);
	private final MediaServer server;
	/**
	 * Each byte holds its index modulo 256, so a truncated or shifted copy fails the byte-for-byte
	 * comparison.
	 */
	private final byte[] song = new byte[200 * 1024];
	private final String uri;
	/**
	 * Field initializers run in order, so host exists before the cache service is created here,
	 * and the broadcast recorder below is in place before any test runs.
	 */
	private final AudioCacheService cache = this.host.service(AudioCacheService.class);
	/**
	 * The recorder only keeps broadcasts sent after it is registered; tests clear it to look only
	 * at later events.
	 */
	private final List<Intent> events = this.host.record(PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
			PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCache.broadcast.ERROR");

	public AudioCacheServiceTest() throws Exception
	{
		this.server = new MediaServer();
		this.uri = this.server.url("/song.mp3");
		for (int i = 0; i < this.song.length; i++)
		{
			this.song[i] = (byte) i;
		}
		this.server.put("/song.mp3", "audio/mpeg", this.song);
		this.cache.selectCache("audio_cache.dat");
		// Settling lets selecting the cache file finish before a test sends its first intent.
		this.host.settle();
	}

	@After
	public void stopServer()
	{
		this.server.close();
	}

	private void send(String action, String extra, String value)
	{
		// For example, send("DELETE", "FROM_URI", uri) starts the action
		// "...AudioCache.action.DELETE" with the extra "...extra.FROM_URI" set to uri.
		this.host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, this.host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra." + extra, value));
	}

	private boolean seen(String event)
	{
		for (Intent intent : this.events)
		{
			// Matching on "." plus the name, so "ERROR" matches "...broadcast.ERROR" but not an
			// action that merely ends in those letters.
			if (intent.getAction().endsWith("." + event))
			{
				return true;
			}
		}
		return false;
	}

	private void download()
	{
		this.send("DOWNLOAD", "FROM_URI", this.uri);
		// The wait also stops on ERROR, so a failed download does not spend the full ten seconds
		// before the asserts report it.
		this.host.settleUntil(() -> this.seen("DOWNLOADED") || this.seen("ERROR"));
	}

	@Test
	public void aDownloadFillsTheCacheShowsItsProgressAndAutoplays() throws Exception
	{
		// A per-chunk delay keeps the download running long enough to see a progress notification
		// partway through.
		this.server.setChunkDelay(3);
		// The service gets this PendingIntent to start once the file is complete; the last
		// assertion looks for its PLAY intent among the intents Host delivered.
		PendingIntent autoplay = PendingIntent.getService(this.host.app, 1, new Intent(PREFIX + "audio.action.PLAY", null, this.host.app, AudioService.class), 0);
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, this.host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", this.uri).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
		this.host.app.startService(download);
		NotificationManager notifications = (NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the lambda hand the notification it found back to the test.
		Notification[] progress = new Notification[1];
		this.host.settleUntil(() -> {
			progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress[0] != null && progress[0].extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		// The notification's maximum is the full length of the track, 204800 bytes.
		assertEquals(this.song.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		this.host.settleUntil(() -> this.seen("DOWNLOADED"));
		assertArrayEquals(this.song, Files.readAllBytes(new File(this.cache.getItemPath(this.uri)).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, this.cache.getItem(this.uri).state);
		assertEquals("audio/*", this.server.lastAccept());
		// An extra settle gives the autoplay PendingIntent time to be fired and its intent
		// delivered.
		this.host.settle();
		assertTrue(this.host.started.stream().anyMatch(intent -> (PREFIX + "audio.action.PLAY").equals(intent.getAction())));
	}

	@Test
	public void aCachedTrackIsNotFetchedAgainUnlessOverwritten()
	{
		this.download();
		// The server now returns an empty HTML page, so a second real fetch would end in ERROR;
		// getting ALREADY_IN_CACHE without ERROR shows nothing was fetched.
		this.server.put("/song.mp3", "text/html", new byte[0]);
		this.events.clear();
		this.download();
		this.host.settleUntil(() -> this.seen("ALREADY_IN_CACHE"));
		assertTrue(this.seen("ALREADY_IN_CACHE"));
		assertFalse(this.seen("ERROR"));
		assertTrue(this.cache.isComplete(this.uri));
		assertTrue(shadowOf(this.cache).isForegroundStopped());
		this.server.put("/song.mp3", "audio/mpeg", this.song);
		this.events.clear();
		// OVERWRITE forces a new fetch of the track, which the server serves again as audio.
		this.host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, this.host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", this.uri).putExtra(PREFIX + "extra.OVERWRITE", true));
		this.host.settleUntil(() -> this.seen("DOWNLOADED"));
		// reduce keeps the last intent handed to FileDownloader, which must carry the OVERWRITE
		// flag on to it.
		assertTrue(this.host.started.stream().filter(intent -> FileDownloader.class.getName().equals(intent.getComponent().getClassName()))
				.reduce((first, last) -> last).get().getBooleanExtra(PREFIX + "extra.OVERWRITE", false));
	}

	@Test
	public void aCancelledDownloadLeavesNoFile()
	{
		// A 20 ms delay per chunk keeps the item in DOWNLOADING long enough for the cancel to land
		// mid-download.
		this.server.setChunkDelay(20);
		this.send("DOWNLOAD", "FROM_URI", this.uri);
		this.host.settleUntil(() -> this.cache.getItem(this.uri).state == CacheItem.CacheState.DOWNLOADING);
		this.cache.cancelDownload(this.uri);
		this.host.settleUntil(() -> this.cache.getItem(this.uri).state == CacheItem.CacheState.CANCELLED);
		assertEquals(CacheItem.CacheState.CANCELLED, this.cache.getItem(this.uri).state);
		assertFalse(this.cache.isComplete(this.uri));
		assertFalse(new File(this.cache.getItemPath(this.uri)).exists());
		// Neither the finished file nor its ".part" file may remain after the cancel.
		assertFalse(new File(this.cache.getItemPath(this.uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFile()
	{
		this.download();
		File file = new File(this.cache.getItemPath(this.uri));
		this.send("DELETE", "FROM_URI", this.uri);
		this.host.settleUntil(() -> this.seen("DELETED"));
		assertFalse(file.exists());
		assertFalse(this.cache.isComplete(this.uri));
	}

	@Test
	public void aSavedCacheIsLoadedOverWhatWasCollectedAndAnotherIsMergedIn() throws Exception
	{
		this.download();
		this.send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		this.host.settle();
		// A second cache file lists one item that is flagged complete, for merging later.
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemFlag("http://example.com/other.mp3", true);
		other.setItemFilename("http://example.com/other.mp3", "other.mp3");
		AudioCacheSaver.write(this.host.app, "other.dat", other);
		// The old service is destroyed and dropped from Host, so the next service call creates a
		// fresh instance.
		this.host.services.remove(AudioCacheService.class).destroy();
		this.host.settle();
		// Clearing the map kept for this file name makes the fresh service read it back from disk.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService fresh = this.host.service(AudioCacheService.class);
		// This item is only in memory before loading; the asserts show that loading keeps it
		// alongside what was saved.
		fresh.setItemStatus("http://example.com/collected.mp3", CacheItem.CacheState.QUEUED);
		fresh.selectCache("audio_cache.dat");
		this.host.settleUntil(() -> this.seen("LOADED"));
		assertTrue(fresh.isComplete(this.uri));
		assertTrue(fresh.containsItem("http://example.com/collected.mp3"));
		this.events.clear();
		// Merging must add the other file's item without losing the downloaded track, and the
		// merged file is expected to be deleted afterwards.
		fresh.mergeCache("other.dat");
		this.host.settleUntil(() -> this.seen("LOADED"));
		assertTrue(fresh.isComplete("http://example.com/other.mp3"));
		assertTrue(fresh.isComplete(this.uri));
		this.host.settle();
		assertFalse(this.host.app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception
	{
		this.download();
		// The save is driven by hand: the cache's SAVE_CACHE call starts the saver, and the saver
		// is then given that intent directly.
		this.cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
		this.host.service(AudioCacheSaver.class).onStartCommand(shadowOf(this.host.app).getNextStartedService(), 0, 1);
		// The file is written once the saver's result waits on the main looper.
		do
		{
			Thread.sleep(5);
		}
		while (shadowOf(Looper.getMainLooper()).isIdle());
		// The change is made while the save's result is still waiting on the main looper, so that
		// save cannot include it.
		this.cache.setItemStatus(this.uri, CacheItem.CacheState.PAUSED);
		this.host.settle();
		// With ONLY_IF_CHANGED, the file is still expected to be written again because the change
		// above came after the last save.
		this.host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, this.host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
		this.host.settle();
		assertEquals(CacheItem.CacheState.PAUSED, AudioCacheLoader.read(this.host.app, "audio_cache.dat").getStatus(this.uri));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		this.server.setChunkDelay(5);
		this.send("DOWNLOAD", "FROM_URI", this.uri);
		this.host.settleUntil(() -> this.cache.getItem(this.uri).state == CacheItem.CacheState.DOWNLOADING);
		// Switching caches mid-download; the finished item must still be written to the first
		// cache file and not show up in the second.
		this.cache.selectCache("second_cache.dat");
		// The recorder is registered before settling, so it catches the SAVED broadcast for the
		// first file.
		List<Intent> updated = this.host.record(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
		this.host.settleUntil(() -> ! updated.isEmpty());
		AudioCacheMap first = AudioCacheLoader.read(this.host.app, "audio_cache.dat");
		assertTrue(first.isComplete(this.uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(this.uri));
		assertFalse(this.cache.containsItem(this.uri));
	}

	@Test
	public void theDownloaderRefusesHtmlAndFailedRequests()
	{
		// A response labelled as HTML, even with a charset, must end the item in ERROR.
		this.server.put("/song.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		this.download();
		assertEquals(CacheItem.CacheState.ERROR, this.cache.getItem(this.uri).state);
		this.events.clear();
		// This path was never put on the server, so its request fails.
		String missing = this.server.url("/missing.mp3");
		this.send("DOWNLOAD", "FROM_URI", missing);
		this.host.settleUntil(() -> this.seen("ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, this.cache.getItem(missing).state);
	}

	@Test
	public void theMapNamesFilesSafelyAndMergesWithoutLosingFiles()
	{
		// Works on the map alone, without the service or the network.
		AudioCacheMap map = new AudioCacheMap(4, null);
		String name = map.makeFilename("http://host/a/my song.mp3?x=1");
		// The name is a hex prefix, then the last path segment with the space made an underscore
		// and the query left out, for example "..._my_song.mp3".
		assertTrue(name.matches("[0-9a-f]+_my_song\\.mp3"));
		// The same file name on a different host must give a different name, so two URLs cannot
		// share one file.
		assertNotEquals(name, map.makeFilename("http://other/a/my song.mp3?x=1"));
		map.setItemFilename("u", "f");
		// A file name alone does not make an item complete; the flag must be set.
		assertFalse(map.isComplete("u"));
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setItemFlag("u", true);
		other.setItemFilename("u", "g");
		other.setItemStatus("v", CacheItem.CacheState.QUEUED);
		// Merging takes the other map's file name for "u" and adds "v", which only the other map
		// had.
		map.merge(other);
		assertEquals("g", map.getItem("u").filename);
		assertTrue(map.containsItem("v"));
		other.setItemFlag("u", false);
		map.setItemFlag("u", true);
		// A false flag in the other map does not clear a true flag already set here.
		map.merge(other);
		assertTrue(map.isComplete("u"));
	}
}
