package com.miritix.alanjackson;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays a playlist.
 */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    public int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setAutoResume(boolean autoResume) { }
    public String getPlayAction() { return "com.miritix.alanjackson.audio.action.PLAY"; }
    public String getPauseAction() { return "com.miritix.alanjackson.audio.action.PAUSE"; }
    public String getStopAction() { return "com.miritix.alanjackson.audio.action.STOP"; }
    public String getPreviousAction() { return "com.miritix.alanjackson.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.miritix.alanjackson.audio.action.NEXT"; }
    public boolean hasTrack() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isStreaming() { return false; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
}
