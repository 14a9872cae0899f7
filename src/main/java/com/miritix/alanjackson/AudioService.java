package com.miritix.alanjackson;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, one at a time. The screens bind to it and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them what it does
 * through local broadcasts, and while it holds a track it runs in the foreground with a
 * notification that has the same controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.miritix.alanjackson.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.miritix.alanjackson.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.miritix.alanjackson.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.miritix.alanjackson.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.miritix.alanjackson.audio.action.NEXT";

    // "audio_player" must match the channel created in onCreate.
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers, which call in from their worker thread.
     */
    private static AudioService instance;

    /**
     * Tracks failed since one last played to its end; at the playlist's size playback stops.
     */
    public int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    // Set when the player was paused for a call or another app's sound, to go on once it ends.
    private boolean autoResume;
    // Set when Pause comes while the track loads: the track stays paused once it is ready.
    private boolean pauseWhenPrepared;

    // A download-then-play request for a list the service does not hold; it plays once the list
    // is loaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager audioManager;

    /**
     * A playlist manager has read or expanded a list: a running service takes it up when it holds
     * the same list, or plays from it when a download-then-play request waits for it.
     */
    static void onPlaylistLoaded(Playlist playlist) { adoptPlaylist(playlist); }

    static void onPlaylistExpanded(Playlist playlist) { adoptPlaylist(playlist); }

    private static void adoptPlaylist(final Playlist loadedList) {
        // Playlists are shared on the main thread only.
        final AudioService service = instance;
        if (service != null && loadedList != null)
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loadedList);
                }
            });
    }

    private void takePlaylist(Playlist loadedList) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedList.id)) {
            playlist = loadedList;
            play(pendingTrackIndex);
        } else if (loadedList.isSameList(playlist) && loadedList != playlist) {
            // The loaded copy goes on from the current track; a copy without it is left alone.
            int currentTrack = currentItem != null ? loadedList.indexOfUri(currentItem.uri) : -1;
            if (currentItem == null || currentTrack != -1) {
                loadedList.setCurrentIndex(currentTrack);
                playlist = loadedList;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = PlayerType.values()[intent.getIntExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", playerType.ordinal())];
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous() != -1)
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL) != -1)
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY resumes the paused track when it names that track or none, and plays the named track
     * (or the current one, or the first) otherwise. A download-then-play request names its list;
     * when the service holds another list or none, that list is loaded through the request's
     * load intent and played once loaded.
     */
    private void onPlay(Intent intent) {
        int trackIndex = intent.getIntExtra("com.miritix.alanjackson.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.miritix.alanjackson.extra.PLAYLIST_ID");

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.miritix.alanjackson.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent == null)
                return;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            setNowPlayingText(intent.getStringExtra("com.miritix.alanjackson.extra.TITLE"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null)
            return;

        if (state == State.Paused && (trackIndex == -1 || AudioItem.areSame(playlist.getItem(trackIndex), currentItem)))
            resume();
        else
            play(playlist.isValidIndex(trackIndex) ? trackIndex : Math.max(playlist.getCurrentIndex(), 0));
    }

    private void play(int trackIndex) {
        pendingPlaylistId = null;
        recordProgress(CacheItem.Status.STOPPED);
        pauseWhenPrepared = false;
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }

        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else
            player.reset();

        localBroadcastManager.sendBroadcast(new Intent("com.miritix.alanjackson.broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            e.printStackTrace();
            onTrackError();
        }
    }

    /**
     * The one place where a track's data source is chosen: an asset from the playlist's asset
     * folder, a downloaded track from its cached file, anything else from its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        String cachedFile = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        streaming = !item.isAsset() && cachedFile == null;
        if (cachedFile != null && new File(cachedFile).exists())
            player.setDataSource(cachedFile);
        else if (item.isAsset()) {
            String folder = playlist.assetFolder;
            AssetFileDescriptor descriptor = getAssets().openFd(
                folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else
            player.setDataSource(item.uri);
    }

    /** A track starts where it was left, and stays paused when Pause came while it loaded. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        int progress = cache != null ? cache.getItem(currentItem.uri).progress : 0;
        if (progress > 0)
            mediaPlayer.seekTo(progress);
        if (pauseWhenPrepared) {
            setState(State.Paused);
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * A track that ended is followed by the one the repeat mode gives, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        errorCount = 0;
        int next = playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (next == -1)
            stop();
        else
            play(next);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackError();
        return true;
    }

    /**
     * A track that can't be played is reported and passed over as if it had ended, until every
     * track of the list has failed in a row.
     */
    private void onTrackError() {
        errorCount++;
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        int next = errorCount < playlist.size() ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next == -1)
            stop();

        Intent intent = new Intent("com.miritix.alanjackson.broadcast.ERROR");
        intent.putExtra("com.miritix.alanjackson.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);

        if (next != -1)
            play(next);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            recordProgress(CacheItem.Status.PAUSED);
        } else if (state == State.Preparing)
            pauseWhenPrepared = true;
    }

    private void resume() {
        if (state == State.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        recordProgress(CacheItem.Status.STOPPED);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Records the held track's place and state in its cache item, where play starts it from next
     * time. A track that played to its end, and a live stream, start over.
     */
    private void recordProgress(CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        if (cache != null && hasTrack()) {
            boolean over = (state == State.Playing && !player.isPlaying()) || currentItem.type.isLiveStream();
            cache.setProgressStatus(currentItem.uri, over ? 0 : player.getCurrentPosition(), status);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume)
                resume();
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == State.Playing) {
            // A passing loss, such as a call: paused until the focus comes back.
            pause();
            autoResume = true;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null)
            playlist.playerState = state;

        Intent intent = new Intent("com.miritix.alanjackson.broadcast.STATE_CHANGED");
        intent.putExtra("com.miritix.alanjackson.extra.STATE", state.name());
        intent.putExtra("com.miritix.alanjackson.extra.PLAYER_TYPE", playerType.ordinal());
        localBroadcastManager.sendBroadcast(intent);

        if (state != State.Stopped)
            startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent("com.miritix.alanjackson.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.miritix.alanjackson.extra.NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the track and play or pause, next and stop; a tap opens the audio
     * screen.
     */
    private Notification buildNotification() {
        Intent showIntent = new Intent(this, Audio540941.class)
            .putExtra("fromNotification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText(playlist.title)
            .setContentIntent(PendingIntent.getActivity(this, 0, showIntent, PENDING_INTENT_FLAGS))
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        if (state == State.Paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.button_play), serviceIntent(ACTION_PLAY));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.button_pause), serviceIntent(ACTION_PAUSE));
        return builder
            .addAction(android.R.drawable.ic_media_next, getString(R.string.button_next), serviceIntent(ACTION_NEXT))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), serviceIntent(ACTION_STOP))
            .build();
    }

    private static final int PENDING_INTENT_FLAGS =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PENDING_INTENT_FLAGS);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }
    /** True while a track is prepared: playing or paused. */
    public boolean hasTrack() { return state == State.Playing || state == State.Paused; }
    public String getNowPlayingText() { return nowPlayingText; }
    public AudioItem getCurrentItem() { return currentItem; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    /** True when the track is played from its URL rather than from the app. */
    public boolean isStreaming() { return streaming; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public int getPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }
    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent("com.miritix.alanjackson.broadcast.POSITION_CHANGED");
            intent.putExtra("com.miritix.alanjackson.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
