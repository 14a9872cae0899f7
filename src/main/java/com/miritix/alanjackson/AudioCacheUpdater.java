package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A tiny IntentService that records a finished download in the cache file it belongs to, when
 * that cache is no longer the current one, and reports the result with local broadcasts.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;

    private volatile Cancellable activeUpdate;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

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

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        activeUpdate = new CancellationToken();
        String result = ACTION_BROADCAST_ERROR;
        try {
            // The cache in memory if it is still registered, else the one in its file
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.load(this, filename, activeUpdate);
                } catch (FileNotFoundException e) {
                    // a cache never saved starts empty
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, filename, activeUpdate);
            result = activeUpdate.isCancelled() ? ACTION_BROADCAST_CANCELLED : ACTION_BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Request extras (key, path, autoplay) are copied so receivers can act on the result.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }

    @Override	// Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL action cancels the active update and stops the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (activeUpdate != null) activeUpdate.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static private final String ACTION_CANCEL =
        "com.miritix.alanjackson.AudioCacheUpdater.action.CANCEL";
    static private final String ACTION_BROADCAST_SAVED =
        "com.miritix.alanjackson.AudioCacheUpdater.broadcast.SAVED";
    static private final String ACTION_BROADCAST_CANCELLED =
        "com.miritix.alanjackson.AudioCacheUpdater.broadcast.CANCELLED";
    static private final String ACTION_BROADCAST_ERROR =
        "com.miritix.alanjackson.AudioCacheUpdater.broadcast.ERROR";
    static private final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.miritix.alanjackson.extra.AUDIO_CACHE_FILENAME";
    static private final String EXTRA_KEY = "com.miritix.alanjackson.extra.KEY";
}
