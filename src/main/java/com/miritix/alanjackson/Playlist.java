/*
 * Holds an ordered list of audio items with a current index, and moves through it under the repeat
 * and shuffle modes. The activity and the audio service share these lists, and verifyState
 * enforces that this happens on the main thread. PlaylistExpander builds a list from parallel
 * string arrays, fetching each feed entry and parsing it into its RSS episodes, and it can be
 * cancelled before or during that work. PlaylistFile turns a list into JSON, stores it in a
 * private app file and reads it back; load must come before read. currentIndex is -1 when no track
 * is current.
 */
package com.miritix.alanjackson;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, and the shuffle and repeat modes that decide
 * which track comes next. A playlist is built from the track arrays of a screen, and one with
 * podcast feeds among them is expanded: each feed becomes its episodes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { AUTOMATIC, MANUAL }

    /** MANUAL for a user's next or previous, AUTOMATIC when a track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One shared generator serves every shuffle.
     */
    private static final Random random = new Random();

    /** The same id means the same list, whatever its order or current track. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String version;
    /** Most tracks the list keeps; 0 keeps all. */
    public int maxTracks;
    /** Folder under assets/ that holds the list's asset tracks. */
    public String assetFolder;
    /** The arrays the list was built or expanded from. */
    public String[] trackFiles;
    public String[] trackTitles;
    public String[] trackDescriptions;
    public String[] trackTypes;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only kept in memory; PlaylistFile neither writes nor reads it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index into items. setCurrentIndex, shuffle, next and previous all keep
     * it that way.
     */
    private int currentIndex = -1;

    /**
     * True when any entry of the arrays is of a type that expands, such as a podcast feed.
     */
    static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter of the two arrays, so a type entry with no file entry is
        // never looked at.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.fromName(types[i]).isExpandable())
                return true;
        return false;
    }

    /**
     * The activity and the audio service share playlists; they may only be changed on the main
     * thread.
     */
    static void verifyState() {
        // Called by the sharers before they change a list; it throws on any other thread because
        // Playlist has no locking.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are shared on the main thread only");
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /**
     * An index out of range, including -1, gives null instead of throwing.
     */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * An out-of-range index is stored as -1; with 3 items, 5 becomes -1.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Compares by identity, not by equals, so only the very object stored in the list is found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    /**
     * Matches by string equality of the URI; items with a null URI are skipped, and the first
     * match wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    public boolean isSameList(Playlist other) {
        // Two lists whose ids are both null are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order and the same current track. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        // Order is compared with AudioItem.areSame, and current position with a plain index
        // comparison.
        return isSameList(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    public boolean hasSameOrder(Playlist other) {
        // Lists of different length differ at once, so the loop below never reads past the shorter
        // one.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays the current one.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // The current item is found again by identity after the shuffle; with no current item the
        // index stays -1.
        currentIndex = current != null ? indexOf(current) : -1;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none.
     * A track that ended is played again when one track repeats; past the last track the list
     * starts over unless repeat is off.
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty())
            return -1;
        // Only an automatic advance repeats the track; a manual next still moves on under
        // ONE_TRACK.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // With no current track, currentIndex -1 moves to 0.
        if (currentIndex + 1 < items.size())
            return ++currentIndex;
        // With repeat OFF the index stays on the last track and -1 is returned; with 3 items at
        // index 2, next gives -1 and the current index remains 2.
        if (repeatMode == RepeatMode.OFF)
            return -1;
        // Any other repeat mode wraps: with 3 items at index 2, ONE_TRACK on a manual advance or
        // ALL_TRACKS both give 0.
        return currentIndex = 0;
    }

    /**
     * Moves to the track before the current one and returns its index, or -1 when there is none.
     * Before the first track the list goes on from the last unless repeat is off.
     */
    public int previous() {
        if (items.isEmpty())
            return -1;
        if (currentIndex > 0)
            return --currentIndex;
        // With repeat OFF, a list at index 0 or -1 is set to 0 and -1 is returned, so a later next
        // starts from the second track.
        if (repeatMode == RepeatMode.OFF) {
            currentIndex = 0;
            return -1;
        }
        // With repeat on, a list at index 0 wraps to the last: with 4 items it returns 3.
        return currentIndex = items.size() - 1;
    }

    private void add(AudioItem item) {
        // Items past the cap are dropped without notice: with maxTracks 2, adding three tracks
        // keeps the first two.
        if (maxTracks <= 0 || items.size() < maxTracks)
            items.add(item);
    }

    /**
     * Builds a playlist from track arrays, expanding the entries that are feeds.
     */
    static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String author;
        public String version;
        public int maxTracks;
        /** The list's id and asset folder, e.g. "Audio540941/playlist_0". */
        public String cacheFileBase;
        public SortMode sortMode = SortMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String[] trackFiles;
        public String[] trackTitles;
        public String[] trackDescriptions;
        public String[] trackTypes;

        private enum State { PENDING, ACTIVE, DONE, CANCELLED }
        /**
         * The state moves from PENDING to ACTIVE to DONE, or to CANCELLED at any time. It is
         * volatile because cancel may be called from another thread while expand runs.
         */
        private volatile State state = State.PENDING;
        private Playlist result;

        PlaylistExpander(Context context) {
            // Only the title is set here. id and cacheFileBase stay null until assigned, so
            // newPlaylist then gives the list a null id.
            this.title = context.getString(R.string.Audio540941_activity_title);
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            // The id doubles as the asset folder of the built list.
            this.cacheFileBase = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                       int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            trackFiles = resources.getStringArray(filesResId);
            trackTitles = resources.getStringArray(titlesResId);
            trackDescriptions = resources.getStringArray(descriptionsResId);
            trackTypes = resources.getStringArray(typesResId);
            return this;
        }

        /**
         * Reads the arrays into tracks, fetching each feed among them; a feed that can't be
         * fetched is left out.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the expansion stands.
            synchronized (this) {
                // The check and the move to ACTIVE happen under the same lock as cancel, so a
                // cancel either wins here or is seen by the loop below.
                if (state == State.CANCELLED)
                    return this;
                state = State.ACTIVE;
            }
            // The arrays are stored before newPlaylist runs, because newPlaylist copies them into
            // the list.
            trackFiles = files;
            trackTitles = titles;
            trackDescriptions = descriptions;
            trackTypes = types;
            Playlist playlist = newPlaylist();
            // The state is checked before each entry, so a cancel during expansion stops before
            // the next entry or feed fetch.
            for (int i = 0; i < files.length && state == State.ACTIVE; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                if (!type.isExpandable()) {
                    playlist.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                // A feed's episodes bring their own titles and descriptions. A failed feed is
                // printed and skipped, so the list simply lacks its episodes.
                try {
                    for (AudioItem item : readFeed(files[i]))
                        playlist.add(item);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
            // A cancel that came during the loop leaves result null, and the state stays
            // CANCELLED.
            if (state == State.ACTIVE) {
                result = playlist;
                state = State.DONE;
            }
            return this;
        }

        /**
         * The expanded list, or a list of the arrays' tracks when nothing was expanded; null
         * after a cancel.
         */
        Playlist build() {
            // After a completed expansion this gives that list, even if cancel came later; a
            // cancel before completion gives null.
            if (result != null || state == State.CANCELLED)
                return result;
            // Without an expansion only the arrays' plain tracks go in, and feed entries are left
            // out.
            Playlist playlist = newPlaylist();
            if (trackFiles != null)
                for (int i = 0; i < trackFiles.length; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, i));
                    if (!type.isExpandable())
                        playlist.add(new AudioItem(trackFiles[i], entry(trackTitles, i), entry(trackDescriptions, i), type));
                }
            return playlist;
        }

        boolean isActive() { return state == State.ACTIVE; }

        boolean isPending() { return state == State.PENDING; }

        boolean isCancelled() { return state == State.CANCELLED; }

        /**
         * Synchronized so that it cannot slip between the check and the move to ACTIVE in expand.
         */
        synchronized void cancel() { state = State.CANCELLED; }

        private Playlist newPlaylist() {
            Playlist playlist = new Playlist();
            // A list with no id takes the asset folder name as its id.
            playlist.id = id != null ? id : cacheFileBase;
            playlist.assetFolder = cacheFileBase;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.maxTracks = maxTracks;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackFiles = trackFiles;
            playlist.trackTitles = trackTitles;
            playlist.trackDescriptions = trackDescriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        private static String entry(String[] array, int index) {
            // A missing array or a short one gives an empty string instead of failing; a titles
            // array of 2 gives "" for entry 2.
            return array != null && index < array.length ? array[index] : "";
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each limit is 15 seconds, so a stalled feed server fails this entry instead of
            // holding up the whole expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 becomes an IOException, which expand catches so the
                // feed is skipped.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } finally {
                // The connection is closed whether parsing succeeds or throws.
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a track with the item's
         * title and description.
         */
        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the bytes.
            parser.setInput(in, null);
            List<AudioItem> tracks = new ArrayList<>();
            String itemTitle = null, itemDescription = null, enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text and other non-tag events, so those never match the
                // names below.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Each item starts empty, so one episode's title, description or enclosure
                        // never carries into the next.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (inItem && "title".equals(name))
                        itemTitle = parser.nextText().trim();
                    else if (inItem && "description".equals(name))
                        itemDescription = parser.nextText().trim();
                    else if (inItem && "enclosure".equals(name))
                        enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Channel-level title and description tags fall outside an item and are
                    // ignored by the inItem checks.
                    inItem = false;
                    // An item with no enclosure URL, or an empty one, makes no track. An item
                    // titled " Ep 1 " with enclosure url "a.mp3" becomes a FILE track "a.mp3"
                    // titled "Ep 1", with description "".
                    if (enclosure != null && enclosure.length() > 0)
                        tracks.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                            itemDescription != null ? itemDescription : "", AudioItem.Type.FILE));
                }
            }
            return tracks;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's private files.
     */
    static class PlaylistFile {
        enum State { IDLE, LOADING, SAVING, STOPPING, DONE, FAILED }

        /**
         * Volatile so that another thread can see LOADING or SAVING, or set the state to STOPPING
         * while a load is running.
         */
        volatile State state = State.IDLE;
        /** When the file was last written, in milliseconds since the epoch. */
        long lastModified;

        private Playlist playlist;
        private String json;

        PlaylistFile() { }

        PlaylistFile(Playlist playlist) { this.playlist = playlist; }

        boolean isLoading() { return state == State.LOADING; }

        boolean isSaving() { return state == State.SAVING; }

        boolean isCancelled() { return state == State.STOPPING; }

        boolean isFailed() { return state == State.FAILED; }

        /**
         * Reads the file and its time; read() then makes the playlist of it.
         */
        void load(Context context, String filename) throws IOException {
            // A missing or non-regular file leaves the state FAILED and json unchanged.
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // The time is taken before the read, so a change made during the read is not reflected
            // in it.
            lastModified = file.lastModified();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // If another thread changed the state during the read, for example to STOPPING, the
            // text is dropped and that state is left as it is.
            if (state == State.LOADING) {
                json = text;
                state = State.DONE;
            }
        }

        Playlist read(Context context) throws IOException {
            // read needs a successful load first; it does not check the state, only whether text
            // was kept.
            if (json == null)
                throw new IOException("No playlist loaded");
            try {
                return fromJson(new JSONObject(json));
            } catch (JSONException e) {
                // Malformed JSON or a missing required key sets FAILED before the exception goes
                // to the caller.
                state = State.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // FileOutputStream truncates the file, so each save replaces the whole list. The list
            // written is the one passed to the constructor.
            try (OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8)) {
                out.write(toJson(playlist).toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist can't be written", e);
            }
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json drops a key whose value is null, so null fields such as a missing author or
            // null track arrays are simply absent from the file.
            JSONObject json = new JSONObject()
                .put("id", playlist.id)
                .put("title", playlist.title)
                .put("description", playlist.description)
                .put("author", playlist.author)
                .put("version", playlist.version)
                .put("maxTracks", playlist.maxTracks)
                .put("assetFolder", playlist.assetFolder)
                .put("repeatMode", playlist.repeatMode.name())
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("currentIndex", playlist.currentIndex)
                .put("trackFiles", toJson(playlist.trackFiles))
                .put("trackTitles", toJson(playlist.trackTitles))
                .put("trackDescriptions", toJson(playlist.trackDescriptions))
                .put("trackTypes", toJson(playlist.trackTypes));
            // Items are written in list order, so currentIndex still points to the same item after
            // a round trip.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
                items.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("artist", item.artist)
                    .put("album", item.album)
                    .put("year", item.year)
                    .put("type", item.type.name()));
            return json.put("items", items);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // The null default turns an absent key back into null, matching how toJson left null
            // fields out.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            // Absent means 0, which keeps all tracks.
            playlist.maxTracks = json.optInt("maxTracks");
            playlist.assetFolder = json.optString("assetFolder", null);
            // repeatMode, shuffleMode and items must be present, and the mode names must match the
            // enum constants.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.trackFiles = fromJson(json.optJSONArray("trackFiles"));
            playlist.trackTitles = fromJson(json.optJSONArray("trackTitles"));
            playlist.trackDescriptions = fromJson(json.optJSONArray("trackDescriptions"));
            playlist.trackTypes = fromJson(json.optJSONArray("trackTypes"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // uri and type are required for each item, but title, description, artist, album
                // and year default to "". An artist saved as null therefore reads back as "".
                AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"),
                    item.optString("description"), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist");
                audioItem.album = item.optString("album");
                audioItem.year = item.optString("year");
                // Items go straight into the list and skip add, so a saved list is not trimmed to
                // maxTracks when it is read.
                playlist.items.add(audioItem);
            }
            // The index is set after the items are in place so that it can be checked against
            // them; a saved index past the end becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static JSONArray toJson(String[] strings) {
            // A null array stays null, so toJson's put leaves its key out.
            return strings != null ? new JSONArray(java.util.Arrays.asList(strings)) : null;
        }

        private static String[] fromJson(JSONArray array) throws JSONException {
            if (array == null)
                return null;
            // getString turns non-string entries into their text, so a number saved in an array
            // comes back as a string.
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.getString(i);
            return strings;
        }
    }
}
