/*
 * Handles playlist load, expand, save and cancel requests one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. LOAD reads a file
 * through a PlaylistLoader into the static loadedPlaylist. EXPAND grows that playlist from
 * resource string arrays with a PlaylistExpander and can chain into a save. SAVE writes
 * loadedPlaylist back out. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static query helpers read. CANCEL is acted on in onStartCommand on the
 * main thread, through the volatile loader, expander and cancelled fields.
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

// Service IntentService en arrière-plan.
// Traite, dans l'ordre de la file d'attente, les requêtes pour charger, étendre
// et/ou enregistrer des playlists.
public class Audio28465_PlaylistManager extends IntentService
{
	//##########################################################################
	// DIVERS
	//##########################################################################

    // Broadcast / "outgoing message".
    private LocalBroadcastManager broadcaster;

	// Playlist chargée ou étendue en dernier.
    private static Playlist loadedPlaylist;

    // Loader/Expander en cours (pour pouvoir les stopper si demande d'annulation)
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the EXPAND request in progress, kept in a field so that onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled; // Positionné par une demande CANCEL

    // Etat courant du manager, également persisté dans les préférences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio28465_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio28465_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which compares only a
     * positive limit, so the file loads whatever its timestamp. Without this extra, onHandleIntent
     * would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.LOAD", null, caller,
                Audio28465_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Charge la playlist du fichier donné. Si maxAgeMillis est positif et que le fichier est
    // plus âgé, la playlist n'est pas chargée et le statut passe à STALE.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is stored in the shared field before reading, so a CANCEL that arrives during
        // the read can mark it CANCELLED.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // If readHeader was cancelled without failing, no status is set here and null is
                // returned. onHandleIntent then sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // Example: now 10,000 and header timestamp 4,000 give an age of 6,000, so with
                    // maxAgeMillis 5,000 the playlist is STALE. A negative age, from a timestamp
                    // later than now, is treated as stale too.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its parent IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Lit l'état du Manager enregistré dans les préférences partagées.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	/**
	 * Prefix shared by this service's action and broadcast names, so other code can build the same
	 * strings.
	 */
	public static String getActionPrefix()
	{
		return "fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.";
	}
	
	/**
	 * Lets other code install the playlist that EXPAND and SAVE work on; LOAD and EXPAND fill the
	 * same static slot.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
    // Enregistre la playlist sous le nom de fichier donné, puis diffuse PLAYLIST_SAVED.
    // En cas d'échec, le statut passe à ERROR_SAVING et une erreur est diffusée.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename skips to the failure path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing and kept in the shared field, where
            // onStartCommand can still mark it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps success from falling through to the error report below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Echec quelconque si on est ici.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING because setStatus runs first and broadcastError
        // reads the status field.
        broadcastError(filename, null);
    }
	
    // Persistance du statut dans des préférences.
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// Same preference file and key that readStatus reads; commit writes synchronously, so a
		// query made right afterwards sees the new value.
		SharedPreferences settings = getSharedPreferences("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * Callers set the status first, since it is copied from the field into the STATUS extra;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcaster.sendBroadcast(intent);
    }
	
    /**
     * Returns the playlist last stored by LOAD, EXPAND or setLoadedPlaylist, or null if none of
     * them has stored one yet.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so any component can query
     * progress without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.LOADING ||
    	       currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.SAVING ||
    	       currentStatus == PlaylistStatus.EXPANDING;
    }
    
	//##########################################################################
	// Gestion du cycle de vie du service
	//##########################################################################

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All result reporting goes through this broadcaster, so it must exist before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// While the status is SAVING the loader is left alone, so destroying the service does not
    	// mark a write in progress as cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isReading() || loader.isWriting()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// A pending or running expansion is cancelled so it does not outlive the service.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

	//##########################################################################
	// Gestion des intentions
	//##########################################################################

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.LOAD".equals(action)) 
            {
            	// LOADING is persisted before the read starts, so isLoadingOrExpanding reports
            	// true during it.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");

                // Age maxi en millisecondes, 24 heures par défaut.
                // Si positif et si la playlist enregistrée est plus âgée, elle n'est pas chargée.
                final long maxAgeMillis = intent.getLongExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000L);

                // playlist est chargée ou restée null si annulation ou erreur
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // Outcomes are tested in order: empty name, then cancellation, then a null
                // playlist, then success.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, using the value
                    // left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is set before the broadcast, so a receiver that calls
                    // getLoadedPlaylist gets this playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            // Extension de la playlist chargée avec les pistes décrites par des tableaux de
            // ressources, suivie si demandé de son enregistrement.
            else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.EXPAND".equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever LOAD, an earlier EXPAND or setLoadedPlaylist left in
                // loadedPlaylist.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // The id is kept so the error broadcasts below can name the playlist even when
                    // no expansion was built.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean persist = !"".equals(filename) &&
                                      intent.getBooleanExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist extendedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] audioFiles = res.getStringArray(filesResId);
                                String[] pageTitles = res.getStringArray(titlesResId);
                                String[] pageDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResId);

                                // recopie paramètres de la playlist chargée ou étendue en cours.
                                {
                                    // Header fields are copied so the built playlist keeps the
                                    // loaded playlist's title, author, description, owner class
                                    // and language.
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expander.language = playlist.language;
                                }
                                extendedPlaylist = expander.expand(audioFiles, pageTitles, pageDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // A-t-on été annulé pendant l'extension ?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (extendedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before loadedPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(extendedPlaylist);
                        if (extendedPlaylist != null) {
                            Intent intentObj = new Intent();
                            intentObj.setAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentObj.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = extendedPlaylist;
                            intentObj.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.PLAYLIST_ID", extendedPlaylist.id);
                            broadcaster.sendBroadcast(intentObj);
                        }
                        // With persist set, the status moves from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and PLAYLIST_SAVED or ERROR follows
                        // PLAYLIST_EXPANDED.
                        if (persist)
                            // Appel méthode, pas service, donc l'indicateur passe en SAVING
                            savePlaylist(extendedPlaylist, filename);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so ERROR is broadcast
                    // with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.SAVE".equals(action)) 
            {
            	// SAVING is persisted before savePlaylist checks its inputs. Invalid input then
            	// moves the status straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	// L'annulation est traitée dans onStartCommand.
            }
        }
    }
        
    // Sur une demande CANCEL : positionne le flag d'annulation, arrête le Loader et
    // l'Expander en cours, puis arrête le service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it, so a CANCEL takes effect while an earlier request is still being handled
        // instead of waiting its turn.
        if (intent != null && "fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent's empty CANCEL
        // branch ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
