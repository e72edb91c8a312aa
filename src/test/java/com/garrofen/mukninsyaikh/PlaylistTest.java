/*
 * Checks Playlist's rules on lists built by PlaylistBuilder: how advance and previous move the
 * current index under each repeat and shuffle mode, that an out-of-range index is refused, and how
 * entries typed "playlist" or pointing at .pls and .m3u files expand into their tracks. Most tests
 * use in-memory file tracks; one serves a .pls file from a local MediaServer, and the .m3u file is
 * looked up by name, its entries asserted below.
 */
package com.garrofen.mukninsyaikh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import localserver.MediaServer;

/** The rules of Playlist: advancing, shuffling, indexes and expanding playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(String... files)
	{
		// Every track is typed "file", and each name also serves as its title and third field.
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, "file");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
		return builder.setTracks(files, files, files, types).build();
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode()
	{
		Playlist playlist = playlist("a.wav", "b.wav", "c.wav");
		playlist.setCurrentIndex(2);
		// With repeat off, the end of the last track does not advance and advance returns false.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2; ALL_TRACKS then wraps from 2 to 0; OFF then moves 0 to 1 as
		// usual.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void theUserMovesAroundTheEnds()
	{
		Playlist playlist = playlist("a.wav", "b.wav", "c.wav");
		playlist.setCurrentIndex(2);
		// A manual step wraps at both ends: next from index 2 goes to 0, and previous from 0 goes
		// back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aShuffleStartsWithTheCurrentTrackAndPlaysEachOnce()
	{
		Playlist playlist = playlist("a.wav", "b.wav", "c.wav", "d.wav", "e.wav", "f.wav");
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean differs = false;
		// Ten rounds each start from index 3 and follow track ends until advance returns false,
		// recording every index reached.
		for (int round = 0; round < 10; round++)
		{
			playlist.setCurrentIndex(3);
			playlist.shuffle();
			List<Integer> order = new ArrayList<>();
			do
			{
				order.add(playlist.getCurrentIndex());
			}
			while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
			assertEquals(3, (int) order.get(0));
			// Six distinct indexes show that each track is played exactly once in a round.
			assertEquals(6, new HashSet<>(order).size());
			// At least one round must differ from the unshuffled order starting at 3
			// (3,4,5,0,1,2); the asserts show the first track is kept, so a round that just walked
			// on from 3 would fail.
			differs |= ! order.equals(java.util.Arrays.asList(3, 4, 5, 0, 1, 2));
		}
		assertTrue(differs);
	}

	@Test
	public void anIndexOutsideTheListIsRefused()
	{
		Playlist playlist = playlist("a.wav", "b.wav");
		playlist.setCurrentIndex(1);
		// Index 5 is outside a two-track list, so the current index stays 1.
		playlist.setCurrentIndex(5);
		assertEquals(1, playlist.getCurrentIndex());
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getUri(2));
		assertFalse(playlist.isCurrentIndex(-1));
	}

	@Test
	public void playlistFilesExpandIntoTheirEntries() throws Exception
	{
		try (MediaServer server = new MediaServer())
		{
			// The .pls lists a relative "one.mp3" and a stream address titled "Radio".
			server.put("/lists/radio.pls", "audio/x-scpls", ("[playlist]\nTitle1=One\nFile1=one.mp3\nFile2=http://radio.example.com:8000/\n"
					+ "Title2=Radio\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
			builder.setTracks(new String[]{"Audio559003_more.m3u", server.url("/lists/radio.pls"), "single.wav"},
					new String[]{"More", "Remote", "Single"}, new String[]{"m", "r", "s"}, new String[]{"playlist", "file", "file"});
			Playlist playlist = builder.build();
			// Three entries give six tracks: three from the .m3u file at 0 to 2, two from the .pls
			// at 3 and 4, and "Single" at 5.
			assertEquals(6, playlist.size());
			assertEquals("Tone From Playlist", playlist.getItem(0).title);
			assertEquals("sample_tone.wav", playlist.getUri(0));
			assertTrue(playlist.getItem(1).type.isLive());
			assertEquals(AudioItem.Type.FILE, playlist.getItem(2).type);
			// The relative entry is resolved against the .pls file's own URL.
			assertEquals(server.url("/lists/one.mp3"), playlist.getUri(3));
			assertEquals("Radio", playlist.getItem(4).title);
			assertTrue(playlist.getItem(4).type.isLive());
			assertEquals("Single", playlist.getItem(5).title);
		}
	}

	@Test
	public void anUnreadablePlaylistFileIsLeftOutAndNothingAtAllIsNoPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
		builder.setTracks(new String[]{"missing.m3u", "a.wav"}, new String[]{"Missing", "A"}, new String[]{"", ""}, new String[]{"playlist", "file"});
		// The unreadable list is dropped and only "a.wav" remains.
		assertEquals(1, builder.build().size());
		builder.setTracks(new String[]{"missing.m3u"}, new String[]{"Missing"}, new String[]{""}, new String[]{"playlist"});
		// When no track is left at all, build returns null instead of an empty playlist.
		assertNull(builder.build());
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio559003_track_types, R.array.Audio559003_track_files));
	}
}
