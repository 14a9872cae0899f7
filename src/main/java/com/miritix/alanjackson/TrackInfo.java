package com.miritix.alanjackson;

import android.media.MediaMetadataRetriever;

/**
 * A file track's tags, as the media retriever reads them. A missing tag is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Read the tags of the retriever's data source
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
