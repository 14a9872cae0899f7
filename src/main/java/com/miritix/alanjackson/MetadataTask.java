package com.miritix.alanjackson;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, 7.html beside the stream URL. Its body is one line
 * of seven fields, comma separated: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title (which may hold commas). A page that cannot
 * be read (error -1) or holds no such line (error -3) gives null, and is told to the track listener.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public interface TrackListener {
        void onTrackLoaded(Track track);

        void onError(String url, int errorType);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    TrackListener trackListener;

    public MetadataTask(Listener listener) { super(listener); }

    @Override
    protected Track doInBackground(String... urls) {
        String page;
        try {
            URLConnection connection = new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server sends the page only to a browser; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            page = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
        } catch (IOException e) {
            trackListener.onError(urls[0], -1);
            return null;
        }

        Matcher body = BODY.matcher(page);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        try {
            if (fields.length == 7)
                return new Track(fields);
        } catch (NumberFormatException e) {
            // Garbled counts are told like a short page
        }
        trackListener.onError(urls[0], -3);
        return null;
    }
}
