package com.miritix.alanjackson;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON: the download cache's entries by URL.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheStatusListener.StatusCallback cacheStatusCallback;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    public void load(Context context, String filename, Cancellable cancellable) throws IOException { }
    public void setStatus(String key, CacheItem.Status status) { }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setProgress(String key, int progress) { }
    public void setProgressStatus(String key, int progress, CacheItem.Status status) { }
    public void setCached(String key, boolean cached) { }
    public boolean isCached(String key) { return false; }
    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public String getDirectory() { return ""; }
    public String getFilePath(String key) { return ""; }
    public String createTempPath(String key) { return ""; }
    public void setTempPath(String key, String path) { }
    public String getTempPath(String key) { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
