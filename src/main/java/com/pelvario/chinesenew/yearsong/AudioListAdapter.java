/*
 * Shows each track of a Playlist as a row inflated from the layout id it is given, filling the
 * text1 and text2 views at bind time. The playlist may be null or swapped through setPlaylist,
 * which redraws every row; with none the list is empty. Clicks and long presses look up the row's
 * current adapter position when they happen and hand it to the two listener interfaces, so the
 * screen decides what a tap or a menu does.
 */
package com.pelvario.chinesenew.yearsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the row layout the screen passes (text1 title, text2
 * description). The playing track's title is bold. A tap goes to the ItemClickListener; a long
 * press lets the ContextMenuListener fill the context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, since setPlaylist replaces it; null gives zero rows and a null from getItem.
     */
    private Playlist playlist;

    public AudioListAdapter(Context c, ItemClickListener l, ContextMenuListener m, Playlist p, int rowLayoutResId) {
        this.context = c;
        this.itemClickListener = l;
        this.contextMenuListener = m;
        this.playlist = p;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the row's
        // views are looked up by id in onBindViewHolder instead of being held here.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at creation, because a holder is reused
                // for other rows; NO_POSITION, seen while the adapter's data is changing, drops
                // the tap.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.text1);
        TextView description = (TextView) holder.itemView.findViewById(android.R.id.text2);
        title.setText(item.title);
        description.setText(item.description);
        // Bold marks the current track in any state but Stopped, so Preparing and Paused stay
        // bold; for example, with currentIndex 2 and state Paused, row 2 is bold and every other
        // row is normal.
        boolean playing = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }
}
