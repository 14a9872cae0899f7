/*
 * Runs the audio screen's playlist features as a user would, through a fresh Host per test: row
 * and options menus, the shuffle and repeat indicators, sharing, and a podcast feed that is
 * expanded into the list, saved to a file and refreshed. serveFeed starts a local HTTP server
 * whose RSS body is rebuilt from the episodes list on every request and counted in fetches. A test
 * can therefore change the feed between refreshes and tell whether a start fetched it or read the
 * saved file. launch, restart and closeScreen keep at most one screen open, and the after step
 * stops the server and closes that screen.
 */
package com.miritix.alanjackson;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist's jobs, run from the audio screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlaylistScreenTest {
    private static final List<String> TRACKS = Arrays.asList("Intro", "Verse", "Chorus", "Remote song", "Live radio");

    /**
     * Reads the text of the given view in each laid-out row, in display order.
     */
    private static List<String> rows(Audio540941 activity, int viewId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        return rows;
    }

    /**
     * Each entry is the group id and title, for example "14 Play".
     */
    private List<String> menuTitles(int row) {
        ContextMenuBuilder menu = host.rowMenu(row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        return titles;
    }

    private Host host;
    private HttpServer server;
    /** The podcast feed's episodes, newest first, as it serves them now. */
    private final List<String> episodes = new ArrayList<>();
    private int fetches;

    /** Serves the podcast feed, each episode at its own URL, and has the player know them. */
    private void serveFeed(String... newestFirst) throws IOException {
        episodes.addAll(Arrays.asList(newestFirst));
        // Port 8089 matches the localhost URLs the tracks and episodes use; a backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/podcast.xml", exchange -> {
            fetches++;
            StringBuilder items = new StringBuilder();
            for (String episode : episodes)
                items.append("<item><title>").append(episode).append("</title><enclosure url=\"")
                    .append(url(episode)).append("\"/></item>");
            byte[] body = ("<rss version=\"2.0\"><channel><title>Show</title>" + items + "</channel></rss>")
                .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent first, so the response needs no chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static String url(String episode) { return "http://localhost:8089/" + episode.replace(' ', '_') + ".ogg"; }

    private Audio540941 launch() {
        host = new Host();
        return host.launch();
    }

    /** A screen left open would answer the next test's broadcasts. */
    @After
    public void close() {
        // Only tests that call serveFeed start a server.
        if (server != null)
            server.stop(0);
        closeScreen();
    }

    private void closeScreen() {
        if (host == null)
            return;
        host.controller.pause().stop().destroy();
        host.run();
        // Clearing host lets closeScreen run from both restart and close without closing one
        // screen twice.
        host = null;
    }

    private Audio540941 restart() {
        closeScreen();
        return launch();
    }

    @Test
    public void listShowsTheTracksAndTheirMenus() throws Exception {
        Audio540941 activity = launch();
        Playlist playlist = Audio540941_PlaylistManager.getCurrentPlaylist();
        // Opening the first track's asset proves the list's asset folder and uri name a file that
        // exists.
        activity.getAssets().open(playlist.assetFolder + "/" + playlist.getUri(0)).close();

        // Row 3 is not current, so after the fixed items, below 11, it offers the download items
        // and only play and rewind.
        assertEquals(Arrays.asList("6 Track info", "1 Set as ringtone", "2 Set as notification sound",
            "3 Set as alarm sound", "4 Share", "11 Download and play", "12 Download", "14 Play", "18 Rewind"),
            menuTitles(3));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
        // A row tap starts the service with a PLAY action carrying the row's index.
        Intent play = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals("com.miritix.alanjackson.audio.action.PLAY", play.getAction());
        assertEquals(3, play.getIntExtra("com.miritix.alanjackson.extra.TRACK_INDEX", -1));
    }

    @Test
    public void shuffleReordersTheListAndIsKept() {
        Audio540941 activity = launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The filter while shuffle is off, compared against after each switch.
        Object offFilter = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offFilter, shuffle.getColorFilter());
        // Each switch on reorders the list; twenty in the same order would be a broken shuffle.
        for (int i = 0; i < 20 && rows(activity, R.id.row_title).equals(TRACKS); i++) {
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            host.run();
        }
        List<String> shuffled = rows(activity, R.id.row_title);
        assertNotEquals(TRACKS, shuffled);
        // A shuffle only reorders: all five tracks must still be present.
        assertTrue(shuffled.containsAll(TRACKS));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Switching off restores the indicator's original filter.
        assertEquals(offFilter, shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // Shuffle is left on before the restart; the first click on the new screen turns it off,
        // which proves the mode was kept.
        restart().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesAndNextPreviousHonourIt() {
        Audio540941 activity = launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        // Repeat cycles through three modes: repeat one, then a second mode, then off again on the
        // third click.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The service plays no list: next and previous move along the screen's own list.
        host.service(AudioService.class).setPlaylist(null);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity.findViewById(R.id.prev).performClick();
        host.run();
        // With repeat all, previous from row 0 wraps to row 4, and next from row 4 wraps back to
        // row 0.
        assertEquals(4, rows(activity, R.id.row_status).indexOf("Current"));
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(0, rows(activity, R.id.row_status).indexOf("Current"));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        activity.findViewById(R.id.prev).performClick();
        host.run();
        // With repeat off, previous at row 0 stays there.
        assertEquals(0, rows(activity, R.id.row_status).indexOf("Current"));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all is left set before the restart; one click on the new screen moves it to off,
        // so the mode was kept.
        restart().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedIsExpandedSavedRefreshedAndLoadedNextTime() throws Exception {
        serveFeed("Ep 1");
        Audio540941 activity = launch();
        List<String> withEpisode = new ArrayList<>(TRACKS);
        withEpisode.add("Ep 1");
        // The start expands the feed into the list, adding Ep 1 after the five tracks, and saves
        // the list to a file.
        assertEquals(withEpisode, rows(activity, R.id.row_title));
        File file = activity.getFileStreamPath("Audio540941_playlist.json");
        assertTrue(file.isFile());

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        episodes.set(0, "Ep 2");
        activity.onOptionsItemSelected(refresh);
        // The refresh shows its action view as progress until the expansion finishes and host.run
        // drains it.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Ep 2", rows(activity, R.id.row_title).get(5));

        // Next start within a day reads the saved file; a stale one is expanded again.
        int fetched = fetches;
        Audio540941 next = restart();
        assertEquals("Ep 2", rows(next, R.id.row_title).get(5));
        assertEquals(fetched, fetches);
        closeScreen();
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        launch();
        assertTrue(fetches > fetched);
    }

    @Test
    public void refreshKeepsThePlayingEpisodeCurrent() throws Exception {
        serveFeed("Ep 1", "Ep 0");
        for (String episode : episodes)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(episode)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio540941 activity = launch();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(5).performClick();
        host.run();

        episodes.add(0, "Ep 2");
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.run();
        // With Ep 2 added at the top of the feed, Ep 1 moves to row 6 and stays current and
        // playing.
        assertEquals(6, rows(activity, R.id.row_status).indexOf("Current · Playing"));
        activity.findViewById(R.id.next).performClick();
        host.run();
        // Next follows the refreshed order, from Ep 1 to Ep 0.
        assertEquals("Ep 0", host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void failedFeedOrExpansionKeepsTheListAndEndsTheProgress() {
        Audio540941 activity = launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The manager lost the list it was asked to expand: it answers ERROR_EXPANDING.
        Audio540941_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        // The progress still ends, and the list keeps its five tracks.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, rows(activity, R.id.row_title));
    }

    @Test
    public void shareAndGotoCurrentTrackFromTheMenu() {
        Audio540941 activity = launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played since launch, so going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Alan Jackson",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Without a service playlist, next moves along the screen's own list: four steps from row
        // 0 reach Remote song, whose title and URL then appear in the share text.
        host.service(AudioService.class).setPlaylist(null);
        for (int i = 0; i < 4; i++)
            activity.findViewById(R.id.next).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote song http://localhost:8089/audio/remote.ogg",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
