/*
 * Shows an audio playlist in a RecyclerView above a bar of player controls, and drives playback by
 * binding to AudioService and sending it action intents. The playlist is either built at once from
 * resource arrays or, when those arrays mark it expandable, loaded or expanded by the
 * Audio28469_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * the playback and cache services and registers the local receivers; onStop saves the playlist,
 * unbinds and unregisters, so the service fields may be null or stale around those calls. Shuffle
 * and repeat choices persist in shared preferences, and a background CacheSyncTask brings each
 * row's cache state in line with the files on disk and the player.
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

public class Audio28469

extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean showControls = true;
    /**
     * Shared by all instances through the static field; its only use here is isParentReachable,
     * which asks it about this activity under the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Holds -1 until onCreate looks up the application name resource once; the share actions use
     * it to build a fallback "listening to" text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Set only when onToolbarSwatchReady receives a real color (not -1); it then also becomes the
     * background of the music_controls bar so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons, the title and time texts, and mode
     * indicators that are switched on; applyToolbarColors replaces this starting value with a
     * theme or swatch color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from accentColor through the toolbar theme, or leaves it equal to accentColor when that
     * theme attribute is missing.
     */
    private int iconTint = 0xdfffffff;

    /**
     * Lower-cases the analytics type label and appends a suffix, so the result is "audio_event"
     * whatever the caller.
     */
    private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio28469_activity_title); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are named by a string array resource rather than in code, so changing
        // this navigation means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Obtained in onCreate before anything else touches it; onStart registers receivers on it and
     * onStop unregisters them, which relies on onCreate running first.
     */
    private LocalBroadcastManager broadcastManager;

    // list view
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track type and file arrays say the playlist must be expanded by the playlist
     * manager; it selects the load, save and refresh paths in onCreate, onRestart and onStop, and
     * survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the service connection and the playlist are in
     * place; onServiceConnected and refreshPlaylistView clear it after acting, so it fires at most
     * once.
     */
    private boolean autoPlayPending;

    // services
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; it stops onStart from binding a
     * second time before onServiceConnected arrives and lets onStop unbind a connection that is
     * still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; uses check it
     * for null because callbacks and clicks can run before the connection completes.
     */
    private AudioService audioService;
    /**
     * Mirrors whether cacheConnection is bound, so onStop unbinds it only after a connection was
     * made.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and then nulls it, which keeps repeated
     * onStart calls from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, because its background
     * loop reads cacheService, which onStop unbinds.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheBindingTask cacheBindingTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether service updates may
     * overwrite or blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // options menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress while the menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable, and the bundle restores it.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share toolbar action; onContextItemSelected checks them again, so a disabled entry does
     * nothing.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility applied by the next blink tick, flipped after each tick so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking of the current time while playback is paused; it starts on the Paused
     * state and is stopped by resetTimeBlink, which also forces the text back to visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // currentTimeView is looked up lazily by setCurrentTimeText, so a tick can arrive
                // before it exists.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Created with the activity on the main thread, so runnables posted here update views and
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second to move the seek bar and current time; it re-posts itself
     * only while the service reports playing, so the loop ends on pause or stop, and
     * refreshPlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();
                        // The service reports -1 when it has no position; the time text then falls
                        // back to 0:00.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties the loop to that view; once onStop
                            // nulls seekBar, the next run finds no bar and does not re-post.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };

    private ServiceConnection playbackConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service rather than the service itself;
                // the result is checked for null below before any use.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist hand-over so the seek bar, buttons and title reflect
                // whatever the service is already doing.
                refreshPlayerControls();
                // A paused session on this activity's playlist resumes the blinking time that
                // marks the paused state.
                if (audioService != null && isPlayingCurrent()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }    
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track index from the launch intent wins over the general autoplay request;
                    // both are cleared afterwards, so a later reconnection does not play again.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is reset; audioService keeps its last reference, so a non-null
                // audioService does not by itself prove the connection is live.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadIfNotMissing("Audio28469_cache.dat");
                // The cache sync brings the rows' cache states up to date.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity through this field from its background thread, so it
                // must be set before execute.
                cacheSyncTask.activity = Audio28469.this;
                cacheSyncTask.execute();
            }

            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheBindingTask = null;
            }
        };

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // -1 means no vibrant color came from the swatch, and the previous toolbar color and
        // controls background are kept. The title color, which may also be -1, goes to
        // applyToolbarColors, where -1 selects the theme's control color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio28469_activity_title);

        // The controls layout is inflated into the stub here; with NO_ID as the inflated id, the
        // inflated root keeps the id declared in its own layout.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updateControlButtons toggles their
        // visibility on each state change; the other buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton el = (ImageButton)findViewById(R.id.prev);
        if (el != null)
            el.setOnClickListener(this);
        el = (ImageButton)findViewById(R.id.next);
        if (el != null)
            el.setOnClickListener(this);
        el = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (el != null)
            el.setOnClickListener(this);
        el = (ImageButton)findViewById(R.id.indicator_repeat);
        if (el != null)
            el.setOnClickListener(this);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size;
        // the adapter itself is attached later by refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppLabels.getAppNameResId(this);

        // Local copies of the restored dialog state; either one being true forces the playlist
        // load below to use a maximum age of zero.
        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track info dialog state and contents, so that onPrepareDialog can fill
            // a track info dialog the platform shows again after recreation; each key must match
            // the one written in onSaveInstanceState.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when the previous instance went
            // away.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh-spinner flags and the expandable flag are restored here because the
            // playlist manager branch below may skip recomputing them.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means the launch asked for no particular track; otherwise the index waits in
            // pendingAutoPlayTrack until the service connects or the list is refreshed.
            pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is still loading or expanding, no new load is started; the result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio28469_PlaylistManager.isLoading(this)) {
            // Only when the manager is idle is the expandable test run here; a positive result
            // requests a load, a negative one builds the playlist straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28469_track_types, R.array.Audio28469_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day, passed to the manager as
                // the maximum age in the load request.
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                // While a track info dialog was showing or being fetched, a maximum age of zero is
                // passed instead.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAgeMillis = 0L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and the owning class name, then shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio28469/playlist_254761_266178_28469";
                builder = builder.fromResources(this, R.array.Audio28469_track_files, R.array.Audio28469_track_titles, R.array.Audio28469_track_descriptions, R.array.Audio28469_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the bundle
            // has already restored it and the refresh flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio28469_track_types, R.array.Audio28469_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the refresh spinner is shown, or queued until
            // the menu exists.
            if (Audio28469_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        android.widget.LinearLayout libLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, libLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // displayRotation keeps -1 when no default display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // Theme-derived colors are applied now; onToolbarSwatchReady may replace them once a
        // swatch is available.
        applyToolbarColors(-1);
    }

    /**
     * Derives two colors: accentColor for buttons, title and times and for mode icons that are on,
     * and iconTint, the toolbar theme's inactive variant of the accent, for mode icons that are
     * off. A titleTextColor of -1 means the control color is taken from the toolbar theme; when
     * that theme attribute is missing (0), the accent keeps its earlier value and iconTint equals
     * it.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                accentColor = ThemeUtils.getControlColor(themedContext);
            }
        } else {
            accentColor = titleTextColor;
        }
        iconTint = accentColor;
        int toolbarThemeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            iconTint = ThemeUtils.getInactiveColor(themedContext, accentColor);
        }
        // SRC_IN keeps each icon's shape from its alpha channel and paints it wholly in the filter
        // color.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout libLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, libLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The load runs in the playlist manager service; its outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which onStart registers, and a not-loaded
     * result leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.action.LOAD", null, this, Audio28469_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28469_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value used in the play intents further down.
            serviceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache binding sits inside the same guard as playback, so both are bound together
            // once per start.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The cache receiver is registered on the same local broadcast manager instance as the
            // other receivers.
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

        if (audioReceiver == null) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
            actionFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
            actionFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
            actionFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, actionFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Only expandable playlists react to a restart: an EXPANDED status reruns expansion
            // and a SAVED status reloads the file with a one-day maximum age; other statuses leave
            // the playlist as it is.
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio28469_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is written back unless the manager is already saving, which avoids
            // overlapping save requests.
            if (!Audio28469_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // A bind still in progress is unbound too, so a connection requested in onStart does not
        // outlive the stop.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again later; nulling seekBar also ends the one-second progress
        // loop at its next run.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and forgets any pending spin.
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's state every time the activity leaves
        // the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {

        // The running metadata fetch is cancelled and the pending item dropped; audioService is
        // cleared before the superclass finishes destroying.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name; a key renamed on
        // only one side reads back as null, false or 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise no value is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
	            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
		        if (scrollView != null) {
	        	    trackInfoScrollY = scrollView.getScrollY();
	        	    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	            }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Set while the activity hands its state over for a configuration change and cleared on every
     * pause.
     */
    private boolean retainingConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one
     * with the stored modes and is synced to the service, a missing file starts expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service without any playlist also counts.
                boolean playingNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio28469_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service while carrying over its current track,
                    // before the rows are rebuilt.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the stored modes, is written back to the
                    // same file.
                    savePlaylistFile();
                    // Repeats the hand-over to the service when it had no playlist or an
                    // equivalent one before the replacement.
                    if (playingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    // Restores the paused blinking, since refreshPlayerControls does not start the
                    // blink itself.
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the full list is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if ("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist but without saving here, since
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden afterwards whether or not a playlist arrived.
                boolean playingNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio28469_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playingNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant exactly, since valueOf
                // accepts nothing else.
                String statusString = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error ends the refresh spinner; load and save errors
                        // leave the UI unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null exactly while the cache broadcast receiver is registered.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback of another list never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrent())
                return;
            if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
                intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                // The state extra is the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared in onStop, so it is looked up again; the
                        // title is blanked unless it already shows the no_track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlayerControls sets the seek range and restarts the progress loop for
                    // the new playback.
                    case Playing:
                        refreshPlayerControls();
                        updateControlButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updateControlButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the playing marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates apply only while the seek bar exists; position 0 is assumed when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label; otherwise, with the service stopped and a
                // real title showing, the title is blanked, matching what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title when one is supplied.
                String statusMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    setTrackTitle(statusMessage);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, passed by
     * id, and to save it afterwards. A playlist with the path, source, modes and owner class but
     * no item arrays is handed over through setLoadedPlaylist before the service starts. The
     * result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio28469_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio28469/playlist_254761_266178_28469";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio28469_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28469_track_files);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28469_track_titles);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28469_track_descriptions);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28469_track_types);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28469_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * The trackInfo fields hold what the info dialog shows; fillTrackInfo sets them,
     * onPrepareDialog displays them and the bundle carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched while the progress dialog shows; when non-null it is
     * saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a stream URI by isDifferentFromLastHtml before a live-stream fetch; restored
     * from the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Track index requested by the launch intent, -1 when none; cleared after the first chance to
     * act on it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Attaches the adapter the first time and afterwards swaps its playlist, restores the scroll
     * position that savePlaybackState stored, and then settles any pending autoplay. Example:
     * pendingAutoPlayTrack is 3 and the service is paused on another playlist, so track 3 plays;
     * if the service were playing, nothing plays but the request is still cleared.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            // The activity serves as context, click listener and context menu listener for the
            // adapter; the row layout is the one for this playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28469));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0, the top of the list, when it was never saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean shouldPlay = false;
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a playing service, or one paused on the same playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    shouldPlay = true;
                }
            } else {
                // With neither a track request nor an autoplay request, the method returns here
                // without touching the flags.
                if (!autoPlayPending)
                    return;
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    shouldPlay = true;
                }
            }
            if (shouldPlay) 
                playTrack(pendingAutoPlayTrack >= 0 ? pendingAutoPlayTrack : 0);
            // Both requests are cleared even when nothing played, so a launch request is honoured
            // at most once.
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's
     * private preferences that hold the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("fr.norvivan.duaalmoslim1.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; if no mode comes from the preferences, it falls back
     * to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeat = null;

        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            // The stored string must be the exact name of a RepeatMode constant, as
            // applyRepeatMode writes it.
            savedRepeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedRepeat == null) {
            if (playlist != null) {
                savedRepeat = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeat = audioService.getRepeatMode();
            } else {
                savedRepeat = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeat;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            savedMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * The playlist does not travel in the intent; it is placed in the manager through the static
     * setLoadedPlaylist right before the SAVE service starts, and the file name is the one used
     * for loading.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28469.PlaylistManager.action.SAVE", null, this, Audio28469_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28469_playlist.json");
        Audio28469_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state name and current index, in the activity's private preferences;
     * commit writes synchronously.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The service counts as playing this activity's list only when both exist and isSameAs
     * matches; most control updates depend on this test.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time visible so it is not left hidden mid-blink.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it is in the list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSharedState();
                // When the service's playlist is not the very playlist the activity holds, the new
                // one must still match it by isSameAs, or the service is left with its own list
                // untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: the service plays item X, now at
                    // position 5 of the new list, so index becomes 5; an item found nowhere gives
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Only an index valid for the new list is applied; otherwise the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the rows mark the
                // right state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise the path supplied
     * by the cache service is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both indicators come from the stored preferences, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 belongs to items not built by this menu and goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; the other group ids are handled
        // here as well. A branch that breaks ends in the final return true, so the selection is
        // consumed even when it did nothing.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one flow: without WRITE_SETTINGS the user
                // is first sent to the system screen, then storage permission is checked before
                // the ringtone service starts.
                if (showRingtoneMenu) {
                    // Set as ringtone:
                    if (canWriteSettings()) 
                        requestStoragePermissionAndSet(1, index);
                    else
                        requestWriteSettingsAndSet(1, index);
                    return true;
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    // Set as notification sound:
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, index);
                    else
                        requestWriteSettingsAndSet(2, index);
                    return true;
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    // Set as alarm sound:
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, index);
                    else
                        requestWriteSettingsAndSet(3, index);
                    return true;
                }
                break;
            case 4:
                if (showShareMenu) {
                    // Share:
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String shareText = buildListeningText(playlistItem);
                            // Falls back to the application name when the track text comes out
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingTrackItem = playlistItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the metadata
                        // fetch for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded and then played.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one.
                        int startId = IdGenerator.nextId();
                        Playlist playlistCopy = playlist;
                        String title = playlistItem.title;

                        Intent playIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", index);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", playlistCopy.id);
                        // The manager's action prefix and a PendingIntent that loads the playlist
                        // file travel with the play request.
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX", Audio28469_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio28469_PlaylistManager.createLoadIntent(this, "Audio28469_playlist.json");
                        // Its own request code keeps the load PendingIntent separate from the play
                        // one.
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, startId, playIntent, 0);
                        // Download into the cache, then start playback:
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly with
                            // the play PendingIntent; otherwise the cache service is started with
                            // the same request expressed as DOWNLOAD extras.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned no PendingIntent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both group ids simply play the row.
                playTrack(index);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // Queues a download without playback, directly or through a DOWNLOAD
                        // intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(playlistItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", playlistItem.uri);
                            cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection falls through
                // to the final return.
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // If playing this item, pause it:
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // If playing this item stop playback:
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The current track is also rewound to 0; in both cases the saved progress for
                    // the row's URI is reset to 0 when the cache service is bound, and a row that
                    // is not playing counts as handled only then.
                    if (isCurrentTrack) {
                        // If playing this item, rewind it and wipe its saved progress:
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        handled = true;
                    } else {
                        // If not playing, wipe saved progress:
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            handled = true;
                        }
                    }
                    // Rows are redrawn so the cleared progress shows.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached copy directly or through a DELETE intent.
                            cacheService.deleteItem(playlistItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", playlistItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {

        // 50 marks the return from the system write-settings screen. Its result code is not used;
        // canWriteSettings is checked again, and on success the stored action continues with the
        // storage permission step, otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                 if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Carry the chosen action (1 ringtone, 2 notification, 3 alarm) and row index across dialogs,
     * system screens and permission callbacks; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the pending action, then asks for storage permission when missing, through a
     * rationale dialog if the platform suggests one; the answer arrives in
     * onRequestPermissionsResult. With permission already granted, the ringtone service starts at
     * once and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The action code doubles as the permission request code so
                                    // onRequestPermissionsResult can map it back to a sound type.
                                    ActivityCompat.requestPermissions(Audio28469.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Action codes map to RingtoneManager types; any other code starts nothing.
        switch (requestCode) {
            case 1:
                startSetAsService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetAsService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetAsService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app; the return lands in
     * onActivityResult under request code 50. Declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page of this application only.
                            writeSettingsIntent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                            setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            showingTrackInfo = false;
                                        }
                                }).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                }).create();
                }
            case 3: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each optional section shows its heading, divider line and text together only
                    // when its value is non-empty, and hides all three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the description has been laid out and the scroll range
                            // includes it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                    final AudioItem currentItem = pendingTrackItem;
                    if (currentItem != null) {
                        // Live streams use a ShoutcastMetadataTask with a status callback, but
                        // only when the URI differs from lastBadHtml; for a matching URI the info
                        // dialog opens at once with an empty result.
                        if (currentItem.type.isLiveStream()) {
                            // Shoutcast:
                            if (isDifferentFromLastHtml(currentItem.uri)) {
                                pendingTrackItem = currentItem;
                                ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio28469_StatusCallback(this, currentItem));
                                metadataTask = shoutcastTask;
                                shoutcastTask.execute(new String[] { currentItem.uri });
                            } else {
                                showTrackInfo(currentItem, LoadResult.empty());
                            }
                        } else {
                            pendingTrackItem = currentItem;
                            MetadataListener trackInfoCallback = new Audio28469_TagListener(this, currentItem);

                            // Non-live items read their tags through a tag listener: assets from
                            // an AssetFileDescriptor, other files by URI.
                            if (currentItem.isAsset()) {
                                // Local asset file; get MP3 metadata
                                AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                                metadataTask = assetTask;
                                try {
                                    String fileName = currentItem.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // The playlist folder prefixes the asset name; for example
                                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                    if (folder != null && !"".equals(folder))
                                        fileName = folder + "/" + fileName;
                                    AssetFileDescriptor fd = getAssets().openFd(fileName);
                                    assetTask.execute(new AssetFileDescriptor[] { fd });
                                } catch (IOException e) {
                                    e.printStackTrace();    
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                                public void run() {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio28469.this, getString(R.string.unable_to_read_file, currentItem.uri), Toast.LENGTH_LONG).show();
                                                }
                                        });
                                    }
                                }
                            } else {
                                // On local flash;
                                FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                                metadataTask = fileTask;
                                fileTask.execute(new String[] { currentItem.uri });
                            }
                        }
                    } else {
                        // Without a pending item the progress dialog is removed and an error toast
                        // shown, also posted to run after preparation.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio28469.this, getString(R.string.error_no_track_to_get_metadata), Toast.LENGTH_LONG).show();
                                    }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise.
     */
    private boolean isDifferentFromLastHtml(String nextHtml) {
        if (nextHtml == null)
            return false;
        String lastHtml = lastBadHtml;
        if (nextHtml.equals(lastHtml))
            return false;
        return true;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the info fields and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        fillTrackInfo(item, result);
                        // A new info dialog starts unscrolled.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isDifferentFromLastHtml(item.uri);
                    }
            });
        }
    }

    /**
     * With a non-empty result the title gets the song title after a blank line, and the shoutcast
     * text lists online state, current and unique listeners, peak, maximum and bitrate on five
     * lines; otherwise only the item title is used. Artist, album and year are always cleared, and
     * the description comes from the item. Example: title "Radio" and song "Song A" give "Radio",
     * an empty line, then "Song A".
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        if (result != null && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus selects the online label.
            shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak +
                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; before the menu is built it
     * only sets refreshSpinning so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag in both cases, so a spinner requested before the menu existed is
     * cancelled too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                    // The list position and state are saved before the playlist is rebuilt.
                    savePlaybackState();
                    expandPlaylist();
                    getEventAction();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                    final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    applyShuffleMode(shuffle, null);
                }
                break;
            case R.id.shuffle_mode_off: {
                    final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    applyShuffleMode(shuffle, null);
                }
                break;
            // Repeat changes need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                        applyRepeatMode(repeat, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        final Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeat, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        final Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeat, null);
                        handled = true;
                    }
                }
                break;
            case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                }
                break;
            case R.id.share: {
                    // The share text prefers the service's now-playing text, plus the URI of a
                    // remote item; without a loaded track it uses the playlist's current item, and
                    // as a last resort the application name.
                    String shareText = "";
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String txt = audioService.getNowPlayingText();
                        if (txt != null && txt.length() > 0 && !txt.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, txt);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if(!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu is prepared; any
        // repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int checkableId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkableItem = subMenu.findItem(checkableId);
                if (checkableItem != null) 
                    checkableItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkableId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkableId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = subMenu.findItem(checkableId);
                if (checkableItem != null)
                    checkableItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having telephony also when no TelephonyManager is available; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pause button shows only when isVisible is true and the service is playing this playlist;
     * play shows otherwise. Both buttons are looked up lazily.
     */
    private void updateControlButtons(boolean isVisible) {
        boolean playing = isVisible && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingNow = audioService != null && isPlayingCurrent();
            // When the service holds this playlist: range from the duration, position and both
            // times, the title, the progress loop if playing, and a user-seek listener. Otherwise
            // everything resets to a disabled bar, 0:00 times and the no_track title.
            if (playingNow) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    String track = null;
                    // The service's title is taken only when no title view is cached, no title
                    // text was ever set, or it reads no_track, so a message already shown
                    // survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        track = audioService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // A position of -1 shows 0 and 0:00; a duration of -1 likewise shows 0:00.
                        track = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        track = "0:00";
                    }
                    setCurrentTimeText(track);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        track = TimeFormatter.format(total);
                    } else {
                        track = "0:00";
                    }
                    setTotalTimeText(track);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Only user drags seek, so the progress loop's own setProgress calls do
                        // not feed back into seekTo; seeking also requires the service to be on
                        // this playlist.
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrent())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                });
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the index in this playlist, hands the playlist to the service and sends a play intent
     * with the index. Beyond setting the index, nothing happens without a service or when the
     * adapter has no item at that index. If the connection is not bound, the same intent is used
     * to bind again; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so the title view is looked up again on the next update.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the bundle and later checks
     * still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) { 
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) { 
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive tint; SHUFFLE keeps
     * the current drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ALL_TRACKS shows it in the accent, and
     * ONE_TRACK switches to the repeat-one icon in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView el = (ImageView)findViewById(R.id.indicator_repeat);
        if (el != null) {
            switch (repeat) {
                case OFF:
                    el.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    el.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    el.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    el.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    el.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    el.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    el.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    el.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    el.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, which is shuffled again only when there is no local playlist or hasSameOrder finds
     * the orders differ; the icon, the PLAYLIST_MODE preference and an optional toast follow.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on the playlist separately, then updates the icon and
     * writes REPEAT_MODE so getRepeatMode returns it; an empty toast text shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vid == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else 
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (vid == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the URI for remote items,
     * uses the URI alone when there is no title, and wraps the result in the listening_to string.
     * Example: title "T", no artist, album "A", year "Y" gives "T (A, Y)".
     */
    private String buildListeningText(AudioItem item) {
        String albumInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String albumMessage = title + " (";
                    if (haveArtist) {
                        albumMessage += artist;
                        if (haveAlbum) {
                            albumMessage += ", " + album;
                        }
                        if (haveYear) {
                            albumMessage += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            albumMessage += album;
                            if (haveYear) {
                                albumMessage += ", " + year;
                            }
                        } else {
                            if (haveYear)
                                albumMessage += year;
                        }
                    }
                    albumMessage += ")";
                    title = albumMessage;
                }
                albumInfo = title;
                if (item.isRemote()) {
                    if (albumInfo.length() > 0) {
                        albumInfo += " ";
                    }
                    albumInfo += item.uri; 
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    albumInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, albumInfo);
    }

    /**
     * Requires mounted external storage, a playlist and a valid index; refuses live streams, and
     * refuses ringtones on devices without telephony; otherwise starts SetRingtoneService with the
     * item, the playlist folder and the sound type. Each refusal shows a toast.
     */
    private void startSetAsService(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        serviceIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        int typeStringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android M the permission needs no runtime check and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument, while
     * dismissing by back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                            setMessage(message).
                                setPositiveButton(android.R.string.ok, okListener).
                                    setNegativeButton(android.R.string.cancel, okListener).
                                        setOnCancelListener(cancelListener).
                                            create().show();
    }

    private Toast toast = null;

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist, services and helpers
         * through it from the background thread.
         */
        Audio28469 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per item, so onStop's cancel ends the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameItem(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.inInternalStorage) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING when streaming, PLAYING
                            // when playing otherwise, and PAUSED when paused; any other service
                            // state leaves its entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the storage checks run; internal entries
                    // whose file exists and entries not DOWNLOADED are skipped with continue, and
                    // every other entry the cache contains counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.inInternalStorage) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
