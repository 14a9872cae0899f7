/*
 * Opens Track info from a row's menu and checks what the dialog shows for an asset, a remote file
 * and a live stream. For the stream the app reads a status page that a local HttpServer serves at
 * /7.html on port 8089; hits counts its requests, which proves when an answer is reused instead of
 * fetched again. File tags come from Robolectric's MediaMetadataRetriever shadow, and setUp maps
 * every asset descriptor to one data source so tags can be registered against it. ManagedDialogs
 * puts back Activity's own dialog handling so dialogs are prepared, restored and dismissed as on a
 * device. Tests that add held::add as the AsyncTask executor keep background work queued until
 * they run it, to order it against cancelling or recreating the screen.
 */
package com.miritix.alanjackson;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp", shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The screen's dialogs as Android manages them: prepared at each show, dismissed when removed,
     * saved and shown again when the screen is recreated.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) { return reflector(Android.class, realActivity).showDialog(id, args); }

        @Implementation
        protected void removeDialog(int id) { reflector(Android.class, realActivity).removeDialog(id); }

        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Row indexes in the list: 0 is the intro asset, 3 the remote song, 4 the live stream.
     */
    private static final int ASSET = 0, REMOTE = 3, STREAM = 4;
    private static final String REMOTE_URL = "http://localhost:8089/audio/remote.ogg";
    /**
     * In the order texts() returns: title, artist, album, year, status and description. Tracing
     * the page 3,1,9,100,5,128,Artist - Song, live: 3 is the listeners now, 1 gives "Stream is
     * online", 9 the peak, 100 the maximum, 5 the unique listeners and 128 the bitrate, while the
     * song keeps its own comma because it is the last field; the title joins the station name and
     * the song.
     */
    private static final List<String> LIVE = Arrays.asList("Live radio\n\nArtist - Song, live", null, null, null,
        "Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", "A live stream.");
    private final HttpServer server;
    private String page = "<html><body>3,1,9,100,5,128,Artist - Song, live</body></html>";
    /**
     * volatile because the server thread increments it and the test thread reads it.
     */
    private volatile int hits;
    private final List<Runnable> held = new ArrayList<>();
    private Host host;

    public TrackInfoTest() throws IOException {
        // The status page beside the arrays' stream; a null page answers 404
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/7.html", exchange -> {
            hits++;
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void setUp() {
        server.start();
        host = new Host();
        host.launch();
        // Every asset descriptor is one data source to the retriever
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() { server.stop(0); }

    /** Chooses Track info in the row's menu, and returns the dialog shown last. */
    private Dialog trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is the Track info action; the item id is the row.
        item.setGroupId(6);
        // Takes the activity from the controller on each call, because recreating the screen
        // replaces it.
        host.controller.get().onContextItemSelected(item);
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /** A part's text, or null when its heading is hidden. */
    private static String text(Dialog dialog, int headingId, int textId) {
        // A heading id of 0 means the part has no heading and is always read, as for the title.
        if (headingId != 0 && dialog.findViewById(headingId).getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    private static List<String> texts(Dialog dialog) {
        // Fails early if the dialog was dismissed, instead of reading texts from a closed dialog.
        assertTrue(dialog.isShowing());
        return Arrays.asList(text(dialog, 0, R.id.title_text),
            text(dialog, R.id.artist_heading, R.id.artist_text),
            text(dialog, R.id.album_heading, R.id.album_text),
            text(dialog, R.id.year_heading, R.id.year_text),
            text(dialog, R.id.shoutcast_heading, R.id.shoutcast_text),
            text(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheSongAndStatusOfItsStatusPage() {
        assertEquals(LIVE, texts(trackInfo(STREAM)));
        // A ProgressDialog shows first while the page is fetched, and only one request is made.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals(1, hits);
    }

    @Test
    public void streamWithoutStatusPageShowsItsItemAndIsNotAskedAgain() {
        // With a 404 the status part is hidden and the title is only the station name; the second
        // request reuses that result, so hits stays at 1.
        page = null;
        List<String> expected = Arrays.asList("Live radio", null, null, null, null, "A live stream.");
        Dialog first = trackInfo(STREAM);
        assertEquals(expected, texts(first));
        first.cancel();
        assertEquals(expected, texts(trackInfo(STREAM)));
        assertEquals(1, hits);
    }

    @Test
    public void fileTracksShowTheirTags() {
        // The two asset tags are keyed by the "asset" source that every descriptor maps to, and
        // the album is keyed by the remote URL, so each row gets only its own tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alan");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        assertEquals(Arrays.asList("Intro", "Alan", null, "1990", null, "A short spoken intro."), texts(trackInfo(ASSET)));
        assertEquals(Arrays.asList("Remote song", null, "Live", null, null, "A sound file fetched over HTTP."), texts(trackInfo(REMOTE)));
    }

    @Test
    public void unreadableAssetShowsItsItemAndUnreachableRemoteFileTellsSo() {
        // An unreadable asset falls back to its item's fields, while an unreachable remote file
        // closes the progress and shows a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_URL), new RuntimeException());
        assertEquals(Arrays.asList("Intro", null, null, null, null, "A short spoken intro."), texts(trackInfo(ASSET)));
        ShadowDialog.getLatestDialog().cancel();

        Dialog progress = trackInfo(REMOTE);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() {
        // Background work is held, so the cancel below happens before the fetch has run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(STREAM);
        progress.cancel();
        host.run();
        // Running the held fetch after the cancel must neither show a new dialog nor reach the
        // server.
        held.forEach(Runnable::run);
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertEquals(0, hits);
    }

    @Test
    public void recreatingFetchesAgainAndShowsTheSameDialog() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(STREAM);
        // Recreates while the fetch is held; after it runs, the new screen shows the result from
        // that one fetch.
        host.controller.recreate();
        host.run();
        held.forEach(Runnable::run);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(LIVE, texts(dialog));
        assertEquals(1, hits);

        // The second recreation must bring back a new dialog with the same texts and the scroll
        // offset of 40, with no second fetch.
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
        host.controller.recreate();
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertEquals(LIVE, texts(again));
        assertEquals(40, again.findViewById(R.id.scrollview).getScrollY());
        assertEquals(1, hits);
    }

    @Test
    public void recreatingWhileAnAssetsInfoIsFetchedShowsIt() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alan");
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(ASSET);
        // The list comes back through the playlist manager after the dialogs are restored
        host.controller.recreate();
        host.run();
        held.forEach(Runnable::run);
        host.run();
        assertEquals(Arrays.asList("Intro", "Alan"), texts(ShadowDialog.getLatestDialog()).subList(0, 2));
    }

    @Test
    public void statusPageWithoutItsSevenFieldsGivesNothing() {
        List<Integer> errors = new ArrayList<>();
        // Calls doInBackground directly on the test thread, so each page is read synchronously
        // before the next is set.
        MetadataTask task = new MetadataTask(null);
        task.trackListener = new MetadataTask.TrackListener() {
            @Override
            public void onTrackLoaded(Track track) {}

            @Override
            public void onError(String url, int errorType) { errors.add(errorType); }
        };
        // The pages have six fields, a non-number field, no body, and no page at all (404); the
        // first three each report -3 and the 404 reports -1, and every call returns null.
        for (String garbled : new String[]{"<body>3,1,9,100,5,128</body>", "<body>3,1,x,100,5,128,Song</body>", "Song", null}) {
            page = garbled;
            assertNull(task.doInBackground("http://localhost:8089/stream"));
        }
        assertEquals(Arrays.asList(-3, -3, -3, -1), errors);
    }
}
