package com.miritix.alanjackson;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL.
 */
public class RemoteTask extends TrackInfoTask<String> {
    public RemoteTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file cannot be fetched: info stays null and the failure runs
            e.printStackTrace();
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
