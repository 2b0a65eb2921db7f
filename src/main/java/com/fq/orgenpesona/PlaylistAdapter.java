/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from playlist_row, and passes taps and
 * context-menu requests to the two listeners with the row's adapter position. The playlist
 * reference is the only shared state: a null playlist gives zero rows and null items, and
 * setPlaylist swaps it and rebinds every row. A change to playerState or the current index of the
 * same playlist object shows only after the adapter is notified, since nothing here watches the
 * playlist.
 */
package com.fq.orgenpesona;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list: each shows its title, and the current track is activated and marked
 * playing or paused from the playlist's playerState. A tap selects the track, a long press opens
 * the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The size and the current track may both differ from the old playlist, so every row is
        // rebound rather than only some.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // When there is no item, the title is set to null, which a TextView shows as empty.
        holder.title.setText(item == null ? null : item.title);
        boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // 0 means no marker. For example, the current row in state Preparing gets the play icon,
        // while the current row in any state other than Playing, Preparing or Paused, and every
        // non-current row, gets none.
        int marker = 0;
        if (current && this.playlist.playerState != null) {
            switch (this.playlist.playerState) {
            case Playing:
            case Preparing:
                marker = android.R.drawable.ic_media_play;
                break;
            case Paused:
                marker = android.R.drawable.ic_media_pause;
                break;
            default:
                break;
            }
        }
        if (marker != 0) {
            holder.state.setImageResource(marker);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a row that once showed an icon must be cleared here.
            // INVISIBLE rather than GONE keeps the title's place in the row.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-static so that its handlers can reach the adapter's listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.playlist_row_title);
            this.state = itemView.findViewById(R.id.playlist_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or before a data change is laid out, and listeners receive that value
                // unchanged.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
