package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An IntentService that makes a track the default ringtone, notification sound or alarm sound:
 * it copies the track's sound into the shared folder for that kind of sound, enters the copy in
 * the media store and sets it as the default. The result is reported with a local broadcast,
 * RINGTONE_SET, or ERROR when the sound could not be set.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = ACTION_BROADCAST_ERROR;
        try {
            Uri ringtoneUri = insertSound(copySound(audioItem, audioFolder, ringtoneType), audioItem, ringtoneType);
            if (ringtoneUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
                action = ACTION_BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track's sound, an asset of the playlist's folder or the track's downloaded file,
     * into the shared folder for the ringtone type, under the track's file name.
     * @return the copy
     */
    private File copySound(AudioItem audioItem, String audioFolder, int ringtoneType) throws IOException {
        InputStream in;
        if (audioItem.isAsset())
            in = getAssets().open(audioFolder + "/" + audioItem.uri);
        else {
            AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
            if (cache == null || !cache.isCached(audioItem.uri))
                throw new FileNotFoundException("Not downloaded: " + audioItem.uri);
            in = new FileInputStream(cache.getFilePath(audioItem.uri));
        }

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
        directory.mkdirs();
        File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
        return file;
    }

    /**
     * Enters the copied sound in the media store as a sound of the ringtone type only.
     * @return the new entry, or null if the media store did not take it
     */
    private Uri insertSound(File file, AudioItem audioItem, int ringtoneType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        return getContentResolver().insert(
            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    static private final String EXTRA_AUDIO_ITEM =
        "com.miritix.alanjackson.SetRingtoneService.AUDIO_ITEM";
    static private final String EXTRA_AUDIO_FOLDER =
        "com.miritix.alanjackson.SetRingtoneService.AUDIO_FOLDER";
    static private final String EXTRA_RINGTONE_TYPE =
        "com.miritix.alanjackson.SetRingtoneService.RINGTONE_TYPE";
    static private final String ACTION_BROADCAST_RINGTONE_SET =
        "com.miritix.alanjackson.SetRingtoneService.RINGTONE_SET";
    static private final String ACTION_BROADCAST_ERROR =
        "com.miritix.alanjackson.SetRingtoneService.ERROR";
}
