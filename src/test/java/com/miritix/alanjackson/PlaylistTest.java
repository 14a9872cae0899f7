/*
 * Checks the playlist's own rules without a device: shuffle and repeat moves, an expander
 * cancelled early, reading an RSS feed into tracks, and a save-and-load round trip through
 * PlaylistFile. Every test except the feed and cancel ones starts from list(size), a playlist of
 * numbered tracks built the same way the expander builds real ones, so index and item checks can
 * name tracks by number.
 */
package com.miritix.alanjackson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the playlist's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8089/" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = list(20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        // Shuffle may move every other track, but the item at the current index before and after
        // must be the same object, and no track is added or lost.
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertEquals(20, playlist.size());
    }

    @Test
    public void repeatDecidesWhatComesAtTheListsEnds() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks, with the repeat mode the list starts in, a manual next
        // gives -1 and leaves the index at 2 rather than moving past the end.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance return the same index, 2, so the track plays again.
        assertEquals(2, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2 again.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at the first track gives -1 and the index stays 0.
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** A manager cancels its expander on CANCEL or onDestroy, which may come before expand runs. */
    @Test
    public void anExpanderCancelledBeforeItRunsExpandsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.cancel();
        // cancel() before expand() makes build() return null instead of a playlist, and the
        // expander reports itself cancelled.
        assertNull(expander.expand(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeTracks() throws Exception {
        // Of the two items, only the first carries an enclosure, so only it should become a track;
        // its CDATA description must come through with its markup as raw text.
        String feed = "<rss version=\"2.0\"><channel><title>Show</title><description>About</description>"
            + "<item><title>Ep 1</title><description><![CDATA[The <b>first</b>]]></description>"
            + "<enclosure url=\"http://localhost:8089/1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Notes</title></item></channel></rss>";
        List<AudioItem> tracks = Playlist.PlaylistExpander.parseFeed(
            new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, tracks.size());
        AudioItem track = tracks.get(0);
        // The four fields are joined into one string so a single assertion shows every mismatch at
        // once.
        assertEquals("http://localhost:8089/1.ogg Ep 1 The <b>first</b> FILE",
            track.uri + " " + track.title + " " + track.description + " " + track.type);
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws Exception {
        Playlist playlist = list(3);
        playlist.assetFolder = "Audio540941/playlist_0";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.getItem(1).artist = "Artist";
        playlist.setCurrentIndex(1);
        // Saves into the app's storage as list.json, then loads it into a fresh PlaylistFile and
        // rebuilds a Playlist, so nothing is shared with the first object but the file.
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), "list.json");
        Playlist read = file.read(RuntimeEnvironment.getApplication());

        // The five playlist fields are joined so one assertion compares them all.
        assertEquals(playlist.id + playlist.title + playlist.assetFolder + playlist.repeatMode + playlist.shuffleMode,
            read.id + read.title + read.assetFolder + read.repeatMode + read.shuffleMode);
        assertEquals(true, playlist.matches(read));
        // The current index (1) must survive the round trip, and so must the artist set only on
        // that item.
        assertEquals("Artist", read.getCurrentItem().artist);
        assertEquals(playlist.getItem(2).description, read.getItem(2).description);
    }
}
