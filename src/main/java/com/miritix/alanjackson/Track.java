package com.miritix.alanjackson;

/**
 * SKELETON: what a live stream's status page tells.
 */
public class Track {
    private static final Track EMPTY = new Track();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static Track empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }
}
