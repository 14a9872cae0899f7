/*
 * Tests the download cache end to end under Robolectric. A local HTTP server on port 8089 serves
 * 64 KiB of seeded random bytes as the remote song, and the test host delivers the started service
 * intents and runs the main looper. Most tests open the screen, pick a row menu item by its group
 * id, run the host, then read the row's status, the cached file and the download notification.
 * Other tests drive the cache service, the saver, the loader and the cache map directly. The
 * server can be set to send an error code or another content type, or to stall halfway.
 */
package com.miritix.alanjackson;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The download cache, used from the audio screen's row menu on a song this test serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DownloadCacheTest {
    /**
     * This must match the server context below and the media info the host registers for this URL.
     */
    private static final String URI = "http://localhost:8089/audio/remote.ogg";
    /**
     * The fourth child of the list, which is the "Remote song" row.
     */
    private static final int ROW = 3;
    /**
     * The status text that the song's row shows once a download has finished.
     */
    private static final String DOWNLOADED = "Download finished · Downloaded";

    /**
     * 65536 bytes, filled from a fixed seed in serve, so every run serves the same song.
     */
    private final byte[] song = new byte[64 * 1024];
    /**
     * These fields are volatile because the server's handler thread reads them while the test
     * thread sets them.
     */
    private volatile int code = 200;
    private volatile String type = "audio/ogg";
    // When set, the server sends half the song and waits for it
    private volatile CountDownLatch hold;
    /**
     * The server is started before each test and stopped after it, on the fixed port.
     */
    private HttpServer server;
    private Host host;
    private Audio540941 activity;
    private Thread worker;

    @Before
    public void serve() throws IOException {
        new Random(7).nextBytes(song);
        // The port is fixed to match URI, and a backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/audio/remote.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is always the full song, and the body is written whatever the
            // status code.
            exchange.sendResponseHeaders(code, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is flushed before any wait, so the client sees progress before
                // the stall.
                out.write(song, 0, song.length / 2);
                out.flush();
                // The wait lasts at most 10 s, after which the rest is sent even if the latch is
                // never released.
                if (hold != null) hold.await(10, TimeUnit.SECONDS);
                out.write(song, song.length / 2, song.length - song.length / 2);
            } catch (IOException | InterruptedException e) {
                // the download was dropped
            }
        });
        server.start();
        // The host is built after the server starts, and its constructor resets the broadcast
        // manager and binds both services.
        host = new Host();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, which frees port 8089 for the next test's
        // server.
        server.stop(0);
    }

    private void open() { activity = host.launch(); }

    /** Long-presses the song's row and picks the menu item of the group. */
    private void pick(int group) {
        // The menu is built anew for each pick and searched for the first item in the group.
        ContextMenuBuilder menu = host.rowMenu(ROW);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        fail("No menu item " + group);
    }

    private String status() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The status is read from the laid-out child at ROW.
        return ((TextView) list.getChildAt(ROW).findViewById(R.id.row_status)).getText().toString();
    }

    private AudioCacheService cache() { return host.service(AudioCacheService.class); }

    /**
     * The path the cache service gives for URI, where a finished download is expected to land.
     */
    private File file() { return new File(cache().getFilePath(URI)); }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while no download notification is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Runs what the main thread has posted over 50 ms, without delivering started services as
     * host.run does.
     */
    private void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /** Closes the screen and the cache service, and opens the screen again in a new process. */
    private void restart() {
        // The screen is destroyed and the cache service's onDestroy is called, and host.run then
        // delivers what that started before a new host resets the shared state as a new process
        // would.
        host.controller.pause().stop().destroy();
        cache().onDestroy();
        host.run();
        host = new Host();
        open();
    }

    @Test
    public void downloadFetchesTheSongIntoTheCacheFolder() throws Exception {
        open();
        // Only idle follows, so the started download intent stays undelivered and the row can
        // still be read as queued.
        pick(12);
        idle();
        assertEquals("Queued", status());
        assertNotNull(notification());
        // A second request while queued does nothing
        cache().downloadItem(URI);
        // host.run drained every earlier start while the screen opened, so the one start listed
        // here is the first request's.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());

        // The downloader is an IntentService, so the host handles its intent on this thread and
        // the download completes before run returns.
        host.run();
        assertEquals(DOWNLOADED, status());
        // Both halves the server sent have reached the file, in order.
        assertArrayEquals(song, Files.readAllBytes(file().toPath()));
        assertNull(notification());
    }

    @Test
    public void aDownloadGoesOnWhenTheScreenIsLeft() throws Exception {
        open();
        // The download now waits halfway on the server's latch while it runs on its own thread.
        startDownloading();
        // Home while the song downloads, and back after it has ended
        host.controller.pause().stop();
        // This delivers what leaving the screen started, while the download is still stalled.
        host.run();
        // Releasing the latch lets the server send the second half, and the join waits up to 10 s
        // for the worker to end.
        hold.countDown();
        worker.join(10000);
        host.run();
        // Coming back to the screen makes it read the row status again.
        host.controller.restart().resume();
        host.run();
        assertEquals(DOWNLOADED, status());
    }

    @Test
    public void downloadAndPlayPlaysTheSongInItsListWhenDownloaded() {
        open();
        // Registering the cached file's path lets the shadow player play the file that the
        // download writes there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file().getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        pick(11);
        host.run();
        assertTrue(file().exists());
        // It plays from the cached file, not from the network
        AudioService player = host.service(AudioService.class);
        // After the download and play intents are delivered, the player is running.
        assertTrue(player.isPlaying());
        assertEquals(URI, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        Intent play = null;
        // The loop keeps the last PLAY intent the host delivered.
        for (Intent intent : host.delivered)
            if ("com.miritix.alanjackson.audio.action.PLAY".equals(intent.getAction())) play = intent;
        // The PLAY intent names row 3 of playlist 0 of this screen and carries the intent to load
        // that playlist again.
        assertEquals(ROW, play.getIntExtra("com.miritix.alanjackson.extra.TRACK_INDEX", -1));
        assertEquals("Audio540941/playlist_0", play.getStringExtra("com.miritix.alanjackson.extra.PLAYLIST_ID"));
        assertNotNull(play.getParcelableExtra("com.miritix.alanjackson.extra.PLAYLIST_LOAD_INTENT"));
    }

    /** Starts the song's download on its own thread, as an IntentService does, and lets it get going. */
    private FileDownloader startDownloading() throws InterruptedException {
        // Set before the pick, so the server stalls halfway through this download.
        hold = new CountDownLatch(1);
        pick(12);
        // The start intent is taken by hand instead of through host.run, so it can be handled on
        // its own thread.
        Intent request = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent is called directly on the worker, with no service thread in between.
        worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls up to 200 times, sleeping 20 ms and idling 50 ms each time, until the notification
        // shows progress from the first half.
        for (int i = 0; i < 200 && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return downloader;
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        open();
        FileDownloader downloader = startDownloading();
        assertTrue(notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals("Downloading", status());

        pick(13);
        // The second request goes straight to the running downloader, with start id 2, while its
        // worker is still busy.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the server lets the worker leave its read and end after the cancel.
        hold.countDown();
        worker.join(10000);
        host.run();
        assertEquals("Download cancelled", status());
        assertFalse(file().exists());
        // No partial file with the .tmp suffix is left either.
        assertFalse(new File(file() + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        open();
        pick(12);
        host.run();
        pick(19);
        host.run();
        assertFalse(file().exists());
        // Once the file is deleted, the row shows no status at all.
        assertEquals("", status());
    }

    @Test
    public void rewindResetsTheSavedProgressOfASongNotPlaying() {
        open();
        cache().setProgress(URI, 42000);
        pick(18);
        // The group 18 pick alone sets progress to 0, with no host.run between.
        assertEquals(0, cache().getItem(URI).progress);
    }

    @Test
    public void theCacheIsKeptAndTheScreensOldCacheFileMergedOnce() throws Exception {
        // The screen's own cache file from before holds the song
        AudioCacheMap old = new AudioCacheMap(10, null);
        // The old map has room for 10 items and no deletion listener.
        old.setCached(URI, true);
        old.setStatus(URI, CacheItem.Status.DOWNLOADED);
        old.save(host.app, "Audio540941_cache.dat", new CancellationToken());
        new File(old.getDirectory()).mkdirs();
        // The song sits where the old map puts URI's file, so after the merge the row can show it
        // as downloaded.
        Files.write(new File(old.getFilePath(URI)).toPath(), song);
        File oldFile = host.app.getFileStreamPath("Audio540941_cache.dat");

        open();
        assertEquals(DOWNLOADED, status());
        // Opening the screen merges the old file and removes it.
        assertFalse(oldFile.exists());
        restart();
        // The merged state was saved by the service, so it survives a restart.
        assertEquals(DOWNLOADED, status());
        old.save(host.app, "Audio540941_cache.dat", new CancellationToken());
        restart();
        // The old file written again after the merge is left in place, so the merge is done only
        // once.
        assertTrue(oldFile.exists());
    }

    @Test
    public void anErrorOrAPageEndsInErrorAndAFileGoneIsNoLongerCached() throws Exception {
        open();
        // A 404 from the server ends in a failed download.
        code = 404;
        pick(12);
        host.run();
        assertEquals("Download failed", status());
        code = 200;
        // A 200 response with an HTML body also fails, and no file is kept.
        type = "text/html";
        pick(12);
        host.run();
        assertEquals("Download failed", status());
        assertFalse(file().exists());

        type = "audio/ogg";
        pick(12);
        host.run();
        // Once the cached file is deleted, the screen's return restart leaves the row with no
        // status.
        assertTrue(file().delete());
        host.controller.pause().stop().restart().resume();
        host.run();
        assertEquals("", status());
    }

    /** Names the service's cache, as the screen does, and lets the loader find no file for it. */
    private void name(String cacheName) {
        // host.run then delivers the load for this name, which finds no saved file.
        cache().setCacheName(cacheName);
        host.run();
    }

    /** Puts the song in the cache folder as a download would have. */
    private void onDisk() throws IOException {
        // Marks URI as cached and writes the bytes to the path the cache gives for it.
        cache().setCached(URI, true);
        new File(cache().getCacheDirectory()).mkdirs();
        Files.write(file().toPath(), song);
    }

    @Test
    public void everyDownloadRequestReleasesTheNotification() throws Exception {
        name("left.dat");
        onDisk();
        assertTrue(cache().downloadItem(URI));
        // The file is already on disk, so the request returns true and leaves no notification.
        assertNull(notification());

        // A download for the cache the service then leaves, and that fails
        assertTrue(file().delete());
        // The next download of URI gets a 404.
        code = 404;
        cache().downloadItem(URI);
        cache().setCacheName("next.dat");
        host.run();
        // Renaming the cache and running the host leaves the failed request neither queued nor
        // notified.
        assertFalse(cache().isQueued(URI));
        assertNull(notification());
    }

    @Test
    public void changesAreKeptWhenTheCacheIsNamedAndWhileItIsSaved() throws Exception {
        // What the service gathered before its cache had a name stays in it
        cache().setProgress(URI, 42000);
        // Progress set while the cache had no name is still there after naming it.
        name("named.dat");
        assertEquals(42000, cache().getItem(URI).progress);

        // A change made while a save runs is saved by the next save asked for if changed
        Intent save = new Intent("com.miritix.alanjackson.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra("com.miritix.alanjackson.extra.ONLY_IF_CHANGED", true);
        // This change is the one the first save will write.
        cache().setStatus(URI, CacheItem.Status.PAUSED);
        cache().onStartCommand(save, 0, 1);
        // The saver intent is taken and run by hand, so the STOPPED change lands after that save.
        Intent saver = shadowOf(host.app).getNextStartedService();
        Thread.sleep(5);
        idle();
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        cache().setStatus(URI, CacheItem.Status.STOPPED);
        host.run();
        cache().onStartCommand(save, 0, 2);
        // The later save with ONLY_IF_CHANGED starts a saver, so the STOPPED change counted as
        // unsaved.
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDeleteEndingAfterTheServiceHasGoneStillUncachesTheSong() throws Exception {
        name("deleting.dat");
        onDisk();
        // The map is taken from the static registry before the service goes, so it can be checked
        // afterwards.
        AudioCacheMap map = AudioCacheService.getCache("deleting.dat");
        cache().deleteItem(URI);
        // The service is destroyed right after the delete request, and idle lets the delete finish
        // and update the map.
        cache().onDestroy();
        idle();
        assertFalse(map.isCached(URI));
        assertFalse(file().exists());
    }

    /** A loader whose service is destroyed while it reads, as the stopSelf of a CANCEL does. */
    public static class LoaderDestroyedWhileLoading extends AudioCacheLoader {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Calling onDestroy before the read makes this load see its service gone partway
            // through.
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void theLoaderAnswersALoadStoppedMidwayAndARequestWithoutExtras() throws Exception {
        List<String> replies = new ArrayList<>();
        // A reply is recorded by the last part of its action, so the list reads CANCELLED or
        // ERROR.
        IntentFilter filter = new IntentFilter("com.miritix.alanjackson.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.miritix.alanjackson.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // An empty saved map named a.dat gives the first loader a file to open.
        new AudioCacheMap(10, null).save(host.app, "a.dat", new CancellationToken());

        Intent load = new Intent(host.app, AudioCacheLoader.class).putExtra("com.miritix.alanjackson.extra.FILENAME", "a.dat");
        // This load of a.dat is cut short by the destroy and is expected to reply CANCELLED.
        Robolectric.buildIntentService(LoaderDestroyedWhileLoading.class, load).create().handleIntent();
        // This request has no filename extra and is expected to reply ERROR.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class)).create().handleIntent();
        // Idle delivers the local broadcasts, in the order the loaders sent them.
        idle();
        assertEquals("[CANCELLED, ERROR]", replies.toString());
    }

    @Test
    public void theMapIsBoundedMergesAndIsSavedAndLoaded() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map holds at most 2 items, and the listener records each deleted file's key and
        // success.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setCached("http://h/a.ogg", true);
        new File(map.getDirectory()).mkdirs();
        File fileA = new File(map.getFilePath("http://h/a.ogg"));
        assertTrue(fileA.createNewFile());
        map.setStatus("http://h/b.ogg", CacheItem.Status.QUEUED);
        map.getItem("http://h/a.ogg");
        map.setProgress("http://h/c.ogg", 5);
        // b was used longest ago
        assertFalse(map.hasItem("http://h/b.ogg"));
        // Reading a with getItem made b the least recently used, so c evicts b, and d then evicts
        // a, which deletes a's file.
        map.setProgress("http://h/d.ogg", 5);
        assertFalse(map.hasItem("http://h/a.ogg"));
        assertFalse(fileA.exists());
        // Only a had a file, so only a reaches the listener, with success true.
        assertEquals(Arrays.asList("http://h/a.ogg true"), deleted);

        // mine has b QUEUED and c cached, while other has b cached, c ERROR and d STOPPED at 7.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setStatus("b", CacheItem.Status.QUEUED);
        mine.setCached("c", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("b", true);
        other.setStatus("c", CacheItem.Status.ERROR);
        other.setProgressStatus("d", 7, CacheItem.Status.STOPPED);
        mine.mergeFrom(other);
        // After the merge, a cached flag from either side is kept, QUEUED and ERROR both become
        // NONE, and d comes over with its status and progress.
        assertEquals("NONE true 0, NONE true 0, STOPPED false 7", describe(mine));

        mine.save(host.app, "test.dat", new CancellationToken());
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(host.app, "test.dat", new CancellationToken());
        // A save followed by a load gives back the same items and the same file path for d.
        assertEquals(describe(mine), describe(loaded));
        assertEquals(mine.getFilePath("d"), loaded.getFilePath("d"));
        try {
            // Loading a file that does not exist throws FileNotFoundException instead of leaving
            // an empty map.
            loaded.load(host.app, "missing.dat", new CancellationToken());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Each of the keys b, c and d becomes "STATUS cached progress", and the three are joined with
     * commas.
     */
    private static String describe(AudioCacheMap map) {
        List<String> items = new ArrayList<>();
        for (String key : new String[] {"b", "c", "d"}) {
            CacheItem item = map.getItem(key);
            items.add(item.status + " " + item.cached + " " + item.progress);
        }
        return String.join(", ", items);
    }
}
