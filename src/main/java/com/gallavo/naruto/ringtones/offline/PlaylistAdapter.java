/*
 * Binds the rows of a track list to a Playlist that the adapter holds and that may be null, in
 * which case the list is empty. The screen passes two listeners and a row layout at construction.
 * Each RowHolder sends its row's click and context-menu callbacks to those listeners, with the
 * row's position in the adapter at the time of the event. setPlaylist swaps the data and redraws
 * every row, so the activated highlight follows whatever the playlist reports as its current
 * index.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout the screen passes: each row shows the title, and
 * the current track's row is activated. A tap selects the track; a long press opens a context
 * menu that the screen fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it, and every read checks it for null first.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemSelectedListener selectedListener, OnItemLongClickListener longClickListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows at once, since the new playlist may change both the count and which row
        // is activated.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Binding is the only place the activated state is set, so a change of current track shows
        // only after a notify call rebinds this row.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_list_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not when the row was bound, so a row
            // moved by a later change still reports where it is now. While a change is pending
            // this can be RecyclerView.NO_POSITION, and that value is passed on unchanged.
            selectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
