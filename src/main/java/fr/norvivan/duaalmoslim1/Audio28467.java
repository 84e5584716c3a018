/*
 * Runs a screen that lists one fixed playlist and drives audio playback of it through a bound
 * playback service, with a control bar for play/pause, previous/next, a seek bar, shuffle and
 * repeat. onStart binds the playback service and the cache service and registers local broadcast
 * receivers; onStop saves, unbinds and unregisters, so `audioService`, `cacheService` and the
 * receivers are usable only between those two calls. The playlist is either built at once from
 * resource arrays or loaded or expanded by a playlist manager service, which reports back through
 * PLAYLIST_* broadcasts. Row context menus set tracks as ringtone, notification or alarm sounds
 * through a two-step permission flow, share text, show a track-info dialog filled by async
 * metadata tasks, and manage cached downloads. Shuffle and repeat choices are kept in shared
 * preferences and copied into both the activity's playlist and the service's playlist.
 */
package fr.norvivan.duaalmoslim1;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This is the main Activity class for Audio28467.
 */
public class Audio28467 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {

    /**
     * Dialog IDs passed to showDialog, onCreateDialog and onPrepareDialog. The GETTING dialog is
     * an indeterminate progress dialog whose preparation starts the metadata fetch. The TRACK_INFO
     * dialog then shows the collected fields.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system "modify system settings" screen. onActivityResult matches it to
     * resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Shared static helper that isParentReachable asks, with the fixed "material" key, whether an
     * up/parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set only in onToolbarSwatchReady, and only for a non-white swatch, where it also becomes the
     * control bar background.
     */
    private int toolbarColor;
    /**
     * The last text written through setTrackTitleText, kept even when the view is missing. It is
     * saved across recreation, and other code compares it with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    // Audio playback service
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. The null check stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds. onStop unbinds the cache
     * connection only when this is true.
     */
    private boolean cacheServiceConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * The running cache-state sync. It is created each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    // Track Info Dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied after the description is shown in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This field and the four below hold the track-info dialog's contents. setTrackInfo or a
     * metadata listener fills them, and they go through the saved-instance bundle so the dialog
     * can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog is up. A non-null value
     * saved in the bundle makes onCreate treat the dialog as being restored.
     */
    AudioItem gettingTrackItem;
    /**
     * The metadata task in flight, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile because it may be read off the main thread. isNewHtml compares a live-stream
     * URI with it; a match makes onPrepareDialog skip the network status lookup and show an empty
     * result.
     */
    volatile String lastBadHtml;
    // Current playlist is expandable, ie. a special folder playlist
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are ready plays track 0.
     * It is cleared once consumed; onCreate starts it as false.
     */
    private boolean autoPlayOnLoad;
    // Flag indicates whether activity is changing orientations
    private boolean retainingInstance;
    // Playlist view objects
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Toolbar Refresh action item
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the toolbar's refresh item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by its OK button or
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    // Main data set
    private Playlist playlist;
    private CacheBindingTask cacheBindingTask;
    /**
     * View references are looked up lazily with findViewById and may stay null when a layout lacks
     * them. onStop nulls `seekBar` and `trackTitleView` so they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource. The share actions use it as a fallback
     * text.
     */
    int appNameResId = -1;
    /**
     * Together with pendingItemIndex, this remembers a ringtone request across permission dialogs
     * and system prompts. -1 means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Recomputed by setPlayerControlsColor. The primary colour marks active controls; the
     * secondary colour marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService so a second onStart does not bind again before the
     * connection arrives. onStop unbinds if either this or serviceBinding is true and then clears
     * both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-arg Handler binds to the looper of the thread building the activity. Posting to it
     * moves dialog work from callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both playlist and service consumes it
     * and resets it.
     */
    private int pendingAutoPlayTrack = -1;


    //----------------------------------------------------------------------------------------------
    // Service connections
    //----------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder carries a reference to the service object; the code after the cast tolerates
        // it being null. On connect, the UI is refreshed, playlists are reconciled, pending
        // autoplay runs and the mode icons are synced.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            refreshPlayerUi();
            // When the service is paused on this playlist, blinking starts so a reconnecting
            // screen shows the paused state at once.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and order. A non-empty
            // service playlist of a different list is left untouched. An empty or missing one is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        // Reset to position 0 with autoplay off so this handover does not itself
                        // start or resume playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over autoPlayOnLoad. Both are
                // cleared here so the start happens only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
            // Icons are driven by the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag is cleared; the `audioService` reference and serviceBinding
            // stay as they are until onStop.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection. The service is first given a current
            // cache file name and then asked to load this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio28467_cache.dat");
            // The cache sync brings the rows' cache states up to date.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio28467.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheBindingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Example: with blinkVisible false the first tick hides the time and sets the flag
            // true; the next tick shows it again. resetBlinkState forces the view visible when
            // blinking stops.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current-time text from the service, then re-posts itself one second
     * later only while the service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // The service reports -1 when no position is available; the text then shows
                    // "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };


    //==============================================================================================
    // Private methods
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // Utility methods
    //----------------------------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the non-empty parts, then appends the URI
        // for remote items, and wraps the result in the listening_to string. Example: title "A",
        // album "B", no artist, year "2000" gives "A (B, 2000)". Without a title the URI alone is
        // used, and an item with neither leaves the inner text empty.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDate) {
                            title += ", " + date;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            title += ", " + date;
                        }
                    } else if (haveDate) {
                        title += date;
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the view up only once it is needed and does nothing when the layout has no such view.
     * setTotalTimeText and setTrackTitleText follow the same pattern.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // The status text is recorded even when the view is missing, so later no_track comparisons
        // and the saved state still see it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm. The same code is used as the
     * permission request code so onRequestPermissionsResult can dispatch on it. The request is
     * stored in the pending fields first because the rationale dialog and the permission result
     * arrive later and read them from there.
     */
    private void setAsSoundWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        // Need WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                // After the user sees the explanation, try again to request the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only the positive button
                                // re-requests the permission; any other button clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, which
                                        // equals the ringtoneType argument set above.
                                        ActivityCompat.requestPermissions(Audio28467.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // With the permission already held, the request runs at once and the pending
                // fields are cleared. A code other than 1 to 3 does nothing but still clears them.
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the `which` argument. The
     * cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the file name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. A null URI gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The playlist is published through the manager's static current-playlist slot before the SAVE
     * intent is sent, because the manager reads it from there. The result comes back as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        // Save playlist
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.SAVE", null,
                this, Audio28467_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28467_playlist.json");
        Audio28467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the track that is currently playing
    private void mergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service's playlist
        // is not identical to ours and is not the same list as the new one, the method returns
        // without touching the service, leaving another list's playback alone.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetSharedState();
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played. Otherwise the playing item is searched in the new list, first by
                    // item and then by URI. Example: the service plays URI X at index 3, and the
                    // new list has X at index 5, so the new list's current index becomes 5; an
                    // index not found stays -1 and is not applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so its rows show the right
                // play or pause state. It is handed over with position 0 even when the service had
                // no playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Toast utility
    private void showToast(String text) {
        // Reuses one Toast so quick successive messages replace the text instead of queuing. Null
        // or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Launching tasks
    //----------------------------------------------------------------------------------------------

    private void playTrackAt(int trackIndex) {
        // The playlist's current index moves first, even when playback is not started. The adapter
        // must hold an item at the index and the service must be bound before the play intent is
        // sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null)
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action comes from the service itself, and the target is its runtime class,
            // so the intent reaches the bound instance with the chosen track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view forces a fresh lookup on the next title update.
            trackTitleView = null;
            // When the service is not yet connected, the play intent is also used to bind, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Lower-cases the type word and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    //----------------------------------------------------------------------------------------------
    // Ringtones
    //----------------------------------------------------------------------------------------------

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display strings for error toasts. Any other type
        // throws IllegalArgumentException, so callers pass only those three.
        int resID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resID = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resID);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones only, a telephony-capable device. Each failure shows a toast and
     * stops. On success the work is handed to SetRingtoneService with the item, the playlist
     * folder and the type, and its outcome arrives as a local broadcast.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M the permission is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then offers to open the system screen that grants settings-write access
     * for this package. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS;
     * any other dialog outcome clears the pending request.
     */
    private void askWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    //----------------------------------------------------------------------------------------------
    // Playlist building and data setting
    //----------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // maxAge milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter makes the receiver expand the playlist from resources.
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.LOAD", null,
                this, Audio28467_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28467_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Named preferences hold the shuffle and repeat modes. The list scroll position uses the
     * separate per-activity preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "fr.norvivan.duaalmoslim1.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name, or OFF when none is stored, is turned back into the enum; valueOf throws
     * IllegalArgumentException for an unknown name. The fallbacks to the playlist, the service and
     * OFF run only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default
     * and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. refreshPlaylistView reads the row back to restore the
     * scroll. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise the request is
     * remembered and started when the options menu is created.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also drops any deferred start, so an animation requested earlier does not begin once the
     * menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter the first time and reuses it afterwards, then scrolls to the saved row.
     * Once both playlist and service exist, a pending or automatic start plays only if the service
     * is stopped, or paused on a different list, so a paused session of this list is not
     * restarted. The pending track is cleared even when it does not play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutResource = R.layout.audio_list_row_audio28467;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, layoutResource));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist descriptor carrying the path, current modes and owner class,
        // and publishes it through the manager's static slot before sending EXPAND with the
        // resource array IDs. The manager fills it, saves it afterwards and broadcasts
        // PLAYLIST_EXPANDED, which stops the animation started here; ERROR_EXPANDING stops it as
        // well.
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio28467_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio28467/playlist_254761_266178_28467";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio28467_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio28467_track_files);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio28467_track_titles);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio28467_track_descriptions);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio28467_track_types);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28467_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }


    //----------------------------------------------------------------------------------------------
    // Player controls
    //----------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing on this activity's own playlist; otherwise play is
        // shown. Exactly one of the two buttons is visible whenever both exist.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up afresh on each call. When the service holds this playlist, the bar
     * is enabled and, for a loaded track, given the duration, position, times and a one-second
     * updater while playing. The title is replaced only when none is known or it shows no_track.
     * Otherwise everything is reset to "0:00" and no_track, blinking stops and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int totalDuration = audioService.getDuration();
                    String totalTime;
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    boolean autoUpdate = audioService.isPlaying();
                    if (autoUpdate) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only when the change comes from the user (the tracking flag) and the
                // service holds this playlist. Programmatic setProgress calls therefore do not
                // seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean tracking) {
                        if (tracking) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlinkState();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks only that the service holds the same list as this activity, not whether audio is
     * currently playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops blinking and leaves the time visible. It does nothing until the time view has been
     * looked up.
     */
    private void resetBlinkState() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary colour; SHUFFLE keeps the current
     * drawable and uses the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode type) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (type) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to both the activity's and the service's playlists. The service's list
     * is shuffled only if its order differs from ours, so a list shared with the service, just
     * shuffled above, is not shuffled twice. The choice is then persisted and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary colour. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending with the primary colour filter applied
     * after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode type) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (type) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, persists it under
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * White is taken to mean no colour: the control colour is derived from the toolbar theme, and
     * if no theme is found the previous primary colour stays. The secondary colour starts equal to
     * the primary and becomes a theme-derived inactive shade when the theme exists. Transport
     * controls, title and times get the primary colour; shuffle and repeat get the secondary.
     */
    private void setPlayerControlsColor(int mainColor) {
        if (mainColor == Color.WHITE) {
            int resID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                mainColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resID));
                primaryColor = mainColor;
            }
        } else {
            primaryColor = mainColor;
        }
        secondaryColor = primaryColor;
        int resID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resID), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

    }


    //----------------------------------------------------------------------------------------------
    // Track info dialog
    //----------------------------------------------------------------------------------------------

    private void setTrackInfo(AudioItem item, LoadResult result) {
        // The title becomes the item title, a blank line and the stream's song title when one
        // exists. The stream block lists online or offline status, listeners, peak, maximum and
        // bitrate, one per line; a non-zero streamStatus counts as online. Artist, album and year
        // are always cleared because live lookups do not supply them.
        String shoutcast;
        // LoadResult.empty() marks a lookup with no data; then only the item's own title is used
        // and the stream details stay empty.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so a save during the post does not restart the
     * fetch. The dialog work is posted to the activity handler, which lets result callbacks
     * running on other threads call this method.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    //----------------------------------------------------------------------------------------------
    // PlaylistAdapter callbacks
    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item ID is the row index and its group ID selects the action, which
        // onContextItemSelected dispatches on. Track info is offered only when an item exists at
        // that index. Ringtone is offered only on telephony-capable devices, and every entry also
        // depends on its enabled flag.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    //==============================================================================================
    // Overridable methods
    //==============================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings reported for analytics.
        return getString(R.string.Audio28467_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings-write screen, a granted permission continues the pending
        // request into the storage-permission step; a refusal clears it. The result is always
        // passed on to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;

            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Playback buttons act only with a bound service. Play hands this playlist to the service
        // and plays its current index, or 0 without a playlist, with player type 0.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", playlistPosition);
                i.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // only the playlist's selected row moves and the rows are redrawn, without starting
            // playback.
            boolean playing = isCurrentPlaylistPlaying();
            if (playing) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean playing = isCurrentPlaylistPlaying();
            if (playing) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID carries the row index; NO_POSITION falls through to the base class.
        // Groups FIRST to FIRST+2 are ringtone, notification and alarm, each going through the
        // settings-write check before the storage-permission step.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            case Menu.FIRST: {
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        askWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case Menu.FIRST + 1: {
                // Set notification alert
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        askWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case Menu.FIRST + 2: {
                // Set alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        askWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case Menu.FIRST + 3: {
                // Share
                if (shareEnabled) {
                    // Shares a plain-text description of the chosen row, falling back to the
                    // app-name text if the built text is empty. Missing playlist or item produces
                    // an error toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppLabels.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 5: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The chosen item is stored before the progress dialog is shown because
                        // onPrepareDialog reads it to start the metadata fetch.
                        gettingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case Menu.FIRST + 10: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play applies only to cacheable items that are not live streams.
                    // Those checks also guard the plain download entry below.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate, because
                        // PendingIntents whose intents differ only in extras would otherwise
                        // resolve to the same one. The play intent carries the track index,
                        // playlist ID, manager prefix, title, and a PendingIntent that reloads the
                        // saved playlist.
                        int requestID = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", index);
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio28467_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Audio28467_PlaylistManager.buildLoadIntent(
                            this, "Audio28467_playlist.json");
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                            requestID, intent, 0);
                        // With the cache service bound, the download and its play-on-completion
                        // intent go to it directly. Otherwise the same request is sent as a
                        // DOWNLOAD intent, which starts the service.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent autoPlayIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                                autoPlayIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(autoPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 11: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 12: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case Menu.FIRST + 15: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case Menu.FIRST + 16: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case Menu.FIRST + 17: {
                // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the current track seeks the player to 0 and resets stored
                    // progress. For another row only the cache progress is reset, which needs the
                    // cache service. The rows are redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case Menu.FIRST + 18: {
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes directly to the bound cache service or, when it is not
                        // bound, as a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unrecognised groups report not handled and go to the base class.
        return handled ? true : super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the control bar, wire buttons, set up the list, restore saved
        // state, read the autoplay extra, obtain the playlist, then volume stream, ad, rotation
        // and colours.
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio28467_activity_title);
        //MUSIC CONTROLS
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated ID keeps the inflated layout's own ID, so the control bar
            // stays findable under its layout ID.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Determine the size and type of list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Marks the list's size as independent of its contents, which lets RecyclerView skip some
        // layout passes on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set up the data content
        if (appNameResId == -1) {
            appNameResId = AppLabels.getAppNameResId(this);
        }
        // Check saved instance state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when state was saved counts as restoring the
            // track-info dialog, which affects the max age chosen below.
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // Get or build the playlist
        if (Audio28467_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio28467_track_types,
                        R.array.Audio28467_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio28467_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio28467_track_types,
                    R.array.Audio28467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved playlist up to a day old is accepted. A max age
                // of 0 is passed instead when the track-info dialog is showing or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio28467/playlist_254761_266178_28467";
                builder = builder.fromResources(this, R.array.Audio28467_track_files,
                        R.array.Audio28467_track_titles,
                        R.array.Audio28467_track_descriptions,
                        R.array.Audio28467_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        }
        // Set volume buttons to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad banner
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is stored in lastRotation.
            lastRotation = display.getRotation();
        }
        // Starts with white, meaning colours come from the toolbar theme, until
        // onToolbarSwatchReady supplies a swatch colour.
        setPlayerControlsColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll. OK or cancel clears showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels any running fetch and
                                // removes the dialog, so the next request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A start deferred by
        // startRefreshAnimation runs now that the item exists.
        if (needRefreshAction) {
            // Toolbar refresh action item handled differently
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops references so late callbacks find nothing
        // to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only with a playlist. The shuffle entries below
                // apply the mode but are still passed on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's now-playing text for a loaded track, ignoring no_track,
                // and appends the URI for remote items. Without a loaded track, the playlist's
                // current item is described instead, and the app-name text is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, and the retention flag is reset.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of artist, album, year, stream status and description shows
        // its heading, divider and text only when non-empty, and hides all three otherwise. The
        // title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text = null;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // For the progress dialog, the fetch type depends on the item. Live streams get a
                // stream status lookup, assets a read through their file descriptor, other items a
                // file read; each path stores its task in trackInfoTask.
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the network lookup and
                        // is shown with the empty result.
                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
                                    new Audio28467_StatusCallback(this, trackItem));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, LoadResult.empty());
                        return;
                    }
                    gettingTrackItem = trackItem;
                    // Both success and error end in onMetadataReady, with null meaning error. It
                    // clears the fetch state, removes the progress dialog and fills the fields,
                    // falling back to the item's own title and description when the metadata lacks
                    // them.
                    MetadataListener metadataListener = new MetadataListener() {
                        @Override
                        public void onMetadataError() {
                            onMetadataReady(null);
                        }

                        @Override
                        public void onMetadataReady(TrackMetadata metadata) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            if (metadata != null) {
                                trackTitle = metadata.title != null && metadata.title.length() > 0
                                        ? metadata.title : trackItem.title;
                                trackAlbum = metadata.album;
                                trackArtist = metadata.artist;
                                trackYear = metadata.year;
                                trackDescription = metadata.comment != null && metadata.comment.length() > 0
                                        ? metadata.comment : trackItem.description;
                            } else {
                                trackTitle = trackItem.title;
                                trackAlbum = "";
                                trackArtist = "";
                                trackYear = "";
                                trackDescription = trackItem.description;
                            }
                            trackShoutcast = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and file "a.mp3" give "f/a.mp3". A null or empty
                            // folder uses the file name alone.
                            String pathName = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted to show the info from the item itself.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio28467_FallbackInfo(this, trackItem));
                            }
                            return;
                        }
                    }
                    FileMetadataTask task = new FileMetadataTask(metadataListener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Menu subMenu;
        // Ticks the submenu entries matching the stored shuffle and repeat modes. An unexpected
        // repeat value falls through to the OFF entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default: {
                        // fall through...
                    }
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone type codes used by setAsSoundWithPermission. Other
        // codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status expands again; a SAVED
        // status reloads with the same one-day max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio28467_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll offset is captured only while the info dialog is showing and its view
        // exists; every other track-info field is always saved.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start cycle; serviceBinding blocks a repeat until
        // onStop clears it. The player is bound with the START action and player type 0, and the
        // cache service with a plain intent.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The cache receiver is registered only inside this first-bind branch, for status,
            // downloaded, deleted and error broadcasts.
            if (cacheServiceReceiver == null) {
                IntentFilter cacheFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DELETED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }
        // Registers for playback state, now-playing text, position, track change and error
        // broadcasts from the player.
        if (audioServiceReceiver == null) {
            IntentFilter pairingIntentFilter = new IntentFilter("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
            pairingIntentFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pairingIntentFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
            pairingIntentFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
            pairingIntentFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
            pairingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, pairingIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Shows the stopped state until the player connection arrives and refreshes the UI again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio28467_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player is unbound when connected or still connecting, the cache when connected,
        // and both flags are reset so onStart binds again.
        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
        }
        if (cacheServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are dropped so they are looked up again after restart, and the
        // refresh animation is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int body) {
        // A white primary colour leaves the control bar background unchanged. The body colour
        // always recolours the controls.
        if (primary != Color.WHITE) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setPlayerControlsColor(body);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to install the screen's layout.
        setContentView(R.layout.audio_main);
    }


    //----------------------------------------------------------------------------------------------
    // Broadcast receivers
    //----------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells apart the two ringtone result actions registered in onStart; neither branch
            // changes the activity.
            String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED triggers an expansion from resources, and ERROR reads a PlaylistStatus name from
     * the extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the old playlist: true when the service has none or holds the same list.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio28467_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list gets the stored modes, is merged into the service keeping its
                    // current track, is shown, and then has its icons refreshed.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once, unlike the expanded case, where the
                    // manager saves after expanding.
                    savePlaylist();
                    // A service that had no list or had the old one is given the new instance
                    // directly, then the UI is refreshed and blinking resumes if it is paused on
                    // this list.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio28467_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.Audio28467.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only an expansion error changes the screen, by stopping the refresh
                    // animation.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache broadcasts. It is created in onStart's first-bind branch and unregistered
     * and nulled in onStop.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Receives the cache broadcasts registered in onStart; its handler leaves the activity
     * unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so another list's
     * playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
                intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name. Preparing shows the title, pause button
                // and zero time; Playing refreshes everything; Paused shows play and starts
                // blinking; Stopped resets to zero and blanks a real title. The rows are redrawn
                // after every state change.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkState();
                        // Blanking is skipped when the title already shows no_track, so that text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        // Do nothing
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, which sets the bar and the "0:00" text at
                    // the start.
                    int position = intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped becomes
                // blank when a real title is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text; a null message leaves it alone.
                String errorMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Cache state synchronization
    //----------------------------------------------------------------------------------------------

    // Brings the cache entries of the playlist tracks in line with the files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, set before execute. The background pass reads the playlist and both
         * services from its fields.
         */
        Audio28467 activity;

        /**
         * Walks every playlist row that has a cache entry and reconciles it. Internal-storage
         * entries lose their flag when caching is off or the file is gone; DOWNLOADED entries gain
         * the flag if the file exists or fall back to NONE. With the player bound, queued entries
         * are re-enqueued when auto-download is on, and stale PLAYING or STREAMING states become
         * STOPPED. The loop stops early once cancelled, and the result says whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: an internal-storage entry whose file was deleted gets
                                // setItemFlag(uri, false) and marks the pass as changed.
                                if (cacheItem.inInternalStorage) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED entries are re-enqueued, and only cacheable non-live
                                // items.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other state the row is skipped.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run. Entries whose files still
                    // match are skipped with continue, and every other cached entry counts as
                    // changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.inInternalStorage) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result goes to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
