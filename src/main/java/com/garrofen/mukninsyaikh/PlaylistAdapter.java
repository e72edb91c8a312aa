/*
 * Binds a playlist's items into rows of a caller-given layout whose two text views are
 * android.R.id.text1 and text2. Clicks and context-menu requests on a row go to the two listener
 * interfaces with the row's position at that moment. Each bind asks the playlist which index is
 * current and reads its shared playbackState, so the caller has to notify the adapter after either
 * changes. setPlaylist swaps the list and redraws every row.
 */
package com.garrofen.mukninsyaikh;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: a tap plays one, a long press opens its context menu. The current
 * track is marked, with the playback state beside its description.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			this.title = (TextView) view.findViewById(android.R.id.text1);
			this.description = (TextView) view.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; the item count is then 0, so onBindViewHolder, which dereferences it, is not
	 * reached.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Uses the position at event time rather than the one bound, so a row that moved
				// reports its new index; RecyclerView gives NO_POSITION (-1) for a row already
				// removed.
				PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				PlaylistAdapter.this.menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = this.getItem(position);
		boolean current = this.playlist.isCurrentIndex(position);
		String description = item.description != null ? item.description : "";
		AudioService.PlaybackState state = this.playlist.playbackState;
		// Stopped adds nothing; otherwise the state's enum name leads, e.g. Paused with
		// description "Chime" shows "Paused · Chime", and an empty description shows just
		// "Paused".
		if (current && state != AudioService.PlaybackState.Stopped)
		{
			description = state.name() + (description.length() > 0 ? " · " + description : "");
		}
		holder.title.setText(item.title);
		// Both branches set typeface and background so a recycled row that was current loses its
		// marking; 0 is a transparent background.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(description);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
	}
}
