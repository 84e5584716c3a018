/*
 * Shows a list of audio tracks and drives a background player service and a download-cache
 * service, both bound in onStart and released in onStop, reflecting their state in a seek bar,
 * time labels, a title line and the list rows. The playlist is built straight from resource
 * arrays, or is loaded, expanded and saved by a separate playlist manager service that answers
 * through local broadcasts handled by the inner receivers. Player broadcasts are acted on only
 * while isPlayingThisPlaylist holds, so news about another playlist leaves this screen alone.
 * Menus add a track info dialog, sharing, cache downloads and setting a track as ringtone,
 * notification or alarm sound after the needed permissions.
 */
package fr.norvivan.duaalmoslim1;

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
 * Rows of the playlist adapter report taps to onItemClick and long presses to
 * onCreateItemContextMenu, while the control buttons wired in onCreate report to onClick, so this
 * one class receives all user input of the screen.
 */
public class Audio28411 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Reconciles each playlist row's entry in the cache service with the files on disk and with
	 * what the player is doing, off the main thread, then asks the list to redraw only when some
	 * entry was rewritten. A new task is built and started each time the cache service connects,
	 * and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
		{
			/**
			 * Must be set before execute; the connection callback assigns it right after
			 * construction, and every step reads the playlist and both services through it.
			 */
			Audio28411 activity;

			@Override
			protected Boolean doInBackground(Void... params)
				{
					// Becomes true whenever an entry's flag or status is written; onPostExecute
					// uses it to skip a needless redraw.
					boolean changed = false;
					if (activity.playlist != null && activity.cacheService != null)
						{
							// Both settings are read once per run, so toggling them while the loop
							// runs takes effect only on the next sync.
							boolean fileSystemCaching = CacheSettings.isCachingEnabled();
							boolean autoCaching = CacheSettings.isAutoDownloadEnabled();

							if (activity.audioService != null)
								{
									// Row states for playing, paused or streaming are meaningful
									// only when this screen's playlist is the one in the player;
									// otherwise nowPlaying is the empty item, so isSameItem is
									// false for every row.
									boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
									AudioItem nowPlaying = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
									int count = activity.playlist.size();
									for (int i=0; i<count; ++i)
										{
											// Checked before every row so that cancel(true) from
											// onStop ends a long playlist quickly instead of
											// finishing the whole loop.
											if (isCancelled())
												break;
											AudioItem item = activity.playlist.getItem(i);
											if (item != null)
												{
													String source = item.uri;
													boolean isNowPlaying = item.isSameItem(nowPlaying);
													if (activity.cacheService.containsItem(source))
														{
															// Current cache state
															CacheItem cacheItem = activity.cacheService.getCacheItem(source);
															// A row marked as held in internal storage loses
															// that flag when caching is off, the file name is
															// null or empty, or the file at getItemPath no
															// longer exists. Example: caching disabled and a
															// stored file name given, so the first test is
															// already true and the flag is cleared with changed
															// set.
															if (cacheItem.inInternalStorage)
																{
																	// File is in internal storage cache
																	if (!fileSystemCaching || activity.cacheService == null
																		|| cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
																		// No longer in internal cache
																		{
																			activity.cacheService.setItemFlag(source, false);
																			changed = true;
																		}
																}
															else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
																{
																	// File previously downloaded
																	if (fileSystemCaching && activity.cacheService != null
																		&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
																		// File now in internal cache
																		{
																			// A downloaded row whose file is present gets the
																			// internal-storage flag; if the file is gone or
																			// caching is off the status falls back to NONE.
																			// Either way the row counts as changed.
																			activity.cacheService.setItemFlag(source, true);
																		}
																	else
																		// No longer cached at all
																		{
																			activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
																		}
																	changed = true;
																}

															CacheItem.CacheState cacheState = cacheItem.state;
															// A queued row is handed to the download queue only
															// while automatic caching is enabled and the item is
															// a cacheable file rather than a live stream;
															// otherwise it stays queued.
															if (autoCaching && cacheState == CacheItem.CacheState.QUEUED)
																{
																	// Audio file is queued for downloading
																	if (item.isCacheable() && !item.type.isLiveStream())
																		// File can be cached - start downloading it
																		{
																			activity.cacheService.enqueueDownload(item.uri);
																		}
																}
															// Cached item no longer current
															else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isNowPlaying))
																{
																	// Example: a row left as PLAYING after the player
																	// moved to the next track has isNowPlaying false, so
																	// it is set to STOPPED and the list is redrawn.
																	activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
																	changed = true;
																}
														}
													// Item is currently playing
													if (isActivePlaylist && isNowPlaying)
														{
															// The current row mirrors the player: PLAYING or
															// STREAMING while sound plays, PAUSED while paused;
															// in any other player state the continue leaves the
															// stored status untouched and does not count a
															// change.
															CacheItem.CacheState newState;
															if (activity.audioService.isPlaying())
																newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
															else if (activity.audioService.isPaused())
																newState = CacheItem.CacheState.PAUSED;
															else
																continue;
															activity.cacheService.setItemStatus(source, newState);
															changed = true;
														}
												}
										}
								}
							else
								{
									// Without a bound player only the file checks run; rows whose
									// state needs no rewrite reach a continue, so changed stays
									// false for them and no redraw is requested.
									int count = activity.playlist.size();
									for (int i=0; i<count; ++i)
										{
											if (isCancelled())
												break;
											AudioItem item = activity.playlist.getItem(i);
											if (item != null)
												{
													String source = item.uri;

													if (activity.cacheService.containsItem(source))
														// Current cache state
														{
															CacheItem cacheItem = activity.cacheService.getCacheItem(source);
															if (cacheItem.inInternalStorage)
																{
																	// File is in internal storage cache
																	if (!fileSystemCaching || activity.cacheService == null
																		|| cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
																		// No longer in internal cache
																		{
																			activity.cacheService.setItemFlag(source, false);
																		}
																	else
																		continue;
																}
															else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
																{
																	// File previously downloaded
																	if (fileSystemCaching && activity.cacheService != null
																		&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
																		// File now in internal cache
																		{
																			activity.cacheService.setItemFlag(source, true);
																		}
																	else
																		// No longer cached at all
																		{
																			activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
																		}
																}
															else
																continue;

															changed = true;
														}
												}
										}
								}
						}
					// Returned to onPostExecute on the main thread, where the list adapter may be
					// touched.
					return new Boolean(changed);
				}

			@Override
			protected void	onCancelled()
				{
				}

			@Override
			protected void	onPostExecute(Boolean result)
				{
					// A cancelled task or a run without changes leaves the list alone;
					// recyclerView may be null before onCreate sets it, hence the check.
					if (!isCancelled() && result && activity.recyclerView != null)
						{
							RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
				}
		}

	/**
	 * Receives player broadcasts registered in onStart and updates the controls; every action is
	 * dropped unless the player's playlist is this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();

					// Intents regarding other playlists
					if (!isPlayingThisPlaylist())
						return;

					// The state name in the extra is parsed with PlaybackState.valueOf, so it must
					// be one of that enum's names.
					if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action))
						// A phase of playback has changed
						{
							String stateName = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
							intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
							AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
							switch (newState)
								{
									// A new track is about to load: the title is refreshed from
									// the player, the pause button shown, blinking stopped and the
									// position reset to 0:00 before any position broadcast
									// arrives.
									case Preparing:
										if (audioService != null)
											setTrackTitle(audioService.getNowPlayingText());
										updatePlayPauseButtons(true);
										stopTitleBlink();
										if (seekBar != null)
											seekBar.setProgress(0);
										setCurrentTimeText("0:00");
										break;

									// The seek bar is looked up again here because onStop clears
									// the field while the receiver may still be delivered
									// afterwards in the same start cycle.
									case Stopped:
										if (seekBar == null)
											seekBar = (SeekBar)findViewById(R.id.seekbar);
										if (seekBar != null)
											seekBar.setProgress(0);
										setCurrentTimeText("0:00");
										updatePlayPauseButtons(false);
										stopTitleBlink();
										// The title is blanked only when it is not already the "no
										// track" text, so a screen that shows "no track" keeps it
										// after a stop.
										if (statusText != null && !statusText.equals(getString(R.string.no_track)))
											setTrackTitle("");
										break;

									case Playing:
										refreshPlaybackUi();
										updatePlayPauseButtons(true);
										stopTitleBlink();
										break;

									// While paused the current time blinks; Stopped, Playing and
									// Preparing all call stopTitleBlink so the label is visible
									// again.
									case Paused:
										updatePlayPauseButtons(false);
										if (titleBlinker != null)
											titleBlinker.start();
										break;

									default:
										break;
								}
							// Row icons depend on the player state, so every state change redraws
							// the list; this reads recyclerView without a null check and relies on
							// onCreate having set it.
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}

					else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action))
						// Current playing position in current file has changed
						{
							// The position extra is in the same units as the seek bar's max set
							// from getDuration, and the same number is formatted for the time
							// label.
							if (seekBar != null)
								{
									int seekPos = intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION", 0);
									seekBar.setProgress(seekPos);
									setCurrentTimeText(TimeFormatter.format(seekPos));
								}
						}

					else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
						// Now playing text has changed
						{
							// An empty or missing text shows the "no track" string; while the
							// player is stopped a non-empty text is replaced by an empty title
							// unless "no track" is already shown.
							String text = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
							if (text == null || text.length() == 0)
								text = getString(R.string.no_track);
							else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
									text = "";
							setTrackTitle(text);
						}

					else if ("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED".equals(action))
						{
						}

					else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action))
						// Streaming error occurred
						{
							// A playback error replaces the title with the message; a broadcast
							// without a message leaves the title as it was.
							String errorMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
							if (errorMessage != null)
								{
									setTrackTitle(errorMessage);
								}
						}
				}
		}

	/**
	 * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
	 * and sets it back to null.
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
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
				{
					// Handle broadcasts from PlaylistManager service - list of items has changed

					String action = intent.getAction();
					// Playlist loaded
					if ("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
						{
							// Computed before the field is replaced, because the test compares the
							// player's playlist with the old one; true when the player has no
							// playlist or is already on this one.
							boolean wasBoundToServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
							// Repeat and shuffle come from the stored preferences and are copied
							// onto the new playlist, so a reload never resets the user's modes.
							Playlist.RepeatMode repeatMode = getRepeatMode();
							Playlist.ShuffleMode shuffleMode = getShuffleMode();
							// Refresh UI with newly assigned playlist
							Playlist newPlaylist = Audio28411_PlaylistManager.getCurrentPlaylist();
							if (newPlaylist != null)
								{
									// The order matters: the field is replaced first, then
									// syncServicePlaylist carries the current track over, then the
									// list and icons are redrawn from the new playlist.
									playlist = newPlaylist;
									playlist.repeatMode = repeatMode;
									playlist.shuffleMode = shuffleMode;
									syncServicePlaylist(playlist);
									refreshPlaylistView();
									updateShuffleIcon(getShuffleMode());
									updateRepeatIcon(getRepeatMode());
									// Save working copy of playlist
									savePlaylist();
									// If audio service playlist is unset or matches, update it with the one just loaded
									if (wasBoundToServicePlaylist)
										{
											// Only a player that was on this playlist, or had
											// none, is switched to the loaded copy; a player busy
											// with another playlist keeps it.
											audioService.setPlaylist(playlist);
											audioService.startPosition = 0;
										}
									// After the swap the controls are redrawn and, if the player
									// is paused on this playlist, the time label resumes blinking.
									refreshPlaybackUi();
									if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
										{
											// Resume blinking playback time
											if (titleBlinker != null)
												titleBlinker.start();
										}
								}
						}
					// Unable to load playlist, expand it instead
					else if ("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
						{
							// A failed load is not an error for the user: the playlist is rebuilt
							// from the resource arrays instead, which starts the refresh
							// animation.
							expandPlaylist();
						}
					// Playlist expanded
					else if ("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
						{
							// Same steps as a load, but no save is requested here, since
							// expandPlaylist already asked the manager to save after expanding;
							// the refresh animation is stopped even when no playlist came back.
							boolean wasBoundToServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
							Playlist.RepeatMode repeatMode = getRepeatMode();
							Playlist.ShuffleMode shuffleMode = getShuffleMode();
							// Refresh UI with newly assigned playlist
							Playlist newPlaylist = Audio28411_PlaylistManager.getCurrentPlaylist();
							if (newPlaylist != null)
								{
									playlist = newPlaylist;
									playlist.repeatMode = repeatMode;
									playlist.shuffleMode = shuffleMode;
									syncServicePlaylist(playlist);
									refreshPlaylistView();
									updateShuffleIcon(getShuffleMode());
									updateRepeatIcon(getRepeatMode());
									// If audio service playlist is unset or matches, update it with the one just expanded
									if (wasBoundToServicePlaylist)
										{
											audioService.setPlaylist(playlist);
											audioService.startPosition = 0;
										}
								}
							// Reset status
							stopRefreshAnimation();
						}
					// Playlist saved
					else if ("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
					// Error occurred
					else if ("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.ERROR".equals(action))
						{
							// The status string is parsed with PlaylistStatus.valueOf; of the
							// error kinds only ERROR_EXPANDING has a visible effect, ending the
							// refresh animation.
							String status = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");
							if (status != null)
								{
									PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
									switch (errorStatus)
										{
											case ERROR_EXPANDING:
												stopRefreshAnimation();
												break;

											case ERROR_LOADING:
												break;

											case ERROR_SAVING:
												break;

											default:
												break;
										}
								}
						}
				}
		}

	/**
	 * Receives the ringtone service's result broadcasts; both are registered in onStart and
	 * currently produce no change on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
				{
					// Handle broadcasts from Set Ringtone service

					String action = intent.getAction();
					// Ringtone set
					if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action))
						{
						}
					// Error occurred
					else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action))
						{
						}
				}
		}

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so each key must stay
	 * identical in both places.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String LASTBADHTML = "LastBad7Html";

	/**
	 * Keys in the audio preferences file holding the enum names of the repeat and shuffle modes;
	 * getRepeatMode and getShuffleMode parse them with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	// Dialog showing the retrieved track info
	private static final int TRACK_INFO_DIALOG_ID = 2;
	// Progress dialog shown while track info is retrieved
	private static final int TRACK_INFO_FETCHING_DIALOG_ID = 3;

	// Maximum age of a saved playlist before it is reloaded
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	// Label resource used when sharing without a track
	int appNameResId = -1;

	/**
	 * Used both as the request code of the storage permission request and as the action selector
	 * in prepareRingtoneSetting and onRequestPermissionsResult, so the three values must stay
	 * distinct from each other and from REQUEST_WRITE_SETTINGS.
	 */
	private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * -1 marks that no ringtone request or track is waiting for a permission answer.
	 */
	private final static int PENDING_PERMISSION_REQUEST_NONE = -1;
	private final static int PENDING_PERMISSION_TRACK_NONE = -1;

	private static boolean enabled = true;

	// Request code of the pending ringtone permission request
	private int pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
	// Track index of track to use as ringtone
	private int pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Displays message status
	private String statusText;

	// The status toast - re-show this rather than recreating
	private Toast statusToast = null;

	// Icons that match title color - default to translucent white
	private int iconColor = 0xdfffffff;
	// Icons that don't match title color
	private int inactiveColor = 0xdfffffff;

	// Interacts with service to play audio
	private AudioService audioService;
	// Is the service bound to this Activity
	private boolean serviceBound = false;
	// Is an attempt to bind the AudioService in process
	private boolean serviceBinding = false;
	// Interacts with cache service to cache audio locally
	private AudioCacheService cacheService;
	// Is the cache service bound to this Activity
	private boolean cacheServiceBound = false;
	// Background process that synchronizes the cache states of the playlist items
	private CacheSyncTask cacheTask;
	// Set this to false to disable the Set as Ringtone menu item, true to enable
	private boolean showRingtoneOption = true;
	// Set this to false to disable the Set as Notification Sound menu item, true to enable
	private boolean showNotificationOption = true;
	// Set this to false to disable the Set as Alarm Sound menu item, true to enable
	private boolean showAlarmOption = true;
	// Set this to false to disable the Share option in the context menu, true to enable
	private boolean showShareOption = true;
	// Set this to false to disable the Share option in the Options menu, true to enable
	private boolean showShareMenuItem = true;

	private CacheBindingTask cacheHelper;

	// Current state of time view (blinking on and off)
	private boolean titleBlinkVisible = false;

	// Blinks the current time while paused
	private BlinkController titleBlinker = new BlinkController(new Runnable()
		{
			@Override
			public void run()
				{
					if (currentTimeView != null)
						{
							currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
							titleBlinkVisible = !titleBlinkVisible;
						}
				}
		});

	/**
	 * Created while the activity is constructed, so posted runnables execute on the main thread
	 * where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	// Last rotation detected
	private int lastRotation = -1;

	// Item in playlist to play if set (-1 for none)
	private int autoPlayTrack = -1;
	// If true, play first item in playlist on start
	private boolean autoPlayFirst;

	// Is this activity in the process of being retained?
	private boolean retaining;
	// Is the playlist expandable?
	private boolean playlistExpandable;

	/**
	 * Shared with savePlaybackState, which reads the first fully visible row, and
	 * refreshPlaylistView, which scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// Main playlist containing all items to be played
	private Playlist playlist;

	// Displays current time
	private TextView currentTimeView;

	// Displays total time
	private TextView totalTimeView;

	// Displays information about the track
	private TextView trackTitleView;

	// Request code for writing system settings
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Action bar menu item that allows user to refresh the playlist
	private MenuItem refreshMenuItem;
	// Shows animation in action bar while expanding playlist
	private boolean refreshAnimating;
	// Whether the refresh action is shown in the action bar
	private boolean refreshAvailable;

	// Is the track info dialog shown
	boolean showingTrackInfo;

	// Displays play control
	private ImageButton playButton;
	// Displays pause control
	private ImageButton pauseButton;

	// Displays position in a track
	private SeekBar seekBar;

	// Background color of the music controls
	private int toolbarColor;

	/**
	 * Key passed to the parent checker in isParentReachable.
	 */
	private static final String MATERIAL = "material";

	// View containing track info dialog
	private View trackInfoView;

	// The scroll position of the track info dialog
	int trackInfoScrollY;

	/**
	 * Filled either by setTrackInfo for streams or by the file metadata listener, read by
	 * onPrepareDialog to fill the track info dialog, and saved in the bundle so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item whose track info is being retrieved
	AudioItem pendingTrackInfoItem;

	// Fetches selected item metadata in the background
	MetadataTask trackInfoTask;

	// Last stream whose metadata could not be retrieved
	volatile String lastBadHtml;

	/**
	 * Local broadcasts stay inside the app process; the same instance registers and unregisters
	 * the player, ringtone and playlist receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the player once per second while it plays; a position of -1 means none is known
		// and the label shows 0:00. The runnable reposts itself only while isPlaying is true, so
		// pausing or stopping ends the loop.
		@Override
		public void run()
			{
				if (audioService != null && seekBar != null)
					{
						int progress = audioService.getCurrentPosition();
						if (progress != -1)
							{
								seekBar.setProgress(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						else
							{
								seekBar.setProgress(progress);
								setCurrentTimeText("0:00");
							}
						if (audioService.isPlaying())
							// Run this over and over
							seekBar.postDelayed(progressUpdater, 1000L);
					}
			}
	};

	/**
	 * Receives the player service once binding completes; the binder holds a reference that may
	 * yield null, so every later use of audioService is guarded.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
				{
					audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
					serviceBound = true;

					// The controls are refreshed before the playlist is chosen so the seek bar and
					// title reflect whatever the player is already doing.
					refreshPlaybackUi();

					if (audioService != null)
						{
							if (isPlayingThisPlaylist())
								{
									if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
										// Resume blinking playback time
										{
											if (titleBlinker != null)
												titleBlinker.start();
										}
								}
						}

					// Make the selected playlist current
					if (playlist != null && audioService != null)
						{
							// A player with no or an empty playlist is given this one without
							// starting playback; if it already holds the same playlist, this
							// screen adopts the player's instance so both share one current index
							// and shuffle order, and the adapter is pointed at it.
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist == null || servicePlaylist.size() == 0)
								{
									// Empty playlist - copy in this playlist
									audioService.setPlaylist(playlist);
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
								}
							else
								{
									if (playlist.isSameAs(servicePlaylist))
										{
											playlist = servicePlaylist;
											audioService.startPosition = 0;
											audioService.setAutoPlay(false);
											PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
											if (adapter != null)
												adapter.setPlaylist(servicePlaylist);
										}
								}
							// Honours a track index passed in the launching intent first,
							// otherwise the play-first flag; both are cleared so a later reconnect
							// does not restart playback.
							if (autoPlayTrack >= 0)
								{
									// Track explicitly indicated
									playTrack(autoPlayTrack);
									autoPlayTrack = -1;
									autoPlayFirst = false;
								}
							else if (autoPlayFirst)
								{
									playTrack(0);
									autoPlayFirst = false;
								}
						}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
				{
					serviceBound = false;
				}
		};

	/**
	 * The cache service loads its saved state first, then a fresh CacheSyncTask brings the rows in
	 * line with it; a disconnect only clears the bound flag and the helper.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
				{
					cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
					cacheServiceBound = true;

					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.loadIfNotMissing("Audio28411_cache.dat");
					// The cache sync brings the rows' cache states up to date.
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Audio28411.this;
					cacheTask.execute();
				}

			@Override
			public void onServiceDisconnected(ComponentName arg0)
				{
					cacheServiceBound = false;
					cacheHelper = null;
				}
		};

	// Builds the "listening to" text for an item
	private String describeNowPlaying(AudioItem item)
		{
			// Builds "title (artist, album, year)" using only the non-empty parts. Examples:
			// artist A and year Y without album give "T (A, Y)"; album B and year Y give "T (B,
			// Y)"; year alone gives "T (Y)". Remote items get a space and the URI appended, an
			// item without title yields its URI, and a null item yields an empty text; the result
			// is always wrapped in the listening_to format string.
			String text = "";
			if (item != null)
				{
					String title = item.title;
					if (title != null && title.length() > 0)
						{
							String artist = item.artist;
							String album = item.album;
							String year = item.year;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasYear = year != null && year.length() > 0;
							if (hasArtist || hasAlbum || hasYear)
								{
									String details = title + " (";
									if (hasArtist)
										{
											details = details + artist;
											if (hasAlbum)
												details = details + ", " + album;
											if (hasYear)
												details = details + ", " + year;
										}
									else if (!hasAlbum)
										{
											if (hasYear)
												details = details + year;
										}
									else
										{
											details = details + album;
											if (hasYear)
												details = details + ", " + year;
										}
									title = details + ")";
								}
							text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
						}
					else
						{
							String source = item.uri;
							if (source != null && source.length() > 0)
								text = item.uri;
						}
				}
			return getString(R.string.listening_to, text);
		}

	/**
	 * Remembers the request and track first, since the permission answer arrives later in another
	 * callback. With storage access already granted the ringtone is set at once; otherwise the
	 * flow continues in onRequestPermissionsResult using the same request code.
	 */
	private void prepareRingtoneSetting(int requestCode, int track)
		{
			pendingPermissionRequest = requestCode;
			pendingPermissionTrack = track;
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
				{
					// When the system says a rationale should be shown, the user first sees an
					// explanation; OK asks for the permission, Cancel or dismissing forgets the
					// pending request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
						{
							showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
										{
											switch (which)
												{
													case DialogInterface.BUTTON_POSITIVE:
														// The field rather than the parameter is read,
														// because the click arrives after this method has
														// returned; it still holds the value stored above
														// unless something cleared it.
														ActivityCompat.requestPermissions(Audio28411.this,
																new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
														break;
													case DialogInterface.BUTTON_NEGATIVE:
													default:
														pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
														pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
														break;
												}
										}
								}, new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
										{
											pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
											pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
										}
								});
							return;
						}
					ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
					return;
				}
			// Maps the request code to a RingtoneManager type; an unknown code falls through and
			// nothing is started, and the pending values are cleared in every case.
			switch (requestCode)
				{
					case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
						startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
						break;
					case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
						startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
						startSetRingtone(track, RingtoneManager.TYPE_ALARM);
						break;
					default:
						break;
				}
			pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
			pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
		}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist; maxAge is passed on as
	 * given, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
		{
			Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.action.LOAD", null, this,
					Audio28411_PlaylistManager.class);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28411_playlist.json");
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
			startService(intent);
		}

	// Fills the track info fields from stream metadata
	private void setTrackInfo(AudioItem item, LoadResult metadata)
		{
			// For a stream with metadata the title gets the current song after a blank line, for
			// example "Radio" and song "News" give "Radio", two line separators, then "News". The
			// info text holds five lines: online or offline status, current and unique listeners,
			// peak, maximum and bitrate. Without metadata only the item title and an empty info
			// text remain.
			String info;
			if (metadata != null && metadata != LoadResult.empty())
				{
					String newline = System.getProperty("line.separator");
					trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
					info = new StringBuilder()
							.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
							.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
							.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
							.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
				}
			else
				{
					trackInfoTitle = item.title;
					info = "";
				}
			trackInfoShoutcast = info;
			// Artist, album and year are blanked so values left from an earlier file lookup do not
			// reappear; onPrepareDialog hides any section whose text is empty.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
		}

	/**
	 * Called from the metadata callbacks; clearing the task and pending item first marks the
	 * lookup as finished, and the dialog work is posted to the handler so it runs on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult metadata)
		{
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
						{
							removeDialog(TRACK_INFO_FETCHING_DIALOG_ID);
							setTrackInfo(item, metadata);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG_ID);
							isDifferentFromLastBad(item.uri);
						}
				});
		}

	/**
	 * Sequential mode resets the drawable and uses the inactive tint; shuffle keeps the current
	 * drawable with the active tint; any other value gets the inactive tint and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
			ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null)
				{
					int color;
					switch (shuffleMode)
						{
							case SEQUENTIAL:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
								color = inactiveColor;
								break;
							case SHUFFLE:
								color = iconColor;
								break;
							default:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
								button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
								return;
						}
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
		}

	/**
	 * The local playlist is reshuffled when shuffle is chosen; the player's playlist is reshuffled
	 * only if its order differs from the local one, so when both are the same object it is
	 * shuffled once rather than twice. The mode is then stored so getShuffleMode returns it on
	 * later launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
			if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
						playlist.shuffle();
				}
			Playlist servicePlaylist;
			if (audioService != null)
				servicePlaylist = audioService.getPlaylist();
			else
				servicePlaylist = null;
			if (servicePlaylist != null)
				{
					servicePlaylist.shuffleMode = shuffleMode;
					if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
						servicePlaylist.shuffle();
				}
			updateShuffleIcon(shuffleMode);
			SharedPreferences preferences = getAudioPreferences();
			if (preferences != null)
				{
					SharedPreferences.Editor editor = preferences.edit();
					if (editor != null)
						{
							editor.putString(PLAYLIST_MODE, shuffleMode.name());
							editor.commit();
						}
				}
			if (message != null && message.length() > 0)
				showStatusToast(message);
		}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
			ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
			if (view != null)
				{
					int color;
					switch (repeatMode)
						{
							case OFF:
								view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
								color = inactiveColor;
								break;
							case ONE_TRACK:
								view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
								color = iconColor;
								break;
							case ALL_TRACKS:
								view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
								view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
								color = iconColor;
								break;
							default:
								view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
								view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
								return;
						}
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
		}

	/**
	 * Pushes the mode to the player and the local playlist, redraws the icon and stores the mode
	 * name; a null or empty message shows no toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
			if (audioService != null)
				audioService.setRepeatMode(repeatMode);
			if (playlist != null)
				playlist.repeatMode = repeatMode;
			updateRepeatIcon(repeatMode);
			SharedPreferences preferences = getAudioPreferences();
			if (preferences != null)
				{
					SharedPreferences.Editor editor = preferences.edit();
					if (editor != null)
						{
							editor.putString(REPEAT_MODE, repeatMode.name());
							editor.commit();
						}
				}
			if (message != null && message.length() > 0)
				showStatusToast(message);
		}

	/**
	 * The same listener serves both buttons, so callers must switch on the which argument; back or
	 * outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

	private void updatePlayPauseButtons(boolean playing)
		{
			// Exactly one of play and pause is visible; pause appears only when playing is true
			// and the player is on this playlist.
			boolean showPause = playing && isPlayingThisPlaylist();
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				{
					if (showPause)
						playButton.setVisibility(View.GONE);
					else
						playButton.setVisibility(View.VISIBLE);
				}
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				{
					if (showPause)
						pauseButton.setVisibility(View.VISIBLE);
					else
						pauseButton.setVisibility(View.GONE);
				}
		}

	/**
	 * A null source returns false, so it is treated like a stream that already failed and no fetch
	 * is started.
	 */
	private boolean isDifferentFromLastBad(String source)
		{
			return source != null && !source.equals(lastBadHtml);
		}

	/**
	 * On Android 6 and later writing ringtone settings needs a separate grant from the system
	 * settings screen; OK opens that screen for this package and the answer arrives in
	 * onActivityResult under REQUEST_WRITE_SETTINGS, which then resumes prepareRingtoneSetting.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track)
		{
			pendingPermissionRequest = requestCode;
			pendingPermissionTrack = track;
			showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										{
											Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
											intent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
											startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
										}
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
										pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
										break;
								}
						}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
							pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
						}
				});
		}

	// Hands the given playlist to the audio service, keeping the selected track in step with the service
	private void syncServicePlaylist(Playlist newPlaylist)
		{
			// Nothing happens without a player or a new playlist; if the player has no playlist
			// the new one is simply handed over.
			if (audioService != null && newPlaylist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
						{
							Playlist.resetSharedState();
							// When the player's playlist differs from the field but is the same
							// playlist as the new one, the current track is carried across; a
							// player on an unrelated playlist makes the method return without
							// touching the player.
							if (!servicePlaylist.isIdenticalTo(playlist))
								{
									if (!servicePlaylist.isSameAs(newPlaylist))
										return;
									int existingTrack = servicePlaylist.getCurrentIndex();
									// The player's stored index is trusted only if it still points
									// at the item the player reports as current; otherwise the
									// item is searched in the new list, first as an item and then
									// by URI. Example: the playing item was at 3 and a new entry
									// was inserted above it, so indexOf finds it at 4 and 4
									// becomes current.
									if (existingTrack == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(existingTrack), audioService.getCurrentItem()))
										// Get currently playing track from audio service
										{
											AudioItem currentItem = audioService.getCurrentItem();
											if (currentItem != null)
												{
													existingTrack = newPlaylist.indexOf(currentItem);
													if (existingTrack == -1)
														existingTrack = newPlaylist.indexOfUri(currentItem.uri);
												}
											else
												existingTrack = -1;
										}
									// An index of -1 or one outside the new list leaves its
									// current index unchanged.
									if (newPlaylist.isValidIndex(existingTrack))
										newPlaylist.setCurrentIndex(existingTrack);
								}
							// The playback state is copied so row icons drawn from the new
							// playlist match what the player is doing.
							newPlaylist.playerState = audioService.getPlaybackState();
						}
					audioService.setPlaylist(newPlaylist);
					audioService.startPosition = 0;
				}
		}

	/**
	 * One toast is reused and its text replaced, so rapid mode changes update a single toast
	 * instead of queueing several.
	 */
	private void showStatusToast(String message)
		{
			if (message != null && message.length() > 0)
				{
					if (statusToast == null)
						statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					if (statusToast != null)
						{
							statusToast.setText(message);
							statusToast.show();
						}
				}
		}

	/**
	 * A color of -1 means take the control color of the toolbar theme; if that theme attribute is
	 * missing, iconColor keeps its previous value. The inactive color is derived from the icon
	 * color, and shuffle and repeat are tinted with it while buttons and labels take the icon
	 * color.
	 */
	private void applyToolbarColors(int color)
		{
			if (color == -1)
				{
					int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
					if (toolbarTheme != 0)
						{
							color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
							iconColor = color;
						}
				}
			else
				iconColor = color;
			inactiveColor = iconColor;
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
			ImageView play = (ImageView)findViewById(R.id.play);
			if (play != null)
				play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			ImageView pause = (ImageView)findViewById(R.id.pause);
			if (pause != null)
				pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			TextView title = (TextView)findViewById(R.id.track_title);
			if (title != null)
				title.setTextColor(iconColor);
			TextView currentTime = (TextView)findViewById(R.id.time_current);
			if (currentTime != null)
				currentTime.setTextColor(iconColor);
			ImageView prev = (ImageView)findViewById(R.id.prev);
			if (prev != null)
				prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			ImageView next = (ImageView)findViewById(R.id.next);
			if (next != null)
				next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
			if (shuffle != null)
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
			if (repeat != null)
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			TextView totalTime = (TextView)findViewById(R.id.time_total);
			if (totalTime != null)
				totalTime.setTextColor(iconColor);
		}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid track index, not a
	 * live stream, and for the ringtone type a phone radio. Each failure shows a toast and
	 * returns; only when all pass is the item sent to the ringtone service with its folder and
	 * type.
	 */
	private void startSetRingtone(int track, int ringtoneType)
		{
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					if (playlist != null)
						{
							AudioItem item;
							if (playlist.isValidIndex(track))
								item = playlist.getItem(track);
							else
								item = null;
							if (item != null)
								{
									if (item.type.isLiveStream())
										{
											Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
											return;
										}
									if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
										{
											Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
											return;
										}
									Intent intent = new Intent(this, SetRingtoneService.class);
									intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", item);
									intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
									intent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
									startService(intent);
									return;
								}
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							return;
						}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	/**
	 * The label is looked up lazily and cached; if the layout has no such view nothing is shown
	 * and nothing fails.
	 */
	private void setTotalTimeText(String text)
		{
			if (totalTimeView == null)
				totalTimeView = (TextView)findViewById(R.id.time_total);
			if (totalTimeView != null)
				totalTimeView.setText(text);
		}

	/**
	 * The index is set on the local playlist first so the adapter and the player see the same
	 * current track; playback starts only when the adapter has an item there and a player exists.
	 */
	private void playTrack(int track)
		{
			if (playlist != null)
				playlist.setCurrentIndex(track);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ((adapter != null ? adapter.getItem(track) : null) != null && audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", track);
					startService(intent);
					// Clearing the cached title view makes the next setTrackTitle look it up
					// again.
					trackTitleView = null;
					// If the player is not bound yet, binding is started with the same intent and
					// the UI refresh is left to onServiceConnected.
					if (!serviceBound)
						{
							serviceBinding = true;
							bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
							return;
						}
					refreshPlaybackUi();
				}
		}

	private void setCurrentTimeText(String text)
		{
			if (currentTimeView == null)
				currentTimeView = (TextView)findViewById(R.id.time_current);
			if (currentTimeView != null)
				currentTimeView.setText(text);
		}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
		{
			return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Gives the readable name used in toasts; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
			int resId;
			switch (ringtoneType)
				{
					case RingtoneManager.TYPE_RINGTONE:
						resId = R.string.ringtone;
						break;
					case RingtoneManager.TYPE_NOTIFICATION:
						resId = R.string.notification_sound;
						break;
					case RingtoneManager.TYPE_ALARM:
						resId = R.string.alarm_sound;
						break;
					default:
						throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
			return getString(resId);
		}

	/**
	 * statusText keeps the last shown title even while the view is missing; other methods compare
	 * it with the "no track" string and the bundle saves it across recreation.
	 */
	private void setTrackTitle(String text)
		{
			statusText = text;
			if (trackTitleView == null)
				trackTitleView = (TextView)findViewById(R.id.track_title);
			if (trackTitleView != null)
				trackTitleView.setText(text);
		}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service: an empty
	 * playlist with path, source, modes and owner is registered with the manager, the ids of the
	 * four arrays are sent, and the manager is asked to save after expanding. PLAYLIST_EXPANDED or
	 * an ERROR broadcast later ends the refresh animation.
	 */
	private void expandPlaylist()
		{
			Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.action.EXPAND", null,
					getApplicationContext(), Audio28411_PlaylistManager.class);
			Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			playlistBuilder.path = "Audio28411/playlist_254761_266178_28411";
			playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			playlistBuilder.shuffleMode = getShuffleMode();
			playlistBuilder.repeatMode = getRepeatMode();
			playlistBuilder.ownerClassName = getClass().getName();
			Audio28411_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28411_track_files);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28411_track_titles);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28411_track_descriptions);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28411_track_types);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28411_playlist.json");
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshAnimation();
		}

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist in it, then scrolls
	 * to the row saved by savePlaybackState (0 when none was saved).
	 */
	private void refreshPlaylistView()
		{
			if (recyclerView == null)
				return;
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28411));
			else
				{
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
				{
					int listIndex = preferences.getInt("listIndex", 0);
					if (layoutManager != null)
						layoutManager.scrollToPosition(listIndex);
				}
			if (playlist != null && audioService != null)
				{
					if (autoPlayTrack >= 0)
						{
							boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
							// The condition reads as: stopped, or paused on a different playlist;
							// a player playing, or paused on this very playlist, is not
							// interrupted. autoPlayTrack is cleared either way so it applies once.
							if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
								playTrack(autoPlayTrack);
							autoPlayTrack = -1;
						}
					else
						{
							// With neither a requested track nor the play-first flag there is
							// nothing to start, and the method returns here.
							if (!autoPlayFirst)
								return;
							boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
								playTrack(0);
						}
					autoPlayFirst = false;
				}
		}

	/**
	 * Holds the shuffle and repeat modes; the list position and track use getPreferences(0)
	 * instead, which is private to this activity class.
	 */
	private SharedPreferences getAudioPreferences()
		{
			return getSharedPreferences("fr.norvivan.duaalmoslim1.AudioActivity", 0);
		}

	private Playlist.RepeatMode getRepeatMode()
		{
			SharedPreferences preferences = getAudioPreferences();
			Playlist.RepeatMode repeatMode;
			// A missing key yields OFF; the fallback to the playlist, then the player, applies
			// only when the preferences object is null.
			if (preferences != null)
				repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
			else
				repeatMode = null;
			if (repeatMode == null)
				{
					if (playlist != null)
						return playlist.repeatMode;
					if (audioService != null)
						return audioService.getRepeatMode();
					repeatMode = Playlist.RepeatMode.OFF;
				}
			return repeatMode;
		}

	private Playlist.ShuffleMode getShuffleMode()
		{
			SharedPreferences preferences = getAudioPreferences();
			Playlist.ShuffleMode shuffleMode;
			// A missing key yields SEQUENTIAL; as with repeat, the playlist and player fallbacks
			// apply only when no preferences object is returned.
			if (preferences != null)
				shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
			else
				shuffleMode = null;
			if (shuffleMode == null)
				{
					if (playlist != null)
						return playlist.shuffleMode;
					if (audioService != null)
						return audioService.getShuffleMode();
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			return shuffleMode;
		}

	private void savePlaybackState()
		{
			if (layoutManager != null)
				{
					// When no row is completely visible the position is -1 and 0 is saved instead,
					// so refreshPlaylistView always scrolls to a valid row.
					int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
					if (firstVisible == -1)
						firstVisible = 0;
					SharedPreferences preferences = getPreferences(0);
					if (preferences != null)
						{
							SharedPreferences.Editor editor = preferences.edit();
							if (editor != null)
								{
									editor.putInt("listIndex", firstVisible);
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
	 * The key predicate of the screen: true only when a player is bound, a playlist exists, and
	 * the player's playlist is the same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist()
		{
			return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}

	private boolean canWriteSettings()
		{
			// Before Android 6 the permission granted at install suffices, so true is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				return Settings.System.canWrite(this);
			return true;
		}

	private boolean hasCellularService()
		{
			// A missing telephony service counts as having a phone; a device reporting phone type
			// NONE does not.
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * If the action bar item does not exist yet, the flag records that the animation should start;
	 * onCreateOptionsMenu checks it and starts the animation once the item is created.
	 */
	private void startRefreshAnimation()
		{
			boolean pending;
			if (refreshMenuItem != null)
				{
					MenuItemCompat.expandActionView(refreshMenuItem);
					pending = false;
				}
			else
				// Start once the menu item exists
				pending = true;
			refreshAnimating = pending;
		}

	/**
	 * Safe to call when nothing is animating; the flag is always cleared.
	 */
	private void stopRefreshAnimation()
		{
			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);
			refreshAnimating = false;
		}

	private void refreshPlaybackUi()
		{
			// The seek bar is looked up each time because onStop clears the field.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			if (seekBar != null)
				{
					if (audioService != null && isPlayingThisPlaylist())
						{
							seekBar.setEnabled(true);
							if (audioService.isTrackLoaded())
								{
									seekBar.setMax(audioService.getDuration());
									// The title is only taken from the player when none is shown
									// or it is "no track", so an error message or other text
									// already set is kept.
									if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
										setTrackTitle(audioService.getNowPlayingText());
									int position = audioService.getCurrentPosition();
									String positionText;
									if (position != -1)
										{
											seekBar.setProgress(position);
											positionText = TimeFormatter.format(position);
										}
									else
										{
											seekBar.setProgress(0);
											positionText = "0:00";
										}
									setCurrentTimeText(positionText);
									int duration = audioService.getDuration();
									setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
									// Starts the once-per-second updater only while sound is
									// playing.
									if (audioService.isPlaying())
										seekBar.postDelayed(progressUpdater, 1000L);
								}
							else
								seekBar.setProgress(0);
							// Only drags by the user seek the player, and only when the player is
							// still on this playlist; the time label follows the drag in every
							// case.
							seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
								{
									@Override
									public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
										{
											if (fromUser && audioService != null)
												{
													if (isPlayingThisPlaylist())
														audioService.seekTo(progress);
													setCurrentTimeText(TimeFormatter.format(progress));
												}
										}

									@Override
									public void onStartTrackingTouch(SeekBar bar)
										{
										}

									@Override
									public void onStopTrackingTouch(SeekBar bar)
										{
										}
								});
							updatePlayPauseButtons(audioService.isPlaying());
							return;
						}
					// When the player is elsewhere or absent the controls go back to an empty
					// state: disabled bar, 0:00 labels, "no track" title, no blinking, and the
					// list redrawn.
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopTitleBlink();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}

	/**
	 * The manager saves whatever playlist is registered as current, so this playlist is registered
	 * before the SAVE request goes out.
	 */
	private void savePlaylist()
		{
			Intent intent = new Intent("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.action.SAVE", null, this,
					Audio28411_PlaylistManager.class);
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28411_playlist.json");
			Audio28411_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}

	/**
	 * Does nothing until the time view has been found; the label is left visible whichever blink
	 * phase it was in.
	 */
	private void stopTitleBlink()
		{
			if (titleBlinker != null && currentTimeView != null)
				{
					titleBlinker.stop();
					currentTimeView.setVisibility(View.VISIBLE);
				}
		}

	@Override
	public void onBackPressed()
		{
			super.onBackPressed();
		}

	@Override
	public void onClick(View view)
		{
			if (view != null)
				{
					int id = view.getId();

					switch (id)
						{
							// Play hands this playlist to the player and asks it to start at the
							// selected index, or at 0 without a playlist.
							case R.id.play:
								// Forward the click to the player service
								if (audioService != null)
									{
										audioService.setPlaylist(playlist);
										audioService.startPosition = 0;
										Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
										playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
										playIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
										startService(playIntent);
										getEventName();
										getActivityTitleForAnalytics();
									}
								break;

							case R.id.pause:
								// Forward the click to the player service
								if (audioService != null)
									{
										Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
										startService(pauseIntent);
									}
								break;

							case R.id.stop:
								// Forward the click to the player service
								if (audioService != null)
									{
										Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
										startService(stopIntent);
									}
								break;

							// If the player is on this playlist the request goes to it; otherwise
							// only the selection in the list moves, without starting playback.
							case R.id.prev:
								// Load the previous track in the list
								if (isPlayingThisPlaylist())
									// Audio is in the service - forward the click
									{
										Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
										startService(previousIntent);
									}
								else
									// Modify the playlist directly
									{
										if (playlist != null)
											{
												playlist.previous();
												// Update playlist view adapter
												RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
												if (adapter != null)
													adapter.notifyDataSetChanged();
											}
										else
											{
												Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
												toast.show();
											}
									}
								break;

							case R.id.next:
								// Load the next track in the list
								if (isPlayingThisPlaylist())
									// Audio is in the service - forward the click
									{
										Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
										startService(nextIntent);
									}
								else
									// Modify the playlist directly
									{
										if (playlist != null)
											{
												playlist.next(Playlist.AdvanceReason.MANUAL);
												// Update playlist view adapter
												RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
												if (adapter != null)
													adapter.notifyDataSetChanged();
											}
										else
											{
												Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
												toast.show();
											}
									}
								break;

							// Toggles between sequential and shuffle, storing the choice and
							// showing a toast with the new mode.
							case R.id.indicator_shuffle:
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								else
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								break;

							// Each tap moves to the next mode in the cycle OFF, ONE_TRACK,
							// ALL_TRACKS, then back to OFF.
							case R.id.indicator_repeat:
								{
									Playlist.RepeatMode currentMode = getRepeatMode();
									switch (currentMode)
										{
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
								}
								break;
						}
				}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
			// The context menu stores the row position as the item id and the action as the group
			// id; -1 means no row.
			int selectedPosition = item.getItemId();
			if (selectedPosition == -1)
				return super.onContextItemSelected(item);

			int groupID = item.getGroupId();
			// Group 6 only opens the progress dialog; onPrepareDialog then starts the matching
			// metadata fetch for pendingTrackInfoItem.
			if (groupID == 6)
				// Show info dialog about selected track
				{
					if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(selectedPosition);
							if (audioItem != null)
								{
									audioItem.type.isLiveStream();
									pendingTrackInfoItem = audioItem;
									showDialog(TRACK_INFO_FETCHING_DIALOG_ID);
								}
						}
					return true;
				}

			Intent intent = null;
			boolean changesMade = false;
			switch (groupID)
				{
					// Ringtone, notification and alarm follow the same path: without the system
					// settings grant the user is sent to that screen first, otherwise storage
					// permission is checked next.
					case 1:
						// Set as Ringtone
						if (showRingtoneOption)
							{
								if (canWriteSettings())
									prepareRingtoneSetting(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, selectedPosition);
								else
									requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, selectedPosition);
							}
						break;

					case 2:
						// Set as Notification Sound
						if (showNotificationOption)
							{
								if (canWriteSettings())
									prepareRingtoneSetting(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, selectedPosition);
								else
									requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, selectedPosition);
							}
						break;

					case 3:
						// Set as Alarm Sound
						if (showAlarmOption)
							{
								if (canWriteSettings())
									prepareRingtoneSetting(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, selectedPosition);
								else
									requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, selectedPosition);
							}
						break;

					case 4:
						// Share selected track
						if (showShareOption)
							{
								if (playlist != null)
									{
										AudioItem audioItem = playlist.getItem(selectedPosition);
										if (audioItem != null)
											{
												String nowPlayingText = describeNowPlaying(audioItem);
												// Falls back to the app name when the description is
												// empty.
												if (nowPlayingText.length() == 0)
													nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
												intent = new Intent(Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
									startActivity(intent);
							}
						break;

					// Downloads the track and then plays it through a PendingIntent handed to the
					// cache service. The player intent carries the track index, playlist id,
					// manager prefix, title and a nested PendingIntent that reloads the saved
					// playlist, so playback can start even after this screen is gone.
					case 11:
						// Download selected track and play it when done
						if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(selectedPosition);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
									// File can be cached
									{
										// Fresh request codes keep each PendingIntent distinct,
										// since Android would otherwise reuse an existing
										// PendingIntent with the same code and an equal intent.
										int requestCode = IdGenerator.nextId();
										Playlist currentPlaylist = playlist;
										String trackName = audioItem.title;
										Intent playTrackIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY", null, this, AudioService.class);
										playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", selectedPosition);
										playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null)
											playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", currentPlaylist.id);
										playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX", Audio28411_PlaylistManager.getPrefix());
										if (trackName != null && !trackName.isEmpty())
											playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", trackName);
										Intent loadPlaylistIntent = Audio28411_PlaylistManager.getLoadIntent(this, "Audio28411_playlist.json");
										playTrackIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
										PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
										if (playTrackPendingIntent != null)
											{
												// With the cache service bound it is called
												// directly; otherwise the same request is sent as a
												// DOWNLOAD intent with the autoplay extras.
												if (cacheService != null)
													// Cache service instantiated
													{
														cacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
													}
												else
													// Start service using an Intent
													{
														Intent cacheServiceIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(), AudioCacheService.class);
														cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
														cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
														cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
														startService(cacheServiceIntent);
													}
												getEventName();
												getActivityTitleForAnalytics();
											}
										else
											{
												Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											}
									}
							}
						break;

					// Queues a download without playback; live streams and non-cacheable items are
					// ignored.
					case 12:
						// Download selected track
						if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(selectedPosition);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
									// File can be cached
									{
										if (cacheService != null)
											// Cache service instantiated
											{
												cacheService.enqueueDownload(audioItem.uri);
											}
										else
											// Start service using an Intent
											{
												Intent cacheServiceIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
												cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
												cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
												startService(cacheServiceIntent);
											}
									}
							}
						break;

					// Cancelling needs the bound cache service; when it is not bound the choice
					// has no effect.
					case 13:
						// Cancel downloading selected track
						if (playlist != null && cacheService != null)
							{
								AudioItem audioItem = playlist.getItem(selectedPosition);
								if (audioItem != null)
									cacheService.cancelDownload(audioItem.uri);
							}
						break;

					case 14:
					case 15:
						// Play selected track
						playTrack(selectedPosition);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					// Pause and stop act only when the selected row is the current track of the
					// player's playlist, so a long press on another row cannot stop unrelated
					// audio.
					case 16:
						// Pause selected track
						if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						break;

					case 17:
						// Stop selected track
						if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						break;

					// For the current track the player seeks to 0 and the stored progress is
					// reset; for other rows only the stored progress is reset, and the list is
					// redrawn only if one of these happened.
					case 18:
						// Reset selected track to the beginning
						if (audioService != null && playlist != null)
							{
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition))
									// Selected track is the current track of the service
									{
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (cacheService != null)
											cacheService.setItemProgress(playlist.getItemUri(selectedPosition), 0);
										changesMade = true;
									}
								else if (cacheService != null)
									{
										cacheService.setItemProgress(playlist.getItemUri(selectedPosition), 0);
										changesMade = true;
									}

								// Only refresh adapter if something changed
								if (changesMade)
									{
										RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
										if (adapter != null)
											adapter.notifyDataSetChanged();
									}
							}
						break;

					// Deleting goes through the bound cache service when present, otherwise
					// through a DELETE intent.
					case 19:
						// Delete selected track from cache
						if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(selectedPosition);
								if (audioItem != null)
									{
										if (cacheService != null)
											// Cache service instantiated
											{
												cacheService.deleteItem(audioItem.uri);
											}
										else
											// Start service using an Intent
											{
												Intent cacheServiceIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE", null,
														getApplicationContext(), AudioCacheService.class);
												cacheServiceIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
												startService(cacheServiceIntent);
											}
									}
							}
						break;

					default:
						return super.onContextItemSelected(item);
				}

			return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			broadcastManager = LocalBroadcastManager.getInstance(this);

			// Set title of activity
			setToolbarTitle(R.string.Audio28411_activity_title);

			// Make player controls visible
			ViewStub mainViewStub = (ViewStub)findViewById(R.id.music_controls);
			// The player controls are inflated from a stub; NO_ID keeps the stub's own id off the
			// inflated layout, and if inflation returns nothing the stub is hidden.
			if (mainViewStub != null)
				{
					mainViewStub.setLayoutResource(R.layout.music_controls);
					mainViewStub.setInflatedId(View.NO_ID);
					View controls = mainViewStub.inflate();
					if (controls == null)
						mainViewStub.setVisibility(View.GONE);
				}

			// Listen to play button
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
			// Listen to pause button
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
			final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
			if (prevButton != null)
				prevButton.setOnClickListener(this);
			final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
			if (nextButton != null)
				nextButton.setOnClickListener(this);
			final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
				shuffleButton.setOnClickListener(this);
			final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
				repeatButton.setOnClickListener(this);
			// The recycler must exist in the layout; it is used without null checks later and its
			// layout manager is kept for scroll save and restore.
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			if (appNameResId == -1)
				appNameResId = AppLabels.getAppNameResId(this);

			// Check if this is restoring from a previous state
			boolean isRestored;
			// After recreation the track info dialog state, the last failed stream, the title and
			// the refresh flags come back from the bundle; a track still being looked up also
			// counts as restored.
			if (savedInstanceState != null)
				{
					isRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
					showingTrackInfo = isRestored;
					lastBadHtml = savedInstanceState.getString(LASTBADHTML);
					pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
					if (pendingTrackInfoItem != null)
						isRestored = true;
					trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
					trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
					trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
					trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
					trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
					trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
					trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
					statusText = savedInstanceState.getString(STATUS_TEXT);
					if (statusText != null)
						setTrackTitle(statusText);

					refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
					refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
					playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
				}
			else
				isRestored = false;

			Intent intent = getIntent();
			if (intent != null)
				{
					// -1 means no track was asked for by the launching intent.
					autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
					intent.getBooleanExtra("fromNotification", false);
				}

			autoPlayFirst = false;
			// If the manager is already loading, a reply broadcast will supply the playlist and
			// none is started here; only the refresh flags are set and, while expanding, the
			// animation resumed.
			if (!Audio28411_PlaylistManager.isLoading(this))
				// Not currently loading the playlist
				{
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio28411_track_types, R.array.Audio28411_track_files);
					if (playlistExpandable)
						// Start loading the saved playlist
						{
							refreshAvailable = true;
							// A fresh start accepts a saved playlist up to one day old; when
							// restoring or showing track info 0 is passed instead.
							loadPlaylist(((!showingTrackInfo && !isRestored) ? ONE_DAY_MILLISECONDS : 0L));
						}
					else
						// Not an expandable playlist - initialize playlist directly
						{
							// A non-expandable playlist is built directly from the four resource
							// arrays, with the stored modes, and shown at once.
							Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
							playlistBuilder.path = "Audio28411/playlist_254761_266178_28411";
							Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio28411_track_files, R.array.Audio28411_track_titles,
									R.array.Audio28411_track_descriptions, R.array.Audio28411_track_types);
							resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
							resourceBuilder.shuffleMode = getShuffleMode();
							resourceBuilder.repeatMode = getRepeatMode();
							resourceBuilder.ownerClassName = getClass().getName();
							playlist = resourceBuilder.build();

							// Display playlist's tracks
							refreshPlaylistView();
						}
				}
			else
				{
					if (savedInstanceState == null)
						refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio28411_track_types, R.array.Audio28411_track_files);

					if (Audio28411_PlaylistManager.isExpanding(this))
						// Refresh animation continues while the playlist is expanded
						startRefreshAnimation();
				}

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Display banner ad
			AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

			// The rotation is remembered at creation.
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
				lastRotation = display.getRotation();

			// Update the style with default colors
			applyToolbarColors(-1);
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
			switch (id)
				{
					case TRACK_INFO_DIALOG_ID:
						// The view is kept so onPrepareDialog can fill it and onSaveInstanceState
						// can read its scroll position; both buttons and cancelling clear
						// showingTrackInfo.
						trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
						return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
								{
									showingTrackInfo = false;
								}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
						}).create();

					case TRACK_INFO_FETCHING_DIALOG_ID:
						ProgressDialog progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.getting_track_info));
						progressDialog.setIndeterminate(true);
						// Cancelling the progress dialog stops a running lookup and forgets the
						// item; without a running task the dialog is simply dismissed.
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
								{
									if (trackInfoTask != null)
										{
											trackInfoTask.cancel(true);
											trackInfoTask = null;
											pendingTrackInfoItem = null;
											removeDialog(TRACK_INFO_FETCHING_DIALOG_ID);
										}
								}
						});
						return progressDialog;

					default:
						return super.onCreateDialog(id);
				}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
			// Add menu items to the action bar
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			// With sharing enabled the item is always shown in the action bar with the share icon;
			// otherwise it is removed.
			if (showShareMenuItem)
				{
					// Enable Share option in action bar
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
					// Remove Share action bar item
					menu.removeItem(R.id.share);
				}

			// The refresh item exists only for expandable playlists; a pending animation recorded
			// by startRefreshAnimation starts now that the item exists.
			if (refreshAvailable)
				{
					// Include Refresh action bar item
					refreshMenuItem = menu.findItem(R.id.refresh);
					if (refreshAnimating)
						startRefreshAnimation();
				}
			else
				{
					// Remove Refresh action bar item
					refreshMenuItem = null;
					menu.removeItem(R.id.refresh);
				}

			return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();

			// Display banner ad
			AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	/**
	 * The lookup task is cancelled so its callbacks do not show dialogs on a destroyed activity,
	 * and the player reference is dropped.
	 */
	@Override
	protected void	onDestroy()
		{
			if (trackInfoTask != null)
				{
					trackInfoTask.cancel(true);
					trackInfoTask = null;
				}
			pendingTrackInfoItem = null;
			audioService = null;

			super.onDestroy();
		}

	@Override
	public void onItemClick(int viewPosition)
		{
			// Negative positions are ignored, since playTrack would otherwise store an invalid
			// index.
			if (viewPosition < 0)
				return;

			playTrack(viewPosition);

			getEventName();
			getActivityTitleForAnalytics();
		}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
		{
			// Only valid rows get a menu; the group ids added here select the action in
			// onContextItemSelected and the position rides along as the item id. The ringtone
			// entry appears only on devices with a phone.
			if (playlist != null && playlist.isValidIndex(position))
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
						{
							menu.setHeaderTitle(item.title);
							menu.add(6, position, 0, R.string.audio_context_menu_track_info);
						}
					else
						{
							menu.setHeaderTitle(R.string.audio_context_menu_title);
						}

					if (showRingtoneOption && hasCellularService())
						{
							menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
						}
					if (showNotificationOption)
						{
							menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
						}
					if (showAlarmOption)
						{
							menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
						}
					if (showShareOption)
						{
							menu.add(4, position, 0, R.string.audio_context_menu_share);
						}
				}
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
			// Handle item selection
			boolean result;

			Playlist.ShuffleMode currentMode;
			Intent intent;
			switch (item.getItemId())
				{
					case R.id.stop:
						// Forward the click to the player service
						if (audioService != null)
							{
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						result = true;
						break;

					case R.id.goto_current_track:
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						result = true;
						break;

					case R.id.repeat_mode_off:
						if (playlist != null)
							{
								setRepeatMode(Playlist.RepeatMode.OFF, null);
								result = true;
							}
						else
							result = false;
						break;

					case R.id.repeat_mode_single:
						if (playlist != null)
							{
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
								result = true;
							}
						else
							result = false;
						break;

					case R.id.repeat_mode_all:
						if (playlist != null)
							{
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
								result = true;
							}
						else
							result = false;
						break;

					// Shuffle choices return false, so the base class also sees the selection
					// after the mode is changed.
					case R.id.shuffle_mode_off:
						currentMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(currentMode, null);
						result = false;
						break;

					case R.id.shuffle_mode_on:
						currentMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(currentMode, null);
						result = false;
						break;

					// The list position is saved before expanding so the view can scroll back to
					// it once the new playlist arrives.
					case R.id.refresh:
						// Keep current list position and state
						savePlaybackState();
						expandPlaylist();

						getEventName();
						getActivityTitleForAnalytics();

						result = true;
						break;

					case R.id.share:
						{
							// Share currently playing item, if any
							String nowPlayingText = "";
							// Share text prefers the player's now playing text, skipping "no
							// track", plus the URI for remote items; otherwise the selected row is
							// described, and as a last resort the app name is used.
							if (audioService != null && audioService.isTrackLoaded())
								// Include now playing title
								{
									String trackTitle = audioService.getNowPlayingText();
									if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
										{
											nowPlayingText = getString(R.string.listening_to, trackTitle);
										}
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null && currentItem.isRemote())
										{
											if (nowPlayingText.length() > 0)
												nowPlayingText += " ";
											nowPlayingText += currentItem.uri;
										}
								}
							else if (playlist != null && playlist.getCurrentIndex() != -1)
								// Include selected track
								nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							startActivity(intent);

							result = true;
						}
						break;

					default:
						result = false;
						break;
				}

			if (!result)
				// Request default handling if the item selection wasn't handled
				result = super.onOptionsItemSelected(item);

			return result;
		}

	@Override
	protected void	onPause()
		{
			// Saves the list position and track so a later refreshPlaylistView can scroll back.
			super.onPause();

			savePlaybackState();

			retaining = false;
		}

	/**
	 * Called before each managed dialog is shown, also when Android recreates the dialogs after a
	 * configuration change, so the fetch below restarts for a pending item.
	 */
	@Override
	protected void	onPrepareDialog(int id, Dialog dialog)
	{
		// Called just before the dialog is shown
		super.onPrepareDialog(id, dialog);
		switch (id)
			{
				// Each section (artist, album, year, stream status, description) is shown with its
				// heading and divider only when its text is non-empty, otherwise all three are
				// hidden.
				case TRACK_INFO_DIALOG_ID:
					if (showingTrackInfo)
						if (trackInfoView != null)
							{
								TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
								if (tv != null)
									{
										tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
									}
								View header = trackInfoView.findViewById(R.id.artist_heading);
								View line = trackInfoView.findViewById(R.id.artist_line);
								tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
								if (trackInfoArtist != null && trackInfoArtist.length() > 0)
									{
										if (header != null)
											header.setVisibility(View.VISIBLE);
										if (line != null)
											line.setVisibility(View.VISIBLE);
										if (tv != null)
											{
												tv.setText(trackInfoArtist);
												tv.setVisibility(View.VISIBLE);
											}
									}
								else
									{
										if (header != null)
											header.setVisibility(View.GONE);
										if (line != null)
											line.setVisibility(View.GONE);
										if (tv != null)
											tv.setVisibility(View.GONE);
									}

								header = trackInfoView.findViewById(R.id.album_heading);
								line = trackInfoView.findViewById(R.id.album_line);
								tv = (TextView)trackInfoView.findViewById(R.id.album_text);
								if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
									{
										if (header != null)
											header.setVisibility(View.VISIBLE);
										if (line != null)
											line.setVisibility(View.VISIBLE);
										if (tv != null)
											{
												tv.setText(trackInfoAlbum);
												tv.setVisibility(View.VISIBLE);
											}
									}
								else
									{
										if (header != null)
											header.setVisibility(View.GONE);
										if (line != null)
											line.setVisibility(View.GONE);
										if (tv != null)
											tv.setVisibility(View.GONE);
									}

								header = trackInfoView.findViewById(R.id.year_heading);
								line = trackInfoView.findViewById(R.id.year_line);
								tv = (TextView)trackInfoView.findViewById(R.id.year_text);
								if (trackInfoYear != null && trackInfoYear.length() > 0)
									{
										if (header != null)
											header.setVisibility(View.VISIBLE);
										if (line != null)
											line.setVisibility(View.VISIBLE);
										if (tv != null)
											{
												tv.setText(trackInfoYear);
												tv.setVisibility(View.VISIBLE);
											}
									}
								else
									{
										if (header != null)
											header.setVisibility(View.GONE);
										if (line != null)
											line.setVisibility(View.GONE);
										if (tv != null)
											tv.setVisibility(View.GONE);
									}

								header = trackInfoView.findViewById(R.id.shoutcast_heading);
								line = trackInfoView.findViewById(R.id.shoutcast_line);
								tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
								if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
									{
										if (header != null)
											header.setVisibility(View.VISIBLE);
										if (line != null)
											line.setVisibility(View.VISIBLE);
										if (tv != null)
											{
												tv.setText(trackInfoShoutcast);
												tv.setVisibility(View.VISIBLE);
											}
									}
								else
									{
										if (header != null)
											header.setVisibility(View.GONE);
										if (line != null)
											line.setVisibility(View.GONE);
										if (tv != null)
											tv.setVisibility(View.GONE);
									}

								header = trackInfoView.findViewById(R.id.description_heading);
								line = trackInfoView.findViewById(R.id.description_line);
								tv = (TextView)trackInfoView.findViewById(R.id.description_text);
								if (trackInfoDescription != null && trackInfoDescription.length() > 0)
									{
										if (header != null)
											header.setVisibility(View.VISIBLE);
										if (line != null)
											line.setVisibility(View.VISIBLE);
										if (tv != null)
											{
												tv.setText(trackInfoDescription);
												tv.setVisibility(View.VISIBLE);

												// Restore the scroll position once the description is shown
												final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
												if (scrollView != null)
													{
														// The scroll is posted so it runs after the dialog
														// has been laid out; scrolling earlier would have no
														// content height to scroll into.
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
										if (header != null)
											header.setVisibility(View.GONE);
										if (line != null)
											line.setVisibility(View.GONE);
										if (tv != null)
											tv.setVisibility(View.GONE);
									}
							}
					break;

				case TRACK_INFO_FETCHING_DIALOG_ID:
					final AudioItem pendingMetadataItem = pendingTrackInfoItem;
					if (pendingMetadataItem != null)
						{
							// Live streams use the stream status lookup, other items read tags
							// from an asset or a local file.
							if (pendingMetadataItem.type.isLiveStream())
								// Get metadata for stream
								{
									// A stream whose status page failed before is not fetched
									// again; the dialog opens with the plain title and
									// description.
									if (isDifferentFromLastBad(pendingMetadataItem.uri))
										// Stream has not yet failed
										{
											pendingTrackInfoItem = pendingMetadataItem;
											ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener()
												{
													@Override
													public void onMetadataReady(LoadResult result)
														{
															showTrackInfo(pendingMetadataItem, result);
														}

													@Override
													public void onMetadataError(String uri, int code)
														{
															// Remembering a source that gave no status page stops
															// later requests for it from fetching again; a network
															// failure may pass. The value is kept across recreation.
															if (code != ShoutcastMetadataTask.ERROR_NETWORK)
																lastBadHtml = uri;
															showTrackInfo(pendingMetadataItem, LoadResult.empty());
														}
												});
											trackInfoTask = streamTask;
											// The stream URI is the task's only argument; both
											// callbacks end in showTrackInfo, which closes the
											// progress dialog.
											streamTask.execute(new String[]{pendingMetadataItem.uri});
										}
									else
										// Stream has already failed once, no point trying again
										{
											showTrackInfo(pendingMetadataItem, LoadResult.empty());
										}
								}
							else
								// Get metadata for file
								{
									pendingTrackInfoItem = pendingMetadataItem;
									MetadataListener listener = new MetadataListener()
										{
											@Override
											public void onMetadataReady(TrackMetadata metadata)
												{
													trackInfoTask = null;
													pendingTrackInfoItem = null;
													// An empty tag title falls back to the playlist
													// title; the stream info section is blanked because
													// file tags carry none.
													trackInfoTitle = metadata.title.length() > 0 ? metadata.title : pendingMetadataItem.title;
													trackInfoAlbum = metadata.album;
													trackInfoArtist = metadata.artist;
													trackInfoYear = metadata.year;
													trackInfoShoutcast = "";
													trackInfoDescription = pendingMetadataItem.description;
													removeDialog(TRACK_INFO_FETCHING_DIALOG_ID);
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(TRACK_INFO_DIALOG_ID);
												}

											@Override
											public void onMetadataError()
												{
													trackInfoTask = null;
													pendingTrackInfoItem = null;
													removeDialog(TRACK_INFO_FETCHING_DIALOG_ID);
												}
										};
									// Asset paths are relative to the playlist folder when one is
									// set: folder "audio" and URI "a.mp3" give "audio/a.mp3".
									if (pendingMetadataItem.isAsset())
										// Asset file
										{
											AssetMetadataTask assetTask = new AssetMetadataTask(listener);
											trackInfoTask = assetTask;
											try
												{
													String filePath = pendingMetadataItem.uri;
													String folder = playlist != null ? playlist.folder : null;
													if (folder != null && !"".equals(folder))
														filePath = folder + "/" + filePath;
													assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
												}

											catch (IOException ioe)
												{
													ioe.printStackTrace();
													trackInfoTask = null;
													pendingTrackInfoItem = null;

													// If the asset cannot be opened the dialog still
													// appears, built from the item alone, posted to the
													// handler like the other paths.
													if (handler != null)
														handler.post(new Runnable()
														{
															@Override
															public void run()
																{
																	showTrackInfo(pendingMetadataItem, LoadResult.empty());
																}
														});
												}
										}
									else
										// Local file
										{
											FileMetadataTask fileTask = new FileMetadataTask(listener);
											trackInfoTask = fileTask;
											fileTask.execute(new String[]{pendingMetadataItem.uri});
										}
								}
						}
					else
						{
							// Pending metadata item not retained
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
										{
											removeDialog(TRACK_INFO_FETCHING_DIALOG_ID);
										}
								});
						}
					break;
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
			// Check shuffle radio button
			MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
			if (shuffleMode != null)
				{
					SubMenu submenu = shuffleMode.getSubMenu();
					if (submenu != null)
						{
							Playlist.ShuffleMode currentMode = getShuffleMode();
							// The shuffle submenu checks the radio item for the stored mode,
							// sequential as off and anything else as on.
							MenuItem item = submenu.findItem((currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
							if (item != null)
								item.setChecked(true);
						}
				}

			// Check appropriate repeat mode selection
			MenuItem repeatModesItem = menu.findItem(R.id.repeat_mode);
			if (repeatModesItem != null)
				{
					SubMenu submenu = repeatModesItem.getSubMenu();
					if (submenu != null)
						{
							Playlist.RepeatMode repeatMode = getRepeatMode();
							int itemId;
							// Any repeat mode other than the three known ones checks the off item.
							if (repeatMode == Playlist.RepeatMode.OFF)
								itemId = R.id.repeat_mode_off;
							else
							// Repeat the current track
							if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
								itemId = R.id.repeat_mode_single;
							else
							// Repeat all tracks
							if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
								itemId = R.id.repeat_mode_all;
							else
							{
								itemId = R.id.repeat_mode_off;
							}
							MenuItem item = submenu.findItem(itemId);
							if (item != null)
								item.setChecked(true);
						}
				}

			return super.onPrepareOptionsMenu(menu);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch (requestCode)
				{
					case REQUEST_WRITE_SETTINGS:
						if (canWriteSettings())
							// Permission granted
							{
								// A granted write settings permission resumes the pending ringtone
								// request; a denial forgets it.
								if (pendingPermissionRequest != PENDING_PERMISSION_REQUEST_NONE && pendingPermissionTrack != PENDING_PERMISSION_TRACK_NONE)
									// There is a pending request to set ringtone
									{
										prepareRingtoneSetting(pendingPermissionRequest, pendingPermissionTrack);
									}
							}
						else
							// Permission denied
							{
								pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
								pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
							}
						break;
				}
			super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * When the user cancels the dialog the result arrays are empty and nothing is set; the pending
	 * values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			switch (requestCode)
				{
					case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
						{
							// If request is cancelled, the result arrays are empty.
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
								{
									// permission was granted
									startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
								}
							break;
						}

					case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
						{
							// If request is cancelled, the result arrays are empty.
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
								{
									// permission was granted
									startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
								}
							break;
						}

					case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
						{
							// If request is cancelled, the result arrays are empty.
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
								{
									// permission was granted
									startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
								}
							break;
						}

					default:
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
						break;
				}
			// Clear the pending request
			pendingPermissionRequest = PENDING_PERMISSION_REQUEST_NONE;
			pendingPermissionTrack = PENDING_PERMISSION_TRACK_NONE;
		}

	@Override
	protected void	onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: a playlist the manager last expanded is
		// expanded again, and a saved one is reloaded if not older than a day.
		if (playlistExpandable)
			{
				AdManager.onActivityRestart();
				PlaylistStatus playlistState = Audio28411_PlaylistManager.getStatus(this);
				if (playlistState == PlaylistStatus.EXPANDED)
					{
						expandPlaylist();
					}
				else if (playlistState == PlaylistStatus.SAVED)
					{
						loadPlaylist(ONE_DAY_MILLISECONDS);
					}
			}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
			super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void	onResume()
		{
			super.onResume();
		}

	@Override
	public Object	onRetainCustomNonConfigurationInstance()
		{
			// Records that the activity is being kept across a configuration change; onPause
			// resets the flag.
			retaining = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);

			// The item being looked up is saved so onPrepareDialog can restart the fetch after
			// recreation.
			if (pendingTrackInfoItem != null)
				// Retain reference to selected track whose information is being retrieved
				savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
			savedInstanceState.putString(LASTBADHTML, lastBadHtml);
			savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
			// The scroll position is read from the live dialog only while it is shown; otherwise
			// the last stored value is not written.
			if (showingTrackInfo)
				{
					if (trackInfoView != null)
						{
							View view = trackInfoView.findViewById(R.id.scrollview);
							if (view != null)
								{
									trackInfoScrollY = view.getScrollY();
									savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
								}
						}
				}
			savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
			savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
			savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
			savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
			savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
			savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

			// Retain whether progress animation in action bar was playing
			savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
			// Retain whether refresh playlist option should be shown in action bar
			savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);

			// Retain the expandability of the current playlist
			savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

			savedInstanceState.putString(STATUS_TEXT, statusText);
		}

	@Override
	protected void	onStart()
	{
		super.onStart();

		// The player type is read on each start so changed preferences apply on return.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService that plays files in the background
		if (!serviceBound && !serviceBinding)
			{
				// Marked as binding before the calls so a second onStart or playTrack does not
				// bind twice; onStop unbinds if either flag is set. The cache service is bound and
				// its receiver registered in the same step.
				serviceBinding = true;
				Intent playerAction = new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, this, AudioService.class);
				playerAction.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
				bindService(playerAction, playerConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

		// Receivers are created and registered only when the field is null, which onStop restores,
		// so each start registers each receiver once.
		if (audioServiceReceiver == null)
			{
				IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
				filter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
				filter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
				filter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null)
					broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		if (ringtoneReceiver == null)
			{
				IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
				filter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				ringtoneReceiver = new SetRingtoneReceiver();
				if (ringtoneReceiver != null)
					// Register broadcast receiver locally
					broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}

		if (playlistReceiver == null)
			{
				IntentFilter filter = new IntentFilter("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("fr.norvivan.duaalmoslim1.Audio28411.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReceiver = new PlaylistManagerReceiver();
				if (playlistReceiver != null)
					// Register broadcast receiver locally
					broadcastManager.registerReceiver(playlistReceiver, filter);
			}

		// Draws the controls from whatever the player did while the screen was stopped; until the
		// service connects this shows the empty state.
		refreshPlaybackUi();
	}

	@Override
	protected void	onStop()
	{
		super.onStop();

		// An expandable playlist is saved so onRestart or the next creation can load it, unless
		// the manager is already saving.
		if (playlistExpandable)
			{
				if (!Audio28411_PlaylistManager.isSaving(this))
					// Save playlist so it can be reloaded upon return to foreground
					{
						savePlaylist();
					}
			}

		// The sync task is cancelled before the cache service is unbound, since it reads that
		// service on every row.
		if (cacheTask != null)
			{
				cacheTask.cancel(true);
				cacheTask = null;
			}

		// Unbind AudioService to release its resource
		if (cacheServiceBound)
			{
				unbindService(cacheConnection);
				cacheServiceBound = false;
			}
		if (cacheServiceReceiver != null)
			{
				LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
				cacheServiceReceiver = null;
			}

		// Unbinds even while binding is still in progress, then clears both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding)
			{
				unbindService(playerConnection);
				serviceBound = false;
				serviceBinding = false;
			}

		// Unregister broadcast receivers to prevent leaks
		if (audioServiceReceiver != null)
			{
				broadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
				broadcastManager.unregisterReceiver(ringtoneReceiver);
				ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
				broadcastManager.unregisterReceiver(playlistReceiver);
				playlistReceiver = null;
			}

		// Cached views are dropped and looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Same title as the toolbar, passed to the analytics calls.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
		{
			return getString(R.string.Audio28411_activity_title);
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
			return "Audio";
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
			return false;
		}

	/**
	 * Names of the classes this screen may return to, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
		{
			return false;
		}

	@Override
	protected boolean isParentReachable()
		{
			return parentChecker.isReachable(this, MATERIAL);
		}

	@Override
	protected boolean isToolbarEnabled()
		{
			return true;
		}

	@Override
	protected void	onToolbarSwatchReady(int backgroundColor, int textColor)
		{
			// -1 means no background color from the swatch, and the background of the controls is then
			// left as it is.
			if (backgroundColor != -1)
				// Change background color of the music controls
				{
					toolbarColor = backgroundColor;
					LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
					if (controls != null)
						{
							controls.setBackgroundColor(toolbarColor);
						}
				}

			// The text color goes to applyToolbarColors, where -1 selects the toolbar theme's
			// control color.
			applyToolbarColors(textColor);
		}

	@Override
	protected void onUserLeaveHint()
		{
			// Deliberately does not call super
		}

	/**
	 * Supplies the layout holding the recycler, the controls stub and the ad area that onCreate
	 * looks up.
	 */
	@Override
	protected void	setContentView()
		{
			setContentView(R.layout.audio_main);
		}
}
