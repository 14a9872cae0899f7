package com.miritix.alanjackson;

/**
 * Takes the status changes of cache entries.
 */
public interface CacheStatusListener {
    void setStatus(String key, CacheItem.Status status);

    interface StatusCallback {
        void setStatus(String key, CacheItem.Status status);
    }
}
