/*
 * Tests two IntentService playlist managers by starting them with their own intents: load, expand,
 * save and cancel. handle listens for the five result broadcasts under a manager's prefix, runs
 * the start, drains queued work and returns the received actions with their status extras. It then
 * appends the STATUS value kept in the shared preferences named after the prefix without its final
 * dot. playerHoldingTheListOf puts one Playlist into both a manager and the AudioService, so a
 * test can check that the service goes on with the list the expand produced. The managers' current
 * playlists are static, so each step of a test sees what the earlier steps left there.
 */
package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Both playlist managers, started with their own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host.
     */
    private final Host host = new Host();

    /** Starts the manager and tells what it broadcast under its prefix and the status it keeps. */
    private String handle(String prefix, Runnable start) {
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(Audio540952_PlaylistManager.EXTRA_STATUS);
                // The broadcast prefix is cut off, so a NOT_FOUND result reads
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(broadcast.getAction().replace(prefix + "broadcast.", "") + (status != null ? " " + status : ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        // A filter matches a broadcast only if it holds each of the broadcast's categories, so
        // this lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        start.run();
        host.run();
        // Unregistering keeps this receiver from collecting the results of later handle calls in
        // the same test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Every prefix ends in a dot, which is dropped to form the preferences name. The result
        // looks like "[PLAYLIST_SAVED] SAVED", and "null" stands in when no status was stored.
        return received + " " + host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private String handle(String prefix, Intent intent) {
        return handle(prefix, () -> host.app.startService(intent));
    }

    /** A cancel reaches the manager while it has a load or an expand in hand. */
    private <T extends IntentService> String cancelWhileHandling(String prefix, Class<T> manager, Intent request) {
        return handle(prefix, () -> {
            // The cancel goes through onStartCommand before handleIntent runs the request, so the
            // request is handled with the cancel already received.
            IntentServiceController<T> controller = Robolectric.buildIntentService(manager, request).create();
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager), 0, 1);
            controller.handleIntent();
        });
    }

    private Intent intent(String action) {
        // Intents default to the Audio540952 manager, and every one names list.json.
        return intent(Audio540952_PlaylistManager.getActionPrefix(), Audio540952_PlaylistManager.class, action);
    }

    private Intent intent(String prefix, Class<?> manager, String action) {
        return new Intent(prefix + "action." + action, null, host.app, manager)
            .putExtra(Audio540952_PlaylistManager.EXTRA_FILENAME, "list.json");
    }

    /** An expand of the arrays' list, to be saved after. */
    private Intent expand(String prefix, Class<?> manager) {
        // Besides the four string-array resources, the save-after flag makes a successful expand
        // broadcast PLAYLIST_SAVED as well as PLAYLIST_EXPANDED.
        return intent(prefix, manager, "EXPAND")
            .putExtra(Audio540952_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio540941_track_files)
            .putExtra(Audio540952_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio540941_track_titles)
            .putExtra(Audio540952_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio540941_track_descriptions)
            .putExtra(Audio540952_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio540941_track_types)
            .putExtra("com.miritix.alanjackson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /** The manager and the player hold the arrays' list as loaded, before it is expanded. */
    private AudioService playerHoldingTheListOf(Consumer<Playlist> manager) {
        Playlist list = new Playlist();
        list.id = "Audio540941/playlist_0";
        manager.accept(list);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(list);
        return player;
    }

    @Test
    public void audio540952ManagerLoadsExpandsSavesAndCancels() {
        String prefix = Audio540952_PlaylistManager.getActionPrefix();
        Intent load = Audio540952_PlaylistManager.createLoadIntent(host.app, "list.json");
        // No list.json exists yet, so the load fails with NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", handle(prefix, load));

        AudioService player = playerHoldingTheListOf(Audio540952_PlaylistManager::setCurrentPlaylist);
        Intent expand = expand(prefix, Audio540952_PlaylistManager.class);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", handle(prefix, expand));
        // The expand fills the list from the arrays: 5 tracks.
        assertEquals(5, Audio540952_PlaylistManager.getCurrentPlaylist().size());
        // The player goes on with the expanded list
        assertSame(Audio540952_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals("[PLAYLIST_SAVED] SAVED", handle(prefix, intent("SAVE")));

        // Without a max age a file older than a day is stale; createLoadIntent's 0 checks no age.
        assertTrue(host.app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", handle(prefix, intent("LOAD")));
        // The current list is cleared, so the assertion on item 4 reads the list this load read
        // back from list.json.
        Audio540952_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED] FRESH", handle(prefix, load));
        assertEquals("Live radio", Audio540952_PlaylistManager.getCurrentPlaylist().getItem(4).title);

        // A cancel received during a load or an expand is answered with ERROR and a matching
        // status, both for the load and for the expand built above.
        assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING",
            cancelWhileHandling(prefix, Audio540952_PlaylistManager.class, load));
        assertEquals("[ERROR CANCELLED_EXPANDING] CANCELLED_EXPANDING",
            cancelWhileHandling(prefix, Audio540952_PlaylistManager.class, expand));
    }

    @Test
    public void audio540941ManagerExpandsAndCancels() {
        // The prefix is written out in full here; the other manager's comes from getActionPrefix.
        String prefix = "com.miritix.alanjackson.Audio540941.PlaylistManager.";
        AudioService player = playerHoldingTheListOf(Audio540941_PlaylistManager::setCurrentPlaylist);
        Intent expand = expand(prefix, Audio540941_PlaylistManager.class);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", handle(prefix, expand));
        assertSame(Audio540941_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals(5, player.getPlaylist().size());

        assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING",
            cancelWhileHandling(prefix, Audio540941_PlaylistManager.class,
                Audio540941_PlaylistManager.createLoadIntent(host.app, "list.json")));
        assertEquals("[ERROR CANCELLED_EXPANDING] CANCELLED_EXPANDING",
            cancelWhileHandling(prefix, Audio540941_PlaylistManager.class, expand));
    }
}
