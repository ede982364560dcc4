/*
 * Binds playlist tracks to RecyclerView rows and forwards taps and long-presses to the screen's
 * listeners. The adapter holds the shared Playlist by reference, so each row shows the current
 * index and playerState as they are when it is bound; setPlaylist redraws every row. The context
 * menu is built from that same state plus the download cache's entry for the track, and each
 * item's group id tells the handler which action it is, while its item id carries the row
 * position.
 */
package com.evderel.india.fullbass;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The playlist's rows: each track's title and, on the current track, the player's state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills a row's long-press context menu. */
    public interface OnTrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist yet, the list is empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the URL when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        boolean current = playlist.isCurrent(position);
        // Only the current row shows a state: Stopped reads "current", any other state its enum
        // name, e.g. "Playing".
        holder.state.setText(!current ? "" : playlist.playerState == AudioService.PlayerState.Stopped ? "current" : playlist.playerState.name());
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout is
            // pending; the listener receives it unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        /**
         * The screen's own items, then the player's and the download cache's for this track, with
         * the group ids the screen's onContextItemSelected handles.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items come first; a position with no track stops the menu after them.
            menuListener.populateContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            if (item == null) {
                return;
            }
            // Rows other than the current one are treated as Stopped, so they offer Play under
            // group 14 and no Stop.
            AudioService.PlayerState state = playlist.isCurrent(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
            if (state == AudioService.PlayerState.Playing) {
                menu.add(16, position, 0, R.string.pause);
            } else {
                // Group 15 resumes a paused track; group 14 starts a stopped one.
                menu.add(state == AudioService.PlayerState.Paused ? 15 : 14, position, 0, R.string.play);
            }
            if (state != AudioService.PlayerState.Stopped) {
                menu.add(17, position, 0, R.string.menu_stop);
            }
            // Download entries only for downloadable tracks that aren't live streams.
            if (item.isDownloadable() && !item.type.isLive()) {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // With no cache loaded, an empty entry stands in, which leads to the two download
                // items.
                CacheItem cached = cache != null ? cache.getItem(item.url) : CacheItem.empty();
                // A queued or running download offers only cancel (13), a finished one offers
                // delete (19), and anything else offers download-and-play (11) and download (12).
                if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Live streams have no saved position to reset.
            if (!item.type.isLive()) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }
}
