/*
 * Robolectric tests drive the audio screen and its AudioService as a user would, through a Host
 * that launches the screen and hands back the service it binds. Each helper performs one action,
 * such as tapping a row, pressing a control, choosing a row menu item or firing a notification
 * action, and then calls host.run() so the work the action queued is done before any assertion.
 * elapse moves the main looper's clock forward, which is what advances the playback position, the
 * progress display and the blinking of the paused time. Fake media info and errors are put on
 * ShadowMediaPlayer before a track is tapped, because the player looks them up when it opens that
 * data source.
 */
package com.miritix.alanjackson;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * getChildAt indexes only the rows that are laid out, so the tall screen set below lets the tests
 * address rows 0 to 4 by their list position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlaybackTest {
    /**
     * Data source of the row at index 3: downloadThenPlay expects it as that track's uri, and the
     * loading and error tests give it fake media info.
     */
    private static final String REMOTE = "http://localhost:8089/audio/remote.ogg";
    private static final String STREAM = "http://localhost:8089/stream";
    /**
     * All three are set again before each test, and activity is replaced whenever a test closes
     * and relaunches the screen.
     */
    private Host host;
    private Audio540941 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    /**
     * idleFor runs every main-looper task that falls due within the span, and host.run then drains
     * whatever those tasks queued. For example, elapse(2000) after starting Verse makes the
     * current time read "0:02".
     */
    private void elapse(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.run();
    }

    private void tapRow(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * onContextItemSelected is handed a fake item whose group id picks the action and whose item
     * id picks the row. As these tests use them, 14 plays, 15 resumes, 16 pauses, 17 stops and 18
     * rewinds.
     */
    private void rowMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private int visibility(int id) { return activity.findViewById(id).getVisibility(); }

    private SeekBar seekBar() { return activity.findViewById(R.id.seekbar); }

    private View row(int row) { return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row); }

    /** The groups of the row's own menu items, in order. */
    private String rowMenuGroups(int row) {
        ContextMenuBuilder menu = host.rowMenu(row);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 11)
                groups.append(menu.getItem(i).getGroupId()).append(' ');
        return groups.toString().trim();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Verse", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The seek bar counts milliseconds: a 65000 ms track has max 65000 and shows a total of
        // 1:05.
        assertEquals(65000, seekBar().getMax());
        assertEquals("1:05", text(R.id.time_total));
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        // The check is a lower bound only, because the progress may have moved slightly past 2000
        // when it is sampled.
        assertTrue(seekBar().getProgress() >= 2000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        tapRow(0);
        elapse(3000);
        click(R.id.pause);

        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time toggles its visibility; two samples taken 500 ms apart
        // must therefore differ.
        elapse(500);
        int blinked = visibility(R.id.time_current);
        elapse(500);
        assertTrue(blinked != visibility(R.id.time_current));
        int position = service.getPosition();
        // A paused position must not move, even over 5 s.
        elapse(5000);
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(1000);
        // Play resumes from the paused position: 1 s later the position lies in [position + 1000,
        // position + 2000).
        assertTrue(service.getPosition() >= position + 1000 && service.getPosition() < position + 2000);
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilItComesBack() {
        tapRow(0);
        // The listener the service passed in its last focus request; calling it directly stands in
        // for the system changing focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager)
            activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses rather than stops, so the following gain can resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        tapRow(0);
        elapse(3000);
        // clickMenuItem does not drain queued work, so host.run follows it before the checks.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aStoppedTrackRowOffersPlayAgain() {
        tapRow(2);
        // While playing, row 2 offers pause, stop and rewind. Once stopped it offers play and
        // rewind, and the row stays marked Current.
        assertEquals("16 17 18", rowMenuGroups(2));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();

        assertEquals("14 18", rowMenuGroups(2));
        assertEquals("Current", ((TextView) row(2).findViewById(R.id.row_status)).getText().toString());
    }

    @Test
    public void aTrackLeftStartsAgainWhereItWasUnlessRewound() {
        tapRow(1);
        elapse(4000);
        // Verse is paused at about 4 s, then Intro is tapped, so Verse is no longer the current
        // track.
        click(R.id.pause);
        tapRow(0);
        // Playing Verse again from its row menu resumes at its kept position, within the first
        // second after 4000 ms.
        rowMenu(14, 1);
        assertTrue(service.getPosition() >= 4000 && service.getPosition() < 5000);

        tapRow(0);
        // Rewinding row 1 while another row is current clears its kept position, so the following
        // play starts under 1000 ms.
        rowMenu(18, 1);
        rowMenu(14, 1);
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void pauseWhileATrackLoadsKeepsItPausedWhenReady() {
        // MediaInfo(20000, 3000) gives REMOTE a 20 s duration and a 3 s preparation delay, so the
        // pause below arrives before the track is ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(20000, 3000));
        tapRow(3);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        click(R.id.pause);
        // The 5 s wait outlasts the 3 s preparation, so the track is ready and must still be
        // paused.
        elapse(5000);

        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void nextAndPreviousMoveTheServiceByTheRepeatMode() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Verse", service.getNowPlayingText());
        // The first previous returns to Intro at index 0; with repeat off, the second stays there.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Two clicks reach the mode in which previous wraps from index 0 to the last row, Live
        // radio, and keeps playing.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.prev);
        assertEquals("Live radio", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode() {
        tapRow(4);
        // Row 4 is the last row, so with repeat off its end stops the service.
        elapse(20000);
        assertEquals(AudioService.State.Stopped, service.getState());

        // One click repeats the current song, so Live radio starts over and keeps playing.
        click(R.id.indicator_repeat);
        tapRow(4);
        elapse(20000);
        assertEquals("Live radio", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        // The next click wraps the list at the end, so Live radio is followed by Intro at index 0.
        click(R.id.indicator_repeat);
        elapse(20000);
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(3);
        // This calls the listener directly with fromUser true, as a drag would; 15000 ms reads as
        // "0:15".
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 15000, true);
        host.run();

        assertTrue(service.getPosition() >= 15000 && service.getPosition() < 16000);
        assertEquals("0:15", text(R.id.time_current));
    }

    @Test
    public void rowMenuPausesStopsAndRewindsTheCurrentTrack() {
        // No track plays before this: play from row 2's menu is what starts Chorus.
        rowMenu(14, 2);
        elapse(4000);
        rowMenu(16, 2);
        assertEquals(AudioService.State.Paused, service.getState());
        rowMenu(18, 2);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        rowMenu(15, 2);
        assertEquals(AudioService.State.Playing, service.getState());
        // Stop on a row that is not current leaves playback going; stop on the current row 2 stops
        // it.
        rowMenu(17, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        rowMenu(17, 2);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void notificationControlsThePlayer() throws Exception {
        tapRow(0);
        // contentIntent must reopen the audio screen with fromNotification set; the actions in
        // order are play/pause, next and stop.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent shown = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio540941.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("fromNotification", false));

        notification.actions[0].actionIntent.send();
        host.run();
        assertEquals(AudioService.State.Paused, service.getState());
        // After the pause the service posts a new notification, and its first action now resumes,
        // so it is read again rather than reusing the old one.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        notification.actions[1].actionIntent.send();
        host.run();
        assertEquals("Verse", service.getNowPlayingText());
        notification.actions[2].actionIntent.send();
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void badTracksReportErrorsAndStopOnceAllHaveFailed() {
        // Each track fails in some way: by an exception on its data source or by an error
        // scheduled just after it starts. With the two repeat clicks below, each failure moves on
        // to the next row.
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("missing"));
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(REMOTE)).scheduleErrorAtOffset(1, 1, 0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("bad URL"));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(2);

        assertEquals(AudioService.State.Stopped, service.getState());
        // Starting at Chorus (index 2), all five rows fail in turn and wrap around to end on
        // Verse, giving 5 errors and the title "Unable to play Verse".
        assertEquals(5, service.errorCount);
        assertEquals("Unable to play Verse", text(R.id.track_title));
    }

    @Test
    public void aNewScreenShowsThePausedTrackOfTheService() {
        tapRow(2);
        // 61000 ms reads as "1:01", which the new screen must show.
        elapse(61000);
        click(R.id.pause);
        // Only the screen is destroyed; the service keeps the paused track, and the relaunched
        // screen takes its title, time, progress and blink from it.
        host.controller.pause().stop().destroy();
        activity = host.launch();

        assertEquals("Chorus", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(service.getPosition(), seekBar().getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void downloadThenPlayLoadsTheListTheServiceLacks() {
        // The screen is gone, and with it the player it only bound
        host.controller.pause().stop().destroy();
        // The play intent names track 3 of a playlist the service does not hold. It also carries a
        // PendingIntent that has the playlist manager load that list from its saved file.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra("com.miritix.alanjackson.extra.TRACK_INDEX", 3)
            .putExtra("com.miritix.alanjackson.extra.PLAYLIST_ID", "Audio540941/playlist_0")
            .putExtra("com.miritix.alanjackson.extra.TITLE", "Remote song")
            .putExtra("com.miritix.alanjackson.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio540941_PlaylistManager.createLoadIntent(host.app, "Audio540941_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.run();
        // The service is fetched again so the checks below read the instance that handled the
        // start.
        service = host.service(AudioService.class);

        assertEquals("Audio540941/playlist_0", service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
