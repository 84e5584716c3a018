/*
 * Binds a Playlist to RecyclerView rows. The row count and items come from the playlist the
 * adapter holds. Each bind picks a state icon from whether the row is the current index and from
 * the playlist's playerState, and picks a cache label from the audio cache map. RowHolder finds
 * the row's three views once, then forwards taps and long presses to the listeners given at
 * construction, passing the adapter position read at event time. The long-press menu is built in
 * two steps: the screen's listener adds its entries first, then the holder appends playback and
 * download entries chosen from the same player and cache state the row shows.
 */
package fr.norvivan.duaalmoslim1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: each row's title, whether it is the current track and playing or
 * paused, and its offline copy's state. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
	{
	public interface ItemClickListener
		{
		/** A row was tapped; a negative position means no row. */
		void onItemClick(int position);
		}

	public interface ContextMenuListener
		{
		/**
		 * Called before the adapter appends its own entries, so the screen's items come first in
		 * the menu; position is the adapter position, which may be negative when the row has no
		 * position.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
		}

	/**
	 * The cache map name passed to AudioCacheService.getCacheMap; SetRingtoneService asks for the
	 * same name, so both read one cache.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Replaced by setPlaylist; when null, the adapter reports zero rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
		{
			this.context = context;
			this.clickListener = clickListener;
			this.menuListener = menuListener;
			this.playlist = playlist;
			this.rowLayout = rowLayout;
		}

	public void setPlaylist(Playlist playlist)
		{
			this.playlist = playlist;
			// The new playlist can differ in size and order, so every row is redrawn rather than a
			// range.
			notifyDataSetChanged();
		}

	public AudioItem getItem(int position)
		{
			return playlist != null ? playlist.getItem(position) : null;
		}

	@Override
	public int getItemCount()
		{
			return playlist != null ? playlist.size() : 0;
		}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
		{
			// RecyclerView binds only positions below getItemCount, which is 0 for a null
			// playlist, so playlist and item are set here.
			AudioItem item = getItem(position);
			holder.title.setText(item.title);
			int state = R.drawable.row_idle;
			// Rows other than the current one keep row_idle. The current row shows row_paused when
			// paused, row_current when stopped, and row_playing for any other state.
			if (playlist.isCurrentIndex(position))
				state = playlist.playerState == AudioService.PlaybackState.Paused ? R.drawable.row_paused
						: playlist.playerState == AudioService.PlaybackState.Stopped ? R.drawable.row_current : R.drawable.row_playing;
			holder.state.setImageResource(state);
			CacheItem cached = cacheItem(item);
			// An offline copy takes precedence over any download state. Otherwise QUEUED or
			// DOWNLOADING shows the downloading label, and every other case sets "" so a recycled
			// row loses its previous label.
			holder.cache.setText(cached.inInternalStorage ? context.getString(R.string.cache_state_offline)
					: cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING
							? context.getString(R.string.status_downloading) : "");
		}

	private static CacheItem cacheItem(AudioItem item)
		{
			// When no map is registered under that name, CacheItem.empty() is returned instead of
			// a lookup.
			AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
			return map != null ? map.getItem(item.uri) : CacheItem.empty();
		}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
		final TextView title;
		final ImageView state;
		final TextView cache;

		RowHolder(View row)
			{
				super(row);
				title = (TextView)row.findViewById(R.id.row_title);
				state = (ImageView)row.findViewById(R.id.row_state);
				cache = (TextView)row.findViewById(R.id.row_cache);
				// The row itself listens, and the position is read when the event arrives, since a
				// holder is reused for other positions.
				row.setOnClickListener(this);
				row.setOnCreateContextMenuListener(this);
			}

		@Override
		public void onClick(View view)
			{
				// getAdapterPosition gives -1 (NO_POSITION) while the row is being removed, which
				// the listener's contract allows.
				clickListener.onItemClick(getAdapterPosition());
			}

		/** The screen adds its entries; the playback and offline-copy entries that fit the row follow. */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				int position = getAdapterPosition();
				menuListener.onCreateItemContextMenu(menu, position);
				AudioItem item = getItem(position);
				if (item == null)
					return;
				// A stopped current track counts as not current. Examples: current and Paused
				// gives Play and Stop; current and Playing gives Pause and Stop; current and
				// Stopped, or any other row, gives Play only.
				boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
				if (!current || playlist.playerState == AudioService.PlaybackState.Paused)
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (current)
					{
						if (playlist.playerState != AudioService.PlaybackState.Paused)
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
				// Rewind is added for every existing item, whatever the player state.
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				// Items that can't be cached, and live streams, end the menu without download
				// entries.
				if (!item.isCacheable() || item.type.isLiveStream())
					return;
				CacheItem cached = cacheItem(item);
				// Same precedence as the row label: an offline copy offers deletion, a pending
				// download offers cancelling, and every other state offers both download choices.
				if (cached.inInternalStorage)
					menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
				else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else
					{
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
			}
		}
	}
