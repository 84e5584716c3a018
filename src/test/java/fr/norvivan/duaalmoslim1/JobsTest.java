/*
 * Runs each user-facing job against every screen class listed in screens(). Each test builds the
 * screen through launch(), drives it with row taps, button clicks and menu or context-menu picks,
 * then reads the outcome from the AudioService held by the AppHost, or from the views, dialogs and
 * toasts. The fields host, controller and screen are set by launch() and read by every helper, so
 * launch() must run first in each test, and a test that recreates the activity must reassign
 * screen itself. Every helper that acts on the screen calls host.pump() after the action, before
 * the asserts that follow.
 */
package fr.norvivan.duaalmoslim1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** One test a job, run on each of the six screens as the launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest
	{
	/**
	 * Each row becomes one run of every test; its single value goes to the constructor and is
	 * shown as that run's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
		{
			return Arrays.asList(new Object[][] { { "Audio28411" }, { "Audio28465" }, { "Audio28467" }, { "Audio28468" }, { "Audio28469" }, { "Audio28471" } });
		}

	/**
	 * Simple class name of the screen under test. launch() adds the package to it, and tests build
	 * resource, asset and title names from it, e.g. "Audio28411" gives "28411" through
	 * substring(5).
	 */
	private final String name;
	private AppHost host;
	/**
	 * Kept so a test can drive the lifecycle itself, as the restart and rotation tests do.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public JobsTest(String name)
		{
			this.name = name;
		}

	@SuppressWarnings("unchecked")
	private void launch() throws Exception
		{
			host = new AppHost();
			// The cast is unchecked; a name with no class in this package fails here with
			// ClassNotFoundException.
			controller = host.launch((Class<? extends Activity>)Class.forName("fr.norvivan.duaalmoslim1." + name));
			screen = controller.get();
			// Rows can arrive after the screen starts, so every test waits until the adapter holds
			// at least one row before clicking or counting.
			host.waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		}

	private RecyclerView list()
		{
			return (RecyclerView)screen.findViewById(R.id.recycler);
		}

	private AudioService player()
		{
			return host.service(AudioService.class.getName());
		}

	private void clickRow(int position)
		{
			RecyclerView list = list();
			// Without a measure and layout pass, findViewHolderForAdapterPosition finds no holder
			// and returns null, so the click below would throw; the row asked for must fall inside
			// the 480 by 2000 area laid out here.
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			list.findViewHolderForAdapterPosition(position).itemView.performClick();
			host.pump();
		}

	private String trackTitle()
		{
			return ((TextView)screen.findViewById(R.id.track_title)).getText().toString();
		}

	@Test
	public void playlistShowsItsRows() throws Exception
		{
			launch();
			// The expected count comes from the screen's own resources: the array named like
			// Audio28411_track_files is looked up by name.
			int expected = screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_files", "array", screen.getPackageName())).length;
			// A files array of five entries must give ten rows; any other length must give four.
			assertEquals(expected == 5 ? 10 : 4, list().getAdapter().getItemCount());
		}

	@Test
	public void rowTapPlaysTheTrack() throws Exception
		{
			launch();
			// Position 1 is the second row, so the expected title is "Tone 2 of " plus the name's
			// digits.
			clickRow(1);
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
			assertEquals("Tone 2 of " + name.substring(5), player().getCurrentItem().title);
			assertEquals("Tone 2 of " + name.substring(5), trackTitle());
			host.advance(500);
			assertTrue("the player runs", player().getCurrentPosition() >= 500);
			// The content intent of the foreground notification must start the class of the screen
			// that began playback.
			android.app.Notification shown = shadowOf(player()).getLastForegroundNotification();
			assertEquals("its notification reopens this screen", screen.getClass().getName(),
					shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	
	private void click(int id)
		{
			screen.findViewById(id).performClick();
			host.pump();
		}

	private void menu(int id)
		{
			shadowOf(screen).clickMenuItem(id);
			host.pump();
		}

	/** Opens a row's context menu as a long press does and picks the entry of a group. */
	private boolean contextMenu(int position, int group)
		{
			RecyclerView list = list();
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			// createContextMenu fills this builder with the entries the row's view adds, as a long
			// press would.
			ContextMenu menu = new ContextMenuBuilder(screen);
			list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
			// The first entry whose group matches is picked; false means the row offered none, and
			// callers assert against that.
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getGroupId() == group)
					{
						screen.onContextItemSelected(menu.getItem(i));
						host.pump();
						return true;
					}
			return false;
		}

	private int current()
		{
			return player().getPlaylist().getCurrentIndex();
		}

	private int rows()
		{
			return list().getAdapter().getItemCount();
		}

	@Test
	public void pauseResumeAndStop() throws Exception
		{
			launch();
			clickRow(0);
			click(R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
			// A paused player must keep this position through the 500 ms that follow.
			int pausedAt = player().getCurrentPosition();
			host.advance(500);
			assertEquals(pausedAt, player().getCurrentPosition());
			click(R.id.play);
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
			assertEquals(0, current());
			host.advance(500);
			// Must be at least pausedAt + 500: e.g. paused at 1200, the position must reach 1700
			// after half a second of play.
			assertTrue("resumed where it paused", player().getCurrentPosition() >= pausedAt + 500);
			menu(R.id.stop);
			assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
			// Two full track lengths pass, so a stopped player that still ran a completion would
			// show a new state.
			host.advance(AppHost.TRACK_MILLIS * 2);
			assertEquals("a stopped track does not run on to the next", AudioService.PlaybackState.Stopped, player().getPlaybackState());
		}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() throws Exception
		{
			launch();
			clickRow(0);
			click(R.id.next);
			assertEquals(1, current());
			click(R.id.prev);
			assertEquals(0, current());
			// rows() - 1 is the last row; in the default repeat-off mode, next from there must
			// stop playback rather than wrap.
			clickRow(rows() - 1);
			click(R.id.next);
			assertEquals("repeat off stops at the end", AudioService.PlaybackState.Stopped, player().getPlaybackState());
			menu(R.id.repeat_mode_all);
			clickRow(rows() - 1);
			click(R.id.next);
			assertEquals("repeat all wraps", 0, current());
			menu(R.id.repeat_mode_single);
			clickRow(1);
			// TRACK_MILLIS + 100 runs past the end of the track, so completion handling decides
			// what plays next.
			host.advance(AppHost.TRACK_MILLIS + 100);
			assertEquals("repeat one plays the track again", 1, current());
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
			menu(R.id.repeat_mode_all);
			menu(R.id.shuffle_mode_on);
			// Each of the rows() steps records the current index before moving on; with four rows,
			// four distinct indices show that no track came twice in the round.
			java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
			for (int i = 0; i < rows(); i++)
				{
					seen.add(current());
					click(R.id.next);
				}
			assertEquals("shuffle plays every track once a round", rows(), seen.size());
		}

	@Test
	public void playButtonPlaysAndCompletionPlaysTheNextTrack() throws Exception
		{
			launch();
			click(R.id.play);
			assertEquals("with no current track the first plays", 0, current());
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
			// Running 100 ms past the first track's length lets completion advance from index 0 to
			// 1.
			host.advance(AppHost.TRACK_MILLIS + 100);
			assertEquals(1, current());
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		}

	@Test
	public void seekBarSeeksThePlayer() throws Exception
		{
			launch();
			clickRow(0);
			SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
			SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
			// The three listener calls copy a user's drag: start, a change to 1500 ms flagged as
			// coming from the user, then release.
			listener.onStartTrackingTouch(bar);
			listener.onProgressChanged(bar, 1500, true);
			listener.onStopTrackingTouch(bar);
			host.pump();
			assertTrue(player().getCurrentPosition() >= 1500);
		}

	@Test
	public void shuffleAndRepeatChoicesSurviveARestart() throws Exception
		{
			launch();
			menu(R.id.shuffle_mode_on);
			menu(R.id.repeat_mode_all);
			// The first screen is torn down fully before launch() builds a new AppHost and screen;
			// the modes are then read from the player after a row tap on the new screen.
			controller.pause().stop().destroy();
			launch();
			clickRow(0);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception
		{
			launch();
			clickRow(1);
			menu(R.id.share);
			Intent sent = shadowOf(screen).getNextStartedActivity();
			// A chooser carries the real send intent in EXTRA_INTENT, so that intent is unwrapped
			// when present; otherwise the started intent is used as it is.
			Intent share = sent.hasExtra(Intent.EXTRA_INTENT) ? (Intent)sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Listening to Tone 2 of " + name.substring(5)));
		}

	@Test
	public void goToCurrentTrackTellsThereIsNone() throws Exception
		{
			launch();
			// No row has been played in this test, so there is no current track to go to.
			menu(R.id.goto_current_track);
			assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		}

	private AlertDialog trackInfo(int position)
		{
			assertTrue(contextMenu(position, 6));
			// ProgressDialog extends AlertDialog, so it is ruled out here; the wait holds until
			// the info dialog itself is showing, not a loading one.
			host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
					&& ShadowDialog.getLatestDialog().isShowing());
			return (AlertDialog)ShadowDialog.getLatestDialog();
		}

	private static String text(Dialog dialog, int id)
		{
			return ((TextView)dialog.findViewById(id)).getText().toString();
		}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception
		{
			launch();
			AlertDialog dialog = trackInfo(0);
			// Row 0's asset must carry tags with the screen's digits, e.g. "Test Artist 28411".
			assertEquals("Test Artist " + name.substring(5), text(dialog, R.id.artist_text));
			assertEquals("Test Album " + name.substring(5), text(dialog, R.id.album_text));
			assertEquals("2024", text(dialog, R.id.year_text));
		}

	@Test
	public void trackInfoShowsTheLiveStreamsStatus() throws Exception
		{
			launch();
			// Row 3 is the row these tests treat as a live stream; its status must mention online
			// and a bitrate of 16.
			AlertDialog dialog = trackInfo(3);
			String status = text(dialog, R.id.shoutcast_text);
			assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
			assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 16)));
		}

	/**
	 * Prepares the emulated device before a sound is set: the storage permission, the
	 * write-settings app op allowed for this uid, mounted external storage and a GSM phone type.
	 * Tests call it after launch().
	 */
	private void allowRingtones()
		{
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			shadowOf((android.app.AppOpsManager)host.app.getSystemService(android.app.AppOpsManager.class)).setMode(
					android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf((TelephonyManager)host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}

	@Test
	public void setsRingtoneNotificationAndAlarmSounds() throws Exception
		{
			launch();
			allowRingtones();
			int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
			// Groups 1 to 3 map in order onto types: group 1 sets the ringtone, 2 the notification
			// sound and 3 the alarm.
			for (int group = 1; group <= 3; group++)
				{
					assertTrue(contextMenu(0, group));
					Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
					assertNotNull(sound);
					try (java.io.InputStream copy = host.app.getContentResolver().openInputStream(sound))
						{
							// The stored copy must hold as many bytes as row 0's asset, e.g.
							// Audio28411/track1.mp3, so the whole file was copied.
							assertEquals(screen.getAssets().openFd(name + "/track1.mp3").getLength(), copy.readAllBytes().length);
						}
				}
		}

	@Test
	public void liveStreamIsNoRingtone() throws Exception
		{
			launch();
			allowRingtones();
			// Row 3 is a stream, so group 1 must refuse with a toast and leave the default
			// ringtone unset, which reads back as null.
			assertTrue(contextMenu(3, 1));
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
			assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		}

	@Test
	public void downloadPlaysFromTheCacheThenDeletes() throws Exception
		{
			launch();
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			String uri = player() != null ? ((PlaylistAdapter)list().getAdapter()).getItem(2).uri : null;
			// Group 12 is the entry expected to download row 2; the wait holds until the cache
			// reports that row as cached.
			assertTrue(contextMenu(2, 12));
			host.waitUntil(() -> cache.isItemCached(uri));
			File file = new File(cache.getItemPath(uri));
			assertTrue(file.length() > 0);
			clickRow(2);
			assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
			// After the download, a tap on the row must play the cached file instead of streaming
			// it.
			assertFalse("played from the cache", player().isStreaming());
			// Playback is stopped before group 19 removes the cached copy; the wait then holds
			// until the cache no longer lists it, and the file must be gone.
			menu(R.id.stop);
			assertTrue(contextMenu(2, 19));
			host.waitUntil(() -> !cache.isItemCached(uri));
			assertFalse(file.exists());
		}

	@Test
	public void stateSurvivesARotation() throws Exception
		{
			launch();
			clickRow(1);
			host.advance(500);
			controller.recreate();
			// recreate() builds a new activity, so screen must be fetched again or the helpers
			// would read the old one.
			screen = controller.get();
			host.pump();
			assertEquals("Tone 2 of " + name.substring(5), trackTitle());
			assertEquals("the new screen shows the playing track", 1, ((PlaylistAdapter)list().getAdapter()).getItem(1) != null ? current() : -1);
			assertTrue("playback went on", player().getCurrentPosition() >= 500);
			// Pausing from the new screen must reach the player that kept running across the
			// rotation.
			click(R.id.pause);
			assertEquals("the new screen drives the same player", AudioService.PlaybackState.Paused, player().getPlaybackState());
		}

	@Test
	public void aStreamThatGaveNoStatusPageIsNotAskedAgain() throws Exception
		{
			launch();
			java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
			// The shared server is stopped, so the first info request for the stream fails on the
			// network.
			AppHost.stopServer();
			com.sun.net.httpserver.HttpServer notStatus = null;
			try
				{
					trackInfo(3).dismiss();
					// A new server takes the shared port and answers the status path with a page
					// that has no status fields, counting each request in asked.
					notStatus = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(),
							fr.norvivan.duaalmoslim1.stub.MediaServer.DEFAULT_PORT), 0);
					notStatus.createContext("/7.html", exchange ->
						{
							asked.incrementAndGet();
							byte[] page = "<html><h1>Not a status page</h1></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
							exchange.sendResponseHeaders(200, page.length);
							exchange.getResponseBody().write(page);
							exchange.close();
						});
					notStatus.start();
					trackInfo(3).dismiss();
					// The earlier network failure did not block this second request, so the count
					// is 1; the third open must not ask again, so the count stays at 1 and the
					// dialog shows the plain live-stream title.
					assertEquals("a network failure is not remembered", 1, asked.get());
					AlertDialog dialog = trackInfo(3);
					assertEquals("a page that is not a status page is", 1, asked.get());
					assertEquals("Live stream", text(dialog, R.id.title_text));
				}
			finally
				{
					// Stops the local server and restarts the shared one even when an assert has
					// failed.
					if (notStatus != null)
						notStatus.stop(0);
					AppHost.startServer();
				}
		}

	@Test
	public void unreadableTagsNeverLeaveTheWaitOpen() throws Exception
		{
			launch();
			android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(name + "/track1.mp3");
			// Any MediaMetadataRetriever given this run's row 0 asset, at this offset and length,
			// throws, so reading its tags fails.
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(
					afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IllegalArgumentException("unreadable"));
			assertTrue(contextMenu(0, 6));
			// Robolectric's removeDialog forgets the dialog without dismissing it, so its id is checked.
			host.waitUntil(() -> shadowOf(screen).getDialogById(3) == null);
			// Only the Audio28469 run also checks the failure toast.
			if (name.equals("Audio28469"))
				assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}
