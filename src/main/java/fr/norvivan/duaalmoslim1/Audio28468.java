/*
 * Drives an audio playlist screen: a RecyclerView lists the tracks, and a control bar plays,
 * pauses, skips, seeks and toggles shuffle and repeat. Each row has a context menu for track info,
 * setting the track as ringtone, notification or alarm sound, sharing and cache actions. Playback
 * goes through a bound AudioService and caching through a bound AudioCacheService; both are bound
 * in onStart and released in onStop, together with the local broadcast receivers that report
 * player, ringtone and playlist-manager events. The playlist is either built at once from resource
 * arrays or requested from Audio28468_PlaylistManager, whose broadcasts replace the playlist field
 * and reconcile it with the playlist the service holds. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist, while track-info dialog
 * state is kept in fields saved across recreation.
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
import android.view.SubMenu;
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
 * Serves as click listener for the control-bar buttons wired in onCreate, and as item-click and
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter, passing
 * itself for both roles.
 */
public class Audio28468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Request codes for the write-storage permission, one per sound type
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Kept apart from the storage-permission codes 1 to 3 because it comes back through
     * onActivityResult, which only reacts to this value, rather than through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50; // for Settings.ACTION_MANAGE_WRITE_SETTINGS

    /**
     * Managed dialog ids: showing DIALOG_GET_TRACK_INFO makes onPrepareDialog start the metadata
     * fetch behind a progress dialog, and the fetch result is then shown through
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu group ids

    private static final int MENU_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the track index as its item
     * id, so onContextItemSelected recovers both the action and the row from the selected
     * MenuItem.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Cache and per-track playback group ids, handled by onContextItemSelected with the same
     * group-id and track-index scheme.
     */
    private static final int MENU_PLAY_IN_CACHE = 11;
    private static final int MENU_QUEUE_FOR_CACHE = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a refresh or
     * a stop may overwrite the title.
     */
    private String statusText;

    /**
     * Local broadcast manager used to register and unregister the player, ringtone and
     * playlist-manager receivers; the cache receiver goes through
     * LocalBroadcastManager.getInstance directly.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the start once refreshMenuItem is found. Saved and restored with the instance state.
     */
    private boolean progressStartPending;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * after recreation so the menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * onRestart and onStop only talk to the manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed, in which case progress requests are only remembered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods treat null
     * as no player available and skip their player work.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind twice
     * while a connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * service already plays the same playlist, or by the manager's playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Set when cacheConnection connects; cacheServiceBound tells onStop whether to unbind. Several
     * cache actions fall back to sending intents while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connection for the cache service, bound in onStart alongside the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The service is given its data file and this screen's cache file before the sync task
            // starts, so the task compares the playlist with the loaded cache entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio28468_cache.dat");
            // The cache sync brings the rows' cache states up to date.
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio28468.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the binding task are cleared; audioCacheService keeps its
            // last reference.
            cacheServiceBound = false;
            cacheBindingTask = null;
        }
    };

    /**
     * Current background sync run; onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Layout inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by the metadata callbacks, saved in
     * onSaveInstanceState and restored in onCreate, so a recreated activity can redisplay the
     * dialog from them without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched: set when the fetch is requested and cleared when a
     * result is shown or the fetch is cancelled. A non-null value is saved as a parcelable so
     * onCreate knows track info was in progress.
     */
    AudioItem trackInfoItem;
    private CacheBindingTask cacheBindingTask;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    // Last stream URL that could not provide metadata
    volatile String lastFailedUrl;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and both share actions use it for
     * their fallback text.
     */
    int appNameResId = -1;
    /**
     * These flags are checked both when the context menu is built and again when an entry is
     * selected, so turning one off hides the entry and also ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu to pin the share item to the toolbar or remove it.
     */
    private boolean shareActionVisible = true;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 for none. It is consumed
     * once, by refreshPlaylistAdapter or by onServiceConnected, whichever first finds both a
     * playlist and a service. autoPlayFirstTrack is forced to false in onCreate.
     */
    private boolean autoPlayFirstTrack;
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * One Toast reused by showToast; created on first use.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar: activeColor for buttons and texts, inactiveColor for the shuffle
     * and repeat indicators when off. applyToolbarTheme overwrites both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * Sound-type request code and track index carried across the rationale dialog, the system
     * permission prompt and the write-settings screen; -1 in both means nothing pending, and every
     * exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Visibility the blink runnable applies next; flipped on every run.
     */
    private boolean blinkOn = false;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * While playback is paused, the controller runs this to toggle the current-time text on and
     * off; stopBlinking stops it and leaves the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is only looked up lazily by setCurrentTimeText, so the toggle does
            // nothing until that has happened.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Handler on the looper of the thread that creates the activity; metadata callbacks post
     * through it so dialogs and fields are changed on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the share text for an item. With a title, album, artist and year follow in
     * parentheses, comma-separated, each only if non-empty, and remote items then get a space and
     * their uri. Example: title Dawn, empty album, artist Choir, year 2001 gives Dawn (Choir,
     * 2001). The result is always passed through the listening_to format, including when it is
     * empty or the item is null.
     */
    private String buildListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }

                result = text;
            } else {
                // Without a title, album, artist and year are ignored and a non-empty uri stands
                // alone; otherwise the result stays empty.
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    result = audioItem.uri;
                }
            }

        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult act
     * later and read the pending fields. With storage permission already held it starts the
     * set-sound service at once and clears the pending values; otherwise it either explains and
     * then asks, or asks directly, and the answer arrives in onRequestPermissionsResult under this
     * request code.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog uses this listener for both buttons, so the
                                // button id decides: OK asks for the permission with the stored
                                // code, anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio28468.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted

            switch (requestCode) {
                // Maps the request code to a RingtoneManager type; a code outside 1 to 3 starts
                // nothing, but the pending values are still cleared below.
                case REQUEST_CODE_RINGTONE: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case REQUEST_CODE_NOTIFICATION: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case REQUEST_CODE_ALARM: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as its age
     * limit. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent pmIntent = new Intent(
                "fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.action.LOAD", null,
                this, Audio28468_PlaylistManager.class);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28468_playlist.json");
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * Called when a metadata fetch ends, possibly from a callback thread. It clears the fetch
     * state at once so a save in between does not persist a finished request, then posts the
     * dialog work to uiHandler: remove the progress dialog, build the texts and show
     * DIALOG_TRACK_INFO. A null or empty result shows only the item title and no stream text.
     */
    private void showTrackInfoDialog(
            final AudioItem item,
            final LoadResult loadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            String trackTitle;
                            String shoutcast;
                            // LoadResult.empty() is compared by reference, so only the instance it
                            // returns counts as no result.
                            if (loadResult != null && loadResult != LoadResult.empty()) {
                                String lineSep = System.getProperty("line.separator");
                                boolean hasTrackMetaData = loadResult.getSongTitle().length() > 0;
                                // Example: item title Radio One with song title Morning Show gives
                                // Radio One, a blank line, then Morning Show; an empty song title
                                // keeps just the item title.
                                trackTitle = hasTrackMetaData
                                        ? item.title + lineSep + lineSep + loadResult.getSongTitle()
                                        : item.title;

                                // Any non-zero streamStatus counts as online; the listener, peak,
                                // maximum and bitrate lines follow, each on its own line.
                                boolean isShoutcastOnline = loadResult.streamStatus != 0;
                                shoutcast = getString(isShoutcastOnline
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                                shoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                        loadResult.currentListeners,
                                        loadResult.uniqueListeners);
                                shoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                                        loadResult.peakListeners);
                                shoutcast += lineSep + getString(R.string.metadata_max_listeners,
                                        loadResult.maxListeners);
                                shoutcast += lineSep + getString(R.string.metadata_bitrate,
                                        loadResult.bitrate);
                            } else {
                                trackTitle = item.title;
                                shoutcast = "";
                            }

                            trackInfoTitle = trackTitle;
                            trackInfoShoutcast = shoutcast;

                            // Stream results carry no artist, album or year, so these are blanked
                            // and onPrepareDialog hides their rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNotLastFailedUrl(item.uri);
                        }
                    });
        }
    }

    /**
     * Update the shuffle icon
     */
    private void updateShuffleIcon(Playlist.ShuffleMode state) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int colorFilterColor;
            // SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the current
            // drawable with the active tint, and any other value resets to the inactive look and
            // returns before the shared tint line.
            switch (state) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilterColor = inactiveColor;
                }
                break;
                case SHUFFLE: {
                    colorFilterColor = activeColor;
                }
                break;
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the local playlist and to the playlist the service holds, which may be
     * the same object or a separate one. Then the icon, the PLAYLIST_MODE preference and an
     * optional toast follow; a null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pllist;
        if (audioService == null) {
            pllist = null;
        } else {
            pllist = audioService.getPlaylist();
        }

        if (pllist != null) {
            pllist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the local one.
                // When both are the same object, the local shuffle above already reordered it, so
                // it is not shuffled a second time.
                if (playlist == null || !pllist.hasSameOrder(playlist)) {
                    pllist.shuffle();
                }
            }
        }

        // force view update
        updateShuffleIcon(shuffleMode);
        // save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed back with valueOf in loadShuffleMode; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default, so whenever preferences exist the result is non-null
     * and the fallbacks below are skipped. They apply only if getPrefs returns null: the local
     * playlist's mode, then the service's, then OFF. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // from playlist
            if (playlist != null) {
                return playlist.repeatMode;
            }
            // from the player
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            // default
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // from playlist
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // from the player
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // default
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Update the Repeat Icon
     */
    private void updateRepeatIcon(Playlist.RepeatMode state) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorFilterColor;
            // OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with
            // the active tint, ALL_TRACKS the plain icon with the active tint. The colorPrimary
            // filter set for ALL_TRACKS is replaced by the SRC_IN filter after the switch, so the
            // shown tint is activeColor.
            switch (state) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilterColor = inactiveColor;
                }
                break;
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilterColor = activeColor;
                }
                break;
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    colorFilterColor = activeColor;
                }
                break;
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service and on the local playlist separately, since they may be
     * different objects, then updates the icon, stores REPEAT_MODE and shows the toast if one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // settings
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // force update icon
        updateRepeatIcon(repeatMode);
        // save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share the click listener, so callers switch on the button id; dismissing with
     * back or a touch outside goes to cancelClicked instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener execute, DialogInterface.OnCancelListener cancelClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, execute)
                .setNegativeButton(android.R.string.cancel, execute)
                .setOnCancelListener(cancelClicked)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the service is playing and its playlist matches this
     * screen's; in every other case the play button is shown. Button views are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isEnabled = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for null; true for any other URL that differs from the last URL whose metadata query
     * failed, which includes every non-null URL while nothing has failed yet.
     */
    private boolean isNotLastFailedUrl(String urlString) {
        return urlString != null && !urlString.equals(lastFailedUrl);
    }


    /**
     * Stores the pending sound request, then asks for consent before opening the system screen for
     * changing system settings. The outcome comes back through onActivityResult with
     * REQUEST_SETTINGS_PERMISSION, which retries the request from the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page of that package.
                                intent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Keeps one Toast and changes its text instead of making a new toast per message; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the control color of the themed toolbar context; any other value is
     * used directly. With no toolbar theme and -1, activeColor keeps its previous value.
     * inactiveColor is derived from activeColor when a toolbar theme exists and equals it
     * otherwise. Buttons and texts get the active tint, and the shuffle and repeat indicators the
     * inactive one until updateShuffleIcon or updateRepeatIcon run again.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this,
                        toolbarTheme);
                int secondaryTextColor = ThemeUtils
                        .getControlColor(toolbarContext);
                activeColor = secondaryTextColor;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this,
                    toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarContext,
                    activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with phone capability; each failed check shows its own toast. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the sound type; its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem;
            if (playlist != null) {

                // An invalid index leaves audioItem null, which leads to the
                // could-not-get-selected-item toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
            } else {
                Toast.makeText(Audio28468.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio28468.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio28468.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(Audio28468.this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio28468.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(Audio28468.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();

        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local index, then takes the item from the adapter, so trackIndex is a row
     * position. Only with an item and a service does it hand the playlist to the service, reset
     * the start position, turn autoplay off and send the play intent with the index. If the
     * service is not bound, the same intent is used to bind and onServiceConnected refreshes the
     * UI; otherwise the UI is refreshed here.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the audioItem that we're playing
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);


            // Start playing it.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // force updating the newly playing title
            trackTitleView = null;

            // Nulling trackTitleView above makes refreshPlayerUi look the view up again and
            // rewrite the title from the service.
            if (!serviceBound) {
                // not bound to service; bind while starting service
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Name of the analytics event for this screen.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int msgId;
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                msgId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                msgId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                msgId = R.string.alarm_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        result = getString(msgId);
        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Start a PlaylistManager intent to expand the playlist
     */
    private void expandPlaylist() {
        // Builds the playlist descriptor with path, source, stored modes and owner class, but
        // without the fromResources step used in onCreate; the track resource arrays travel in the
        // intent instead. The descriptor is published through setCurrentPlaylist before the
        // service starts, SAVE_AFTER_EXPANDING is passed as true, and the refresh progress runs
        // until PLAYLIST_EXPANDED or an expanding error arrives.
        Intent pmIntent = new Intent(
                "fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio28468_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio28468/playlist_254761_266178_28468";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio28468_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio28468_track_files);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio28468_track_titles);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio28468_track_descriptions);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio28468_track_types);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28468_playlist.json");
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pmIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as context and as both listeners,
     * and later only swaps in the current playlist. It scrolls to the listIndex saved by
     * savePlaybackState in the activity's own preferences, a different file from getPrefs. Then,
     * with both a playlist and a service, it handles a pending autoplay; without either, autoplay
     * stays pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio28468));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        if (mPrefs != null) {
            int currentIndex = mPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayFirstTrack. Since && binds tighter than ||,
            // playback starts when the service is stopped, or when it is paused on a different
            // playlist; a service paused on this playlist keeps its position. autoPlayTrack is
            // consumed whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay the method ends here, leaving autoPlayFirstTrack
                // untouched.
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
     * which holds listIndex and the saved playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("fr.norvivan.duaalmoslim1.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Save the current playback state
     */
    private void savePlaybackState() {
        // Saves the first fully visible row as listIndex, or 0 when no row is fully visible, plus
        // the player state name and current index when a playlist exists. Nothing is written
        // before onCreate creates layoutManager.
        int currentTrack;
        if (layoutManager != null) {
            int currentVisible = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            currentTrack = currentVisible != RecyclerView.NO_POSITION
                    ? currentVisible : 0;
            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor ed = mPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState
                                .name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Check whether the audio service is playing this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSameAs rather than by reference, so a separate copy of the same playlist
        // in the service still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check the application's permission to write system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases this permission is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Check whether the device has phone capability
     */
    private boolean hasPhoneFeature() {
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();

    }

    /**
     * Expands the refresh item's action view when the menu is ready; otherwise only records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the pending flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Refresh the UI for the player
     */
    private void refreshPlayerUi() {
        // Looks the seek bar up again on every call, since onStop clears it. When the service
        // plays this screen's playlist, the bar is enabled and, if a track is loaded, set to its
        // duration and position; otherwise everything resets to 0:00 with the no_track title, and
        // the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {

                    seekBar.setMax(audioService.getDuration());


                    // The title is taken from the service only when the view was cleared, no text
                    // was ever set, or it shows the no_track placeholder, so a newer now-playing
                    // or error text is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String curTime;
                    // A value of -1 from getCurrentPosition or getDuration is shown as 0:00; other
                    // values go through TimeFormatter.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        curTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    // Only starts the chain; progressUpdater posts itself again each second while
                    // playing.
                    if (audioService.isPlaying()) {
                        // kick off periodic updates of position
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only drags by the user seek, so setProgress calls from the updater do
                        // not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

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
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }


        }
    }

    /**
     * Request the play list manager to save the current play list
     */
    private void savePlaylist() {
        // Publishes the current playlist through setCurrentPlaylist before starting SAVE, since
        // the intent only carries the file name; the PLAYLIST_SAVED answer needs no handling.
        Intent pmIntent = new Intent(
                "fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.action.SAVE", null,
                this, Audio28468_PlaylistManager.class);
        pmIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME",
                "Audio28468_playlist.json");
        Audio28468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void stopBlinking() {
        // Nothing to do before the time view has been looked up; otherwise the text is made
        // visible because the blink may have stopped on an invisible phase.
        if (blinkController != null && currentTimeView != null) {
            // Stop the blinking
            blinkController.stop();

            // Make the time visible again
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bring the given playlist in line with the playlist the audio service is playing,
     * then hand it to the service.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        // Calls Playlist.resetSharedState, then: when the service playlist is identical to the
        // current local one, index matching is skipped; when it is not even the same playlist as
        // newPlaylist, the method returns and the service keeps its own. Otherwise the service's
        // index is reused if it still points at the service's current item, else that item is
        // searched in newPlaylist by item and then by uri. Example: the service index is -1 but it
        // plays b.mp3, found at index 5 of newPlaylist, so newPlaylist moves to 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSharedState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, including -1 when nothing
                    // matched, leaves its current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Share the playback state of the service
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, in which case newPlaylist is
            // handed over without any copied state.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binding completes. It refreshes the UI, starts blinking if the
        // service is paused on this playlist, reconciles the playlists, consumes any pending
        // autoplay and redraws the shuffle and repeat icons from preferences. serviceBinding stays
        // set until onStop.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // Blink on pause
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Restore playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it is the same playlist, so both
                // sides then share one object; a service playing a different playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the service plays the same playlist, adopt its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // if empty copy my playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshPlaylistAdapter, autoplay here does not check whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // service has been bound, so set the icons from shared preferences
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Updates the seek bar once per second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Stops once onStop clears seekBar or playback ends, because re-posting only happens
            // while the service is playing.
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String curTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(curTime);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; canWriteSettings is checked again instead. On success the
        // pending request is retried through setAsSoundWithPermission, which may still ask for
        // storage permission.
        switch (requestCode) {
            case REQUEST_SETTINGS_PERMISSION: {
                // Returning from the system screen that allows writing settings
                if (canWriteSettings()) {
                    // permission granted, try again
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission not granted; cancel and reset data
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands the local playlist to the service and asks it to play the local current
            // index, or 0 without a playlist. Prev and next move the service when it plays this
            // playlist, and otherwise only move the local index and redraw the rows without
            // starting playback. Shuffle toggles the stored mode, and repeat cycles OFF,
            // ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                        // Start playing it.
                        Intent intent = new Intent(audioService
                                .getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        // Player type 0 accompanies every play and start request this screen
                        // sends.
                        intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService
                                .getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService
                                .getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio28468.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio28468.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id carries the track index and the group id the action; an invalid index leaves
        // the menu empty. The track info entry needs a non-null item, and the ringtone entry also
        // needs phone capability.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneFeature()) {
                menu.add(MENU_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids here are track indexes, so -1 marks an entry not built by
        // onCreateItemContextMenu and is passed to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
        // trackInfoItem.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries first need permission to write system settings, obtained through the
            // settings screen, and then storage permission inside setAsSoundWithPermission.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                return true;
            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
                    }
                }
                return true;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            // If the built text is empty, the app name stands in the listening_to
                            // message instead.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppLabels.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Builds a PendingIntent that plays the track once its download completes, carrying
            // the index, the playlist id, the manager's action prefix, the title and a pending
            // load intent for the playlist file. Each PendingIntent takes a fresh IdGenerator
            // request code so it is not matched to an earlier one with an equal intent. The
            // download goes through the bound cache service, or through a DOWNLOAD intent with the
            // autoplay extras when it is not bound.
            case MENU_PLAY_IN_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio28468_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", title);
                        }
                        // createLoadIntent targets the same JSON playlist file the rest of this
                        // screen loads and saves.
                        Intent loadIntent = Audio28468_PlaylistManager.createLoadIntent(this,
                                "Audio28468_playlist.json");
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        // break, unlike the other cache cases, continues to the analytics calls
                        // after the switch.
                        break;
                    }
                }
                return true;
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent;
            // live streams and non-cacheable items are skipped.
            case MENU_QUEUE_FOR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case MENU_PLAY:
            case 15:
                playTrackAt(trackIndex);
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // For the playing row the service seeks to 0; for any row the cache's stored progress
            // is reset when the cache service is bound. Rows are redrawn only if something was
            // reset.
            case MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes through the bound service or, when unbound, through a DELETE intent.
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from the play cases and the play-in-cache download path.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio28468_activity_title);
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
        // Class names of the parent screens, read from a resource array.
        String[] result = getResources().getStringArray(
                R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = activityHelper.isReachable(this,
                "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control stub is inflated before the buttons are looked up, the
        // recycler is set up before any playlist is shown, and saved state is restored before the
        // playlist source is chosen, since the load age limit depends on the track info flags.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio28468_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }


        // Assumed present in audio_main; there is no null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabels.getAppNameResId(this);
        }

        // true while track info is being shown or fetched
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Either a visible dialog or an in-flight fetch counts as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio28468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio28468_track_types,
                    R.array.Audio28468_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // only accept a saved playlist less than a day old, unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio28468/playlist_254761_266178_28468";
                // Non-expandable playlists are built straight from the four resource arrays and
                // shown at once, with the stored shuffle and repeat modes.
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio28468_track_files,
                        R.array.Audio28468_track_titles,
                        R.array.Audio28468_track_descriptions,
                        R.array.Audio28468_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; after recreation the saved
                // flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio28468_track_types,
                        R.array.Audio28468_track_files
                );
            }
            if (Audio28468_PlaylistManager.isExpanding(this)) {
                // start the progress animation in the action bar
                startRefreshProgress();
            }
        }

        // Volume control should change 'music' not 'call'.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();


        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        // Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
        // refills them on each showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so onSaveInstanceState stops
                                // saving the dialog as shown.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the task and removes the dialog, so the
                        // next request builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                result = progressDialog;
            }
            break;

            default: {
                result = super.onCreateDialog(id);
            }
            break;

        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned with its icon or removed; the refresh item is kept only when
        // needRefreshAction is set, and a progress start queued before the menu existed is
        // replayed there.
        if (shareActionVisible) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch and drops references; the services were already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        // Repeat items need a playlist and return false without one, handing the item to super.
        // Shuffle items return false after being applied, so super also sees them.
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
            }
            break;

            case R.id.shuffle_mode_on: {
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            }
            break;

            case R.id.share: {

                // Share text comes from the service's now-playing text when a track is loaded,
                // skipping the no_track placeholder, with the uri appended for remote items;
                // otherwise from the local current item. An empty result falls back to the app
                // name.
                String listeningText = "";
                if (audioService != null
                        && audioService.isTrackLoaded()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            listeningText = buildListeningText(audioItem);
                        }
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppLabels.getAppName(Audio28468.this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
            }
            result = true;
            break;

            // Stop sends the service's stop action without checking which playlist it plays.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            result = true;
            break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audio28468.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            result = true;
            break;

            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so refreshPlaylistAdapter
                // returns the list to it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

            default: {
                result = false;
            }
            break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Write out our current playback state
        savePlaybackState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each show refills the track info dialog from the saved fields; the progress dialog
        // instead starts the fetch.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    String metadataText = trackInfoTitle;
                    if (metadataText == null || metadataText.length() == 0) {
                        metadataText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(metadataText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, separator line and text together when its field
                // is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new text; trackInfoScrollY is 0 for fresh results and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A missing item just removes the progress dialog on the next loop turn.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams go through the stream metadata task; every other item reads its
                // tags through an asset or file metadata task.
                if (audioItem.type.isLiveStream()) {
                    // Query the stream's metadata unless this URL already failed to provide it
                    if (isNotLastFailedUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastMetadataTask.Listener streamListener = new ShoutcastMetadataTask.Listener() {

                            @Override
                            public void onMetadataReady(LoadResult loadResult) {
                                showTrackInfoDialog(audioItem, loadResult);
                            }

                            @Override
                            public void onMetadataError(String uri, int code) {
                                // A URL that gave no status page is marked as failed, so the
                                // next request skips the network query.
                                if (code != ShoutcastMetadataTask.ERROR_NETWORK) {
                                    lastFailedUrl = uri;
                                }
                                showTrackInfoDialog(audioItem, LoadResult.empty());
                            }
                        };
                        ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, LoadResult.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // Both outcomes end in DIALOG_TRACK_INFO: an error shows the item title alone, and
                // a result fills title, album, artist and year, falling back to the item title
                // when the tag title is empty.
                MetadataListener metadataListener = new MetadataListener() {

                    @Override
                    public void onMetadataError() {
                        showTrackInfoDialog(audioItem, null);
                    }

                    @Override
                    public void onMetadataReady(final TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // metadata.title must not be null here, since its
                                            // length is read.
                                            trackInfoTitle = metadata.title.length() > 0
                                                    ? metadata.title : audioItem.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                        }
                    }
                };

                // Assets are opened by path, prefixed with the playlist folder when one is set:
                // folder tunes and uri a.mp3 give tunes/a.mp3. If opening fails, the dialog shows
                // the title alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask mdTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = mdTask;
                    try {
                        String urlpath = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null
                                && !"".equals(folder)) {
                            urlpath = folder + "/"
                                    + audioItem.uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(
                                urlpath);
                        mdTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(audioItem, null);
                                        }
                                    });
                        }
                    }
                } else {
                    // Other items pass their uri to the file metadata task.
                    FileMetadataTask mdTask = new FileMetadataTask(metadataListener);
                    trackInfoTask = mdTask;
                    mdTask.execute(new String[]{audioItem.uri});
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        {
            // Marks the submenu entries that match the stored modes each time the menu opens; a
            // repeat mode other than ONE_TRACK or ALL_TRACKS marks the off entry.
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeMenu != null) {
                    MenuItem shuffleItem;
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                    } else {
                        shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                    }
                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                if (repeatModeMenu != null) {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    int menuId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            menuId = R.id.repeat_mode_single;
                        }
                        break;
                        case ALL_TRACKS: {
                            menuId = R.id.repeat_mode_all;
                        }
                        break;
                    }
                    MenuItem repeatItem = repeatModeMenu.findItem(menuId);
                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // An empty grant array means the request was cancelled. On grant the pending track is
        // used. The pending values are cleared after every result, including codes passed to
        // super.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed: an EXPANDED status re-expands, a SAVED
        // status reloads the file if it is under a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio28468_PlaylistManager.readStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load if saved file less than a day old
                requestPlaylistLoad(86400000L);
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
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so onCreate knows a fetch was in progress. The scroll offset is
        // written only while the dialog shows; otherwise onCreate reads 0. Every key here must
        // match the one onCreate reads.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(
                this);

        // Both services are bound only when the player is neither bound nor binding, so the cache
        // binding and its receiver follow the player binding.
        if (!serviceBound && !serviceBinding) {
            // not bound to service; bind while starting service
            serviceBinding = true;
            Intent intent = new Intent("fr.norvivan.duaalmoslim1.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        // Each receiver is registered only if not already, and onStop unregisters and nulls it, so
        // each start pairs with one stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before binding completes as well; without a service it shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio28468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is unbound after a bind, made or still in flight, and
        // serviceBinding is reset.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again; with seekBar null the progress
        // updater stops re-posting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was given, so the control bar keeps its background; a
        // textColor of -1 makes applyToolbarTheme use the theme color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids looked up in onCreate, including the recycler and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-sound service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles playlist manager answers. LOADED and EXPANDED replace the playlist with the
     * manager's, apply the stored modes, reconcile with the service and redraw; NOT_LOADED falls
     * back to expanding from resources; an expanding error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist, before it is replaced: the service gets the
                // new one only if it had none or was playing the same playlist.
                boolean isService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pllist = Audio28468_PlaylistManager.getCurrentPlaylist();

                if (pllist != null) {
                    playlist = pllist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciled before the adapter is refreshed, so rows and any autoplay see the
                    // service's current index and playback state.
                    adoptServicePlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the new playlist
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Blink on pause
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if
                    ("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
                    ) {
                // The playlist could not be loaded
                expandPlaylist();
            } else if
                    ("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
                    ) {

                // Same as LOADED, except the playlist is not saved again and the player UI is not
                // refreshed here; the refresh progress ends.
                boolean isService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pllist = Audio28468_PlaylistManager.getCurrentPlaylist();

                if (pllist != null) {
                    playlist = pllist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if
                    ("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    ) {
                // No need to do anything; playlist already saved
                return;
            } else if
                    ("fr.norvivan.duaalmoslim1.Audio28468.PlaylistManager.broadcast.ERROR".equals(action)
                    ) {

                String statusMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    // valueOf throws for an unknown status name; saving and loading errors are
                    // ignored, and only an expanding error stops the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Set with the player binding in onStart and back to null in onStop, so the next start
     * registers it again.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Registered in onStart for the cache status-change, downloaded, deleted and error broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player state only matters while it plays this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Preparing shows the pause button and resets the position, Stopped resets position
            // and title, Playing does a full refresh, Paused shows the play button and starts
            // blinking; the rows are redrawn after any state change.
            if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
                intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // progress bars reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it is the no_track
                        // placeholder, which stays.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;

                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }

                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            } else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action)) {
                // Display the playback position
                if (seekBar != null) {
                    // A missing extra shows position 0.
                    int seekPosition = intent
                            .getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    String curTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(curTime);
                }
            } else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real text is
                // replaced by an empty one unless the current title is the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action)) {
                // Display the error message
                String errorMessage = intent
                        .getStringExtra(
                                "fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");

                // Errors are shown in the title area, replacing the track title.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the player is doing, in the
     * background. It returns whether any entry changed, and onPostExecute then redraws the rows.
     * The loop checks isCancelled on every track so the cancel from onStop ends it early; playlist
     * and services are read through the activity field from the worker thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio28468 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, serviceTrack is AudioItem.empty()
                    // and isServicePlaylist is false, so no row is treated as the service's
                    // current track.
                    AudioItem serviceTrack = isServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemUrl = audioItem.uri;
                        boolean isServiceTrack = audioItem.isSameItem(serviceTrack);
                        if (activity.audioCacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            // Items marked as in internal storage keep the mark only while caching
                            // is enabled and the named file exists; otherwise the mark is cleared.
                            if (cacheItem.inInternalStorage) {
                                // If the cached file is gone, clear the flag
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
                                        ) {
                                } else {
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
                                        ) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    // The file is missing, remove its association with the cache
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Update the item's download state based on current settings
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are queued again when auto-download is on, skipping
                            // live streams and non-cacheable items. PLAYING or STREAMING states
                            // left on tracks the service is not on become STOPPED.
                            if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isServicePlaylist || !isServiceTrack) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // the service is currently playing this item, force update to ensure UI consistency
                        if (isServicePlaylist && isServiceTrack) {
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so its row matches the player.
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(itemUrl,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING
                                );
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Run through all the tracks in the playlist to check local files
                    int count = activity.playlist.size();
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemUrl = audioItem.uri;
                        if (activity.audioCacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.inInternalStorage) {
                                // If the cached file is gone, clear the flag
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
                                        ) {
                                } else {
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()
                                        ) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    // The file is missing, remove its association with the cache
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object internalResult) {
            boolean modified = ((Boolean) internalResult).booleanValue();
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled()
                    && modified
                    && activity.playlistView != null) {
                RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                if (playlistAdapter != null) {

                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
