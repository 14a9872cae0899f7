package com.miritix.alanjackson;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener on the main thread.
 * A file task with a callback hands the callback its tags instead, or runs its failure when the
 * file cannot be read. A cancelled task hands nothing on.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Track> {
    public interface Listener {
        void onTrackInfo(Track track);
    }

    protected final Listener listener;
    DialogCallback callback;
    Runnable failure;
    // A file task's tags, null until read
    protected TrackInfo info;

    protected TrackInfoTask(Listener listener) { this.listener = listener; }

    @Override
    protected void onPostExecute(Track track) {
        if (callback == null)
            listener.onTrackInfo(track);
        else if (info != null)
            callback.onResult(info);
        else
            failure.run();
    }
}
