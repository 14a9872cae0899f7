package com.miritix.alanjackson;

/**
 * SKELETON: reads a remote track's tags.
 */
public class RemoteTask extends TrackInfoTask<String> {
    public RemoteTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(String... urls) { return null; }
}
