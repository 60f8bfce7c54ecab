/*
 * Binds playlist rows to a RecyclerView. Each row's status comes either from the playlist's player
 * state or from the cache control, looked up by the item's uri. Both setters swap their source and
 * rebind every row. Row taps and long presses pass the adapter position back to the activity's
 * listeners.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The episode list: one row per playlist item, showing its title and its cache status (the player's
 * state on the track it is on, and no player state on the others). A tap
 * calls the ItemClickListener; a long press opens the row's context menu, built by the
 * ContextMenuListener, so the activity's onContextItemSelected receives the choice.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	public Playlist playlist;
	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Read only for rows other than the current playing one, and may be null.
	 */
	private AudioCacheControl cacheControl;

	public EpisodeAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, AudioCacheControl cacheControl)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheControl = cacheControl;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null hides the status labels.
	 */
	public void setCacheControl(AudioCacheControl cacheControl)
	{
		this.cacheControl = cacheControl;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// No playlist means no rows, so onBindViewHolder never sees a null playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_row, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		String status = "";
		// Only Stopped leaves the current row to its cache status. Preparing shows the buffering
		// text, and any other state is uppercased and looked up in CacheItemStatus, so Paused
		// would show the PAUSED label. A state with no same-named constant makes valueOf throw.
		if (position == playlist.getCurrentIndex() && playlist.state != AudioService.PlayerState.Stopped)
		{
			// The track the player is on shows the player's state.
			status = playlist.state == AudioService.PlayerState.Preparing ? context.getString(R.string.buffering)
					: CacheItem.CacheItemStatus.valueOf(playlist.state.name().toUpperCase(Locale.ROOT)).getLabel(context);
		}
		else if (cacheControl != null)
		{
			// Other rows show no player state (PLAYING to STOPPED): such a record is stale.
			CacheItem.CacheItemStatus cacheStatus = cacheControl.getStatus(item.uri);
			// Enum compareTo follows declaration order, so NONE to READY and CANCELLED, ERROR are
			// shown, while PLAYING, STREAMING, PAUSED and STOPPED are blanked.
			if (cacheStatus.compareTo(CacheItem.CacheItemStatus.PLAYING) < 0
					|| cacheStatus.compareTo(CacheItem.CacheItemStatus.STOPPED) > 0)
			{
				status = cacheStatus.getLabel(context);
			}
		}
		// Always set, even to empty, because a recycled holder keeps the text of the row it showed
		// before.
		holder.status.setText(status);
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView status;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.episode_title);
			status = itemView.findViewById(R.id.episode_status);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row was removed
					// or the data changed since the last layout, so listeners can receive -1.
					itemClickListener.onItemClick(getAdapterPosition());
				}
			});
			// Registering the listener also makes the row long-clickable.
			itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
