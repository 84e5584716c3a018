/*
 * Keeps an in-memory map of cached audio items for one current cache file, and coordinates the
 * separate services that load, save and update map files and download audio. Commands arrive as
 * onStartCommand intents or as direct calls through the binder. Results come back as local
 * broadcasts, which four inner receivers turn into map updates, pending-set and active-count
 * bookkeeping, foreground changes and AudioCache.* broadcasts for the rest of the app. A static
 * table keyed by file name holds AudioCacheMap instances: the current map is published there
 * before the saver is started with only the file name. Status changes stamp lastChangeTime and a
 * finished save stamps lastSaveTime. Saves start when the last active download ends, when the
 * current file changes and on destroy.
 */
package fr.norvivan.duaalmoslim1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also acts as a CacheBindingTask, so bound clients can drive downloads and item updates through
 * the public final methods below.
 */
public class AudioCacheService
        extends Service implements CacheBindingTask {
    /**
     * Name of the file whose map is cacheMap; "" until setCurrentFile picks one. It is stamped
     * into download and cancel intents so that downloader broadcasts can be matched back to it.
     */
    private String currentFileName;
    /**
     * File a loader was last started for; "" when idle. startLoader will not start a second loader
     * for the same name until a loader result, onCreate or onDestroy resets it.
     */
    private String loadingFileName;
    /**
     * File waiting to be loaded; when non-empty, the saver receivers start a loader for it after a
     * save result and then reset it to "".
     */
    private String queuedFileName;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Active map: replaced by switchToFile and by a merge-and-delete load, and null after
     * onDestroy, which is why the public accessors test it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Static, so it is shared by every instance of this service; it stays null until the first
     * non-empty put.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * When set, receives each item status change after STATUS_CHANGE has been broadcast.
     */
    private CacheBindingTask.StatusListener statusListener;
    /**
     * Attached to every map this service adopts; it turns each asynchronous delete result into a
     * DELETED broadcast or an ERROR broadcast with a localized message.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A null or empty name is ignored; a null map removes the entry, so passing null unregisters
     * the name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put has created the table, or for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rebuilds the same notification with new text
     * and progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Change and save stamps in milliseconds. Example: change at 1000, save starts at 1200, change
     * at 1300 while saving; SAVED sets lastSaveTime to 1200, so hasChanged stays true.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Each of the four receivers is registered once in onCreate and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Incremented once per download this instance starts and decremented on each terminal event
     * for a pending key; on reaching zero it is clamped, a save is tried and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight; set back to null whenever it empties, so every reader tests
     * it for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name whose save is in flight, "" when idle; only the most recently started name is kept, so
     * the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Saves the current file with the current map only when a change has been stamped after the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Marks the file in private preferences so that loadIfNotMissing never starts its merge load
     * again; a null or empty name is ignored.
     */
    private static void setNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    // The key is the prefix plus the file name, e.g. "notfound_" + name;
                    // loadIfNotMissing reads the same key.
                    ed.putBoolean(PREF_NOTFOUND + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a non-null map, and does nothing while a save of the same name is
     * still pending.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the start, because the intent
                // carries only the file name.
                AudioCacheService.putCacheMap(fileName, cacheMap);
                cacheSaverIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Recorded now so the SAVED handler can set lastSaveTime to the moment the
                // snapshot began, not when it ended.
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later ContextCompat starts it as a foreground service, so the
                // started service must call startForeground promptly.
                ContextCompat.startForegroundService(this, cacheSaverIntent);
            }
        }
    }

    /**
     * Registers the current map under fileName even when fileName differs from currentFileName, so
     * SAVE_CACHE with another name writes the current items to that name.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Sent after a file's map has been adopted or merged, carrying the file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Generic error: the FILE extra is empty and no message is attached.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The fileName argument may be a download key rather than a map file name, as the downloader
     * and delete paths pass the key.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Carries the item key in FROM_URI and the removed file's path in TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Skips a null or empty name, and a name whose loader was already started and has not reported
     * back.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(cacheLoaderIntent);
                // A queued load of this same file is now satisfied, so the queue is cleared.
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    /**
     * Strictly greater: both stamps start at zero, so nothing counts as changed until the first
     * status change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * If no map is registered for fileName, a new empty map is created and registered at once and
     * a loader is started for it; otherwise the registered map is adopted, with its listeners
     * re-pointed at this service.
     */
    private void switchToFile(String fileName, boolean mergeLocal) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            // A fresh map gets both listeners here because the constructor only supplies the
            // delete listener.
            this.cacheMap = new AudioCacheMap(cacheListener);
            this.cacheMap.statusListener = mapListener;
            AudioCacheService.putCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        }
        else {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = mapListener;
            // With mergeLocal, items held by the outgoing map are merged into the adopted one;
            // merging a map into itself is skipped.
            if (mergeLocal && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Updated last, after cacheMap is in place, so the name never points at a map that is not
        // yet active.
        currentFileName = fileName;
    }

    /**
     * Installed on every adopted map: each status change stamps lastChangeTime, which drives
     * hasChanged, then broadcasts STATUS_CHANGE with the status name and key.
     */
    private CacheBindingTask.StatusListener mapListener = new CacheBindingTask.StatusListener() {
        public final void setItemStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent updateIntent = new Intent();
            updateIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.STATUS_CHANGE");
            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            updateIntent.putExtra("fr.norvivan.duaalmoslim1.extra.STATUS", status.name());
            updateIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILE", key);
            localBroadcastManager.sendBroadcast(updateIntent);
            if (statusListener != null) {
                statusListener.setItemStatus(key, status);
            }
        }
    };

    /**
     * Prefix for the per-file not-found flags kept in the "AudioCacheService" preferences.
     */
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * Creates the set lazily; the receivers set it back to null once it empties.
     */
    private Set<String> getPending() {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        return pendingDownloads;
    }

    /**
     * Null-safe: false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) &&
                (key != null) &&
                pendingDownloads.contains(key));
    }

    private void setPending(String key) {
        getPending().add(key);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate for the notification
     * to show on API 26 and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts with no current file and an empty map that has only the delete listener; mapListener
     * is attached in onCreate.
     */
    public AudioCacheService() {
        super();
        currentFileName = "";
        queuedFileName = "";
        cacheMap = new AudioCacheMap(cacheListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static directory shared by all maps: the "audio_cache" folder under the app's private
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; this one is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map that is the shared AudioCacheMap.EMPTY instance is replaced, so later status
        // changes land in a map owned by this service.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = mapListener;
        // Each receiver is created and registered only once; the null checks keep a repeated
        // onCreate on the same object from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderBroadcastFilter = new IntentFilter("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.PROGRESS");
            downloaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.ERROR");
            downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderBroadcastFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverBroadcastFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverBroadcastFilter);
                // Cleared at registration so that no save guard is left over from before.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderBroadcastFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderBroadcastFilter);
                // Cleared at registration so startLoader accepts the first load request.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterBroadcastFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.SAVED");
            updaterBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.CANCELLED");
            updaterBroadcastFilter.addAction("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.ERROR");
            updaterBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterBroadcastFilter);
            }
        }
    }

    /**
     * Needs a non-null intent with an action. Every branch returns START_NOT_STICKY, so after
     * being killed the service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        else if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty name falls back to the current file; if both are empty,
            // startSaving ignores the request.
            String savingFile = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
            if (((savingFile == null) || (savingFile.length() == 0)) &&
                (currentFileName != null) && (currentFileName.length() > 0)) {
                savingFile = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is unconditional; with it, the save runs only if a
            // change was stamped after the last completed save.
            if (!intent.getBooleanExtra("fr.norvivan.duaalmoslim1.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                saveCache(savingFile);
            }
            return START_NOT_STICKY;
        }
        else if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as SAVE_CACHE; startLoader ignores a name that is
            // still empty.
            String loadingFile = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
            if (((loadingFile == null) || (loadingFile.length() == 0)) &&
                (currentFileName != null) && (currentFileName.length() > 0)) {
                loadingFile = currentFileName;
            }
            startLoader(loadingFile);
            return START_NOT_STICKY;
        }
        else if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false; a missing AUTOPLAY_INTENT is passed on as
            // null.
            download(intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI"),
                    intent.getBooleanExtra("fr.norvivan.duaalmoslim1.extra.OVERWRITE", false),
                    intent.getBooleanExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        }
        else if (action.equals("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE")) {
            // A missing key makes deleteItem return false with no effect.
            deleteItem(intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Routes downloader broadcasts. An event counts as this file's own when its
     * AUDIO_CACHE_FILENAME equals the current file, as download stamps it; events for other files
     * are still applied when the current map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String c_fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.AUDIO_CACHE_FILENAME");
            boolean c_matchedFileName = ((c_fileName != null) &&
                    c_fileName.equals(currentFileName));
            // Marks the key pending even when it was started under another file, so its later
            // terminal event is counted against activeDownloads.
            if ("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI");
                if (((from_uri != null)&&(from_uri.length() > 0)) &&
                    (c_matchedFileName || cacheMap.hasItem(from_uri))) {
                    String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH");
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    setPending(from_uri);
                    downloading(from_uri, fileName);
                }
            }
            if ("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI");
                if ((from_uri != null)&&(from_uri.length() > 0)) {
                    if (c_matchedFileName || cacheMap.hasItem(from_uri)) {
                        String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH");
                        // The flag is set before the status, so the STATUS_CHANGE broadcast that
                        // mapListener sends for DOWNLOADED comes after the flag is in the map.
                        cacheMap.setFlag(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires here only for events the current map accepts; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex) {}
                            }
                        }
                        // Read before the key is removed below, since removal would make isPending
                        // false.
                        boolean active_wasPending = c_matchedFileName || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, fileName);
                        // Only this file's own downloads and pending keys are counted down; the
                        // count is clamped at zero, and the last one triggers a save and removes
                        // the notification.
                        if (active_wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // An event stamped with another file also updates that file through the
                    // updater service, even when the current map has already been updated above.
                    if (!c_matchedFileName) {
                        String c_key = from_uri;
                        String c_path = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH");
                        // All of file name, key and path must be non-empty, or the other file is
                        // not updated.
                        if ((c_fileName != null) && (c_fileName.length() > 0) &&
                            (c_key != null) && (c_key.length() > 0) &&
                            (c_path != null) && (c_path.length() > 0)) {
                            Intent updateIntent = new Intent(
                                    "fr.norvivan.duaalmoslim1.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the original extras forwards AUTOPLAY and
                                // AUTOPLAY_INTENT. The updater's reply then carries them back, so
                                // playback can start after the other map is updated, unless the
                                // current map held the key and has already started it above.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            if (cacheMap.hasItem(c_key)) updateIntent.removeExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY");
                            updateIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUDIO_CACHE_FILENAME", c_fileName);
                            updateIntent.putExtra("fr.norvivan.duaalmoslim1.extra.KEY", c_key);
                            updateIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PATH", c_path);
                            // Started as a foreground service on API 26 and later; its reply
                            // arrives at AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            // Shows progress for accepted events only, in the shared download notification.
            if ("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI");
                if (((from_uri != null)&&(from_uri.length() > 0)) &&
                    (c_matchedFileName || cacheMap.hasItem(from_uri))) {
                    long progressBytes = intent.getLongExtra("fr.norvivan.duaalmoslim1.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("fr.norvivan.duaalmoslim1.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH");
                    if (fileName == null) {
                        fileName = "";
                    }
                    else {
                        // Keeps only the part after the last '/' or, failing that, the last '\\'.
                        // Example: "/files/audio_cache/a1.mp3" gives "a1.mp3"; "b.mp3" has
                        // neither, so p stays 0 and the whole name is kept.
                        int p = fileName.lastIndexOf('/');
                        if (p < 0) {
                            p = fileName.lastIndexOf('\\');
                            if (p < 0) {
                                p = 0;
                            }
                            else {
                                p++;
                            }
                        }
                        else {
                            p++;
                        }
                        fileName = fileName.substring(p);
                    }
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Same bookkeeping as a finished download, but with CANCELLED status and no DOWNLOADED
            // broadcast.
            if ("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI");
                if (((from_uri != null)&&(from_uri.length() > 0)) &&
                    (c_matchedFileName || cacheMap.hasItem(from_uri))) {
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                    if (c_matchedFileName || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Sends the downloader's message when one is given, else the generic error; the
            // counting then matches the cancelled case.
            if ("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI");
                if (((from_uri != null)&&(from_uri.length() > 0)) &&
                    (c_matchedFileName || cacheMap.hasItem(from_uri))) {
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        broadcastErrorMessage(from_uri, message);
                    }
                    else broadcastError();
                    if (c_matchedFileName || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain load of the current file, or a merge-and-delete
     * load started by loadIfNotMissing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "fr.norvivan.duaalmoslim1.extra.MERGE_AND_DELETE",
                            false);
                    // Merge-and-delete: the loaded map absorbs the current map's items, takes over
                    // as the current map, and its own file is deleted and flagged as not found.
                    if (mergeAndDelete) {
                        // A merge load of the current file itself is ignored, since it would merge
                        // a map into its own replacement.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadingCacheMap = getCacheMap(fileName);
                            if (loadingCacheMap != null) {
                                loadingCacheMap.deleteListener = cacheListener;
                                loadingCacheMap.statusListener = mapListener;
                                // The merge direction is current into loaded; the loaded map then
                                // replaces cacheMap.
                                if (loadingCacheMap != cacheMap) {
                                    if (cacheMap != null) loadingCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadingCacheMap;
                                // Registered under the current name, so later lookups by the
                                // current file return the merged map.
                                putCacheMap(currentFileName, cacheMap);
                                // Resolves the name inside the app's private files directory.
                                File toDelete = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    // The delete outcome is not used; the not-found flag below is
                                    // set either way.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        public final void onResult(boolean success) {
                                            // nothing to do here
                                        }
                                    }).execute(path);
                                }
                                // Flags the source file so loadIfNotMissing does not load it
                                // again, then drops its map from the static table.
                                setNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                // Stamps a change so that the next saveIfChanged writes the merged
                                // result to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still current; results for a
                        // file switched away from are dropped.
                        if (fileName.equals(currentFileName)) {
                            // If the loader registered a different map object, items gathered in
                            // cacheMap while it loaded are merged into it.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared last, so a later request for the same file can start a new
                            // loader.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Reports only the load this service is waiting for; stale cancellations are ignored.
            if ("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            // In merge mode a missing file just gets flagged, without any broadcast; otherwise a
            // generic error is sent if it was the awaited load.
            if ("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "fr.norvivan.duaalmoslim1.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Errors from merge loads are dropped; only the awaited plain load produces a
            // broadcast.
            if ("fr.norvivan.duaalmoslim1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "fr.norvivan.duaalmoslim1.extra.MERGE_AND_DELETE",
                        false);
                if (!mergeAndDelete && (fileName != null)) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Each result is accepted only for the name in savingFileName; each accepted result clears it
     * and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Recording the time the save began makes hasChanged false until a later
                    // status change, including one made while the save ran.
                    lastSaveTime = saveStartTime;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    savingFileName = "";
                    // The queued load starts only after the save result, so it does not run
                    // alongside the save.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and a later
            // save will retry.
            if ("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // An error also leaves lastSaveTime unchanged, so the changes still count as unsaved.
            if ("fr.norvivan.duaalmoslim1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Replies from the updater service, which set a downloaded item in a file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.PATH");
                    // AUTOPLAY arrives here only if it survived in the forwarded extras, i.e. when
                    // the current map did not hold the key.
                    if (intent.getBooleanExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // A key marked pending by a DOWNLOADING event is counted down here like a
                    // local download; DOWNLOADED is broadcast in both branches.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
                return;
            }
            // Cancelled or failed updates only release the pending key and its count; nothing is
            // broadcast.
            if ("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Same release as the cancelled case, again with no broadcast.
            if ("fr.norvivan.duaalmoslim1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Receivers are removed first so no result reaches a half-destroyed service; clearing
     * savingFileName before saveIfChanged lets a final save of the current file start.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled, because startSaving needs the map and registers it for
        // the saver.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may live on in the static table, so its listeners are detached to stop it
            // from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * fileName must be non-null; an empty name or the current name does nothing.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    // Leaving a named file: the old map is registered and saved, then the target
                    // is entered without merging.
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        AudioCacheService.putCacheMap(currentFileName, cacheMap);
                        startSaving(currentFileName, cacheMap);
                        switchToFile(fileName, false);
                    }
                    else {
                        // No file chosen yet: items gathered in the unnamed map are merged into
                        // the target's map.
                        switchToFile(fileName, true);
                    }
                }
            }
            else {
                // After onDestroy cacheMap is null, so the target is entered with nothing to
                // merge.
                switchToFile(fileName, false);
            }
        }
    }

    /**
     * Starts a download for key, or answers from the cache. A key that is already pending returns
     * true at once, with no second count and no second notification. Only a download that starts
     * raises activeDownloads and enters the foreground; a null or empty key, a disabled cache, or
     * a file that is already cached leaves both as they were.
     */
    public final boolean download(String key,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(key)) return true;
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                String currentPath = cacheMap.getPath(key);
                if (new File(currentPath).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
                    resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH", currentPath);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    return true;
                }
            }
            if (CacheSettings.isCachingEnabled()) {
                Notification notification = getDownloadNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground, so the matching terminal event balances this
                // increment.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                File destFolder = new File(cacheMap.getDirectory());
                // mkdirs returns false when the folder already exists; the result is not needed.
                destFolder.mkdirs();
                // The destination is stored in the map first, and the TO_PATH extra is read back
                // from it.
                String dest = cacheMap.generateFileName(key);
                cacheMap.setPath(key, dest);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH", cacheMap.getPath(key));
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", autoplay);
                // Lets the receiver match later events to this file, even after the current file
                // changes.
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached copy is reused above.
                downloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.OVERWRITE", false);
                // Tells the downloader that an HTML response is unacceptable for an audio item.
                ArrayList<String> mime_type_list = new ArrayList<>();
                mime_type_list.add("text/html");
                downloaderIntent.putStringArrayListExtra("fr.norvivan.duaalmoslim1.extra.UNACCEPTABLE_MIME_TYPES", mime_type_list);
                startService(downloaderIntent);
                setPending(key);
                return true;
            }
        }
        // Reached for a null or empty key, a null map, or when caching is disabled.
        return false;
    }

    /**
     * Plain download: reuses a cached copy, with no autoplay.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * The setters are no-ops once onDestroy has cleared the map.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Sends a cancel only for a QUEUED or DOWNLOADING item; the outcome returns as a downloader
     * CANCELLED broadcast handled above.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null)&&(key.length() > 0)) {
            CacheItem.CacheState c_status = cacheMap.getStatus(key);
            if ((c_status == CacheItem.CacheState.QUEUED) ||
                (c_status == CacheItem.CacheState.DOWNLOADING)) {
                Intent fileDownloaderIntent = new Intent(
                        "fr.norvivan.duaalmoslim1.FileDownloader.action.CANCEL",
                        null,
                        AudioCacheService.this.getApplicationContext(),
                        FileDownloader.class);
                fileDownloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
                fileDownloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TIMESTAMP", System.currentTimeMillis());
                fileDownloaderIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(fileDownloaderIntent);
            }
        }
    }

    /**
     * Forwards the downloader's DOWNLOADING event with the key and destination path.
     */
    final void downloading(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent for a finished download of the current map and for each updater SAVED reply.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", key);
        resultIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Returns true once the item is known to be cached, before any asynchronous delete finishes;
     * failures are reported later by broadcast.
     */
    public final boolean deleteItem(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CacheSettings.isCachingEnabled()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    // An empty path still returns true, with no change to the item.
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already gone, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to false, "" or an empty item when the map is null, i.e. after onDestroy.
     */
    public final boolean isItemCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) return cacheMap.getPath(key);
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) return cacheMap.hasItem(key);
        return false;
    }

    /**
     * fileName must be non-null. Example: current "b", called with "a" that is not flagged: a
     * merge-and-delete loader starts, and on LOADED a's map absorbs b's items, is registered as
     * "b", and file "a" is deleted and flagged.
     */
    public final void loadIfNotMissing(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = AudioCacheService.this.getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (sp != null) {
                    String key = PREF_NOTFOUND + fileName;
                    notFound = sp.getBoolean(key, false);
                }
            }
            // loadingFileName is not set here, so repeated calls each start a loader and
            // startLoader's guard does not apply.
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent loaderServiceIntent = new Intent(
                            AudioCacheService.this,
                            AudioCacheLoader.class);
                    loaderServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FILENAME", fileName);
                    loaderServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.MERGE_AND_DELETE", true);
                    startService(loaderServiceIntent);
                }
            }
        }
    }
}
