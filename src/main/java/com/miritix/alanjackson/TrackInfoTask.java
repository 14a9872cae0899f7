package com.miritix.alanjackson;

import android.os.AsyncTask;

/**
 * SKELETON: fetches a track's info in the background.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Track> {
    public interface Listener {
        void onTrackInfo(Track track);
    }

    protected final Listener listener;

    protected TrackInfoTask(Listener listener) { this.listener = listener; }
}
