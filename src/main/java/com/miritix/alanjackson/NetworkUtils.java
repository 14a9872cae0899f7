package com.miritix.alanjackson;

/**
 * SKELETON.
 */
final class NetworkUtils {
    private NetworkUtils() { }

    static boolean canUseCache() { return true; }
    static boolean canDownload() { return true; }
    static boolean isConnectionAllowed() { return true; }
}
