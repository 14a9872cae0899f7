package com.miritix.alanjackson;

/**
 * Takes a file track's tags for the info dialog.
 */
public interface DialogCallback {
    void onResult(TrackInfo info);
}
