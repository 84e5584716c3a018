/*
 * Runs playlist work on a background worker queue: loading a playlist file, expanding the loaded
 * playlist from string-array resources, and saving it back to a file. Each request arrives as an
 * intent, and its result goes out as a local broadcast carrying the filename, playlist id or
 * status. The current status is mirrored to SharedPreferences so other components can query it
 * through the static helpers. The loaded playlist is kept in a static field shared across
 * requests, so an expand or save needs an earlier successful load or a call to setLoadedPlaylist.
 * A cancel intent is caught on the main thread in onStartCommand and flags the running loader or
 * expander.
 */
package fr.norvivan.duaalmoslim1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import fr.norvivan.duaalmoslim1.Playlist.PlaylistExpander;
import fr.norvivan.duaalmoslim1.Playlist.PlaylistLoader;
import fr.norvivan.duaalmoslim1.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio28469_PlaylistManager extends IntentService {
	
	/**
	 * Also used, minus its trailing dot, as the SharedPreferences file name that holds the status.
	 */
	public static final String ACTION_PREFIX = "fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.";
	private static final String EXTRA_PREFIX = "fr.norvivan.duaalmoslim1.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; this fits in an int, so the product does not
	 * overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expansion.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written by setStatus, used when building broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the most recent loader or writer and expander, so onStartCommand and onDestroy can
	 * cancel whatever is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio28469_PlaylistManager() {
		super("Audio28469_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio28469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled; a cancelled read
	 * leaves the status unchanged, and onHandleIntent detects it afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
	    	try {
	        	// Taken before the header is read, so time spent reading does not add to the age.
	        	long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 1,000,000 and header timestamp 900,000 give age 100,000, which
					// is fresh under a one-day limit; a timestamp later than now gives a negative
					// age and counts as stale.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told of the new playlist before the loaded
						// broadcast is sent by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
			        }
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio28469_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, since the playlist is not ready while it is being
	 * expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING plus an error broadcast; an IOException ends the same way after its stack trace
	 * is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so a cancel during the save targets this writer.
	    	loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
			    	return;
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write during SAVING is left to finish, while reads and other writes are marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	Playlist loadedPlaylist = null;
	        	boolean loadSuccess = false;
	        	String filename = intent.getStringExtra(Audio28469_PlaylistManager.EXTRA_FILENAME);
	            // Without the extra, files older than one day are treated as stale;
	            // createLoadIntent passes 0 to disable that check.
	            long maxAgeMillis = intent.getLongExtra(Audio28469_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	        	loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	        	// Cancellation may come from the service flag, the loader, or an expander left
	        	// over from an earlier request in this instance.
	        	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        	if (loadedPlaylist != null) {
		        		loadSuccess = true;
		        	} 
	        	} else {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	        		return;
	        	}
	        	// loadSuccess stays false for stale, missing or unreadable files, and the
	        	// not-loaded broadcast carries the status so receivers can tell STALE from
	        	// NOT_FOUND.
	        	if (loadSuccess) {
		        	if (loadedPlaylist != null) {
						Intent intent_loaded = new Intent();
						intent_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
			        	Audio28469_PlaylistManager.loadedPlaylist = loadedPlaylist;
			            intent_loaded.putExtra(Audio28469_PlaylistManager.EXTRA_FILENAME, filename);
			            intent_loaded.putExtra(Audio28469_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(intent_loaded);
					}
		        } else {
		        	Intent intent_not_loaded = new Intent();
		        	intent_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
		            intent_not_loaded.putExtra(Audio28469_PlaylistManager.EXTRA_STATUS, status.name());
					intent_not_loaded.putExtra(Audio28469_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent_not_loaded);
		        }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion works only on a playlist that is already loaded; without one it fails
	        	// at once.
	        	Playlist loadedPlaylist = getLoadedPlaylist();
	        	boolean expandSuccess = false;
	        	String loadedPlayListId = null;
	        	if (loadedPlaylist != null) {
	        		loadedPlayListId = loadedPlaylist.id;
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        		return;
	        	}
	        	// Each array id defaults to 0 when absent, so callers must supply all four;
	        	// getStringArray throws Resources.NotFoundException for an id that does not exist.
	        	int filesResId = intent.getIntExtra(Audio28469_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(Audio28469_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(Audio28469_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(Audio28469_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(Audio28469_PlaylistManager.EXTRA_FILENAME);
	            boolean saveAfterExpanding = false;
	            // A null filename passes this check; savePlaylist then rejects it and reports
	            // ERROR_SAVING.
	            if (!"".equals(filename) && intent.getBooleanExtra(Audio28469_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
	            	saveAfterExpanding = true;
	            }
	            // Checked before building the expander, so a cancel that arrived earlier avoids
	            // the expansion work.
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, loadedPlaylist.id);
	            	return;
	            }
	            if (loadedPlaylist != null) {
		            Resources res = getResources();
		            if (res != null) {
		            	// The expander takes the loaded playlist's metadata, and build returns a
		            	// new playlist that replaces the local reference.
		            	expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		            	if (expander != null) {
		            		expander.description = loadedPlaylist.description;
		            		expander.ownerClassName = loadedPlaylist.ownerClassName;
		            		expander.imageUrl = loadedPlaylist.imageUrl;
		            		expander.author = loadedPlaylist.author;
		            		expander.category = loadedPlaylist.category;
			            	loadedPlaylist = expander
			            		.expand(res.getStringArray(filesResId),
			            				res.getStringArray(titlesResId),
			            				res.getStringArray(descriptionsResId),
			            				res.getStringArray(trackTypesResId))
			            		.build();
			            	expandSuccess = true;
		            	} else {
		            		loadedPlaylist = null;
		            	}
		            } else {
		            	loadedPlaylist = null;
		            }
	            }
        		// Checked after expansion so a cancel during the run suppresses both the expanded
        		// broadcast and any save.
        		if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, loadedPlayListId);
	        		return;
	        	}
	            if (expandSuccess) {
	            	if (loadedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// This passes the expanded playlist; the static field is replaced a few
		            	// lines further down.
		            	AudioService.onPlaylistExpanded(loadedPlaylist);
		            	if (loadedPlaylist != null) {
		            		Intent intent_expanded = new Intent();
		            		intent_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The shared static playlist now holds the expanded version, so later
		            		// save or expand requests use it.
		            		Audio28469_PlaylistManager.loadedPlaylist = loadedPlaylist;
		            		intent_expanded.putExtra(Audio28469_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(intent_expanded);
		            	}
		            	// The save runs after the expanded broadcast, moving the status from
		            	// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding) {
		            		savePlaylist(loadedPlaylist, filename);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlayListId);
		            }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlayListId);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist loadedPlaylist = getLoadedPlaylist();
	            String filename = intent.getStringExtra(Audio28469_PlaylistManager.EXTRA_FILENAME);
	            // Saves whatever the static field holds; if nothing is loaded, savePlaylist
	            // reports ERROR_SAVING.
	            savePlaylist(loadedPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        	;
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
		// instead of waiting behind queued requests; stopSelf leads to onDestroy, which cancels
		// again if needed.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
