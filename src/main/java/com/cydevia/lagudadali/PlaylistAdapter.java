/*
 * Binds each track of a Playlist to a playlist_row view and turns taps and long presses into
 * callbacks. A null playlist counts as empty, and setPlaylist redraws every row. Row listeners are
 * set once per ViewHolder and read the holder's adapter position when they fire, so a recycled row
 * reports the track it shows now. A long press first adds this adapter's playback and download
 * entries, then lets the TrackMenuListener add its own.
 */
package com.cydevia.lagudadali;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap selects the
 * track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /** The name of the download cache file whose state the menu follows. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.playlist_row_title);
            description = (TextView)view.findViewById(R.id.playlist_row_description);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when there is no playlist or the index is out of range;
     * addTrackActions then adds nothing for that index.
     */
    public AudioItem getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) { return null; }
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                addTrackActions(menu, holder.getAdapterPosition());
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem)getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // The current track is bold and activated; other rows are set back explicitly, since a
        // recycled view keeps what its previous track set.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setActivated(current);
    }

    /** Adds the playback and download entries (groups 11 to 19) that fit the track's state. */
    private void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = (AudioItem)getItem(index);
        if (item == null) { return; }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        CacheItem.Status status = cache != null ? cache.getStatus(item.uri) : CacheItem.Status.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        boolean downloadable = item.isRemote() && !item.type.isLiveStream();
        boolean current = playlist.isCurrentIndex(index);
        // Each entry's group id names the action and its item id is the track index, so a selected
        // MenuItem carries both.
        AudioService.State state = playlist.playerState;
        boolean playing = current && state == AudioService.State.Playing;
        boolean paused = current && state == AudioService.State.Paused;

        // Example: the current track while paused gets play (15), stop (17) and play from
        // beginning (18); while playing, pause (16) takes the place of play. A track that isn't
        // current gets play (14), plus play from beginning if its cached position is above 0.
        if (!playing) {
            menu.add(current ? 15 : 14, index, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Download entries appear only for a remote, non-live track not yet cached: a queued or
        // downloading one offers cancel (13), any other status offers download-and-play (11) and
        // download (12). A null cache map counts as NONE, so both download entries show.
        if (downloadable && !cached) {
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        if (playing || paused || (cache != null && cache.getItem(item.uri).position > 0)) {
            menu.add(18, index, 0, R.string.audio_context_menu_play_from_beginning);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
