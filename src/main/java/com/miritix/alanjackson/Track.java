package com.miritix.alanjackson;

/**
 * What a live stream's status page tells: listener counts, stream status, bitrate and the song
 * now playing.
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

    private Track() {
    }

    /**
     * Track from the seven fields of a status page, in its order: current listeners, stream
     * status, peak listeners, max listeners, unique listeners, bitrate and song title
     * @throws NumberFormatException if a count is not a number
     */
    Track(String[] fields) {
        currentListeners = Integer.parseInt(fields[0]);
        streamStatus = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        songTitle = fields[6];
    }

    /**
     * The one empty result: a stream with no metadata
     */
    public static Track empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }
}
