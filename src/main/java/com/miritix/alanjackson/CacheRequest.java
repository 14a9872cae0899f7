package com.miritix.alanjackson;

/**
 * SKELETON: a cache request waiting for the cache service.
 */
class CacheRequest {
}
