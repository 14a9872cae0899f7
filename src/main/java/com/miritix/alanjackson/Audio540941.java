package com.miritix.alanjackson;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the PlaylistAdapter's selection and
 * context-menu listener, so list rows and buttons lead into the same play and menu paths.
 */
public class Audio540941 extends AndromoActivity    implements    View.OnClickListener,
                                                                PlaylistAdapter.OnTrackSelectedListener,
                                                                PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    // Theme checks
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog (3) is
     * the one that starts a track-info fetch; the info dialog (2) only displays the stored
     * trackInfo fields.
     */
    final static int DIALOG_SHOW_TRACKINFO = 2;
    final static int DIALOG_SHOW_PROGRESS = 3;

    // Permission request codes, also used as ringtone request kinds
    private final static int TONE_TYPE_RINGTONE = 1;
    private final static int TONE_TYPE_NOTIFICATION = 2;
    private final static int TONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. At 50 it cannot be mistaken in
     * onActivityResult for the tone types 1 to 3, which serve as the request codes for the storage
     * permission.
     */
    private final static int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Preference keys under which setShuffleMode and setRepeatMode store the enum name;
     * loadShuffleMode and loadRepeatMode turn it back into a mode with valueOf.
     */
    private final static String MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_KEY = "REPEAT_MODE";
    /**
     * Playlist cache file named in every load, save and expand request to the playlist manager, so
     * all three work on one stored copy.
     */
    private final static String PLAYLIST_MANAGER_CACHE_FILE = "Audio540941_playlist.json";

    // Geometry
    private int toolbarColor;
    // Track info dialog scroll position
    int trackInfoScrollY;
    // Track info to restore on activity restart, restore, etc.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track that we're getting metadata for, if applicable
    AudioItem gettingTrackItem;
    // Track info task (AsyncTask)
    TrackInfoTask pendingTask;
    // Stream URL whose status page gave no metadata, to avoid asking again
    volatile String lastBad7HtmlUrl;

    // Status derived from services
    private String statusText;

    // Services and components
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheRequest pendingCacheRequest;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    // Service tracking
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop unbinds. Together with
     * serviceBound it keeps onStart from binding a second time while a connection is still on its
     * way.
     */
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection once the cache service is connected, and cleared on disconnect or in
     * onStop. onStart starts and binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share toolbar action. populateContextMenu and onContextItemSelected both check
     * them, so a hidden entry is also ignored if it arrives.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    // Play and pause
    private boolean autoPlayPending; // True if track should play when service ready
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when absent.
     * onServiceConnected or refreshList plays it once and sets it back to -1, whichever of them
     * first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Retaining instance for track info dialog, menus, etc.
    private boolean retainingInstance;

    // Playlist
    private Playlist playlist;

    /**
     * Whether the track resources include expandable tracks, which means the list comes from the
     * playlist manager. It survives recreation through the saved bundle and decides whether onStop
     * saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;

    // Receivers to respond to broadcasts from services
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // List
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to keep the list's first fully visible
     * row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    // Player controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by the set-text helpers. onStop nulls titleView and seekBar, so the views
     * of a stopped screen are found again on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A negative position is dropped. Any other tapped row goes straight to playTrack, which
     * starts playback only when the service is bound.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids 1, 2, 3, 4 and 6 select the action in onContextItemSelected, and the item id
     * carries the row position, so the handler can find the track with no other state. Nothing is
     * added for an invalid position.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            // A null item still gets the other entries under a generic header, but it gets no
            // track-info entry.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony, the same check
            // setRingtoneOrAlert repeats before it starts the service.
            if (showRingtoneItem && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio540941_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    // Handler for posting dialog changes
    private final Handler handler = new Handler();

    // Screen rotation
    private int displayRotation = -1;

    /**
     * The stored preference wins. loadRepeatMode returns null only when no preferences object is
     * available; in that case the playlist's mode is used, then the service's, and OFF last. When
     * the key was never written, the preference default also gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Resolved the same way as getRepeatMode: the stored shuffle preference comes first and
     * defaults to SEQUENTIAL when never written. The playlist, the service and then SEQUENTIAL are
     * used only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Toast
    private Toast toast = null;

    /**
     * Lower-cases the fixed type name and appends _event, giving audio_event.
     */
    private static String getEventName() { return "Audio".toLowerCase()+"_event"; }

    /**
     * Wires the views first, then restores track-info and menu state from the bundle, then either
     * builds the playlist directly or asks the playlist manager for it. Binding to the services
     * waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540941_activity_title);

        // The controls stub is replaced by the music_controls layout. NO_ID leaves the inflated
        // root with whatever id its layout gives it, instead of the stub's id. If inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change; the other buttons only need their click
        // listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize declares that adapter changes do not alter the view's own size, so the
        // many notifyDataSetChanged calls only rebind rows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved.
        if (appNameResId == -1)
            appNameResId = AppName.getId(this);

        // True when the saved state had the info dialog open or a fetch in progress. Either one
        // makes the playlist load below pass a maximum age of 0 instead of one day.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore track info dialog when view recreated, etc.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = this.showingTrackInfo;
            // Restores the stream URL that gave no metadata, so a recreated screen still skips
            // asking it again.
            this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending-fetch item is kept so that, when the managed progress dialog comes
            // back, onPrepareDialog can start the fetch again for it.
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                hasTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // The restored status goes back into the title view before any service state arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh menu item
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restoring these keeps the refresh menu item and its spinner consistent with an
            // expansion that may still be running.
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Track to play once the service is bound, or -1 when the launching intent asks for
            // none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Check playlist status to see whether load or expand should start
        if (!Audio540941_PlaylistManager.isLoading(this)) {
            // The playlist source is chosen here only while the manager is idle; while it is
            // loading, its broadcast delivers the list instead.
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                R.array.Audio540941_track_types,
                R.array.Audio540941_track_files);

            if (this.playlistExpandable) {
                // Playlist needs to be expanded
                this.needRefreshAction = true;
                // An expandable playlist is requested from the manager's cache with a maximum age
                // of one day (24 × 60 × 60 × 1000 = 86,400,000 ms); with track info pending, 0 is
                // passed instead. needRefreshAction keeps the refresh item in the menu.
                loadPlaylistIfStale(!showingTrackInfo && !hasTrackInfo ?
                    24 * 60 * 60 * 1000 :
                    0);
            }
            else {
                // Get shuffle/repeat before creating playlist, then
                // save mode(s) in playlist to make it persistent
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A plain playlist is built synchronously from the four resource arrays.
                // cacheFileBase is the same folder onPrepareDialog falls back to when opening
                // asset files. The resolved modes are copied in, so the new list starts with the
                // stored shuffle and repeat settings.
                expander.cacheFileBase = "Audio540941"+"/playlist_0";
                expander = expander.fromResources(
                    this,
                    R.array.Audio540941_track_files,
                    R.array.Audio540941_track_titles,
                    R.array.Audio540941_track_descriptions,
                    R.array.Audio540941_track_types);
                expander.sortMode = Playlist.SortMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();

                // With the list ready, refreshList creates the adapter. The service is not bound
                // yet in onCreate, so any auto-play waits for onServiceConnected.
                refreshList();
            }
        }
        else {
            // While the manager is loading, a fresh start works out the flag from the resources; a
            // recreated screen keeps the value restored from its bundle.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio540941_track_types,
                    R.array.Audio540941_track_files);

            // An expansion already in progress shows the refresh spinner, or marks it as pending
            // when the menu does not exist yet.
            if (Audio540941_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make keypad buttons control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad for content view
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // Passing -1 makes applyColors derive the accent color from the toolbar theme;
        // onToolbarSwatchReady may apply a palette color later.
        applyColors(-1);
    }

    /**
     * Show confirmation dialog with OK/Cancel buttons
     * @param message Text for confirmation dialog
     * @param clickListener Button handler
     * @param cancelListener Used when dialog cancelled
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells OK from Cancel by its which argument
        // (BUTTON_POSITIVE for OK). cancelListener handles a cancelled dialog, such as one closed
        // with back.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Store track info for the dialog
     */
    private void fillTrackInfo(AudioItem audioItem, Track metadata) {
        // With metadata, the title becomes the item title, a blank line, then the song title; for
        // example, Radio and Song A give Radio, an empty line, then Song A. An empty song title
        // leaves just the item title. The status text puts online state, listeners, peak, maximum
        // and bitrate on separate lines. Artist, album and year are reset to empty strings on
        // every call.
        String shoutcastText;
        if (metadata != null && metadata != Track.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title+lineSeparator+lineSeparator+metadata.getSongTitle() :
                audioItem.title;

            // Listener status
            shoutcastText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+
                lineSeparator+getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+
                lineSeparator+getString(R.string.metadata_peak_listeners, metadata.peakListeners)+
                lineSeparator+getString(R.string.metadata_max_listeners, metadata.maxListeners)+
                lineSeparator+getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The fetch is done: clear its task and item, so a later save or cancel does not treat it as
     * pending
     */
    void resetTrackInfo() {
        // Clearing both keeps onSaveInstanceState from saving the item, and keeps the progress
        // dialog's cancel listener from cancelling a task that has already finished.
        this.pendingTask = null;
        this.gettingTrackItem = null;
    }

    /**
     * New track info opens at the top of the dialog
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Forget the stream that gave no metadata, so it is asked again
     */
    void clearTrackInfoCache() {
        lastBad7HtmlUrl = null;
    }

    /**
     * Routine to show full track info dialog
     */
    void showTrackInfo(final AudioItem audioItem, final Track metadata) {
        // The pending task and item are cleared at once, before the posted work runs, so a state
        // save in between no longer records a fetch that has finished.
        this.pendingTask = null;
        this.gettingTrackItem = null;

        // The handler was created with the activity on its main thread, so the dialog switch runs
        // there even when this method is called from a task callback.
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close progress dialog before showing text dialog
                    removeDialog(DIALOG_SHOW_PROGRESS);

                    // The fields are filled before showDialog so that onPrepareDialog reads the
                    // new values, and the scroll offset goes back to the top for a new track.
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // info view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACKINFO);

                    hasNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * Routine to restore (or set) selected track name in player status view
     */
    private void setTrackTitle(String name) {
        this.statusText = name;

        if (this.titleView == null)
            this.titleView = (TextView)findViewById(R.id.track_title);

        if (this.titleView != null)
            this.titleView.setText(name);
    }

    /**
     * Routine to restore (or set) current time in player status view
     */
    private void setCurrentTime(String name) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);

        if (this.currentTimeView != null)
            this.currentTimeView.setText(name);
    }

    /**
     * Routine to show total time in seek bar controls
     */
    private void setTotalTime(String name) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(name);
    }

    /**
     * Check for mounted external storage
     * @return  true if media is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Routine to discern whether the device is a phone (has telephony) or
     * not (in particular, a WiFi-only tablet)
     * @return true if telephony exists or cannot be determined
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_SHOW_TRACKINFO:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancellation clear showingTrackInfo, so a later
                        // state save does not bring the dialog back.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;

        case DIALOG_SHOW_PROGRESS:
            // Indeterminate spinner shown while onPrepareDialog's task fetches metadata. The fetch
            // ends with showTrackInfo removing this dialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts the running task and forgets the item, so a later save
                    // no longer treats the fetch as pending. removeDialog makes the next request
                    // build the dialog again.
                    if (pendingTask != null) {
                        // Track info task is active; cancel it
                        pendingTask.cancel(true);
                        pendingTask = null;

                        gettingTrackItem = null;

                        removeDialog(DIALOG_SHOW_PROGRESS);
                    }
                }
            });

            break;

        default:
            // Other ids go to the superclass, which may create its own dialogs.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog call and when managed dialogs are restored. The info dialog
        // therefore always mirrors the trackInfo fields, and the progress dialog starts a new
        // fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACKINFO:
            {
                // The info view is filled only while the dialog is meant to be showing and its
                // view has been inflated.
                if (showingTrackInfo && this.trackInfoView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    TextView titleText = (TextView)(this.trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null)
                        titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each optional section (artist here, then album, year, status and
                    // description) shows its heading, rule and text only when the text is
                    // non-empty, and hides all three otherwise; absent views are skipped one by
                    // one. fillTrackInfo sets artist, album and year to empty strings, so those
                    // three sections stay hidden for any info it produced.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) (this.trackInfoView.findViewById(R.id.artist_text));
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistHeadingLine != null)
                            artistHeadingLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) (this.trackInfoView.findViewById(R.id.album_text));
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumHeadingLine != null)
                            albumHeadingLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =(TextView)(this.trackInfoView.findViewById(R.id.year_text));
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearHeadingLine != null)
                            yearHeadingLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // The status section holds the listener and bitrate lines, so it appears only
                    // when fillTrackInfo took its metadata branch.
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =(TextView)(this.trackInfoView.findViewById(R.id.shoutcast_text));
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null)
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =(TextView)(this.trackInfoView.findViewById(R.id.description_text));
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to last scroll position
                            final ScrollView scrollView = (ScrollView)(this.trackInfoView.findViewById(R.id.scrollview));
                            // The scroll is posted because the text has just been set and the
                            // ScrollView has not laid it out yet; a ScrollView clamps scrollTo to
                            // its content, so scrolling at once could stop short. The offset is
                            // restored only when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null)
                            descriptionHeadingLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_SHOW_PROGRESS:
            {
                // The item was put in gettingTrackItem by the context menu or restored from the
                // bundle. A null item means there is nothing to fetch.
                final AudioItem audioItem = this.gettingTrackItem;

                if (audioItem != null) {
                    // Live streams use a MetadataTask. Other tracks use an AssetTask for bundled
                    // files or a RemoteTask for URLs.
                    if (audioItem.type.isLiveStream()) {
                        // Live stream; check metadata unless this URL gave none before
                        if (hasNewHtml(audioItem.uri)) {
                            this.gettingTrackItem = audioItem;

                            MetadataTask trackInfoTask = new MetadataTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(Track metadata) {
                                    // A null result records the URL in lastBad7HtmlUrl, so the next
                                    // request for the same stream skips the network call.
                                    if (metadata == null) {
                                        lastBad7HtmlUrl = audioItem.uri;
                                        metadata = Track.empty();
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            trackInfoTask.trackListener = new Audio540941_MetadataListener(this, audioItem);
                            // Kept in pendingTask so that the progress dialog's cancel listener
                            // and onDestroy can cancel it.
                            this.pendingTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{audioItem.uri});
                            break;
                        }

                        // A URL already recorded as giving no metadata is not asked again; the
                        // dialog opens at once with Track.empty() as its metadata.
                        showTrackInfo(audioItem, Track.empty());
                        break;
                    }

                    this.gettingTrackItem = audioItem;
                    // The asset and remote fetches share this listener, which replaces a null
                    // result with Track.empty() before showing the dialog.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(Track metadata) {
                            showTrackInfo(audioItem, metadata != null ? metadata : Track.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTask assetTask = new AssetTask(listener);
                        assetTask.callback = new Audio540941_TrackInfoCallback(this, audioItem);
                        assetTask.failure = new Audio540941_TrackInfoFallback(this, audioItem);
                        this.pendingTask = assetTask;
                        try {
                            String fileName;
                            String uriString = audioItem.uri;
                            // A recreated screen restores this dialog before its list is back
                            // from the playlist manager; the list's assets are in its own folder.
                            String folder = playlist != null ? playlist.assetFolder : "Audio540941"+"/playlist_0";

                            // Example of the asset path: folder Audio540941/playlist_0 and uri
                            // a.mp3 give Audio540941/playlist_0/a.mp3. A null or empty folder
                            // leaves the uri as the whole path.
                            if (folder != null && !("").equals(folder))
                                fileName = folder +"/"+uriString;
                            else
                                fileName = uriString;

                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, for example when it is absent or stored compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared first, and the posted
                            // showTrackInfo replaces the progress dialog using Track.empty() as
                            // metadata.
                            this.pendingTask = null;
                            this.gettingTrackItem = null;

                            // Remove dialog as soon as possible (must be posted)
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, Track.empty());
                                    }
                                });
                        }
                        break;
                    }

                    // Remote track
                    RemoteTask remoteTask = new RemoteTask(listener);
                    // Remote tracks share the listener but use Audio540941_TrackInfoError as their
                    // failure handler, while assets use Audio540941_TrackInfoFallback.
                    remoteTask.callback = new Audio540941_TrackInfoCallback(this, audioItem);
                    remoteTask.failure = new Audio540941_TrackInfoError(this);
                    this.pendingTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                }
                else
                    // Remove dialog as soon as possible (must be posted)
                    if (this.handler != null)
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_SHOW_PROGRESS);
                            }
                        });

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Routine to display current shuffle mode in indicators control
     * @param mode One of SEQUENTIAL, SHUFFLE
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the plain shuffle icon and tints it with the inactive color. SHUFFLE
        // keeps the current icon and tints it with the accent color.
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;

            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorColor = inactiveColor;
                break;

            case SHUFFLE:
                indicatorColor = accentColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routine to set shuffle mode in playlists and preferences
     * @param mode One of SEQUENTIAL, SHUFFLE
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is reshuffled when shuffle is turned on, and the adapter is redrawn.
        // The service's list is reshuffled only when its order differs from the activity's. When
        // both are the same object, as after onServiceConnected adopts the service list, the first
        // shuffle has already reordered it, and the second is skipped as long as hasSameOrder
        // reports the orders equal.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = this.playlist != null ?
                    servicePlaylist.hasSameOrder(this.playlist) :
                    false;
                if (!playlistsMatch)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store mode in preferences
        SharedPreferences prefs = getPrefs();
        // commit writes the mode synchronously, so getShuffleMode reads the new value at once,
        // including in the next menu preparation.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show toast with mode when specified
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses its own repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * are told apart by the inactive versus accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;

            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = accentColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicatorColor = accentColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routine to set repeat mode in service, current playlist, and preferences
     * @param mode One of OFF, ONE_TRACK, ALL_TRACKS
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and the activity's playlist get the mode first, then the indicator and the
        // stored preference. A null message shows no toast, as happens for menu selections.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Store mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_KEY, mode.name());
                editor.commit();
            }
        }

        // Show toast with mode when specified
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Routine to show a Toast with the specified message
     */
    private void showToast(String message) {
        // One Toast is reused, so quick taps change its text instead of queueing a separate toast
        // per tap.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Colors for play/pause buttons, time texts, etc.
    private int accentColor = -536870913;
    // Color for repeat/shuffle indicators
    private int inactiveColor = -536870913;

    /**
     * A color of -1 means the accent is derived from the toolbar theme's contrast color; if the
     * theme attribute is 0, the previous accent is kept. The inactive color starts equal to the
     * accent and is dimmed from the theme color when a theme exists. Then the buttons and times
     * get the accent color, and the shuffle and repeat indicators get the inactive color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
                accentColor = color;
            }
        }
        else
            accentColor = color;

        inactiveColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Submit request to the playlist manager to expand playlist in the background
     */
    private void expandPlaylist() {
        // Starts the manager's expand action, with the track resource ids and the cache file
        // passed as extras. Before that, the manager's current playlist is set to a list holding
        // only the cache folder, sort order and resolved modes, so the manager receives the user's
        // modes along with the request.
        Intent showIntent = new Intent("com.miritix.alanjackson.Audio540941.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio540941_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheFileBase = "Audio540941"+"/playlist_0";
        expander.sortMode = Playlist.SortMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        Audio540941_PlaylistManager.setCurrentPlaylist(expander.build());

        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio540941_track_files);
        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio540941_track_titles);
        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio540941_track_descriptions);
        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio540941_track_types);
        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME",
            PLAYLIST_MANAGER_CACHE_FILE);
        // SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver
        // does not call savePlaylist itself.
        showIntent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(showIntent);

        // The refresh spinner stays visible until an EXPANDED or ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * After the write-settings screen, the stored ringtone request is retried when writing is now
     * allowed, and dropped otherwise. The check reads the current permission rather than
     * resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retry a request after returning from the write settings screen
        if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                    setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed when sharing is
        // turned off.
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Hide or show refresh action
        if (this.needRefreshAction) {
            // The refresh item is kept only when an expansion can happen. Holding its reference
            // lets showRefreshAction expand it as a spinner, and a spinner requested before the
            // menu existed is started here.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending)
                showRefreshAction();
        }
        else {
            // Without a refresh item, showRefreshAction falls back to setting
            // startProgressPending.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshMenuItem;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Checks the submenu entries that match the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and repeat checks the off entry unless the mode is ONE_TRACK
     * or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem check = submenu.findItem(checkId);
                if (check != null)
                    check.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem check = submenu.findItem(checkId);
                if (check != null)
                    check.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();

        switch (itemId) {

        // The shuffle items leave result false, so the superclass also receives them after the
        // mode is set.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items take effect only once a playlist exists; otherwise they fall through to
        // the superclass.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        // Stop is sent to the service's own class with its stop action. Without a bound service
        // the item is still reported as handled.
        case R.id.stop:
            if (this.audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            result = true;
            break;

        // The share text prefers the service's now-playing text; for example, Song A gives the
        // listening_to text for Song A, followed by a space and the URI when the item is
        // shareable. If the service has no track, the activity's current item is formatted
        // instead. If nothing is found, the app name fills the listening_to text.
        case R.id.share: {
            String text = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String audioName = this.audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (audioName != null && audioName.length() > 0 && !audioName.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, audioName);
                AudioItem audioItem = this.audioService.getCurrentItem();

                if (audioItem != null && audioItem.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppName.get(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            result = true;
            break;
        }

        case R.id.refresh: {
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the expanded list arrives.
            saveScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;
        }

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save the current state so it can be restored later
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate. The info dialog's scroll offset is taken
        // from the live view only while the dialog is showing; otherwise no offset is written, and
        // onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only during a fetch; onCreate treats its presence after a
        // restore as a fetch to resume.
        if (this.gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackItem);

        savedInstanceState.putString("LastBad7Html", this.lastBad7HtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * True when a spinner was requested before refreshMenuItem existed. onCreateOptionsMenu starts
     * it then, and the flag is saved across recreation.
     */
    private boolean startProgressPending;

    /**
     * Async task to bring cache item states in line with storage and player state
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean>
    {
        /**
         * Set by syncCache before execute; the task reads all its state through this reference.
         */
        Audio540941 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and both services
         * directly. It changes nothing unless both a playlist and the cache service are present.
         * The result is true when any cache item changed, which makes onPostExecute redraw the
         * list.
         */
        @Override
        protected Boolean doInBackground(Object... data) {
            boolean result = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // The network checks are read once per run: cacheUsable decides whether cached
                // files count, and downloadAllowed decides whether queued items may start.
                boolean cacheUsable = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row is treated as the current one.
                    boolean isPlaylistMatch = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uriString = audioItem.uri;
                        boolean isItem = audioItem.isSame(currentItem);

                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem mediaItem = activity.audioCacheService.getItem(uriString);

                            // A cached mark is kept only while the cache is usable and the file
                            // exists in the cache directory.
                            if (mediaItem.cached) {
                                // Unmark items whose file is gone
                                if (!(cacheUsable && activity.isCachedFileValid(mediaItem.fileName))) {
                                    activity.audioCacheService.setCached(uriString, false);
                                    result = true;
                                }
                            } else if (mediaItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheUsable && activity.isCachedFileValid(mediaItem.fileName))
                                    activity.audioCacheService.setCached(uriString, true);
                                else
                                    activity.audioCacheService.setStatus(uriString, CacheItem.Status.NONE);
                                result = true;
                            }

                            CacheItem.Status status = mediaItem.status;
                            // Queued items start downloading when the network allows it, but only
                            // downloadable items that are not live streams. A row still marked as
                            // playing or streaming while the service plays another list or another
                            // item is set to STOPPED.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                // Start downloading a queued item
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.downloadItem(audioItem.uri);
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isPlaylistMatch || !isItem)) {
                                // Item is no longer being played
                                activity.audioCacheService.setStatus(uriString, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused, and unchanged in any other
                        // state.
                        if (isPlaylistMatch && isItem) {
                            // Reflect the player state for the current item
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ?
                                    CacheItem.Status.STREAMING :
                                    CacheItem.Status.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uriString, status);
                            result = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playing states are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uriString = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uriString)) {
                            CacheItem mediaItem = activity.audioCacheService.getItem(uriString);
                            if (mediaItem.cached) {
                                if (cacheUsable && activity.isCachedFileValid(mediaItem.fileName))
                                    continue;
                                activity.audioCacheService.setCached(uriString, false);
                            } else {
                                if (mediaItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (cacheUsable && activity.isCachedFileValid(mediaItem.fileName))
                                    activity.audioCacheService.setCached(uriString, true);
                                else
                                    activity.audioCacheService.setStatus(uriString, CacheItem.Status.NONE);
                            }
                            // Reached only after an item's cache mark or status was changed,
                            // because the continue statements skip all other cases.
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task redraws nothing.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int clickId = view.getId();

        switch (clickId) {
        case R.id.play:
            if (audioService != null) {
                // Play hands the activity's list to the service, resets its error count, and asks
                // it to play the current index, or 0 when there is no playlist. PLAYER_TYPE 0 is
                // also the value sent by onStart and by the download-then-play action.
                audioService.setPlaylist(this.playlist);
                audioService.errorCount = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.miritix.alanjackson.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;

        case R.id.pause:
            if (this.audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;

        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;

        case R.id.prev:
            // While the service plays this list, the service moves to the previous track itself.
            // Otherwise only the activity's current index moves and the list redraws, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (this.playlist != null) {
                    // Advancing uses AdvanceType.MANUAL, and affects only the activity's list.
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        case R.id.indicator_shuffle:
            // The toggle reads the resolved mode, so it flips whatever the preference holds; the
            // toast names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;

        case R.id.indicator_repeat:
            // Each tap cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            return;

        default:
            return;
        }
    }

    /**
     * Requires a bound service, a playlist, and isSameList matching the service's current list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Registered in onStart and removed in onStop. Broadcasts arriving while the service plays
     * another list are ignored entirely, so they leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.miritix.alanjackson.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.miritix.alanjackson.extra.STATE");
                intent.getIntExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.State constant, because valueOf throws
                // on any other string or on null.
                switch (AudioService.State.valueOf(playerState))
                {
                // Preparing shows the pause button, resets progress to 0:00 and stops the paused
                // blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the seek bar and clears the title, unless the title already shows
                // the no_track text.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);

                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // updateSeekBar reads the duration and position and restarts the one-second
                    // updater while playing.
                    updateSeekBar();
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    // Paused makes the current-time display blink.
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows and resyncs cache states, because the
                // current row's status follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            }
            else if ("com.miritix.alanjackson.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    // Seek positions arrive in the same units as the seek bar's maximum, which
                    // updateSeekBar takes from getDuration.
                    int position = intent.getIntExtra("com.miritix.alanjackson.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.miritix.alanjackson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track; for example, a late Song A arriving after
                // a stop leaves the title empty instead of showing Song A.
                String playlistText = intent.getStringExtra("com.miritix.alanjackson.extra.NOW_PLAYING_TEXT");
                if (playlistText != null && playlistText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        playlistText = "";
                }
                else {
                    playlistText = getString(R.string.no_track);
                }

                setTrackTitle(playlistText);
            }
            else if (!"com.miritix.alanjackson.broadcast.TRACK_CHANGED".equals(action)
                && "com.miritix.alanjackson.broadcast.ERROR".equals(action)) {
                // Only ERROR is acted on, since a TRACK_CHANGED broadcast fails the first test.
                // Any error text replaces the title.
                String msg = intent.getStringExtra("com.miritix.alanjackson.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Shows a long toast for success or for failure reported by SetRingtoneService.
            if ("com.miritix.alanjackson.SetRingtoneService.RINGTONE_SET".equals(action))
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
            else if ("com.miritix.alanjackson.SetRingtoneService.ERROR".equals(action))
                Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows are redrawn, and a loaded cache is checked against storage and player state.
            if ("com.miritix.alanjackson.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                syncCache();
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Start the task that brings cache item states in line with storage and player state
     */
    private void syncCache() {
        // An AsyncTask can run only once, so each sync creates a new task. cancel(true) on the old
        // task lets its loop stop at the next isCancelled check and skips its redraw.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handle responses from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is worked out before the list is replaced, so it compares against
                // the old list. It is true when the service is bound and either has no list or
                // holds the same list as the old one. For example, a service playing another
                // playlist gives false, and the second hand-over below is skipped.
                boolean syncService = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(Audio540941.this.playlist));
                // The modes are read before the swap and copied onto the new list, so a reload
                // keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio540941_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio540941.this.playlist = playlist;
                    Audio540941.this.playlist.repeatMode = repeatMode;
                    Audio540941.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio540941.this.playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is written back through the manager's save action.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(Audio540941.this.playlist);
                        audioService.errorCount = 0;
                    }

                    // The seek bar and blink state are refreshed for the new list, because
                    // isPlayingThisPlaylist may now give a different answer.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no usable cached copy, the list is expanded from the resources instead.
            if ("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as for a loaded list, but without the save. The refresh spinner is hidden
            // even when no list was delivered.
            if ("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(Audio540941.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio540941_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio540941.this.playlist = playlist;
                    Audio540941.this.playlist.repeatMode = repeatMode;
                    Audio540941.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio540941.this.playlist);

                    refreshList();

                    updateModeIndicators();

                    if (syncService) {
                        audioService.setPlaylist(Audio540941.this.playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
                return;
            }
            // Only ERROR is acted on, since PLAYLIST_SAVED fails the first test. The status extra
            // must name a PlaylistStatus constant, and only ERROR_EXPANDING hides the spinner.
            if (!"com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.miritix.alanjackson.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hand the loaded playlist to the service, keeping the service's current track
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Gives the service the new list while keeping its playing track. If the service list
        // differs from the activity's but isSameList holds, the track index is reconciled; if it
        // is a different list, the method returns and the service keeps its own. The player state
        // is copied onto the new list.
        if (audioService != null && playlist != null) {
            Playlist servicePlayList = audioService.getPlaylist();
            if (servicePlayList != null) {
                Playlist.verifyState();
                if (!servicePlayList.matches(this.playlist)) {
                    if (!servicePlayList.isSameList(playlist))
                        return;

                    // Example: the service is at index 3, but expansion shifted rows so that the
                    // new list's item 3 is another track. The playing item is then found at 5 by
                    // indexOf or indexOfUri, and 5 becomes the current index. When neither finds
                    // it, the index stays as the list had it.
                    int currentTrack = servicePlayList.getCurrentIndex();
                    // The service's index is trusted only when the new list holds the item the
                    // service is actually playing at that index. Otherwise that item is looked up
                    // in the new list, first as an item and then by URI. It stays -1 when it
                    // cannot be found.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(playlist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the item the service is playing in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1)
                                currentTrack = playlist.indexOfUri(item.uri);
                        } else
                            currentTrack = -1;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // The new list records the service's state, which saveScrollPosition later stores
                // together with the current index.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds the listening_to text from a title, followed by any of artist, album and year in
     * parentheses; for example, Song, A and 1999 give Song (A, 1999). A space and the URI are
     * added when the item is shareable. Without a title the URI alone is used, and with neither
     * the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playlistText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                playlistText = item.title;

                // Build string with artist, album, etc.
                String artist = item.artist;
                String album = item.album;
                String albumYear = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = albumYear != null && albumYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    playlistText += " (";

                    if (haveArtist) {
                        playlistText += artist;
                        if (haveAlbum)
                            playlistText += ", "+album;
                        if (haveYear)
                            playlistText += ", " + albumYear;
                    }
                    else if (haveAlbum) {
                        playlistText += album;
                        if (haveYear)
                            playlistText += ", "+albumYear;
                    }
                    else if (haveYear) {
                        playlistText += albumYear;
                    }

                    playlistText += ")";
                }

                if (item.isShareable()) {
                    if (playlistText.length() > 0)
                        playlistText += " ";
                    playlistText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                playlistText = item.uri;
        }

        return getString(R.string.listening_to, playlistText);
    }

    /**
     * -1 means the id is not resolved yet; onCreate looks it up once, and the share fallbacks use
     * it.
     */
    int appNameResId = -1;

    /**
     * Whether the options menu keeps the refresh item; saved to and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be up. showTrackInfo sets it, the dialog's buttons
     * clear it, and it is saved and restored with the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Binds the audio service at most once per start, starts and binds the cache service,
     * registers the four receivers, then shows the seek-bar state. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent i = new Intent("com.miritix.alanjackson.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives this screen's stop until
        // its downloads end.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.miritix.alanjackson.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so every start is paired with a stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.alanjackson.broadcast.STATE_CHANGED");

            filter.addAction("com.miritix.alanjackson.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.alanjackson.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.alanjackson.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.alanjackson.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.alanjackson.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.miritix.alanjackson.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.alanjackson.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.miritix.alanjackson.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects, this shows the disabled no-track state; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Routines to read shuffle and repeat mode preferences
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Null only when no preferences object is returned. Otherwise it is the stored name, or
        // SEQUENTIAL when never written. valueOf throws if the stored string is not a ShuffleMode
        // name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return (shuffleMode);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Same as loadShuffleMode, with OFF as the default.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_KEY, Playlist.RepeatMode.OFF.name()));

        return (repeatMode);
    }

    /**
     * The modes live in this named private file, separate from the activity's own getPreferences
     * file that holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.miritix.alanjackson.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * List scroll position preservation
     */
    private void restoreScrollPosition()
    {
        // Restores the first visible row saved by saveScrollPosition, or row 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (this.layoutManager != null) {
            // -1 is returned when no row is fully visible, as with an empty list, and is stored as
            // 0. When a playlist exists, the player state and current index are stored along with
            // it.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        // Save current player state
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * An expandable list is saved unless the manager is already saving. The cache sync is
     * cancelled, both connections are released, the receivers are unregistered, and the spinner is
     * collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio540941_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Remove references to views
        this.titleView = null;
        // The views are released here and looked up again on next use.
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so returning to the screen or reloading the
        // list lands on the same row.
        saveScrollPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled and its item forgotten before the activity goes away.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The content color goes to
     * applyColors, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(contentColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only with the material theme.
        return (Audio540941.themeChecker.isTheme(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A restarted screen with an expandable list reloads it: EXPANDED status expands again, SAVED
     * loads the cache with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio540941_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) // Check age of cache, expand if needed
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Submit request to the playlist manager to load the playlist from private storage in background
     */
    private void loadPlaylistIfStale(long maxCacheAge) {
        // Starts the manager's load action with the cache file and the maximum age in
        // milliseconds. The answer comes back as one of the broadcasts that
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.miritix.alanjackson.Audio540941.PlaylistManager.action.LOAD", null, this,
            Audio540941_PlaylistManager.class);
        intent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_CACHE_FILE);
        intent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);

        startService(intent);
    }

    /**
     * Connection to the audio service that plays music for the playlist
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service, and each step below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar(); // Update UI fields for current service state

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // When the service already holds the same list, the activity adopts the service's
            // object, so both share the current index and order. When the service's list is empty
            // or null, the service gets the activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlayList = audioService.getPlaylist();
                if (servicePlayList != null && servicePlayList.size() != 0) {
                    if (playlist.isSameList(servicePlayList)) {
                        playlist = servicePlayList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlayList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Play if UI has been directed to
                if (autoPlayTrack >= 0) {
                    // A pending auto-play track wins over a plain auto-play request, and either
                    // one is played once and then cleared.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators and cache states are refreshed now that the service's modes and
            // player state can be read.
            updateModeIndicators();
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service)
        {
            // The cache service is given its shared cache file name, then the per-screen file
            // Audio540941_cache.dat is merged into it and deleted, all before the first sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheName("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540941_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            pendingCacheRequest = null;
        }
    };

    /**
     * Stop blinking time display (call when track starts playing or player is stopped)
     */
    private void stopBlinking()
    {
        // Stopping leaves the time visible, whatever phase the blink was in.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking time display (while paused)
     */
    private void startBlinking()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Flipped on each blink tick after the view has been set from the old value, so the visibility
     * alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Timer task to update current time blinker
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Periodic update of seek bar and current time while playing
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // While the service is playing, this reposts itself on the seek bar every 1000 ms, and
            // it stops once playback stops or the view is gone. A position of -1 shows 0:00.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio540941.this.seekBarUpdater, 1000L);
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Before VERSION_CODES.M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * The ringtone request waiting for a permission answer: its tone type and row, each -1 when
     * there is none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Stores the request, then asks the user. OK opens the write-settings screen for this package,
     * and onActivityResult resumes the request; Cancel or back drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Switch to 'can write settings' screen in Android settings
                        // and process the request later in onActivityResult
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.alanjackson"));
                        startActivityForResult(intent,
                            REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Routine to set selected track as ringtone, alarm, or notification sound
     * @param requestCode One of TONE_TYPE_RINGTONE, TONE_TYPE_NOTIFICATION, TONE_TYPE_ALARM
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Requires storage permission first. Without it, the request is stored and the permission
        // is asked for, with a rationale dialog when the platform suggests one. The tone type is
        // used as the permission request code, so onRequestPermissionsResult knows which sound to
        // set. With permission, the sound is set at once and the stored request cleared.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        boolean permissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED);

        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio540941.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Process request directly from existing permission
        switch (requestCode) {
        case TONE_TYPE_RINGTONE:
            setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case TONE_TYPE_NOTIFICATION:
            setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case TONE_TYPE_ALARM:
            setRingtoneOrAlert(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Nullify request so it will not be processed again
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The request code is the tone type, and the row comes from the stored field; only a first
     * result of PERMISSION_GRANTED sets the sound. Unknown codes go to the superclass, and the
     * stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case TONE_TYPE_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrAlert(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case TONE_TYPE_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrAlert(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case TONE_TYPE_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrAlert(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The checks run in order, and each failure shows a toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and, for ringtones, a phone. Only after
     * all of them is SetRingtoneService started with the item, the asset folder and the type.
     */
    private void setRingtoneOrAlert(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.miritix.alanjackson.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.miritix.alanjackson.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        setRingtoneIntent.putExtra("com.miritix.alanjackson.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Ask the playlist manager to save the playlist
     */
    private void savePlaylist() {
        // The list is handed to the manager through its static current playlist before the save
        // action starts.
        Intent intent = new Intent("com.miritix.alanjackson.Audio540941.PlaylistManager.action.SAVE", null, this,
            Audio540941_PlaylistManager.class);
        intent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_CACHE_FILE);
        Audio540941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Routine to refresh main playlist in list view
     */
    private void refreshList() {
        // Creates the adapter on first use and swaps the list in on later calls, then returns to
        // the saved scroll row. With a service bound, it plays the auto-play track, or row 0 for a
        // pending auto-play, but only while the service is stopped or is paused on another list,
        // so a playing service is not interrupted.
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, this.playlist, R.layout.audio_list_row_audio540941));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(this.playlist);
        }

        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean serviceAndPlaylistMatch = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceAndPlaylistMatch)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play, nothing more happens here and the flag is left as
                // it is.
                if (!this.autoPlayPending) return;

                boolean serviceAndPlaylistMatch = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceAndPlaylistMatch)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play the selected track through the audio service
     */
    private void playTrack(int trackIndex) {
        // The index is set on the activity's list first, then the row is read through the adapter.
        // Nothing plays without both an item and a bound service; otherwise the service gets this
        // list and a play intent for the row.
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.miritix.alanjackson.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // titleView is dropped so the next title update looks up the view again.
            titleView = null;
            // If the service is not bound yet, it is bound with the play intent and
            // onServiceConnected refreshes the controls; otherwise the seek bar is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Handle items in the per-track context menu
     * @return true if item has been processed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in populateContextMenu. Group ids 1 to 4 and 6 come
        // from there, while 11 to 19 cover playback and cache actions. Unknown groups and an id of
        // -1 go to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(trackIndex);

                if (trackItem != null) {
                    this.gettingTrackItem = trackItem;
                    showDialog(DIALOG_SHOW_PROGRESS);
                }
            }
            return true;
        }

        boolean logPlayEvent = false;

        // Ringtone, notification and alarm go straight to the permission flow when system settings
        // are writable; otherwise they ask for write-settings access first.
        switch (groupId) {
        case 1:
            if (showRingtoneItem) {
                if (canWriteSettings())
                    setRingtoneWithPermission(TONE_TYPE_RINGTONE, trackIndex);
                else
                    requestWriteSettingsPermission(TONE_TYPE_RINGTONE, trackIndex);
            }
            break;

        case 2:
            if (showNotificationItem) {
                if (canWriteSettings())
                    setRingtoneWithPermission(TONE_TYPE_NOTIFICATION, trackIndex);
                else
                    requestWriteSettingsPermission(TONE_TYPE_NOTIFICATION, trackIndex);
            }
            break;

        case 3:
            if (showAlarmItem) {
                if (canWriteSettings())
                    setRingtoneWithPermission(TONE_TYPE_ALARM, trackIndex);
                else
                    requestWriteSettingsPermission(TONE_TYPE_ALARM, trackIndex);
            }
            break;

        case 4:
            if (showShareItem) {
                // Share builds the same listening_to text as the toolbar share, but for the chosen
                // row.
                Intent shareIntent = null;

                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        String text = buildNowPlayingText(trackItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to,
                                AppName.get(this, appNameResId));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads the track and plays it when done. The PendingIntent plays this row through the
        // audio service and carries the playlist id, the manager's prefs name, the title and an
        // intent that reloads the playlist from the cache file. IdGenerator.next gives each
        // PendingIntent its own request code, so it is not merged with earlier ones.
        case 11: {
            // Download this item if necessary, then start playing it
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(trackIndex);

                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    int autoPlayRequestCode = IdGenerator.next();

                    Playlist loadedList = this.playlist;
                    String title = trackItem.title;

                    Intent playIntent = new Intent("com.miritix.alanjackson.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.miritix.alanjackson.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", 0);

                    if (loadedList != null)
                        playIntent.putExtra("com.miritix.alanjackson.extra.PLAYLIST_ID", loadedList.id);
                    playIntent.putExtra("com.miritix.alanjackson.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio540941_PlaylistManager.getPrefsName());

                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.miritix.alanjackson.extra.TITLE", title);

                    Intent loadPlaylistIntent = Audio540941_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_CACHE_FILE);
                    playIntent.putExtra("com.miritix.alanjackson.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        autoPlayRequestCode, playIntent, 0);

                    if (autoPlayIntent != null) {
                        if (this.audioCacheService != null) {
                            // Goes through the bound cache service directly, or otherwise through
                            // a DOWNLOAD intent carrying the same auto-play intent.
                            this.audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.miritix.alanjackson.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.alanjackson.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.miritix.alanjackson.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.miritix.alanjackson.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(downloadIntent);
                        }
                        logPlayEvent = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        // A plain download without auto-play, through the bound service when there is one.
        case 12: {
            // Download item
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(trackIndex);

                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (this.audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.miritix.alanjackson.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.miritix.alanjackson.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.miritix.alanjackson.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                        this.audioCacheService.downloadItem(trackItem.uri);
                }
            }
            break;
        }

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: {
            // Cancel download
            if (this.playlist != null && this.audioCacheService != null) {
                AudioItem trackItem = this.playlist.getItem(trackIndex);

                if (trackItem != null) {
                    this.audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        }

        // Both groups play the row through playTrack.
        case 14:
        case 15:
            playTrack(trackIndex);
            logPlayEvent = true;
            break;

        // Pause and stop apply only when the row is the current one of the list the service is
        // playing.
        case 16: // Pause selected track
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // Stop selected track
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // The current track of the playing list is sought to 0 and its stored progress reset. Any
        // other row only has its stored progress reset, which needs the cache service.
        case 18: { // Rewind selected track
            if (this.audioService != null && this.playlist != null) {
                boolean updated = false;
                if (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (this.audioCacheService != null)
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    updated = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }

        // Deletes the cached file through the bound service or, when unbound, through a DELETE
        // intent.
        case 19: {
            // Delete cached file
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);

                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.miritix.alanjackson.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.miritix.alanjackson.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else
                        this.audioCacheService.deleteItem(audioItem.uri);
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }

        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Show play or pause button depending on player state
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while playing and while the
        // service holds this list.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets progress back to 0 and the time to 0:00, looking up the seek bar first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Update seek bar, times and title from the service state
     */
    private void updateSeekBar() {
        // When the service plays this list, sets the maximum to the duration, updates position and
        // times, restarts the one-second updater while playing and installs the drag listener.
        // Otherwise it disables the bar, zeroes the times, shows no_track, stops blinking and
        // redraws the list.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is used only when no title is known yet or the
                // title is no_track, so a title set by a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);

                int duration = audioService.getDuration();
                // A duration of -1 from getDuration shows 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Each call posts one updater run, and the updater keeps itself going while
                // playback continues.
                if (audioService.isPlaying())
                    this.seekBar.postDelayed(seekBarUpdater, 1000L);
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when this list is the one playing; the time
                    // text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request
     * waits in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    /**
     * Collapses the spinner and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * True if the cached file exists in the cache folder
     */
    private boolean isCachedFileValid(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise true when the
        // file exists in the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True if the stream URL is not the last one that gave no metadata
     */
    private boolean hasNewHtml(String url) {
        // False for null, and true for any other URL except the last one that gave no metadata;
        // for example, while lastBad7HtmlUrl is null, every non-null URL passes.
        return url != null && !url.equals(lastBad7HtmlUrl);
    }
}
