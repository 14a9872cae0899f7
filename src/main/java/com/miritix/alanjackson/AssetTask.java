package com.miritix.alanjackson;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: reads an asset track's tags.
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(AssetFileDescriptor... files) { return null; }
}
