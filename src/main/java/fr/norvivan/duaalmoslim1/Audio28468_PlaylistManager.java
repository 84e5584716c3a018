/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a named file through
 * Playlist.PlaylistLoader and, when it is fresh enough, makes it the shared static current
 * playlist. An EXPAND builds a new playlist from that current one plus four string-array resources
 * and can go on to save it, while a SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * helpers can tell other components what is under way. A CANCEL intent is caught in
 * onStartCommand, which flags this instance and cancels the active loader or expander; the worker
 * checks these after loading and expanding.
 */
package fr.norvivan.duaalmoslim1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio28468_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so it is shared by every instance in the process and is read through the static
	 * getter; LOAD, EXPAND and setCurrentPlaylist replace it, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	public static final String EXTRA_PREFIX = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SHARED_PREFS_NAME = "fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager";
	private static final String STATUS_SHARED_PREF = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
	 * worker thread is doing.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;

	/**
	 * The name passed to super names the worker thread; the UNKNOWN status set here is held only
	 * in memory, and the stored preference is unchanged until setStatus is first called.
	 */
	public Audio28468_PlaylistManager() {
		super("Audio28468_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent that
	 * lacks the extra defaults to 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio28468_PlaylistManager.ACTION_LOAD, null, context, Audio28468_PlaylistManager.class);
		intent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, filename);
		intent.putExtra(Audio28468_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the playlist is stale, or when
	 * opening or reading throws; all but a cancel change the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The clock is read before the header, so the age is measured from the start of
				// the load.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A positive maximum age rejects playlists saved too long ago or in the future
				final long age = currentTimeMillis - this.loader.timestamp;
				// Example: with a saved timestamp 90,000 ms ago and a maximum of 60,000, age
				// 90,000 exceeds the maximum and the playlist is STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in the static
				// field and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it can be called from other components; if the
	 * stored name is not a PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio28468_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(Audio28468_PlaylistManager.STATUS_SHARED_PREF)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(Audio28468_PlaylistManager.STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return Audio28468_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio28468_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * On a null playlist or a null or empty filename, it sets ERROR_SAVING and sends an error
	 * broadcast; otherwise it writes the file and broadcasts PLAYLIST_SAVED with the filename, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so that onDestroy sees it, although onDestroy leaves it
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.writePlaylist(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Audio28468_PlaylistManager.ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, filename);
				this.broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set before anything is persisted because broadcastError reads it, so callers
	 * must set the status before they broadcast an error.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio28468_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(Audio28468_PlaylistManager.STATUS_SHARED_PREF, status.name());
				// commit writes synchronously, so a readStatus call made right after this one sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * The status name is always sent, and the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio28468_PlaylistManager.ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio28468_PlaylistManager.STATUS_EXTRA, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio28468_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio28468_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast uses it, and onCreate runs before the first
		// onHandleIntent call.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// A save in progress is left to finish; other loader work is cancelled
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Audio28468_PlaylistManager.ACTION_LOAD.equals(action)) {
			// Set first so that isLoadingOrExpanding reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio28468_PlaylistManager.FILENAME_EXTRA);
			final long maxAgeMillis = intent.getLongExtra(Audio28468_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
			// Any one of the instance flag, a cancelled loader or a cancelled expander counts as a
			// cancel and leads to the CANCELLED_LOADING error below.
			if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio28468_PlaylistManager.ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio28468_PlaylistManager.currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, filename);
						loadedIntent.putExtra(Audio28468_PlaylistManager.PLAYLIST_ID_EXTRA, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				// A null result that was not cancelled carries the status loadPlaylist left, such
				// as STALE, NOT_FOUND or ERROR_LOADING.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(Audio28468_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(Audio28468_PlaylistManager.STATUS_EXTRA, this.status.name());
				notLoadedIntent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, filename);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			else {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			}
		}
		else if (Audio28468_PlaylistManager.ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// The playlist is read once into a local, so a LOAD or setCurrentPlaylist that
			// replaces the field meanwhile does not change this expansion.
			final Playlist currentPlaylist = Audio28468_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				// Each resource-id extra is passed to getStringArray, so each must name a
				// string-array resource.
				final int filesResId = intent.getIntExtra(Audio28468_PlaylistManager.FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(Audio28468_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(Audio28468_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(Audio28468_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(Audio28468_PlaylistManager.FILENAME_EXTRA);
				Playlist expandedPlaylist = null;
				// A null filename passes the emptiness test here, so the save then runs and
				// savePlaylist rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio28468_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes the current playlist's metadata, so the expanded
							// playlist keeps the same id, title and descriptive fields.
							this.expander.description = currentPlaylist.description;
							this.expander.ownerClassName = currentPlaylist.ownerClassName;
							this.expander.author = currentPlaylist.author;
							this.expander.imageUrl = currentPlaylist.imageUrl;
							this.expander.link = currentPlaylist.link;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build, because a CANCEL can arrive on the main thread while
				// expand runs.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// The listener is given the expanded playlist; the static field is swapped to
					// it just after.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio28468_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio28468_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(Audio28468_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					// Done after the static field is swapped, so the SAVED broadcast refers to the
					// playlist that is now current.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		}
		else if (Audio28468_PlaylistManager.ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and reports any null playlist or missing filename as
			// ERROR_SAVING.
			this.savePlaylist(Audio28468_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio28468_PlaylistManager.FILENAME_EXTRA));
		}
		else if (Audio28468_PlaylistManager.ACTION_CANCEL.equals(action)) {}
	}

	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancellation is handled here so it is not queued behind the running work
		if (intent != null && Audio28468_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
