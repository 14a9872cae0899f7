/*
 * Keeps an in-memory map of audio download items for the cache file now selected. It drives other
 * services through intents: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records a finished download in a cache file
 * that is no longer current. Their replies come back as local broadcasts to four inner receivers,
 * registered in onCreate and unregistered in onDestroy, which update item statuses and send
 * AudioCache broadcasts for the app. A static registry maps cache filenames to maps, so this
 * service and its helpers reach the same map objects. Changes are tracked by comparing
 * lastChangeTime with lastSaveTime, and an unsaved cache is saved when the count of active
 * downloads drops to 0 or the service is destroyed.
 */
package com.miritix.alanjackson;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusListener, so a bound client can set an item status through setStatus and
 * get the same stamping and broadcasting as status changes made inside the map.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCacheService extends Service implements CacheStatusListener
{
    // The capacity passed to each AudioCacheMap this service creates, at construction, in onCreate
    // and in switchCache, in whatever unit the AudioCacheMap constructor takes.
    static int getDefaultCacheSize() { return 1024; }

    // A static registry from cache filename to map, shared by every instance of the service and by
    // any caller of getCache. It is created lazily by the first registration, and until then
    // getCache treats every name as absent.
    private static Map<String, AudioCacheMap> caches;

    // A null cache unregisters the name instead of storing it, since a ConcurrentHashMap takes no
    // null values. A null or empty name is ignored in both cases. Registering a name again
    // replaces the earlier map.
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (cache != null) caches.put(filename, cache);
            else caches.remove(filename);
        }
    } // registerCache()

    // Returns null for a null or empty name, for a name never registered or since removed, and
    // before any registration has created the registry.
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() == 0 || caches == null) return null;
        return caches.get(filename);
    }

    // Writes a flag to the private preferences file so that mergeAndDelete skips this cache file
    // from then on. apply commits the write in the background, and a null or empty name writes
    // nothing.
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            String prefName = "AudioCacheService";
            SharedPreferences prefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // isNotFound builds the same key from the same prefix, so both methods must
                    // keep the prefix in step.
                    editor.putBoolean(("notfound_" + filename), true);
                    editor.apply();
                }
            }
        }
    } // markNotFound()

    // Reads the flag that markNotFound writes. A null or empty name and a missing preference both
    // give false, so any file never marked is still tried.
    private static boolean isNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0) return false;
        String prefName = "AudioCacheService";
        SharedPreferences prefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
        return (prefs != null && prefs.getBoolean(("notfound_" + filename), false));
    } // isNotFound()

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Builds the notification once and reuses it, so later calls only change its text and
    // progress. The channel id must match the channel created in onCreate on Oreo and later.
    // setOnlyAlertOnce keeps repeated progress updates from alerting the user again.
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    // The number of requests holding the foreground notification. It never goes below 0, because
    // every decrement is clamped.
    private int activeDownloads;
    // Both times are wall-clock milliseconds, compared by hasUnsavedChanges. lastSaveTime comes
    // from the timestamp taken when a successful save started, so a change stamped in that same
    // millisecond already counts as saved.
    private long lastChangeTime;
    private long lastSaveTime;

    // The name of the cache file the current map belongs to. It stays empty until setCacheName
    // picks a name, and SAVE_CACHE and LOAD_CACHE intents without a filename extra fall back to
    // it.
    private String currentFilename = "";
    // A cache name to load once the running save ends. The saver receiver starts it, and
    // startLoader and the loader receiver clear it when that name is loaded.
    private String queuedFilename = "";
    // savingFilename names the save in flight, or is empty if there is none. startSaver refuses a
    // second save of the same name, and saver replies for any other name are dropped.
    // loadingFilename plays the same part for loads.
    private String savingFilename;
    private String loadingFilename;

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Handed to each map this service creates or adopts, so a delete the map reports turns into a
    // DELETED broadcast or an ERROR broadcast with a message.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (success) broadcastDeleted(key, path);
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // An optional listener that gets each status change after the broadcast has gone out. When it
    // is null, that step is skipped.
    private CacheStatusListener.StatusCallback statusListener;

    // Installed on the current map, so every item status change marks the cache as changed and is
    // sent out as STATUS_CHANGE, carrying the enum name and the key.
    private CacheStatusListener.StatusCallback cacheStatusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void setStatus(String key, CacheItem.Status status)
        {
            // This stamp is what makes hasUnsavedChanges true. For example, a status moving to
            // QUEUED at 1000 ms after a save stamped at 900 ms leaves the cache unsaved.
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            String action = "com.miritix.alanjackson.AudioCache.broadcast.STATUS_CHANGE";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.alanjackson.extra.STATUS", status.name());
            intent.putExtra("com.miritix.alanjackson.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.setStatus(key, status);
        }
    };

    // A map exists from construction onward, before onCreate attaches the status callback. The
    // public getters only fall back to defaults when currentCache is null.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    public AudioCacheService() { }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    } // onUnbind()

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The local broadcast manager must be set before any receiver is registered and before
        // cacheStatusCallback can broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.setDirectory(this);

        // constants
        final String receiverAudioDownloaderDownloaded = "com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADED";
        final String receiverAudioDownloaderDownloading = "com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADING";
        final String receiverAudioDownloaderCancelled = "com.miritix.alanjackson.FileDownloader.broadcast.CANCELLED";
        final String receiverAudioDownloaderProgress = "com.miritix.alanjackson.FileDownloader.broadcast.PROGRESS";
        final String receiverAudioDownloaderError = "com.miritix.alanjackson.FileDownloader.broadcast.ERROR";
        final String receiverAudioCacheSaverSaved = "com.miritix.alanjackson.AudioCacheSaver.broadcast.SAVED";
        final String receiverAudioCacheSaverCancelled = "com.miritix.alanjackson.AudioCacheSaver.broadcast.CANCELLED";
        final String receiverAudioCacheSaverError = "com.miritix.alanjackson.AudioCacheSaver.broadcast.ERROR";
        final String receiverAudioCacheLoaderLoaded = "com.miritix.alanjackson.AudioCacheLoader.broadcast.LOADED";
        final String receiverAudioCacheLoaderCancelled = "com.miritix.alanjackson.AudioCacheLoader.broadcast.CANCELLED";
        final String receiverAudioCacheLoaderFileNotFound = "com.miritix.alanjackson.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        final String receiverAudioCacheLoaderError = "com.miritix.alanjackson.AudioCacheLoader.broadcast.ERROR";
        final String receiverAudioCacheUpdaterSaved = "com.miritix.alanjackson.AudioCacheUpdater.broadcast.SAVED";
        final String receiverAudioCacheUpdaterCancelled = "com.miritix.alanjackson.AudioCacheUpdater.broadcast.CANCELLED";
        final String receiverAudioCacheUpdaterError = "com.miritix.alanjackson.AudioCacheUpdater.broadcast.ERROR";

        // create notification channel for Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must equal the one given to the notification builder. Low importance,
            // secret lock-screen visibility, and no badge, lights or vibration keep the download
            // notice quiet.
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register channel with system
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one, so the status
        // callback set next is never attached to the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Without this callback, status changes would neither stamp lastChangeTime nor be
        // broadcast.
        currentCache.cacheStatusCallback = cacheStatusCallback;

        // create audio downloader broadcast receiver
        if (downloaderReceiver == null)
        {
            // create filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(receiverAudioDownloaderDownloaded);
            filter.addAction(receiverAudioDownloaderDownloading);
            filter.addAction(receiverAudioDownloaderProgress);
            filter.addAction(receiverAudioDownloaderCancelled);
            filter.addAction(receiverAudioDownloaderError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered only when its field is null, so a second onCreate on the
            // same object does not register it twice. A local registration only gets broadcasts
            // sent within this process.
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // create saver broadcast receiver
        if (saverReceiver == null)
        {
            // create filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(receiverAudioCacheSaverSaved);
            filter.addAction(receiverAudioCacheSaverCancelled);
            filter.addAction(receiverAudioCacheSaverError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starting from an empty string rather than null means no save is treated as in
            // flight, and the equals checks in startSaver and the saver receiver compare against a
            // non-null value.
            savingFilename = "";
        }

        // create loader broadcast receiver
        if (loaderReceiver == null)
        {
            // create filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(receiverAudioCacheLoaderLoaded);
            filter.addAction(receiverAudioCacheLoaderFileNotFound);
            filter.addAction(receiverAudioCacheLoaderCancelled);
            filter.addAction(receiverAudioCacheLoaderError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Clears any load in flight for the same reason, so startLoader accepts any non-empty
            // name.
            loadingFilename = "";
        }

        // create audio cache updater broadcast receiver
        if (updaterReceiver == null)
        {
            // create filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(receiverAudioCacheUpdaterSaved);
            filter.addAction(receiverAudioCacheUpdaterCancelled);
            filter.addAction(receiverAudioCacheUpdaterError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the map is detached, so no reply can act on a cache
        // that is being released.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the current cache if it has changed since the last save
        if (hasUnsavedChanges()) saveCacheIfChanged();

        // A save started just above runs in the saver service, but its SAVED reply can no longer
        // arrive, since the saver receiver is already gone. Clearing the callbacks stops the map,
        // which stays reachable through the static registry, from calling back into this destroyed
        // service.
        if (currentCache != null)
        {
            currentCache.cacheStatusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    } // onDestroy()

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // action to take from intent (if any given)
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running. Any action not listed here
        // falls through to the return without effect.
        if (action.equals("com.miritix.alanjackson.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.miritix.alanjackson.AudioCache.action.SAVE_CACHE"))
        {
            // get cache filename
            String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
            // An empty filename extra falls back to the current cache name. If both are empty,
            // saveCache is still called and startSaver drops the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) filename = currentFilename;

            // save only cache if changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.alanjackson.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false, the save always starts. With true, it starts only when a
            // change is newer than the last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.miritix.alanjackson.AudioCache.action.LOAD_CACHE"))
        {
            // get cache filename
            String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) filename = currentFilename;

            // startLoader ignores a name that is already loading, so repeated LOAD_CACHE intents
            // for one file start only one loader.
            startLoader(filename);
        }
        else if (action.equals("com.miritix.alanjackson.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.miritix.alanjackson.AudioCache.action.DOWNLOAD"))
        {
            // get url to download
            String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");

            // get whether download should overwrite existing file
            boolean overwrite = intent.getBooleanExtra("com.miritix.alanjackson.extra.OVERWRITE", false);

            // get whether to autoplay after download
            boolean autoplayAfterDownload = intent.getBooleanExtra("com.miritix.alanjackson.extra.AUTOPLAY", false);

            // get autoplay intent
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.alanjackson.extra.AUTOPLAY_INTENT");

            // The DOWNLOAD action runs the same checks and notification counting as a direct call
            // to download.
            download(key, overwrite, autoplayAfterDownload, autoplayIntent);
        }
        else if (action.equals("com.miritix.alanjackson.AudioCache.action.DELETE"))
        {
            // get url to delete
            String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");

            // The result is ignored here, so a refused delete from an intent produces no
            // broadcast.
            deleteItem(key);
        }

        // default mode for service is "stop if killed"
        return START_NOT_STICKY;
    } // onStartCommand()

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status)
    {
        // Goes through the map, whose status callback then stamps the change time and broadcasts
        // it.
        if (currentCache != null) currentCache.setStatus(key, status);
    } // setStatus()

    // There are three cases. The same name returns at once. With no name yet, switchCache keeps
    // the current items by transferring them, for example a first call with "a" registers the
    // current map under "a" and starts its loader. Otherwise the current map is first saved under
    // its old name, then the switch starts from an empty map if the new name is not registered. An
    // empty name is ignored, and the name must not be null.
    public void setCacheName(String cacheName)
    {
        if (cacheName.length() > 0)
        {
            if (currentCache != null)
            {
                if (cacheName.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() == 0)
                {
                    switchCache(cacheName, true);
                    return;
                }
                // saveCurrent registers the old map under the old name before saving it, so a
                // later switch back to that name finds these items in memory.
                saveCurrent();
            }
            switchCache(cacheName, false);
        }
    } // setCacheName()

    // An unregistered name gets a placeholder map that is registered at once and filled by a
    // loader: an empty one, or the current cache when its items are to be transferred. When that
    // loader's LOADED reply arrives, this method runs again with transfer enabled.
    private void switchCache(String filename, boolean transferInCurrent)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            // Without transfer, the new name gets a fresh empty map. With transfer, the existing
            // map is registered under the new name, so its items become that cache's items.
            if (!transferInCurrent) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.cacheStatusCallback = cacheStatusCallback;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            // A map taken from the registry may not carry this service's callbacks, so both are
            // attached before it becomes current.
            newCache.deleteCallback = deleteCallback;
            newCache.cacheStatusCallback = cacheStatusCallback;

            // put downloaded items in previous cache into new cache
            if (transferInCurrent && (currentCache != null && newCache != currentCache))
            {
                // The identity check skips a merge of a map into itself, as when the placeholder
                // registered above is the one found.
                newCache.mergeFrom(currentCache);
            }

            currentCache = newCache;
        }
        // The name is updated in both branches, so currentFilename always names the map just made
        // current.
        currentFilename = filename;
    } // switchCache()

    private void saveCurrent()
    {
        // Registering before saving means getCache finds this map by its old name while, and
        // after, the saver writes it.
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    } // saveCurrent()

    public void setProgress(String key, int progress)
    {
        // These setters forward to the current map and do nothing when it is null. Status changes
        // they cause are stamped and broadcast through the map's callback.
        if (currentCache != null) currentCache.setProgress(key, progress);
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if (currentCache != null) currentCache.setProgressStatus(key, progress, status);
    } // setProgressStatus()

    public void setCached(String key, boolean cached)
    {
        if (currentCache != null) currentCache.setCached(key, cached);
    } // setCached()

    public String getCacheDirectory()
    {
        // Returns an empty string when there is no current map, so callers get no directory rather
        // than null.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    // convenience method
    public boolean downloadItem(String key)
    {
        // Uses no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    } // downloadItem()

    // checks
    //  1) okay to download
    //  2) already in hashmap, and completed
    //  3) file exists on disk
    public boolean download(String key, boolean overwrite, boolean autoplayAfterDownload, PendingIntent autoplayIntent)
    {
        // if download is currently pending, do nothing
        if (isQueued(key)) return true;

        // display notification
        NotificationCompat.Builder builder = getNotificationBuilder()
            .setContentText("")
        ;
        // Returns true when the key is already pending, already on disk, or handed to
        // FileDownloader. Returns false for a null or empty key, a missing map, or a refused
        // connection. A pending key returns before the notification is built, so one key never
        // raises the count twice.
        Notification downloadNotification = builder.build();
        // The notification is shown and counted before the checks below; a request that turns out
        // to be cached or invalid, or that is refused, releases it again.
        showForegroundNotification(downloadNotification);

        // check for download trigger validity
        if (currentCache != null && key != null && key.length() > 0)
        {
            // check for whether file not overwriting AND in newcache AND exists on disk
            // -> if so, return silently (NOT an error)
            if (!overwrite && currentCache.isCached(key))
            {
                // get the file path to verify that the file exists
                String destination = currentCache.getFilePath(key);
                // isCached alone is not taken as proof. If the file no longer exists, the request
                // goes on to download as though the item were not cached.
                File downloadFile = new File(destination);
                if (downloadFile.exists())
                {
                    // item already in cache on disk, so update status
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, destination);
                    hideForegroundNotification();
                    return true;
                }
            }

            // When NetworkUtils refuses the connection, the notification count is released and the
            // item status is left as it was.
            if (!NetworkUtils.isConnectionAllowed())
            {
                hideForegroundNotification();
                return false;
            }

            // indicate that download is in the process of establishing connection
            currentCache.setStatus(key, CacheItem.Status.QUEUED);

            // path to where file will be downloaded
            new File(currentCache.getDirectory()).mkdirs(); // make sure that cache directory exists
            // The temp path is recorded in the map before the downloader starts, while the
            // downloader itself is given the final file path as TO_PATH.
            String tempPath = currentCache.createTempPath(key);
            currentCache.setTempPath(key, tempPath);

            Intent audioDownloadIntent = new Intent(this, FileDownloader.class);
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.TO_PATH", currentCache.getFilePath(key));
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.ACCEPT_HEADER", "audio/*");
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.AUTOPLAY", autoplayAfterDownload);
            // The receivers compare this name with currentFilename when a reply arrives, to tell
            // whether the reply belongs to the cache that is current at that time.
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.AUDIO_CACHE_FILENAME", currentFilename);
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.AUTOPLAY_INTENT", autoplayIntent);
            audioDownloadIntent.putExtra("com.miritix.alanjackson.extra.OVERWRITE", false); // download file will not overwrite existing file
            ArrayList<String> ensureAudio = new ArrayList<>();
            ensureAudio.add("text/html");
            audioDownloadIntent.putStringArrayListExtra("com.miritix.alanjackson.extra.UNACCEPTABLE_MIME_TYPES", ensureAudio);
            startService(audioDownloadIntent);

            // The key stays pending until a final downloader or updater reply removes it. Until
            // then, a repeated request for it returns true at once.
            addPendingDownload(key);

            return true;
        }

        hideForegroundNotification();
        return false;
    } // download()

    public boolean deleteItem(final String key)
    {
        // key invalid?
        if (currentCache == null || key == null || key.length() == 0) return false;

        // connection not okay
        if (!NetworkUtils.isConnectionAllowed()) return false;

        // item not in cache
        if (!currentCache.isCached(key)) return false;

        // get path to where file is located
        final String destination = currentCache.getFilePath(key);
        // An empty path skips both branches below but still returns true.
        if (destination != null && destination.length() > 0)
        {
            // okay, file exists, delete it
            File downloadFile = new File(destination);
            if (downloadFile.exists())
            {
                // The cache is held here: the service may be destroyed before the delete ends.
                final AudioCacheMap cache = currentCache;
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onComplete(boolean success)
                    {
                        if (success)
                        {
                            // file deleted correctly, so update status
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, destination);
                        }
                        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, destination));
                    }
                }).execute(destination);
            }
            else
            {
                // item not in cache on disk, so set to be recognized as such
                currentCache.setCached(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    } // deleteItem()

    public void cancelDownload(String key)
    {
        if (currentCache != null && key != null && key.length() > 0)
        {
            // This only asks FileDownloader to cancel. The item status changes, and the
            // notification count drops, when the CANCELLED broadcast comes back.
            CacheItem.Status itemStatus = currentCache.getStatus(key);

            // only items that are queued or downloading can be cancelled
            if (itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.miritix.alanjackson.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
                intent.putExtra("com.miritix.alanjackson.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.miritix.alanjackson.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    } // cancelDownload()

    public CacheItem getItem(String key)
    {
        // Returns CacheItem.empty() rather than null when there is no current map, so callers can
        // read the item without a null check.
        return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(String key)
    {
        if (currentCache != null) return currentCache.hasItem(key);
        return false;
    }

    public boolean isCached(String key)
    {
        if (currentCache != null) return currentCache.isCached(key);
        return false;
    }

    public String getFilePath(String key)
    {
        // getFilePath and getTempPath return an empty string when there is no current map.
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }

    public String getTempPath(String key)
    {
        return (currentCache != null) ? currentCache.getTempPath(key) : "";
    }

    private void showForegroundNotification(Notification notification)
    {
        // Each call adds one to the count of downloads holding the foreground notification.
        // Terminal broadcasts and hideForegroundNotification subtract one, and at 0 the cache is
        // saved if changed and the notification is dismissed, e.g. two downloads give 2, the first
        // DOWNLOADED gives 1, the second gives 0.
        activeDownloads++;
        // Each call uses the same id, so later calls replace the one notification rather than
        // adding another.
        startForeground(R.id.audio_download_notification, notification);
    } // showForegroundNotification()

    // Takes back one showForegroundNotification for a request that starts no download.
    private void hideForegroundNotification()
    {
        // For example, with two downloads running, a third request that is refused takes the count
        // from 3 back to 2, and the notification stays.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true); // dismiss notification
        }
    } // hideForegroundNotification()

    public void mergeAndDelete(String filename)
    {
        // Skips an empty name, a file already marked as not found, and the current cache. The
        // loader's LOADED reply with MERGE_AND_DELETE set does the merge and the file deletion in
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename))
        {
            // Start loader to load cache file into memory with intent to merge into current cache
            // and delete cache file afterwards
            Intent startIntent = new Intent(this, AudioCacheLoader.class);
            startIntent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
            startIntent.putExtra("com.miritix.alanjackson.extra.MERGE_AND_DELETE", true);
            // Unlike startLoader, this does not set loadingFilename, so a merge load can run
            // beside an ordinary load.
            startService(startIntent);
        }
    } // mergeAndDelete()

    private void saveCache(String filename)
    {
        // Always saves the current map, under whatever name is given.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // A null or empty name, a null map, or a name already being saved is dropped without any
        // broadcast.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            // Start saver to save current cache to a file with the given filename
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registering first means getCache returns this map under that name while the save
            // runs.
            registerCache(filename, cache);
            saverIntent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
            // The saver's reply carries this back: changes made after it are not in the file.
            saverIntent.putExtra("com.miritix.alanjackson.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            // Started as a foreground service, which on Android O and later requires the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    } // startSaver()

    void startLoader(String filename)
    {
        // A name already loading is not started again. Clearing a matching queuedFilename stops
        // the saver receiver from loading the same file a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            // Start loader to load cache file into memory
            Intent startIntent = new Intent(this, AudioCacheLoader.class);
            startIntent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(startIntent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    } // startLoader()

    private void saveCacheIfChanged()
    {
        // Always saves under currentFilename. When that is empty, startSaver drops the save.
        if (hasUnsavedChanges()) saveCache(currentFilename);
    } // saveCacheIfChanged()

    // For example, a change at 5000 ms after a save stamped at 4000 ms gives true. A SAVED reply
    // stamped at 5200 ms then gives false until the next change.
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    private void broadcastDownloaded(String key, String path)
    {
        // Each broadcast carries the DEFAULT category, so a listener's filter must include that
        // category for the intent to match.
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
        intent.putExtra("com.miritix.alanjackson.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDownloaded()

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
        intent.putExtra("com.miritix.alanjackson.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastAlreadyInCache()

    private void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
        intent.putExtra("com.miritix.alanjackson.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastDeleted()

    private void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastLoaded()

    private void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastCancelled()

    private void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        intent.putExtra("com.miritix.alanjackson.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastError()

    private void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.miritix.alanjackson.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.alanjackson.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miritix.alanjackson.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage()

    // Holds keys sent to the downloader that still await a final reply. It is created on the first
    // add and reset to null whenever it empties, which is why isQueued checks for null.
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    } // addPendingDownload()

    boolean isQueued(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    } // isQueued()

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean currentCacheDownloader;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miritix.alanjackson.extra.AUDIO_CACHE_FILENAME");
            // True only when the reply names the cache that is current now. A reply for another
            // cache is still applied to the current map if that map holds the key.
            currentCacheDownloader = (filename != null && filename.equals(currentFilename));

            if ("com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // A DOWNLOADING reply for another cache is dropped unless the current map
                    // holds the key. Otherwise the key is made pending, so a new request for it
                    // returns early.
                    if (!currentCacheDownloader && !currentCache.hasItem(key)) return;

                    String destination = intent.getStringExtra("com.miritix.alanjackson.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);

                    // broadcast downloading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.miritix.alanjackson.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.miritix.alanjackson.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.miritix.alanjackson.extra.TO_PATH", destination);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.miritix.alanjackson.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // Marking the item cached before setting DOWNLOADED means listeners reacting
                    // to the status change already see it as cached.
                    if (currentCacheDownloader || currentCache.hasItem(key))
                    {
                        String destination = intent.getStringExtra("com.miritix.alanjackson.extra.TO_PATH");
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.miritix.alanjackson.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.alanjackson.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                // A PendingIntent that has been cancelled is ignored, so the
                                // download still completes normally.
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the key is removed below, because removing it would make
                        // isQueued false.
                        boolean activeDownload = currentCacheDownloader || isQueued(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, destination);
                        if (activeDownload)
                        {
                            // For example, with two downloads counted, this reply lowers the count
                            // to 1. The reply for the second download reaches 0, which saves a
                            // changed cache and dismisses the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true); // dismiss notification
                            }
                        }
                    }
                    // A reply for a cache that is no longer current is also sent to the updater,
                    // even when the current map held the key, so the cache file it was meant for
                    // records the download.
                    if (!currentCacheDownloader)
                    {
                        // let the updater record the download in the cache file it belongs to
                        String destination = intent.getStringExtra("com.miritix.alanjackson.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && destination != null && destination.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.miritix.alanjackson.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them, are
                            // copied to the updater. KEY and PATH are added as the names the
                            // updater receiver reads.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.miritix.alanjackson.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.miritix.alanjackson.extra.KEY", key);
                            updaterIntent.putExtra("com.miritix.alanjackson.extra.PATH", destination);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.miritix.alanjackson.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentCacheDownloader || currentCache.hasItem(key))
                    {
                        // Missing extras default to 0, and both values are cast to int for
                        // setProgress, which takes ints.
                        long bytesDownloaded = intent.getLongExtra("com.miritix.alanjackson.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.miritix.alanjackson.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.miritix.alanjackson.extra.TO_PATH");
                        String filenameToDisplay = "";
                        if (path != null)
                        {
                            filenameToDisplay = path;
                            // Shows the text after the last slash, or after the last backslash if
                            // there is no slash. For example, /data/cache/a1.mp3 shows a1.mp3, and
                            // a path with neither separator is shown whole.
                            int lastSlashPos = path.lastIndexOf('/');
                            if (lastSlashPos < 0) lastSlashPos = path.lastIndexOf('\\');
                            if (lastSlashPos >= 0) filenameToDisplay = filenameToDisplay.substring(lastSlashPos + 1);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filenameToDisplay)
                            .setProgress((int) totalSize, (int) bytesDownloaded, false)
                        ;
                        Notification downloadNotification = builder.build();
                        // Notifying under the foreground id updates the one download notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            else if ("com.miritix.alanjackson.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentCacheDownloader || currentCache.hasItem(key))
                    {
                        // The status changes only in a map that holds the key or belongs to the
                        // replying cache. The count is settled in the check below.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // A pending key is settled even when the cache it was for is no longer
                    // current and the current one lacks it.
                    if (currentCacheDownloader || isQueued(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true); // dismiss notification
                        }
                    }
                }
            }
            else if ("com.miritix.alanjackson.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentCacheDownloader || currentCache.hasItem(key))
                    {
                        // The downloader's message is passed on when present. Otherwise the
                        // generic error broadcast is sent, which names no item.
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.miritix.alanjackson.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else broadcastError();
                    }
                    // As for CANCELLED, a pending key is settled whichever cache is current.
                    if (currentCacheDownloader || isQueued(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true); // dismiss notification
                        }
                    }
                }
            }
        } // onReceive()
    } // FileDownloaderReceiver

    @SuppressWarnings("unchecked")
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.alanjackson.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                // Replies for any name other than the save in flight are dropped, so a stale reply
                // cannot move lastSaveTime.
                if (filename == null || !filename.equals(savingFilename)) return;

                // Only SAVED advances lastSaveTime, to the time the save started; CANCELLED and
                // ERROR below leave it alone so the cache is still treated as changed.
                lastSaveTime = intent.getLongExtra("com.miritix.alanjackson.extra.TIMESTAMP", 0);

                // broadcast saved
                String broadcast = "com.miritix.alanjackson.AudioCache.broadcast.SAVED";
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcast);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.miritix.alanjackson.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Clearing the name lets a later save of the same file start.
                savingFilename = "";

                // see if we're queued to load a cache
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;

                // A cancelled save ends as a successful one does, but sends CANCELLED and leaves
                // lastSaveTime unchanged.
                broadcastCancelled(filename);
                savingFilename = "";

                // see if we're queued to load a cache
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;

                // A failed save sends the generic error and then frees the name and starts any
                // queued load, as the other two replies do.
                broadcastError();
                savingFilename = "";

                // see if we're queued to load a cache
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        } // onReceive()
    } // AudioCacheSaverReceiver

    @SuppressWarnings("unchecked")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean merge;
            if ("com.miritix.alanjackson.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // With MERGE_AND_DELETE set, the loaded file is folded into the current cache
                    // and removed. Without it, the reply completes an ordinary load started by
                    // startLoader.
                    merge = intent.getBooleanExtra("com.miritix.alanjackson.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean dirty = false;
                        // A merge reply for a name that has become current in the meantime is
                        // skipped and broadcasts nothing.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // get cache loaded into memory with given filename
                            AudioCacheMap audioCacheMap = getCache(filename);
                            // getCache finds the loaded map only if it is registered under this
                            // filename. If it is not, nothing changes and no broadcast is sent.
                            if (audioCacheMap != null)
                            {
                                // set delete callback
                                audioCacheMap.deleteCallback = deleteCallback;

                                // set status callback
                                audioCacheMap.cacheStatusCallback = cacheStatusCallback;

                                // merge prev current cache into cache loaded from disk
                                if (audioCacheMap != currentCache && currentCache != null) audioCacheMap.mergeFrom(currentCache);

                                // set loaded cache as new current cache
                                currentCache = audioCacheMap;

                                // The old current map's items are merged into the loaded map,
                                // which then becomes the current map and is registered under the
                                // current name. As a result, the file's items join the current
                                // cache under its existing name.
                                registerCache(currentFilename, currentCache);

                                // delete cache file from disk (complete merge w/ file being deleted)
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }

                                // mark cache file as not found so it is not merged again
                                markNotFound(AudioCacheService.this, filename);

                                // remove cache from memory
                                if (filename != null && filename.length() > 0 && caches != null)
                                {
                                    // The registry entry for the merged file is dropped, so its
                                    // map is reachable only as the current cache.
                                    caches.remove(filename);
                                }

                                dirty = true;
                            }
                        }

                        if (dirty)
                        {
                            // The new stamp makes the merged cache count as unsaved, so the next
                            // saveCacheIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // switchCache with transfer finds the map registered for this name and
                        // merges the previous items into it. A LOADED reply for a name that is no
                        // longer current is ignored.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets a later startLoader load the same file again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                // Only the load in flight can be reported as cancelled. Replies for other names
                // are dropped.
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("com.miritix.alanjackson.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");
                // For a merge, the missing file is marked so mergeAndDelete skips it from then on.
                // For an ordinary load, the error is reported only if it is the load in flight.
                merge = intent.getBooleanExtra("com.miritix.alanjackson.extra.MERGE_AND_DELETE", false);
                if (merge)
                {
                    // mark file as not found so we don't keep trying to look for it later
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename == null || !filename.equals(loadingFilename)) return;
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.alanjackson.extra.FILENAME");

                // ignore if this is not the cache which we were expecting
                merge = intent.getBooleanExtra("com.miritix.alanjackson.extra.MERGE_AND_DELETE", false);
                // Merge loads never set loadingFilename, so an error in one is dropped with
                // nothing to clear and no broadcast.
                if (merge) return;
                if (filename == null || !filename.equals(loadingFilename)) return;

                broadcastError();
                loadingFilename = "";
            }
        } // onReceive()
    } // AudioCacheLoaderReceiver

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.alanjackson.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The replies handled here come from updater runs started for downloads that
                // finished for a cache other than the current one.
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.KEY");

                // ensure that key is specified
                if (key == null || key.length() == 0) return;

                String path = intent.getStringExtra("com.miritix.alanjackson.extra.PATH");

                // check for whether autoplay should be issued
                boolean autoplay = intent.getBooleanExtra("com.miritix.alanjackson.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.alanjackson.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try { pendingIntent.send(); }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches, but only a key still pending also
                // releases one count of the notification. If the downloader receiver already
                // settled the key because the current map held it, isQueued is false here and the
                // count is not lowered twice.
                boolean activeDownload = isQueued(key);
                if (activeDownload)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true); // dismiss notification
                    }
                }
                else
                {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.KEY");
                if (key == null || key.length() == 0) return;
                // A cancelled or failed update only settles a pending key and its notification
                // count, and sends no broadcast.
                if (isQueued(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true); // dismiss notification
                    }
                }
            }
            else if ("com.miritix.alanjackson.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.alanjackson.extra.KEY");
                if (key == null || key.length() == 0) return;
                // Settles the key exactly as CANCELLED does, so an updater failure still lets the
                // notification count reach 0.
                if (isQueued(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true); // dismiss notification
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver
}
