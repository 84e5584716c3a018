/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field that other components read and replace through
 * static accessors. Load, expand and save each first record a status and mirror it into private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. Each outcome is reported as a local broadcast whose action starts with the prefix from
 * getActionPrefix. A CANCEL intent is intercepted in onStartCommand on the main thread, where it
 * flags the running loader or expander so the worker sees the cancellation when that step returns.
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

public class Audio28467_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result and error broadcast goes through it, so only receivers in
	 * this app process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; LOAD and EXPAND
	 * replace it on success, EXPAND and SAVE read it as input, and setCurrentPlaylist lets other
	 * code swap it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns and runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio28467_PlaylistManager() {
		super("Audio28467_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, so the stored timestamp is ignored; a LOAD intent
	 * lacking that extra instead gets the one-day default read in onHandleIntent.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.LOAD", null,
				context, Audio28467_PlaylistManager.class);
		loadIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check

		return loadIntent;
	}

	/**
	 * Reads the header first so its timestamp can be checked before the body is read; returns null
	 * for cancelled, failed, stale or missing files, having set ERROR_LOADING, STALE or NOT_FOUND
	 * for all but the cancelled case.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The clock is read before the header so time spent reading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);

				// A cancelled loader returns here without a status change; a failed one records
				// ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
				// age is 90000000, above the limit, so the file is STALE; a timestamp after now
				// gives a negative age and is also STALE.
				final long age = now - playlistLoader.timestamp;

				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Reached only for a fresh or unchecked header; AudioService is told here, before
				// onHandleIntent makes the playlist current and broadcasts it.
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name must match a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		try {
			if (playlistLoader != null) {
				playlistLoader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Commits synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Callers set the error status first, because the status name sent here is read from the
	 * field.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}

	/**
	 * EXPANDING counts as loading and as saving, so during an expansion both isLoading and
	 * isSaving return true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged cancelled while the status is SAVING, so a write under way then
		// is left alone; a read, or a write under any other status, is flagged.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra(
					"fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A CANCEL during loadPlaylist leaves playlist null with no status change, so this
			// check reports CANCELLED_LOADING instead of a not-loaded broadcast.
			if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast is sent, so receivers
					// calling getCurrentPlaylist see it.
					Audio28467_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, telling receivers why nothing loaded.
				broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist must
			// have supplied one; with none the request ends in ERROR_EXPANDING with an error
			// broadcast carrying no ids.
			final Playlist seedPlaylist = Audio28467_PlaylistManager.currentPlaylist;

			if (seedPlaylist != null) {
				final String seedPlaylistId = seedPlaylist.id;
				final int filesResourceId = intent.getIntExtra(
						"fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra(
						"fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra(
						"fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra(
						"fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");
				// Only an empty filename disables saving here; a null filename with the flag set
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) &&
						intent.getBooleanExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				Playlist filledPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylist.id);
					return;
				} else if (seedPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// The seed's metadata is copied onto the expander before the four resource
						// arrays are passed to expand in files, titles, descriptions, track types
						// order.
						playlistExpander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);

						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							playlistExpander.title = seedPlaylist.title;
							playlistExpander.description = seedPlaylist.description;
							playlistExpander.ownerClassName = seedPlaylist.ownerClassName;
							playlistExpander.trackType = seedPlaylist.trackType;
							playlistExpander.language = seedPlaylist.language;
							filledPlaylist = playlistExpander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancellation from onStartCommand or onDestroy during expand takes precedence,
				// so a playlist built at that moment is not published.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
				} else if (filledPlaylist != null) {
					// EXPANDED is recorded and AudioService told before the expanded playlist
					// replaces the current one and is broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(filledPlaylist);

					if (filledPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio28467_PlaylistManager.currentPlaylist = filledPlaylist;
						broadcastIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID",
								filledPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, moving the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(filledPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current when this intent reaches the worker, not when it
			// was sent.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Audio28467_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so cancellation reaches a load or
		// expansion already running on the worker instead of waiting behind it; the CANCEL intent
		// is still passed on and later ignored by onHandleIntent.
		if ((intent != null) && "fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which again cancels a running or pending
			// expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
