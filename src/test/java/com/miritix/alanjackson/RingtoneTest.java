/*
 * Drives the screen's row menu to make a track the default ringtone, notification or alarm sound,
 * and checks where the copy lands, which flag its media entry carries and that its bytes match the
 * asset. The Media provider stands in for the device's media store and records each entry under
 * the Uri it returns, so assertDefault can go from the system default back to the values the app
 * inserted. Each test starts with storage mounted and the storage permission granted, and
 * registers the provider before launching the screen. Other tests take these away: the
 * write-settings right, the storage permission, the phone, the storage itself, or the file behind
 * a track.
 */
package com.miritix.alanjackson;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RingtoneTest {
    /**
     * The device's media store, keeping each entry under the Uri it hands back. Robolectric's own
     * takes no file path (_data), which the app enters its copies with.
     */
    public static class Media extends ContentProvider {
        /**
         * Entries are never removed, since delete and update do nothing, so the map's size counts
         * every insert so far.
         */
        final Map<Uri, ContentValues> entries = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids are the count plus one, so the first insert into a Uri returns that Uri with /1
            // appended and the second /2; the ids never repeat within one test.
            Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
            entries.put(entry, values);
            return entry;
        }
        /**
         * The tests read entries straight from the map, so the remaining operations return
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Host host = new Host();
    private Media media;
    private Audio540941 activity;

    @Before
    public void openScreen() {
        // The app checks that external storage is mounted before copying; one refusal test later
        // sets it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Registered under the "media" authority, which MediaStore Uris use, so the app's inserts
        // reach this provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Launched last so the screen starts with the storage state and permission already in
        // place.
        activity = host.launch();
    }

    /** Picks a row menu item: the group is the action, the item id the row. */
    private void select(int groupId, int row) {
        // RoboMenuItem(row) gives the item the row as its id; the group set next picks the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(groupId);
        activity.onContextItemSelected(item);
        // Runs what the selection left pending, so the assertions see its outcome.
        host.run();
    }

    /**
     * Reads the system setting the app writes; null means no default of that type was set.
     */
    private Uri defaultOf(int type) { return RingtoneManager.getActualDefaultRingtoneUri(activity, type); }

    /**
     * Looks up the media entry the current default points at, so this fails if the default names a
     * Uri the fake provider never returned; the copy must sit in the named public folder under the
     * asset's own file name and hold exactly the asset's bytes.
     */
    private void assertDefault(int type, String folder, String name, String flag) throws Exception {
        ContentValues entry = media.entries.get(defaultOf(type));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(copy.getPath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(entry.getAsBoolean(flag));
        assertArrayEquals(activity.getAssets().open("Audio540941/playlist_0/" + name).readAllBytes(),
            Files.readAllBytes(copy.toPath()));
    }

    /**
     * The app decides whether it may write system settings from this app op for its own uid and
     * package; MODE_ERRORED denies it and MODE_ALLOWED grants it.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** Answers OK in the confirm dialog and returns what it started for a result. */
    private ShadowActivity.IntentForResult confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click started, so the settings screen has been started for a result
        // before it is read.
        host.run();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void assertToast(String text) { assertEquals(text, ShadowToast.getTextOfLatestToast()); }

    @Test
    public void rowMenuMakesTheTrackTheDefaultRingtoneNotificationOrAlarm() throws Exception {
        // Group 1 sets the ringtone, 2 the notification sound and 3 the alarm; rows 0, 1 and 2
        // hold the intro, verse and chorus assets.
        select(1, 0);
        select(2, 1);
        select(3, 2);

        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "intro.ogg", MediaStore.Audio.Media.IS_RINGTONE);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "verse.ogg", MediaStore.Audio.Media.IS_NOTIFICATION);
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chorus.ogg", MediaStore.Audio.Media.IS_ALARM);
        // Only the latest toast can be read, so this checks that the last of the three requests
        // ended with the success message.
        assertToast(activity.getString(R.string.sound_set));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenOpensAndTheRequestGoesOnOnlyWithTheRight() throws Exception {
        // Without the write-settings right, choosing the alarm asks for confirmation first, and OK
        // opens the system screen that grants the right.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(3, 2);
        ShadowActivity.IntentForResult settings = confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // A cancelled result ends the pending request, so the OK result that follows with the same
        // request code sets nothing, even with the right now allowed.
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        host.run();
        assertNull(defaultOf(TYPE_ALARM));

        // A new request goes through only when the settings screen returns OK and the right has
        // really been given.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(3, 2);
        settings = confirm();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        host.run();
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chorus.ogg", MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void withoutStorageThePermissionIsAskedForAndTheRequestGoesOnWhenGranted() throws Exception {
        // With storage denied, the app asks for the permission and sets nothing until the answer
        // comes.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(defaultOf(TYPE_NOTIFICATION));

        // Granting resumes the same request, so the verse becomes the notification sound without
        // choosing it again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        host.run();
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "verse.ogg", MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    @Test
    public void refusalsSetNothingAndSayWhy() {
        // Row 4 is a live stream, which cannot be copied; row 99 is beyond the list; a phone type
        // of NONE refuses the ringtone; removed storage refuses the notification sound, and the
        // message names the sound type.
        select(3, 4);
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)));
        select(2, 99);
        assertToast(activity.getString(R.string.error_could_not_get_selected_item));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)));

        // No refusal may reach the media store or change a default.
        assertTrue(media.entries.isEmpty());
        assertNull(defaultOf(TYPE_RINGTONE));
    }

    @Test
    public void aTrackWithoutItsSoundEndsInErrorAndKeepsTheDefault() throws Exception {
        // The intro becomes the ringtone first, so the failed request that follows must leave this
        // default in place.
        select(1, 0);
        // The remote song has not been downloaded, so there is nothing to copy.
        select(1, 3);

        // Row 3's failure adds no media entry, so the one entry is the intro's.
        assertToast(activity.getString(R.string.unable_to_set_sound));
        assertEquals(1, media.entries.size());
        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "intro.ogg", MediaStore.Audio.Media.IS_RINGTONE);
    }
}
