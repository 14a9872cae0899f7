package com.miritix.alanjackson;

/**
 * SKELETON: a file track's tags.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
