/*
 * Binds each episode of a Playlist to an audio_track_row view: the title, a details line built
 * from the publication date and the duration, and a status label that an AudioCacheController
 * gives for the episode's URL. The playlist and the cache controller can be replaced after
 * construction, and each replacement rebinds every row. Row taps and context-menu requests are not
 * handled here; they go to the two callbacks given to the constructor, along with the row's
 * adapter position.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

/** The episode rows of a playlist: title, date and duration, and the cache state; the current one stands out. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeHolder> {
    /**
     * Used to inflate rows, format dates and resolve the status labels.
     */
    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final ContextMenuProvider menuProvider;
    /**
     * May be null, and getItemCount then reports zero rows, so no row is bound while it is null.
     */
    private Playlist playlist;
    /**
     * May be null, and then every row's status label is left empty.
     */
    private AudioCacheController cache;

    public interface OnEpisodeClickListener {
        void openEpisode(int position);
    }

    public interface ContextMenuProvider {
        void populateContextMenu(ContextMenu menu, int position);
    }

    public PlaylistAdapter(Context context, OnEpisodeClickListener clickListener, ContextMenuProvider menuProvider,
            Playlist playlist, AudioCacheController cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
        this.cache = cache;
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Both setters call notifyDataSetChanged, so every visible row is rebound instead of being
     * compared with its old contents.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current episode is marked twice: with a bold title and with the row view's activated
        // state.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // When DateParser gives null, the details line starts empty, and the " · " separator goes
        // in only between two present parts. For example, no date and 125 seconds gives "2:05".
        Date date = DateParser.parse(item.pubDate);
        String details = date == null ? "" : DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        // A duration of zero or less is left out of the details line.
        if (item.durationSeconds > 0) {
            details += (details.isEmpty() ? "" : " · ") + TimeFormatter.formatDuration(item.durationSeconds);
        }
        holder.details.setText(details);
        holder.status.setText(cache == null ? "" : cache.getState(item.url).getLabel(context));
    }

    class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView details;
        final TextView status;

        EpisodeHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            details = row.findViewById(R.id.row_details);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it takes account of any inserts or
            // moves made since the row was bound.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuProvider.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
