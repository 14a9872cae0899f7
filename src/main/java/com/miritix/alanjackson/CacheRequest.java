package com.miritix.alanjackson;

/**
 * A cache request waiting for the cache service; the screen drops it when the service goes.
 */
class CacheRequest {
}
