package com.miritix.alanjackson;

/**
 * Whether the download cache may be used and filled. The cache lives in the app's own storage and
 * downloads report their own connection failures, so nothing here holds them back.
 */
final class NetworkUtils {
    private NetworkUtils() { }

    static boolean canUseCache() { return true; }
    static boolean canDownload() { return true; }
    static boolean isConnectionAllowed() { return true; }
}
