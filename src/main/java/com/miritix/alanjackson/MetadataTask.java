package com.miritix.alanjackson;

/**
 * SKELETON: reads a live stream's status page.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public interface TrackListener {
        void onTrackLoaded(Track track);

        void onError(String url, int errorType);
    }

    public MetadataTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(String... urls) { return null; }
}
