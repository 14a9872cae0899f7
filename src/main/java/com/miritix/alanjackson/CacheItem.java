package com.miritix.alanjackson;

/**
 * One entry of the download cache: the state of a track's download and its file.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public Status status = Status.NONE;
    // Name of the cached file in the cache folder
    public String fileName;
    // Saved play position, reset by a rewind
    public int progress;
    // Where a download in progress is written; not saved with the cache
    public String tempPath;

    public static CacheItem empty() { return EMPTY; }
}
