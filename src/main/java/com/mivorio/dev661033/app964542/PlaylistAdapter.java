/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the row layout given to the
 * constructor, and RowHolder finds the two TextViews and registers itself for clicks and context
 * menus. onBindViewHolder then fills a row from the playlist item at that position. A null
 * playlist counts as empty, and setPlaylist swaps the list and redraws every row. Clicks and
 * context-menu requests reach the two listeners as adapter positions.
 */
package com.mivorio.dev661033.app964542;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a RecyclerView, one row per track, from the station's row
 * layout (which holds the TextViews R.id.row_title and R.id.row_description). The current track
 * is marked: its row is activated and its title bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Not final: setPlaylist replaces it, and it may be null, which getItem and getItemCount read
	 * as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound because the new playlist can differ in length and in which track is
		// current.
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
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Only reached for positions below getItemCount, so playlist is not null here.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description hides the line with GONE, so the row collapses to the title
		// alone.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(current);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION comes back while the row's data is being changed or removed, so such a
			// click is dropped instead of reporting a stale index.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				itemClickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Same guard as onClick: no menu entries are added for a row without a valid position.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
