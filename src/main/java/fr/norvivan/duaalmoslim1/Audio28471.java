/*
 * Runs a screen that lists an audio playlist, plays it through a bound AudioService, and tracks
 * offline copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Audio28471_PlaylistManager, whose LOAD and EXPAND results come
 * back as local broadcasts to PlaylistManagerReceiver. User input from buttons, rows, the options
 * menu and row context menus becomes intents sent to the playback service. The service reports
 * back through AudioServiceReceiver, which updates the seek bar, the time labels, the title line
 * and the play or pause button. Services are bound and receivers registered in onStart and
 * released in onStop. Shuffle and repeat choices are stored in shared preferences and applied to
 * both the local playlist and the service's playlist.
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
 * Acts as the click listener for the playback buttons and as both listeners the PlaylistAdapter
 * needs, so the adapter built in refreshList sends row taps to onItemClick and row long presses to
 * onCreateItemContextMenu. Most controls behave differently depending on isPlayingThisPlaylist,
 * that is, whether the bound service currently holds a playlist that matches this screen's
 * playlist field.
 */
public class Audio28471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * True while the track info dialog (id 2) should be on screen. It is set just before
     * showDialog(2) and cleared by the dialog's OK button and its cancel listener. It is saved
     * across recreation. onPrepareDialog fills the dialog only while it is set, and onCreate uses
     * it to request the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * retainedInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * playlistExpandable decides whether the playlist comes from the manager service or from
     * resource arrays. pendingAutoPlay asks for track 0 to start once both the playlist and the
     * service exist, and whichever of refreshList and the service connection runs first consumes
     * it.
     */
    private boolean retainedInstance, playlistExpandable, pendingAutoPlay;
    private static boolean featureEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used here only to
     * answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog is showing and re-applied by a posted scrollTo in
     * onPrepareDialog. Each new fetch resets it to 0 so a different track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. They are filled by setTrackInfo or by the
     * metadata listener in onPrepareDialog, and they are written to and read back from the saved
     * bundle. A null or empty value hides that section's heading, divider and text, except the
     * title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose and start the right task, so it must be set before showDialog(3). It is
     * saved as a parcelable, and a restored non-null value also forces the zero max age on load.
     */
    AudioItem gettingTrackItem;
    /**
     * Metadata task that is currently running, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it. Every completion path sets it back to null.
     */
    MetadataTask pendingTrackTask;
    /**
     * Compared with a stream URI in shouldFetchMetadata; an equal URI skips the network status
     * fetch and shows the info dialog straight away. It is saved under the key "LastBad7Html".
     * Being volatile, a write made on another thread is seen by the main thread's next read.
     */
    volatile String lastBadHtml;
    int appNameResId = -1;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu, and it is set when the
     * playlist is expandable. refreshPending records a request to show refresh progress made
     * before the menu item existed; onCreateOptionsMenu replays it once the item is found, and
     * hideRefreshItem clears it.
     */
    private boolean needRefreshAction, refreshPending;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the list row waiting for a
     * permission grant or for the write-settings screen. -1 in either field means nothing is
     * pending. Both are reset after every permission result, every dialog refusal and every
     * completed request.
     */
    private int permissionRequestCode = -1, pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as a translucent white until applyThemeColors runs at the end of onCreate.
     * accentColor paints active controls and the enabled shuffle or repeat indicator; tintColor
     * paints the indicators when their mode is off. toolbarColor is only set when a toolbar swatch
     * other than 0xFFFFFFFF arrives.
     */
    private int accentColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF, toolbarColor;
    private AudioService audioService;
    private boolean cacheBound;
    private CacheBindingTask cacheServiceRef;
    /**
     * Set from the cache binder in cacheConnection. Context menu actions call it directly when it
     * is non-null and otherwise fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so it does not bind twice, and onStop
     * unbinds when either is set, because a binding that has not connected yet still has to be
     * released. The menu flags start true and decide which row context menu entries appear and
     * act.
     */
    private boolean serviceBound = false, serviceBindRequested = false, ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;
    /**
     * Current phase of the blink applied to the current time label while playback is paused; the
     * blink runnable flips it on each run.
     */
    private boolean titleBlinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    /**
     * Created when the activity object is constructed, so it posts to the main thread. Metadata
     * callbacks use it so that dialog removal and display happen there.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Screen rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The service
     * connection or refreshList, whichever sees both a playlist and a service first, consumes it
     * and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio28471_activity_title);
    }

    /**
     * Builds the controls and the list, restores dialog and title state from the bundle, then
     * picks a playlist source. If the manager service is idle, an expandable playlist is requested
     * asynchronously, while a plain one is built from the resource arrays and shown at once. If
     * the manager is still busy from an earlier instance, its broadcast will deliver the playlist,
     * and only the refresh state is set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio28471_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no such id, for example after it was already
        // inflated; in that case the controls are looked up directly below.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of being renamed.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup button callbacks
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId labels the share text when nothing else is playing. A value of -1 means it has
        // not been chosen yet.
        if (appNameResId == -1) appNameResId = AppLabels.getAppNameResId(this);

        boolean showingInfo;
        // Every key read here is written in onSaveInstanceState. The local showingInfo also
        // becomes true when a metadata fetch was in progress, so a pending track info request
        // counts the same as an open dialog when choosing the playlist max age below.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title line at once, so the controls do not briefly show an
            // empty title before the service reports its text.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        // See if we need to do something after the service is running
        Intent intent = getIntent();
        if (intent != null)
        {
            // Defaults to -1, which means no automatic playback was requested.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is neither loading nor expanding, this instance starts the request.
        // When it is busy, the result arrives later through PlaylistManagerReceiver and must not
        // be requested twice.
        if (Audio28471_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Determine if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28471_track_types, R.array.Audio28471_track_files);

            // If the playlist is expandable, load it
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000. With the info dialog open or a fetch
                // pending, 0 is passed instead of one day.
                long maxAge = 86400000;		// 1 day
                if (showingTrackInfo || showingInfo) maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                // Load regular playlist into memory
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The list is built from four parallel resource arrays (files, titles,
                // descriptions, types), and the shuffle and repeat modes are taken from the saved
                // preferences so the list opens in the modes last chosen.
                playlistBuilder.path = "Audio28471/playlist_254761_266178_28471";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio28471_track_files, R.array.Audio28471_track_titles, R.array.Audio28471_track_descriptions, R.array.Audio28471_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Attaches the adapter, restores the scroll position and, if a service is already
                // bound, honours any pending auto-play.
                refreshList();
            }
        }
        else
        {
            // After recreation these two flags come back from the bundle instead, so the check
            // only runs on a fresh start.
            if (savedInstanceState == null)
            {
                // Determine if the playlist is expandable (only need to check if the instance hasn't been saved)
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio28471_track_types, R.array.Audio28471_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshItem only records refreshPending, and
            // onCreateOptionsMenu expands the progress view later.
            if (Audio28471_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Lets the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // 0xFFFFFFFF tells applyThemeColors to take the accent color from the toolbar theme
        // instead of a supplied swatch.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track details and dialog 3 is a spinner shown while those details are
     * fetched. The views are built here once per creation; their contents are filled or the fetch
     * is started in onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag on OK keeps a later recreation from reopening the
                        // dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancels only when a task is running. removeDialog(3) discards the spinner,
                    // so the next showDialog(3) creates it again and its preparation starts a
                    // fresh fetch.
                    if (pendingTrackTask != null)
                    {
                        pendingTrackTask.cancel(true);
                        pendingTrackTask = null;
                        gettingTrackItem = null;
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

    /**
     * For dialog 2, each detail section is shown or hidden from the trackInfo fields. For dialog
     * 3, the fetch is started from here, which means every showing of the spinner, including one
     * restored after recreation with a saved gettingTrackItem, starts a new task. Every path ends
     * with the spinner removed and, when there was an item, dialog 2 shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the "track has no title" string instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view. All three are shown
                // only when the value is non-empty and hidden with GONE otherwise, so no empty
                // heading is left behind. The album, year, stream status and description sections
                // below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until after the dialog has been laid out;
                            // scrolling before layout would have no content height to scroll
                            // through.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Final local copy so the anonymous listener and runnables below can read the item
            // after the field has been cleared.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null)
            {
                // Live streams skip file tag reading. They fetch server status when
                // shouldFetchMetadata allows it, otherwise they show the info dialog at once with
                // an empty result, which setTrackInfo treats as "no status".
                if (trackItem.type.isLiveStream())
                {
                    if (shouldFetchMetadata(trackItem.uri))
                    {
                        this.gettingTrackItem = trackItem;
                        // The callback object receives this activity and the item; the running
                        // task is stored so that cancelling the spinner can stop it.
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio28471_StatusCallback(this, trackItem));
                        pendingTrackTask = task;
                        task.execute(new String[]{ trackItem.uri });
                        return;
                    }

                    showTrackInfo(trackItem, LoadResult.empty());
                    return;
                }

                this.gettingTrackItem = trackItem;
                // Shared by the asset and file tasks. An error is mapped to onMetadataReady(null),
                // so a failed read still opens the dialog, with the item's own title and
                // description and blank artist, album and year.
                MetadataListener listener = new MetadataListener()
                {
                    @Override
                    public void onMetadataError()
                    {
                        onMetadataReady(null);
                    }

                    @Override
                    public void onMetadataReady(final TrackMetadata metadata)
                    {
                        // The task fields are cleared at once, while the dialog work is posted to
                        // the handler so it runs on the main thread.
                        pendingTrackTask = null;
                        gettingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // Uses the tag title only when it is non-empty. For example a
                                    // tag title of "" falls back to the playlist item's title.
                                    trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ? metadata.title : trackItem.title;
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through the asset manager, under the playlist folder when
                // there is one. For example folder "audio" and uri "a.mp3" give "audio/a.mp3",
                // while a null or empty folder leaves "a.mp3".
                if (trackItem.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTrackTask = task;

                    try
                    {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, which the
                        // catch below handles.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the dialog is still shown, with setTrackInfo(…, null)
                        // supplying the item title and description and empty values for everything
                        // else.
                        e.printStackTrace();
                        pendingTrackTask = null;
                        this.gettingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is read from its URI by the
                // file metadata task.
                FileMetadataTask task = new FileMetadataTask(listener);
                pendingTrackTask = task;
                task.execute(new String[]{ trackItem.uri });
                return;
            }

            // With no item there is nothing to fetch, so the spinner is taken down. The removal is
            // posted so it happens after showDialog has finished showing it.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its own icon when sharing is enabled and
     * removed when it is not. The refresh item survives only when the playlist can be refreshed,
     * and its handle is kept so the progress view can be expanded or collapsed later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshItem call that happened before the menu existed.
            if (refreshPending) this.showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entry matching the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            //noinspection ConstantConditions
            if (subMenu != null)
            {
                item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                //noinspection ConstantConditions
                if (item != null) item.setChecked(true);
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId;

                // Unknown repeat values fall through to the OFF entry.
                switch (this.getRepeatMode())
                {
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked handled stop here; anything else, including the two shuffle entries, is also
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    // The stop intent targets the service's own class and action, so it only works
                    // once a service is bound.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The share text is built in three steps. First comes the service's now-playing text,
            // unless it is the "no track" placeholder, followed by the URI of a remote item. If no
            // track is loaded, the local playlist's current item is used. If the text is still
            // empty, "listening to" plus the app name is used. For example, now-playing "Song A"
            // with remote URI u gives the listening_to text for "Song A", a space, then u.
            case R.id.share:
                handled = true;
                String message = "";

                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    // Get the current track from the service
                    String songInfo = this.audioService.getNowPlayingText();
                    if (songInfo != null && songInfo.length() > 0 && !songInfo.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, songInfo);
                    }

                    AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (message.length() > 0) message = message + " ";
                        message = message + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText already wraps its text in the listening_to string.
                    message = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppLabels.getAppName(this, this.appNameResId));
                }

                Intent shareIt = new Intent(Intent.ACTION_SEND);
                shareIt.setType("text/plain");
                shareIt.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIt);

                break;
            case R.id.refresh:
                // Saves the scroll position and track before expandPlaylist rebuilds the list, so
                // refreshList can scroll back to the same row.
                this.savePlaybackState();
                this.expandPlaylist();

                this.getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Each repeat choice is applied only when a playlist exists; otherwise the item is
                // passed on as unhandled.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Writes every key that onCreate reads back. A fetch in progress is saved as the parcelable
     * item, so the recreated spinner restarts it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is visible; otherwise the offset is
        // not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent and the cache service, then registers the
     * cache, playback, ringtone and playlist-manager receivers. Each receiver is created only
     * while its field is null, so repeated starts do not register twice. onStop unregisters them
     * and sets the fields back to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start, so a change made on another screen applies when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives later
            // in playerConnection, so audioService can still be null during the rest of onStart.
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The cache receiver is registered inside the binding branch, so it follows the same
            // start and stop cycle as the cache binding.
            if (cacheServiceReceiver == null)
            {
                IntentFilter cacheFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DELETED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Register broadcast receiver
            IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls immediately; with no service yet this shows the disabled "no track"
        // state until the connection arrives.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone, notification and alarm cases passed to
     * handleStoragePermission. A grant continues with the saved row, a denial does nothing, and
     * the pending code and row are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                } // If the permission request was denied, there is nothing to do

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // If the permission request was denied, there is nothing to do

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                } // If the permission request was denied, there is nothing to do

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first fully visible row and the current track while the activity is still intact.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Tears down in a fixed order. The playlist is saved, the cache sync is cancelled, the cache
     * service is unbound, and the receivers are removed. The player binding is released even if it
     * never connected. The cached title view and seek bar are dropped so they are looked up again
     * on the next start, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Make sure the playlist is saved (if we are not still fetching the playlist)
        if (playlistExpandable && Audio28471_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        // Cancelling makes the reconciliation loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheServiceReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            // Unregister broadcast receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            // Unregister broadcast receiver
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            // Unregister broadcast receiver
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces setTrackTitle and refreshPlaybackUi to look the views up again
        // after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * For an expandable playlist, re-reads the manager's last status. EXPANDED triggers a fresh
     * expansion and SAVED triggers a load with a one-day max age; any other status leaves things
     * as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio28471_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);		// 1 day
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops a running metadata task. The item was already written to the bundle in
     * onSaveInstanceState, so clearing it here does not stop a recreated instance from resuming
     * the fetch.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index from position
     * 0, using index 0 when there is no playlist. Previous and next go to the service when it
     * plays this playlist; otherwise they only move the local current index and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null) {
                    // Make sure the service is aware of the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode)
                {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * A negative index, such as RecyclerView's -1 for a row with no position, is ignored.
     */
    @Override
    public final void onItemClick(int listIndex)
    {
        if (listIndex < 0) return;
        playTrackAt(listIndex);

        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row, so
     * onContextItemSelected recovers both. Track info (group 6) is offered only for a real item,
     * and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist == null || playlist.isValidIndex(listIndex) == false) return;

        AudioItem ai = playlist.getItem(listIndex);
        if (ai != null)
        {
            menu.setHeaderTitle(ai.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled) menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled) menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled) menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id set when the menu was built, with the row taken from the item id;
     * an item id of -1 goes straight to the superclass. Ringtone, notification and alarm first
     * need write-settings access and then storage access. The remaining groups cover sharing,
     * track info, offline download, playback and cache actions, and any unknown group is passed
     * on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int listIndex = item.getItemId();
        if (listIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 2:		// Notification
                if (this.notificationMenuEnabled == true)
                {
                    // Without write-settings access the system settings screen comes first;
                    // onActivityResult then continues to the storage permission step.
                    if (canWriteSettings() == true)
                    {
                        this.handleStoragePermission(2, listIndex);
                    }
                    else
                    {
                        this.handleSettingsPermission(2, listIndex);
                    }
                }
                break;

            case 3:		// Alarm
                if (this.alarmMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        this.handleStoragePermission(3, listIndex);
                    }
                    else
                    {
                        this.handleSettingsPermission(3, listIndex);
                    }
                }
                break;

            case 4:		// Share
                if (this.shareMenuEnabled == true)
                {
                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem ai = this.playlist.getItem(listIndex);
                        if (ai != null)
                        {
                            String message = this.getNowPlayingText(ai);
                            if (message.length() == 0) message = this.getString(R.string.listening_to, AppLabels.getAppName(this, this.appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:		// Track info
                if (this.playlist != null)
                {
                    AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null)
                    {
                        ai.type.isLiveStream();
                        // The field must be set before showDialog(3), because onPrepareDialog
                        // reads it to decide which fetch to start.
                        gettingTrackItem = ai;
                        this.showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it once cached. A PLAY intent carrying the row, the
            // playlist id, the manager prefix, the title and a pending reload-playlist intent is
            // wrapped as a PendingIntent for the cache service to fire. Live streams and items
            // that are not cacheable are skipped.
            case 11:	// Download and play offline
                if (this.playlist != null)
                {
                    AudioItem ai = this.playlist.getItem(listIndex);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // because PendingIntent matching ignores extras and equal requests would
                        // share or overwrite one another.
                        int requestCode = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String trackTitle = ai.title;

                        Intent playIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                        if (playlist != null) playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX", Audio28471_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio28471_PlaylistManager.createLoadIntent(this, "Audio28471_playlist.json");
                        playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ai.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;

            case 12:	// Download for offline listening
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Queues the download without autoplay, either directly or through a
                        // DOWNLOAD intent when the cache service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(ai.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", ai.uri);
                            intent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:	// Stop listening offline
                // Cancelling needs a bound cache service; otherwise the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);
                    if (ai != null)
                    {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case 14:	// Play
            case 15:	// Play now
                playTrackAt(listIndex);

                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16:	// Pause
                // Acts only when the service holds this playlist and the row is its current track.
                // It also turns off autoplay and resets the start position before pausing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:	// Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track in the service's playlist, seeks to 0 and clears the stored
            // progress. For any other row, only the stored progress is cleared, which needs a
            // bound cache service. The rows are redrawn only when something was reset.
            case 18:	// Reset
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:	// Delete file
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);
                    if (ai != null)
                    {
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(ai.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 1:		// Ringtone
                if (this.ringtoneMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        this.handleStoragePermission(1, listIndex);
                    }
                    else
                    {
                        this.handleSettingsPermission(1, listIndex);
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * 0xFFFFFFFF means no swatch color, so the controls keep their background. Any other color
     * paints the playback controls bar, and the text color becomes the accent through
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != 0xFFFFFFFF)
        {
            this.toolbarColor = toolbarColor;

            // Apply the toolbar color to the background of our playback control
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)  layout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both replace the playlist,
     * keep the user's modes, merge the service's current track, redraw and possibly hand the list
     * to the service. LOADED also saves the list and updates the controls. NOT_LOADED falls back
     * to an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean mergePlaylists;

            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before the field is replaced, because it compares against the
                // old playlist. It is true when the service has no playlist or holds one matching
                // the old field; for example, a service with no playlist gives true.
                mergePlaylists = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));

                // The modes come from preferences and are written over the loaded list, so the
                // user's last shuffle and repeat choices win over whatever the stored list held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the field is assigned through Audio28471.this
                // below.
                Playlist playlist = Audio28471_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio28471.this.playlist = playlist;
                    Audio28471.this.playlist.repeatMode = repeatMode;
                    Audio28471.this.playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(Audio28471.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (mergePlaylists)
                    {
                        audioService.setPlaylist(Audio28471.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // A service paused on this playlist gets the blinking time label that the
                        // Paused state would have started.
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }

            else if ("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The existing playlist could not be loaded, so expand the playlist
                expandPlaylist();
            }

            else if ("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except there is no explicit save (the expand request
                // already asked for one) and no playback UI refresh. The refresh progress is
                // hidden even when no playlist came back.
                mergePlaylists = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio28471_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio28471.this.playlist = playlist;
                    Audio28471.this.playlist.repeatMode = repeatMode;
                    Audio28471.this.playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(Audio28471.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (mergePlaylists)
                    {
                        audioService.setPlaylist(Audio28471.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }

            else if ("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with Enum.valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error changes the screen; load and save errors leave
                        // it as it is.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Ignores every playback broadcast unless the service holds this screen's playlist, so
     * playback started from another screen does not move these controls. State changes switch the
     * buttons, the title blinking and the seek bar. Position updates move the seek bar, and text
     * and error updates rewrite the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) return;

            if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
                intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // A new track is loading. The title comes from the service, the pause button
                // shows, blinking stops and the position resets to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopTitleBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlinking();
                    break;
                // Paused shows the play button and starts blinking the current time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                    break;
                case Stopped:
                    // The seek bar field may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlinking();

                    // The title is blanked only when it is not already the "no track" placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                }

                // The rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while a seek bar is cached; the label uses the same
                // value as the bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" placeholder. Non-empty text that
                // arrives while the service is stopped and the title is not already the
                // placeholder is replaced with "", which matches what the Stopped state shows.
                if (message != null && message.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                else
                {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            }

            else if ("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title line in place of the track name.
                String errorMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Created and registered in onStart and unregistered and cleared in onStop.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache records with files on disk and with live playback for every playlist row,
     * off the main thread. doInBackground returns whether any record changed, and onPostExecute
     * then redraws the rows. With a bound playback service it also corrects the PLAYING, STREAMING
     * and PAUSED states; without one it only checks files.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the background loop reads its playlist and both
         * service fields.
         */
        Audio28471 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change takes effect on the next sync.
                boolean registerCache = CacheSettings.isCachingEnabled();
                boolean checkQueuedItems = CacheSettings.isAutoDownloadEnabled();
                boolean currentPlayState = false;
                int count;

                if (activity.audioService != null)
                {
                    // currentPlayState is true when the service holds this playlist. In that case
                    // ai is the service's current item; otherwise it is the placeholder from
                    // AudioItem.empty().
                    currentPlayState = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem ai = currentPlayState ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(ai);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Get the cache item for this file
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                                // Reconcile the cache and the database
                                if (ci.inInternalStorage)
                                {
                                    boolean keepInCache = false;

                                    if (registerCache)
                                    {
                                        // Make sure that there is a sound file in the cache directory
                                        keepInCache = (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    }

                                    if (keepInCache == false)
                                    {
                                        // The cached file is missing, so clear the stored flag
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean retainCachedFile = false;
                                    if (registerCache)
                                    {
                                        // Make sure that there is a sound file in the cache directory
                                        retainCachedFile = (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    }

                                    if (retainCachedFile)
                                    {
                                        // The downloaded file exists, so mark it as stored
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is missing, so reset its state
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, records still QUEUED are queued again if
                                // the item can be cached and is not a live stream.
                                if (checkQueuedItems && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        // Queue the track for download again
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is moved to STOPPED.
                                    if (currentPlayState == false || isCurrent == false)
                                    {
                                        // This track is no longer playing, so mark it as stopped
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: playing and
                            // streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED. Any other state skips the row without a change.
                            if (currentPlayState && isCurrent)
                            {
                                // The playlist track matches the current track
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                updated = true;
                            }
                        }
                    }
                }
                else		// audioService == null
                {
                    // Without a playback service, only the stored-flag and downloaded-file checks
                    // from the branch above are made.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Get the cache item for this file
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                                // Reconcile the cache and the database
                                if (ci.inInternalStorage)
                                {
                                    boolean keepInCache = false;

                                    if (registerCache)
                                    {
                                        // Make sure that there is a sound file in the cache directory
                                        keepInCache = (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    }

                                    if (keepInCache == false)
                                    {
                                        // The cached file is missing, so clear the stored flag
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean retainCachedFile = false;
                                    if (registerCache)
                                    {
                                        // Make sure that there is a sound file in the cache directory
                                        retainCachedFile = (activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    }

                                    if (retainCachedFile)
                                    {
                                        // The downloaded file exists, so mark it as stored
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is missing, so reset its state
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // The rows are redrawn only when the task was not cancelled, at least one record
            // changed and the list view still exists.
            if (!this.isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs once a second while the service plays. It reads the position, moves the bar and label,
     * and reposts itself only while isPlaying holds, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get the current position from the service
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the bound playback service. It refreshes the controls and blinks if paused on this
     * playlist, then reconciles playlists: an empty service list is given this one, while a
     * matching one is adopted so both sides share the same object. Finally it starts any pending
     * auto-play (a specific track first, else track 0) and redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // The binder holds the service through a reference whose get() can return null, which
            // is why the steps below test audioService again.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio28471.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (Audio28471.this.playlist.isSameAs(playlist))
                {
                    // Adopting the service's instance means index changes made by the service are
                    // seen by the list, which gets the same object through the adapter.
                    Audio28471.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            Audio28471.this.updateShuffleIndicator(Audio28471.this.getShuffleMode());
            Audio28471.this.updateRepeatIndicator(Audio28471.this.getRepeatMode());
        }

        // Only the connected flag is cleared; this runs when the connection is lost rather than on
        // unbind.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the bound cache service, points it at its data files and starts a CacheSyncTask.
     * This happens on every connection, which means on every start of the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio28471_cache.dat");
            // The cache sync brings the rows' cache states up to date.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio28471.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. If
     * the service holds a playlist that neither is identical to nor matches the new one, it
     * returns without touching the service. Otherwise the current index is carried over when the
     * track can be found, the service's playback state is copied, and the list is handed to the
     * service from position 0. Callers pass the field itself, so both comparisons look at the same
     * list.
     */
    private void mergeWithServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.resetSharedState();

                if (currentPlaylist.isIdenticalTo(this.playlist) == false)
                {
                    if (currentPlaylist.isSameAs(playlist) == false) return;

                    // When the service's own index does not point at its current item, the item is
                    // looked up in the new list, first by identity and then by URI. For example,
                    // if it sits at 5 the index becomes 5, and if it is not found the index is
                    // left unchanged.
                    int currentTrack = currentPlaylist.getCurrentIndex();

                    if (currentTrack == -1 || AudioItem.isSameItem(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false)
                    {
                        AudioItem ap = audioService.getCurrentItem();
                        if (ap != null)
                        {
                            currentTrack = playlist.indexOf(ap);
                            if (currentTrack == -1) currentTrack = playlist.indexOfUri(ap.uri);
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // Only update the current track if the current track is in the new list
                    if (playlist.isValidIndex(currentTrack)) playlist.setCurrentIndex(currentTrack);
                }

                // Copies the service's playback state so savePlaybackState stores the right
                // playerState for this list.
                playlist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Fills the dialog fields from the playlist item and an optional stream status. A status that
     * is null or the very object returned by LoadResult.empty() leaves only the item title and no
     * status text. Otherwise a non-empty song title is appended after a blank line (for example
     * "Station", blank line, "Song X"), and the status text lists online or offline, current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem trackItem, LoadResult status)
    {
        String shoutcastText;

        if (status != null && status != LoadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + status.getSongTitle() : trackItem.title;
            // A nonzero streamStatus selects the "online" string, and 0 selects "offline".
            shoutcastText = new StringBuilder()
                .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank on this path; only the tag-reading listener
        // fills them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Completes a stream info request. The pending fields are cleared at once, while the spinner
     * is swapped for the info dialog through the handler so the UI change runs on the main thread.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult status)
    {
        pendingTrackTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(trackItem, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URI passes.
     */
    private boolean shouldFetchMetadata(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds share text from an item. With a title, artist, album and year are added in brackets,
     * in that order, with commas between them; for example title "T", artist "A", year "Y" gives
     * "T (A, Y)". A remote item then gets a space and its URI. Without a title the URI alone is
     * used. The result is always wrapped in the listening_to string, so a null item gives that
     * string around "".
     */
    private String getNowPlayingText(AudioItem ai)
    {
        String audioText = "";

        if (ai != null)
        {
            String trackTitle = ai.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                boolean hasArtist = (ai.artist != null && ai.artist.length() > 0);
                boolean hasAlbum = (ai.album != null && ai.album.length() > 0);
                boolean hasYear = (ai.year != null && ai.year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    audioText += trackTitle + " (";
                    if (hasArtist)
                    {
                        audioText += ai.artist;
                        if (hasAlbum)
                        {
                            audioText += ", " + ai.album;
                        }
                        if (hasYear)
                        {
                            audioText += ", " + ai.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        audioText += ai.album;
                        if (hasYear) audioText += ", " + ai.year;
                    }
                    else if (hasYear)
                    {
                        audioText += ai.year;
                    }

                    audioText += ")";
                }
                else
                {
                    audioText = trackTitle;
                }

                // Append the link, if the track has one
                if (ai.isRemote())
                {
                    if (audioText.length() > 0) audioText += " ";
                    audioText += ai.uri;
                }
            }
            else
            {
                String description = ai.uri;
                if (description != null && description.length() > 0)
                {
                    audioText = ai.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, audioText);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The views are looked up the first time they are needed and kept afterwards, so later calls
     * skip the lookup.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the saved bundle and the
     * comparisons with the "no track" string still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(trackTitle);
    }

    /**
     * With a service playing this playlist, it enables seeking, sets the maximum to the duration,
     * fills the time labels, schedules the progress updater while playing and shows the matching
     * play or pause button. In every other case, including no service yet, it disables the bar,
     * resets both times to 0:00, shows the "no track" title, stops blinking and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is taken only when there is no title yet or the
                    // placeholder is showing, so an error message already on screen is left in
                    // place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    // The variable is reused for the duration; -1 shows 0:00 as the total.
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1)
                    {
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the current time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; otherwise play
     * shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item there, the item is not a live stream, and that a plain ringtone is only set on a
     * device with telephony. Then it asks SetRingtoneService to apply it with the item, the
     * playlist folder and the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int listIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem ai = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
            if (ai != null)
            {
                if (ai.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types used in this screen; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON list, passing the maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.action.LOAD", null, this, Audio28471_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28471_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the path, modes and owner class. It
     * then sends the resource array ids for the manager to expand, asking it to save afterwards,
     * and shows refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio28471_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio28471/playlist_254761_266178_28471";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio28471_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28471_track_files);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28471_track_titles);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28471_track_descriptions);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28471_track_types);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28471_playlist.json");
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The current playlist is handed to the manager before the SAVE request is sent, so it is in
     * place when the request is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28471.PlaylistManager.action.SAVE", null, this, Audio28471_PlaylistManager.class);
        intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28471_playlist.json");
        Audio28471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the row as current in the local playlist, then starts it only when the adapter returns
     * an item and a service is bound. The playlist is handed to the service first so the track
     * index refers to this list. Without a service only the current index changes.
     */
    private void playTrackAt(int listIndex)
    {
        // Get the track and tell the playlist to set it as current
        if (playlist != null) playlist.setCurrentIndex(listIndex);

        // Use the track to start playing
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem ai = adapter != null ? ((PlaylistAdapter)adapter).getItem(listIndex) : null;

        if (ai != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", listIndex);
            this.startService(intent);

            // Reset the title view so it is looked up again
            titleView = null;

            // This will get the service started
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon in the accent color. SEQUENTIAL resets the icon and uses the
     * inactive tint. Any other value resets the icon, applies the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int colorValue;
            switch (shuffleMode)
            {
            case SHUFFLE:
                colorValue = accentColor;
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorValue = tintColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * accent filter applied at the bottom. OFF shows the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int colorValue;
            switch (repeatMode)
            {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorValue = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                colorValue = accentColor;
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = tintColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE keys. It is a separate file from getPreferences,
     * which holds the scroll and track keys written by savePlaybackState.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("fr.norvivan.duaalmoslim1.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on. It then applies the
     * mode to the service's playlist, which is reshuffled only when it does not already have the
     * local order, so a list shared with the service is not shuffled twice. Finally it updates the
     * indicator, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist == null || playlist.hasSameOrder(this.playlist) == false) playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores the mode
     * name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. Enum.valueOf throws for an unknown name
     * rather than returning null, so the fallback chain through the playlist and the service is
     * reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved "listIndex" row. With both a playlist and a service present, a pending
     * auto-play starts only when the service is stopped, or paused on a different playlist. For
     * example, a service playing another list starts nothing, and the request is still dropped.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28471));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore previous scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) playTrackAt(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) playTrackAt(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Records the pending kind and row, then checks storage write permission. Without it, either
     * the rationale dialog is shown (its OK button requests the permission with the same code) or
     * the permission is requested at once; the answer arrives in onRequestPermissionsResult. With
     * the permission already granted, it acts right away and clears the pending state.
     */
    private void handleStoragePermission(final int requestCode, final int itemIndex)
    {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // Check for write access permission for external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio28471.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }

            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }

        // We already have write access permission to the external storage location
        else
        {
            switch (requestCode)
            {
            case 1:
                // Set as ringtone
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // Set as notification
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Set as alarm
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need for write-settings access. OK opens the system screen for this package
     * with REQUEST_CODE_WRITE_SETTINGS, and the pending kind and row are kept until
     * onActivityResult. Refusing or dismissing the dialog clears them.
     */
    private void handleSettingsPermission(final int requestCode, final int itemIndex)
    {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * After the write-settings screen, it continues to the storage step only when access is now
     * granted and a kind and row are still pending; otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) this.handleStoragePermission(this.permissionRequestCode, this.pendingItemIndex);
            }
            else
            {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in the activity's own preferences. refreshList reads "listIndex" back to
     * restore the scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            // Save the playback information
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a playlist, and isSameAs reporting that the service's
     * playlist matches this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Each run flips the current time label between visible and invisible, which makes the time
     * blink while paused.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops only once the time label has been looked up, and leaves it visible so blinking never
     * ends with the label hidden.
     */
    private void stopTitleBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            this.titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, meaning no radio,
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager TM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (TM == null || TM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * refreshPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * The 0xFFFFFFFF sentinel takes the accent from the toolbar theme's control color; any other
     * value becomes the accent directly. The inactive tint is derived from the accent through the
     * toolbar theme when one is set, and equals the accent otherwise. A theme resource id of 0
     * means the attribute did not resolve.
     */
    private void applyThemeColors(int lighterToolbarColor)
    {
        if (lighterToolbarColor == 0xFFFFFFFF)
        {
            int toolbarThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0x00000000)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
                accentColor = ThemeUtils.getControlColor(toolbarContext);
            }
        }
        else
        {
            accentColor = lighterToolbarColor;
        }

        tintColor = accentColor;

        int toolbarThemeResourceId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0x00000000)
        {
            // Toolbar theme found, match its tint color
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
            tintColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
        }

        // The accent goes on play, pause, previous, next and both time labels and the title. The
        // tint goes on the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator recolor later according to the mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches it to continue the
     * ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
}
