package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A tiny IntentService that saves a registered audio cache to its file in a background thread and
 * reports the result with local broadcasts.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;

    private volatile Cancellable activeSave;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override	// IntentService
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Started as a foreground service, so it shows itself on the cache service's channel
        startForeground(R.id.audio_cache_save_notification,
            new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is done in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        activeSave = new CancellationToken();
        String result = ACTION_BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename, activeSave);
                result = activeSave.isCancelled() ? ACTION_BROADCAST_CANCELLED : ACTION_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Request extras, the filename among them, are copied so receivers can match the result.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }

    @Override	// Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL action cancels the active save and stops the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (activeSave != null) activeSave.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static private final String ACTION_CANCEL =
        "com.miritix.alanjackson.AudioCacheSaver.action.CANCEL";
    static private final String ACTION_BROADCAST_SAVED =
        "com.miritix.alanjackson.AudioCacheSaver.broadcast.SAVED";
    static private final String ACTION_BROADCAST_CANCELLED =
        "com.miritix.alanjackson.AudioCacheSaver.broadcast.CANCELLED";
    static private final String ACTION_BROADCAST_ERROR =
        "com.miritix.alanjackson.AudioCacheSaver.broadcast.ERROR";
    static private final String ACTION_EXTRA_FILENAME =
        "com.miritix.alanjackson.extra.FILENAME";
}
