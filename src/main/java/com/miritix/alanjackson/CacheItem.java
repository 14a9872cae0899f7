package com.miritix.alanjackson;

/**
 * One entry of the download cache: the state of a track's download and its file.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public Status status = Status.NONE;
    public String fileName;

    public static CacheItem empty() { return EMPTY; }
}
