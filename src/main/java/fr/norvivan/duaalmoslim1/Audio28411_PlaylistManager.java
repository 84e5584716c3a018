/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD reads a header and then the full playlist through a loader, EXPAND builds a new playlist
 * from four resource string arrays, and SAVE writes a playlist to a file. The static
 * currentPlaylist carries results between these steps, since expand and save work on whatever the
 * last load or expand stored there. Every stage is recorded through setStatus in shared
 * preferences, which the static status getters read back. A cancel intent is caught in
 * onStartCommand on the main thread and flags the cancelled field and any running loader or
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio28411_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast below has a manager.
	 */
	private LocalBroadcastManager broadcastManager;	

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread creates the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast for
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix()
	{
		// Used only for action strings; the extra keys below are literal strings and do not follow
		// this prefix.
		return "fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.";
	}

	// shared preferences file and key holding the last known status
	private static final String PREFS_NAME = "fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// action strings for incoming intents to perform various playlist operations
    public static final String LOAD_PLAYLIST
        = getPrefix() + "action.LOAD";
    public static final String EXPAND_PLAYLIST
        = getPrefix() + "action.EXPAND";
    public static final String SAVE_PLAYLIST
        = getPrefix() + "action.SAVE";
    public static final String CANCEL_PLAYLIST
        = getPrefix() + "action.CANCEL";

    // action strings for outgoing broadcasts for various playlist operations
    public static final String PLAYLIST_NOT_LOADED
        = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED
        = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED
        = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED
        = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR
        = getPrefix() + "broadcast.ERROR";

    // constants for accessing values from intents and bundles:
    public static final String PLAYLIST_ID
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME";
    public static final String TITLES_RES_ID
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String FILES_RES_ID
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_MILLISECS
        = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
     * maxAgeMillis > 0. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent getLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio28411_PlaylistManager.class);
    	intent.putExtra(FILENAME, filename);
    	intent.putExtra(MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Reads the persisted name, so the result reflects the last setStatus even after the service
     * has stopped. It returns UNKNOWN when no status was ever stored. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences p = wrapper.getSharedPreferences(
       		PREFS_NAME, MODE_PRIVATE);
    	if (p != null && p.contains(STATUS_KEY)) s = PlaylistStatus.valueOf(p.getString(STATUS_KEY, s.name()));
    	return s;
    }

    public Audio28411_PlaylistManager() {
    	// The name given to IntentService labels its worker thread.
    	super("Audio28411_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving. For example, with EXPANDING stored,
     * isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus s = getStatus(wrapper);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus s = getStatus(wrapper);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Runs on the main thread while onHandleIntent may still be working. A loader that is mid
		// read or write is marked CANCELLED, unless status is SAVING. Any pending or running
		// expander is cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null
			&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent is ignored.
    	if (intent == null) return;
    	String action = intent.getAction();
    	
    	if (LOAD_PLAYLIST.equals(action)) {
    		// Persisted first, so isLoading reports true for the whole read.
    		setStatus(PlaylistStatus.LOADING);
    		Playlist p = null;
            String filename = intent.getStringExtra(FILENAME);
            // default maximum age is one day
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            // If FILENAME is missing, broadcastError gets null and leaves out the FILENAME extra.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            p = loadPlaylist(filename, maxAge);
        	// Cancellation is checked after loading and takes precedence over any playlist
        	// loadPlaylist returned. The status becomes CANCELLED_LOADING instead of the status
        	// loadPlaylist set.
        	if (cancelled ||
        		((loader != null && loader.isCancelled()) ||
                 (expander != null && expander.isCancelled()))) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);            		
        		broadcastError(filename, null);
        		return;
        	}
            if (p != null) {
                if (p != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = p;
                    loadedIntent.putExtra(FILENAME, filename);
                    loadedIntent.putExtra(PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(STATUS, status.name());
                notLoadedIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                }
            return;
        } else if (EXPAND_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
            Playlist p_init = currentPlaylist;
            if (p_init == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            String id = p_init.id;
            Playlist p_expanded = null;
            
            // A missing resource id arrives as 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            
            // Saving needs SAVE_AFTER_EXPANDING true and a filename other than "". A null filename
            // passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saving =
            	(!"".equals(filename) &&
            	intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
            
            if (cancelled) {
        			p_expanded = null;
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p_init.id);
        			return;
            } else if (p_init != null) {
	            Resources res = getResources();
		    		if (res != null) {
		    			// Kept in the field before expanding, so onStartCommand or onDestroy can
		    			// cancel it while expand runs.
		    			expander = (new Playlist.PlaylistExpander(
						p_init.id, p_init.title));
	            	if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] track_types = res.getStringArray(trackTypesResId);
					// The constructor takes only the id and title, so the other header fields are
					// copied from the initial playlist into the expanded one.
					expander.author = p_init.author;
					expander.imageUrl = p_init.imageUrl;
					expander.description = p_init.description;
					expander.ownerClassName = p_init.ownerClassName;
					expander.link = p_init.link;
					p_expanded = expander
						.expand(files, titles, descriptions, track_types)
						.build();

	           	}
	    			}
        		}
        	// A cancel that arrives during expansion wins even when a playlist was built.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, id);
        		return;
        	} else if (p_expanded!= null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is given the expanded playlist. currentPlaylist is then replaced by
        		// it too.
        		AudioService.onPlaylistExpanded(p_expanded);
        		if (p_expanded != null) {
				
		    		Intent expandedIntent = new Intent();
		    		expandedIntent.setAction(PLAYLIST_EXPANDED);
		    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Replaced before the broadcast so receivers read the expanded playlist.
		    		currentPlaylist = p_expanded;
		    		expandedIntent.putExtra(PLAYLIST_ID, p_expanded.id);
				broadcastManager.sendBroadcast(expandedIntent);
				}
			// Runs after PLAYLIST_EXPANDED is sent, so that broadcast always comes before
			// PLAYLIST_SAVED or the save error. The status then moves from EXPANDED to SAVING.
			if (saving)
				savePlaylist(p_expanded, filename);
			
			return;
        	} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, id);
        		return;
	       }
        } else if (SAVE_PLAYLIST.equals(action)) {
	        	// Saves whatever currentPlaylist holds. If it is null or the filename is missing,
	        	// savePlaylist ends with ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);          		
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(FILENAME));
            return;
        } else if (CANCEL_PLAYLIST.equals(action)) {
			// cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before super queues the intent, so the cancel reaches work
    	// already in progress. The CANCEL intent itself still gets queued and does nothing in
    	// onHandleIntent.
    	if (intent != null && CANCEL_PLAYLIST.equals(intent.getAction()) ) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
    }
    
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist p = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) return p;

    	try {
            // Taken before the header read, so read time is not counted in the age.
            long nowMillis = System.currentTimeMillis();
    		// Only the header is read first, so a failed, cancelled or stale file returns before
    		// the full playlist is read.
    		loader.readHeader(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return p;
            // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms in the past, ageMillis is
            // 90,000,000, which is greater than the limit, so the result is STALE and null. A
            // timestamp in the future gives a negative age, which is also stale.
            long ageMillis = (nowMillis - loader.timestamp);
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

	    p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
	    } catch (FileNotFoundException e) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return p;
    }
        
    /**
     * Success returns early. Invalid arguments and IOException both fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so onStartCommand can cancel the write as well.
    		loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;

    		try {
    			loader.writePlaylist(this, filename);
	    		setStatus(PlaylistStatus.SAVED);

    			Intent savedIntent = new Intent();
	    	    savedIntent.setAction(PLAYLIST_SAVED);
    	    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    savedIntent.putExtra(FILENAME, filename);
        		broadcastManager.sendBroadcast(savedIntent);

	    	    return;
	    	} catch (IOException e) {
    	    		e.printStackTrace();
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    	return;
    }

    /**
     * The STATUS extra is read from the status field, so callers must call setStatus before
     * calling this method.
     */
    private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
 		errorIntent.setAction(ERROR);
   		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(STATUS, status.name());
    	if (filename != null) errorIntent.putExtra(FILENAME, filename);
    	if (id != null) errorIntent.putExtra(PLAYLIST_ID, id);
   		broadcastManager.sendBroadcast(errorIntent);
    	return;
    }
    
    /**
     * commit() writes synchronously on the calling thread, so getStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	SharedPreferences p = this.getSharedPreferences(
    		PREFS_NAME, MODE_PRIVATE);
    	if (p != null) {
    		SharedPreferences.Editor e = p.edit();
    		if (e != null) {
		    	e.putString(STATUS_KEY, s.name());
				e.commit();
    		}
    	}
    	return;
    }
}
