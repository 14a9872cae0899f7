/*
 * Binds a playlist's tracks to RecyclerView rows built from a caller-given layout, and reads each
 * track's state from the shared download cache on every bind. A row's title and status line come
 * from the track and its cache entry. Taps and long presses go back to the two listeners with the
 * row's current adapter position. The long-press menu is filled first by the screen's listener and
 * then by addTrackItems, whose group ids let the screen tell actions apart. setPlaylist can swap
 * the playlist at any time, and a null playlist shows no rows.
 */
package com.miritix.alanjackson;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked and each track's
 * download and player state. A tap selects the track; a long press opens the track's menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        /** Adds the screen's items for the track at position. */
        void populateContextMenu(ContextMenu menu, int position);
    }

    /** The download cache the rows show, as the audio screen names it. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title and row_status views for
     * RowHolder to find.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0 rows, so onBindViewHolder never runs without a
     * playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        CacheItem cacheItem = getCacheItem(item);

        // Falls back to the track's uri when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Builds the status from up to three parts joined by " · ": the current marker, the state
        // text and the cached marker, dropping blank parts so no separator dangles. For example, a
        // current, cached track whose state has no text goes "" to row_cached to row_current ·
        // row_cached.
        String status = statusText(cacheItem.status);
        if (cacheItem.cached)
            status = status.length() > 0 ? status + " · " + context.getString(R.string.row_cached) : context.getString(R.string.row_cached);
        if (current)
            status = status.length() > 0 ? context.getString(R.string.row_current) + " · " + status : context.getString(R.string.row_current);
        holder.status.setText(status);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time, not the bound position, so rows shifted since
                // binding report their current place.
                trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int row = holder.getAdapterPosition();
                // The screen's items go in first, then the row's own items.
                contextMenuListener.populateContextMenu(menu, row);
                addTrackItems(menu, row);
            }
        });
    }

    /**
     * The row's own items, grouped by action as the screen reads them back: 11 download and play,
     * 12 download, 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop, 18 rewind, 19 delete
     * the cached file. Each item's id is the row.
     */
    void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null)
            return;
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.Status status = cacheItem.status;
        // Queued and downloading both count as downloading, and playing and streaming both count
        // as playing, so each pair gets the same items.
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        boolean playing = status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING;

        if (item.isDownloadable() && !cacheItem.cached && !downloading) {
            menu.add(11, position, 0, R.string.row_menu_download_and_play);
            menu.add(12, position, 0, R.string.row_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.row_menu_cancel_download);
        // Resume takes the place of play for a paused track; a playing track gets neither, only
        // pause and stop.
        if (status == CacheItem.Status.PAUSED)
            menu.add(15, position, 0, R.string.row_menu_resume);
        else if (!playing)
            menu.add(14, position, 0, R.string.row_menu_play);
        if (playing)
            menu.add(16, position, 0, R.string.row_menu_pause);
        if (playing || status == CacheItem.Status.PAUSED)
            menu.add(17, position, 0, R.string.row_menu_stop);
        // Rewind is offered for every track except live streams.
        if (!item.type.isLiveStream())
            menu.add(18, position, 0, R.string.row_menu_rewind);
        if (cacheItem.cached)
            menu.add(19, position, 0, R.string.row_menu_delete_cached);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Falls back to CacheItem.empty() when the cache is not loaded, the item is null or its
        // uri has no entry; binding and the menu read it like any other entry.
        return cache != null && item != null && cache.hasItem(item.uri) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private String statusText(CacheItem.Status status) {
        switch (status) {
            case QUEUED: return context.getString(R.string.row_status_queued);
            case DOWNLOADING: return context.getString(R.string.status_downloading);
            case DOWNLOADED: return context.getString(R.string.row_status_downloaded);
            case CANCELLED: return context.getString(R.string.row_status_cancelled);
            case ERROR: return context.getString(R.string.row_status_error);
            case PLAYING: case STREAMING: return context.getString(R.string.row_status_playing);
            case PAUSED: return context.getString(R.string.row_status_paused);
            // Any other state gives an empty string, which onBindViewHolder treats as having no
            // state part.
            default: return "";
        }
    }
}
