/*
 * An IntentService that loads a playlist from a file, expands the current playlist with track
 * arrays taken from Android resources, and saves it back, handling one queued request at a time on
 * its worker thread. onHandleIntent dispatches on the intent action to loadPlaylist, the inline
 * expand step, or savePlaylist, and reports every outcome as a local broadcast. Progress is kept
 * in the status field and mirrored to SharedPreferences, so the static helpers can read it from
 * any ContextWrapper. The playlist that was loaded or expanded is kept in a static field. Cancel
 * requests are handled in onStartCommand, which sets volatile flags and cancels the loader or
 * expander that the worker is using.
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

public class Audio28471_PlaylistManager extends IntentService {
    
    /**
     * Shared prefix for the request actions and the broadcast actions below, so each name is
     * unique to this manager.
     */
    public static String getActionPrefix() {
        return "fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.";
    }


    /**
     * SharedPreferences file whose single "STATUS" key stores the name of the last PlaylistStatus
     * written by setStatus.
     */
    private static final String PREFS_NAME = "fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager";


    public static final String EXTRA_PREFIX = "fr.norvivan.duaalmoslim1.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Maximum playlist age in milliseconds. A value of zero or less turns off the age check in
     * loadPlaylist. When a load intent lacks this extra, onHandleIntent uses one day.
     */
    static final String MAX_AGE_MILLISECS_TAG = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only together with a filename that is not empty; the expanded playlist is then
     * written to that file.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";


    /**
     * In-memory copy of the last status. It is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request in onStartCommand. Nothing here sets it back to false, so later load
     * and expand requests handled by this instance are treated as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Most recent loader, created by both loadPlaylist and savePlaylist, so a cancel reaches
     * whichever read or write ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so the playlist stays reachable after this service instance is destroyed. Expand and
     * save both read it as their input.
     */
    private static Playlist currentPlaylist;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when the key is absent. The stored text always comes from status.name() in
     * setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS")) {
            String statusText = playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }




    
    /**
     * Updates the field and then commits synchronously, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistManagerPrefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor statusUpdater = playlistManagerPrefs.edit();
            if (statusUpdater != null) {
                statusUpdater.putString("STATUS", status.name());
                statusUpdater.commit();
            }
        }
    }





    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Builds a load request with a max age of 0, which disables the staleness check, so a playlist
     * with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio28471_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadIntent.putExtra(MAX_AGE_MILLISECS_TAG, 0L);

        return loadIntent;
    }



    /**
     * Error broadcast carrying the current status name so receivers can tell which stage failed.
     * The filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errIntent = new Intent();
        errIntent.setAction(ERROR_ACTION);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(errIntent);
    }



    /**
     * On success, records SAVED and broadcasts PLAYLIST_SAVED_ACTION with the filename. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast. It replaces the loader field, so a cancel issued during the write targets
     * this writer.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);


                Intent confirmationIntent = new Intent();
                confirmationIntent.setAction(PLAYLIST_SAVED_ACTION);
                confirmationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                confirmationIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(confirmationIntent);

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }




    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio28471_PlaylistManager() {
        super("Audio28471_PlaylistManager");
    }




    /**
     * Reads the header first, so the age check runs before the body is read. For example, with the
     * one-day default of 86,400,000 ms and a header timestamp 90,000,000 ms before startLoading,
     * the age exceeds the limit and the result is STALE with null. A timestamp in the future gives
     * a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {

                long startLoading = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long playlistAge = startLoading - loader.timestamp;

                    // A positive max age rejects playlists that are older than it or dated in the future
                    if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // On success the status becomes FRESH and AudioService is told before
                    // onHandleIntent broadcasts anything.
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }

                // Reached when the loader reports cancelled or failed without throwing. It returns
                // null; a failure records ERROR_LOADING, a cancel leaves the status as it was.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;

            } catch (FileNotFoundException fnfe) {
                // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, and that name
                // reaches receivers through the not-loaded broadcast.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);

        }

        return playlist;
    }







    @Override
    public void onCreate() {
        super.onCreate();


        // All broadcasts go through this manager, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }




    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is allowed to finish. Otherwise an active read
        // or write is marked cancelled, and an expander that is running or pending is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }






    /**
     * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
     * its work, and then sends a success broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 24 * 3600 * 1000 = 86,400,000 ms, which still fits in int
                // arithmetic before it is widened to long.
                long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_TAG, 24 * 3600 * 1000);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checks three cancel sources. Any one of them leads to CANCELLED_LOADING and
                    // an error broadcast, even if loadPlaylist has already set FRESH and notified
                    // AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent confirmationIntent = new Intent();
                                confirmationIntent.setAction(PLAYLIST_LOADED_ACTION);
                                confirmationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only when a load succeeds and was
                                // not cancelled.
                                currentPlaylist = playlist;

                                confirmationIntent.putExtra(EXTRA_FILENAME, filename);
                                confirmationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(confirmationIntent);
                            }
                        }
                        else {
                            // The rejection carries the status that loadPlaylist left behind, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent rejectionIntent = new Intent();
                            rejectionIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            rejectionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            rejectionIntent.putExtra(EXTRA_STATUS, status.name());
                            rejectionIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(rejectionIntent);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }

                } else {
                    // A missing or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {


                setStatus(PlaylistStatus.EXPANDING);


                // Works on a snapshot of currentPlaylist, so a prior successful load, expansion,
                // or setCurrentPlaylist call is required.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist expansion = null;

                    String currentPlaylistID = playlistToExpand.id;

                    // Each of the four ids must name a string array resource; otherwise
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A pending cancel is honoured before any expander is created, and it is
                    // reported with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistToExpand.id);

                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the id and title of the current playlist. The
                            // lines below copy over the remaining metadata.
                            expander = new Playlist.PlaylistExpander(currentPlaylistID, playlistToExpand.title);

                            if (expander != null) {
                                String[] trackFilenames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);



                                expander.description = playlistToExpand.description;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.language = playlistToExpand.language;
                                expansion = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expansion is never
                    // published even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistID);
                    }

                    else if (expansion != null) {

                        setStatus(PlaylistStatus.EXPANDED);


                        // AudioService is given the new expansion, and currentPlaylist, set just
                        // below, points at it too.
                        AudioService.onPlaylistExpanded(expansion);


                        if (expansion != null) {
                            Intent confirmationIntent = new Intent();
                            confirmationIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            confirmationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expansion;

                            confirmationIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);

                            broadcastManager.sendBroadcast(confirmationIntent);
                        }

                        // The save runs after the expanded broadcast, and its result is reported
                        // separately as PLAYLIST_SAVED_ACTION or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expansion, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistID);
                    }
                }
                else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING; setting it here first marks the save as started
                // before the filename and playlist are read.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }



    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. The cancel intent is still passed to super and queued, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);


    }



}
