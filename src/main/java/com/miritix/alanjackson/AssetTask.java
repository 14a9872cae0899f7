package com.miritix.alanjackson;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its open descriptor, and closes it.
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The asset cannot be read: info stays null and the failure runs
            e.printStackTrace();
        }
        try {
            retriever.release();
            files[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
