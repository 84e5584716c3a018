/*
 * Intents reach onStartCommand and become play, pause, stop, next or previous. A play request
 * naming a playlist that isn't loaded is parked until a manager calls onPlaylistLoaded, which
 * reaches the running service through the static instance on the main thread. prepare() picks an
 * asset, a cached file or the uri itself and prepares asynchronously, and onPrepared starts
 * playback. Completion then advances the playlist or stops. Every state change goes through
 * setState, which mirrors the state into the playlist, moves the foreground notification and
 * broadcasts STATE_CHANGED.
 */
package fr.norvivan.duaalmoslim1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind it to read its state and send it
 * intents to play, pause, stop and move between tracks; it tells them what changes through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
	{
	public enum PlaybackState
		{
			Preparing, Playing, Paused, Stopped
		}

	private static final String PREFIX = "fr.norvivan.duaalmoslim1.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * Set in onCreate and cleared in onDestroy; the static playlist callbacks do nothing while it
	 * is null.
	 */
	private static volatile AudioService instance;
	/**
	 * Runs the static playlist callbacks on the main thread, where onStartCommand also runs,
	 * whatever thread called them.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Where the next prepared track starts, in milliseconds. */
	public int startPosition;

	private MediaPlayer player;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * True from onPrepared until the next reset; position, duration and seeking read the player
	 * only while it is true.
	 */
	private volatile boolean prepared;
	/**
	 * True when the current track plays from an http or https uri rather than an asset or a cached
	 * copy.
	 */
	private volatile boolean streaming;
	/**
	 * Used only while no playlist is set; otherwise the playlist's own repeat mode counts.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/** A play request waiting for its playlist to load, or null. */
	private String pendingPlaylistId;
	/**
	 * Index for the parked request; -1 or an invalid index falls back as in play().
	 */
	private int pendingTrackIndex;

	@Override
	public void onCreate()
		{
			super.onCreate();
			instance = this;
		}

	@Override
	public void onDestroy()
		{
			// Clearing instance first makes callbacks posted later return without touching this
			// service.
			instance = null;
			if (player != null)
				player.release();
			player = null;
			prepared = false;
			setState(PlaybackState.Stopped);
			super.onDestroy();
		}

	@Override
	public IBinder onBind(Intent intent)
		{
			return new ServiceBinder<AudioService>(this);
		}

	@Override
	public boolean onUnbind(Intent intent)
		{
			// Returning true asks the system to call onRebind when a client binds again.
			return true;
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
			String action = intent != null ? intent.getAction() : null;
			if (ACTION_PLAY.equals(action))
				onPlayRequest(intent);
			else if (ACTION_PAUSE.equals(action))
				pause();
			else if (ACTION_STOP.equals(action))
				stopPlayback();
			else if (ACTION_NEXT.equals(action))
				{
					// Next and previous prepare the playlist's new current index; when it can't
					// move, playback stops.
					if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
						prepare(playlist.getCurrentIndex());
					else
						stopPlayback();
				}
			else if (ACTION_PREVIOUS.equals(action))
				{
					if (playlist != null && playlist.previous())
						prepare(playlist.getCurrentIndex());
					else
						stopPlayback();
				}
			// A killed service is not restarted until a new intent arrives.
			return START_NOT_STICKY;
		}

	private void onPlayRequest(Intent intent)
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: a request for id "b" while "a" is loaded sends the load intent and returns,
			// and onPlaylistLoaded plays the parked index once "b" arrives. A request without an
			// id plays from the loaded playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
				{
					// The playlist that the request names is not loaded: load it, then play.
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
					try
						{
							if (loadIntent != null)
								loadIntent.send();
						}
					catch (PendingIntent.CanceledException e)
						{
							// A cancelled load intent drops the wait, so a later load of that
							// playlist starts nothing.
							pendingPlaylistId = null;
							broadcastError(e.toString());
						}
					// Even without a load intent the request only waits here for onPlaylistLoaded.
					return;
				}
			play(index);
		}

	private void play(int index)
		{
			if (playlist == null)
				{
					broadcastError(getString(R.string.error_no_playlist));
					return;
				}
			// Example: index 7 in a five-track list becomes the current index if that is valid,
			// else 0.
			if (!playlist.isValidIndex(index))
				index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
			AudioItem item = playlist.getItem(index);
			// The same track already prepared is resumed if paused, or its state is broadcast
			// again, instead of being restarted.
			if (item != null && prepared && item.isSameItem(currentItem))
				{
					playlist.setCurrentIndex(index);
					if (state == PlaybackState.Paused)
						{
							player.start();
							setState(PlaybackState.Playing);
						}
					else
						setState(state);
				}
			else
				prepare(index);
		}

	private void prepare(int index)
		{
			AudioItem item = playlist.getItem(index);
			if (item == null)
				{
					stopPlayback();
					broadcastError(getString(R.string.error_could_not_get_selected_item));
					return;
				}
			// Index, item and Preparing are published before loading, so TRACK_CHANGED and the new
			// text reach screens first.
			playlist.setCurrentIndex(index);
			currentItem = item;
			prepared = false;
			setState(PlaybackState.Preparing);
			send(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
			send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			// The player is made once and reused; reset() below clears the previous track before
			// each new data source.
			if (player == null)
				{
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
					player.setOnSeekCompleteListener(this);
				}
			player.reset();
			try
				{
					streaming = false;
					if (item.isAsset())
						{
							// Asset uris are relative to the playlist's folder; with an empty
							// folder the uri is the asset path.
							String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
							// MediaPlayer keeps its own reference, so the descriptor is closed
							// right after setDataSource.
							try (AssetFileDescriptor afd = getAssets().openFd(path))
								{
									player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								}
						}
					else
						{
							AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
							// The cached copy is used only when the index marks it stored and the
							// file still exists. Otherwise the uri plays, and only http or https
							// uris count as streaming.
							String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
							if (!cached.isEmpty() && new File(cached).exists())
								player.setDataSource(cached);
							else
								{
									streaming = item.isRemote();
									player.setDataSource(item.uri);
								}
						}
					// Playback starts in onPrepared; failures arrive in onError.
					player.prepareAsync();
				}
			catch (IOException | RuntimeException e)
				{
					stopPlayback();
					broadcastError(getString(R.string.error_unable_to_play, item.title));
				}
		}

	@Override
	public void onPrepared(MediaPlayer mp)
		{
			prepared = true;
			// startPosition serves one prepare only: it is cleared whether or not the seek runs,
			// and live streams never seek.
			int offset = startPosition;
			startPosition = 0;
			if (offset > 0 && !currentItem.type.isLiveStream())
				mp.seekTo(offset);
			mp.start();
			setState(PlaybackState.Playing);
		}

	@Override
	public void onCompletion(MediaPlayer mp)
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
				prepare(playlist.getCurrentIndex());
			else
				stopPlayback();
		}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
		{
			String title = currentItem != null ? currentItem.title : "";
			stopPlayback();
			broadcastError(getString(R.string.error_unable_to_play, title));
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

	@Override
	public void onSeekComplete(MediaPlayer mp)
		{
			send(new Intent(POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
		}

	private void pause()
		{
			// Only a playing track pauses; during Preparing or Stopped the request is ignored.
			if (state == PlaybackState.Playing)
				{
					player.pause();
					setState(PlaybackState.Paused);
				}
		}

	private void stopPlayback()
		{
			if (player != null)
				player.reset();
			prepared = false;
			streaming = false;
			setState(PlaybackState.Stopped);
			// stopSelf ends the started service; bound clients keep it alive until they unbind.
			stopSelf();
		}

	private void setState(PlaybackState newState)
		{
			state = newState;
			Playlist current = playlist;
			if (current != null)
				current.playerState = newState;
			// Stopped removes the notification, and Paused leaves the foreground but keeps the
			// notification. Preparing and Playing stay in the foreground with freshly built text.
			if (newState == PlaybackState.Stopped)
				stopForeground(true);
			else if (newState == PlaybackState.Paused)
				stopForeground(false);
			else
				startForeground(R.id.audio_player_notification, buildNotification());
			send(new Intent(STATE_CHANGED).putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		}

	private Notification buildNotification()
		{
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Channels exist from API 26; creating one that already exists has no effect.
			if (Build.VERSION.SDK_INT >= 26 && manager != null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_play)
					.setContentTitle(getNowPlayingText())
					.setOngoing(true)
					.setShowWhen(false);
			Playlist current = playlist;
			if (current != null && current.ownerClassName != null)
				{
					// A tap opens the screen that owns the playlist with fromNotification set;
					// without an owner name, tapping opens nothing.
					Intent open = new Intent().setClassName(this, current.ownerClassName).putExtra("fromNotification", true);
					builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
			return builder.build();
		}

	private void broadcastError(String message)
		{
			send(new Intent(ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		}

	private void send(Intent intent)
		{
			// Every broadcast gets CATEGORY_DEFAULT and stays within the app.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		}

	/** A manager loaded a playlist: it replaces the service's copy of the same playlist, and plays a waiting request. */
	public static void onPlaylistLoaded(final Playlist loaded)
		{
			mainHandler.post(new Runnable()
				{
				@Override
				public void run()
					{
						AudioService service = instance;
						if (service == null || loaded == null)
							return;
						// Only the playlist the parked request named is played; any other is
						// merely adopted.
						if (loaded.id.equals(service.pendingPlaylistId))
							{
								service.pendingPlaylistId = null;
								service.playlist = loaded;
								service.play(service.pendingTrackIndex);
							}
						else
							service.adopt(loaded);
					}
				});
		}

	/** A manager expanded a playlist: it replaces the service's copy of the same playlist. */
	public static void onPlaylistExpanded(final Playlist expanded)
		{
			mainHandler.post(new Runnable()
				{
				@Override
				public void run()
					{
						AudioService service = instance;
						if (service != null && expanded != null)
							service.adopt(expanded);
					}
				});
		}

	private void adopt(Playlist newPlaylist)
		{
			// Ignored when empty, when it is the object already held, or when isSameAs says it is
			// another playlist.
			if (newPlaylist.size() == 0 || newPlaylist == playlist || !newPlaylist.isSameAs(playlist))
				return;
			// The current track keeps its place by uri, so next and previous move on from it.
			if (currentItem != null && newPlaylist.indexOfUri(currentItem.uri) != -1)
				newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(currentItem.uri));
			setPlaylist(newPlaylist);
		}

	public Playlist getPlaylist()
		{
			return playlist;
		}

	/** Swaps the playlist; playback goes on. */
	public void setPlaylist(Playlist newPlaylist)
		{
			playlist = newPlaylist;
			if (newPlaylist != null)
				{
					// The new playlist takes the current state so its playerState matches the
					// service.
					newPlaylist.playerState = state;
				}
		}

	public AudioItem getCurrentItem()
		{
			return currentItem;
		}

	public boolean isPlaying()
		{
			return state == PlaybackState.Playing || state == PlaybackState.Preparing;
		}

	public boolean isPaused()
		{
			return state == PlaybackState.Paused;
		}

	public boolean isStopped()
		{
			return state == PlaybackState.Stopped;
		}

	public boolean isStreaming()
		{
			// False once stopped, even if the last track was streamed.
			return streaming && state != PlaybackState.Stopped;
		}

	public PlaybackState getPlaybackState()
		{
			return state;
		}

	public boolean isTrackLoaded()
		{
			return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
		}

	public String getNowPlayingText()
		{
			AudioItem item = currentItem;
			if (item == null)
				return "";
			return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
		}

	public int getCurrentPosition()
		{
			// -1 until the track is prepared.
			return prepared ? player.getCurrentPosition() : -1;
		}

	public int getDuration()
		{
			// Live streams have no end and report -1.
			if (!prepared || currentItem.type.isLiveStream())
				return -1;
			return player.getDuration();
		}

	public void seekTo(int millis)
		{
			// Before preparation the position is kept for onPrepared; on a prepared live stream
			// the seek is dropped.
			if (prepared && !currentItem.type.isLiveStream())
				player.seekTo(millis);
			else if (!prepared)
				startPosition = millis;
		}

	public void setRepeatMode(Playlist.RepeatMode mode)
		{
			repeatMode = mode;
			if (playlist != null)
				playlist.repeatMode = mode;
		}

	public Playlist.RepeatMode getRepeatMode()
		{
			// Without a playlist, the mode last given to setRepeatMode is returned.
			return playlist != null ? playlist.repeatMode : repeatMode;
		}

	public Playlist.ShuffleMode getShuffleMode()
		{
			// Without a playlist, playback order is reported as sequential.
			return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
		}

	/** Off drops a play request that waits for its playlist, so the service starts nothing by itself. */
	public void setAutoPlay(boolean autoPlay)
		{
			if (!autoPlay)
				pendingPlaylistId = null;
		}

	public String getPlayAction()
		{
			return ACTION_PLAY;
		}

	public String getPauseAction()
		{
			return ACTION_PAUSE;
		}

	public String getStopAction()
		{
			return ACTION_STOP;
		}

	public String getPreviousAction()
		{
			return ACTION_PREVIOUS;
		}

	public String getNextAction()
		{
			return ACTION_NEXT;
		}
	}
