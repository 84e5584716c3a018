/*
 * Checks the rules one layer below the screens: Playlist stepping and its file round trip, the
 * playlist manager services, the stream status task, the cache service and the player, each driven
 * by direct calls or by intents started on the app. listen() registers a LocalBroadcastManager
 * receiver that appends every matching broadcast to heard in arrival order. heardActions() cuts
 * each one down to the last segment of its action, so tests can compare ordered lists, and tests
 * clear heard between phases. Some tests start loopback HTTP servers on free ports and stop them
 * in finally blocks.
 */
package fr.norvivan.duaalmoslim1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules and error paths the jobs rest on, through the app's own services and classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
	{
	/**
	 * Prefix of the extra keys carried by the app's intents, e.g. X + "FROM_URI".
	 */
	private static final String X = "fr.norvivan.duaalmoslim1.extra.";
	/**
	 * JUnit makes a new instance for each test, so each test gets its own AppHost and an empty
	 * heard list.
	 */
	private final AppHost host = new AppHost();
	private final List<Intent> heard = new ArrayList<Intent>();

	private void listen(String... actions)
		{
			IntentFilter filter = new IntentFilter();
			for (String action : actions)
				filter.addAction(action);
			// An intent with no categories matches any filter; adding CATEGORY_DEFAULT lets
			// intents that carry it match too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
				{
				@Override
				public void onReceive(Context context, Intent intent)
					{
						heard.add(intent);
					}
				}, filter);
		}

	private List<String> heardActions()
		{
			List<String> actions = new ArrayList<String>();
			for (Intent intent : heard)
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			return actions;
		}

	private static Playlist playlist(int size)
		{
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < size; i++)
				items.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", AudioItem.Type.ASSET));
			return new Playlist("Audio28411/playlist_254761_266178_28411", items);
		}

	@Test
	public void nextAndPreviousFollowTheModes()
		{
			Playlist p = playlist(3);
			// A fresh playlist has no current track, and next from there lands on index 0.
			assertTrue("from no track, next starts at the first", p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(0, p.getCurrentIndex());
			assertFalse("repeat off: nothing before the first", p.previous());
			p.setCurrentIndex(2);
			assertFalse("repeat off: nothing after the last", p.next(Playlist.AdvanceReason.COMPLETED));
			assertEquals(2, p.getCurrentIndex());
			// Repeat modes are set straight on the field; ALL_TRACKS wraps both ways, from 2 to 0
			// on next and from 0 back to 2 on previous.
			p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
			assertEquals(0, p.getCurrentIndex());
			assertTrue(p.previous());
			assertEquals(2, p.getCurrentIndex());
			// ONE_TRACK replays only on completion; a MANUAL next still moves on, here wrapping
			// from the last index 2 to 0.
			p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
			assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
			assertEquals("a finished track plays again", 2, p.getCurrentIndex());
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals("a user's next moves on", 0, p.getCurrentIndex());

			Playlist big = playlist(20);
			big.setCurrentIndex(7);
			big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// With index 7 current, 19 manual steps after the shuffle must visit the other 19
			// items; adding 7 back makes all 20.
			big.shuffle();
			List<Integer> walked = new ArrayList<Integer>();
			for (int i = 1; i < 20; i++)
				{
					assertTrue(big.next(Playlist.AdvanceReason.MANUAL));
					walked.add(big.getCurrentIndex());
				}
			HashSet<Integer> seen = new HashSet<Integer>(walked);
			seen.add(7);
			assertEquals("the shuffled order holds each track once", 20, seen.size());
			List<Integer> sorted = new ArrayList<Integer>(walked);
			java.util.Collections.sort(sorted);
			assertFalse("in a random order", walked.equals(sorted));
			// Repeat is off, so after the 19 steps the shuffled order is used up and next fails.
			assertFalse("and ends like the list", big.next(Playlist.AdvanceReason.MANUAL));
			// Shuffling changes only the play order; getItem(7) still returns the item at list
			// position 7.
			assertEquals("the items keep their places", "Track 7", big.getItem(7).title);
			// Back in sequential order, next from 7 moves to 8.
			big.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			big.setCurrentIndex(7);
			big.next(Playlist.AdvanceReason.MANUAL);
			assertEquals(8, big.getCurrentIndex());
		}

	@Test
	public void playlistFileReadsBackTheSamePlaylist() throws Exception
		{
			Playlist p = playlist(3);
			p.setCurrentIndex(1);
			p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			new Playlist.PlaylistLoader(p).writePlaylist(host.app, "test.json");
			// Reading takes two steps in this order: readHeader first, which gives the timestamp,
			// then readPlaylist for the items, index and modes.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.readHeader(host.app, "test.json");
			assertEquals(p.timestamp, loader.timestamp);
			Playlist read = loader.readPlaylist(host.app);
			assertTrue(read.isSameAs(p));
			// The folder read back is the part of the path before the slash.
			assertEquals("Audio28411", read.folder);
			assertEquals(1, read.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
			assertEquals("Track 2", read.getItem(2).title);
			try
				{
					// A name with no file must raise FileNotFoundException itself.
					new Playlist.PlaylistLoader().readHeader(host.app, "missing.json");
					fail();
				}
			catch (FileNotFoundException e)
				{
					// a missing file is told apart from a bad one
				}
			// The bad file goes into getFilesDir, where readHeader is expected to look; its
			// content is not JSON, so the error must be an IOException of another kind.
			try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.json")))
				{
					out.write("not json".getBytes(StandardCharsets.UTF_8));
				}
			Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
			try
				{
					bad.readHeader(host.app, "bad.json");
					fail();
				}
			catch (IOException e)
				{
					assertFalse(e instanceof FileNotFoundException);
				}
		}

	private void manager(String action, String... extras)
		{
			// The action is ACTION_PREFIX + "action." + action, and the intent names the
			// Audio28468 manager class outright.
			Intent intent = new Intent(Audio28468_PlaylistManager.ACTION_PREFIX + "action." + action, null, host.app, Audio28468_PlaylistManager.class);
			intent.putExtra(Audio28468_PlaylistManager.FILENAME_EXTRA, "Audio28468_playlist.json");
			// The optional first extra is a maximum age in milliseconds, parsed to long; any later
			// extras are ignored.
			if (extras.length > 0)
				intent.putExtra(Audio28468_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, Long.parseLong(extras[0]));
			// EXPAND also needs the four resource arrays of the Audio28468 screen and asks the
			// manager to save afterwards.
			if (action.equals("EXPAND"))
				{
					intent.putExtra(Audio28468_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Audio28468_track_files);
					intent.putExtra(Audio28468_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Audio28468_track_titles);
					intent.putExtra(Audio28468_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio28468_track_descriptions);
					intent.putExtra(Audio28468_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Audio28468_track_types);
					intent.putExtra(Audio28468_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
				}
			host.app.startService(intent);
			host.pump();
		}

	@Test
	public void managerExpandsSavesLoadsAndTellsStaleAndMissingFiles() throws Exception
		{
			listen(Audio28468_PlaylistManager.ACTION_PLAYLIST_LOADED, Audio28468_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
					Audio28468_PlaylistManager.ACTION_PLAYLIST_EXPANDED, Audio28468_PlaylistManager.ACTION_PLAYLIST_SAVED,
					Audio28468_PlaylistManager.ACTION_PLAYLIST_ERROR);
			// No file has been written yet, so a load with a one-day age limit (86400000 ms) must
			// report NOT_FOUND.
			manager("LOAD", "86400000");
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), heardActions());
			assertEquals("NOT_FOUND", heard.get(0).getStringExtra(Audio28468_PlaylistManager.STATUS_EXTRA));
			// Expanding needs a current playlist to work from, so one is built from the Audio28468
			// path and set first.
			Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(host.app);
			seed.path = "Audio28468/playlist_254761_266178_28468";
			Audio28468_PlaylistManager.setCurrentPlaylist(seed.build());
			manager("EXPAND");
			// heard was not cleared, so the earlier NOT_LOADED is still first, followed by
			// EXPANDED and then SAVED.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heardActions());
			Playlist expanded = Audio28468_PlaylistManager.getCurrentPlaylist();
			assertEquals("4 entries and the feed's 6 tracks", 10, expanded.size());
			assertEquals("Stand-in server", expanded.author);
			heard.clear();
			manager("LOAD", "86400000");
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), heardActions());
			assertTrue(Audio28468_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));
			assertEquals(10, Audio28468_PlaylistManager.getCurrentPlaylist().size());
			heard.clear();
			// After 20 ms of waiting, a 10 ms age limit makes the file saved above too old, so the
			// load reports STALE instead of loading.
			Thread.sleep(20);
			manager("LOAD", "10");
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), heardActions());
			assertEquals("STALE", heard.get(0).getStringExtra(Audio28468_PlaylistManager.STATUS_EXTRA));
		}

	private static HttpServer statusServer(String page) throws IOException
		{
			// Port 0 takes a free loopback port. Only /7.html is served and any other path gets
			// the server's 404, so the parsed results below come from the task asking for /7.html
			// on the stream URI's host and port.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/7.html", exchange ->
				{
					// ISO-8859-1 turns each char into one byte; the HTML entities are left in the
					// page for the task to decode.
					byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody())
						{
							out.write(body);
						}
				});
			server.start();
			return server;
		}

	/** What the stream task reports for a page: the result, or the error code. */
	private Object status(String uri)
		{
			// The one-slot array lets the anonymous listener hand back either a LoadResult or an
			// Integer error code; null means no answer yet.
			Object[] outcome = new Object[1];
			new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener()
				{
				@Override
				public void onMetadataReady(LoadResult result)
					{
						outcome[0] = result;
					}

				@Override
				public void onMetadataError(String failed, int code)
					{
						// The error callback must name the URI that was asked for.
						assertEquals(uri, failed);
						outcome[0] = code;
					}
				}).execute(uri);
			host.waitUntil(() -> outcome[0] != null);
			return outcome[0];
		}

	@Test
	public void streamStatusPagesAndTheirErrors() throws Exception
		{
			HttpServer good = statusServer("<html><body>3,1,9,50,5,128,Artist &amp; Band, &#8220;Song&#8221;</body></html>");
			HttpServer notStatus = statusServer("<html><h1>Icecast</h1></html>");
			HttpServer badFields = statusServer("<html><body>three,1,9</body></html>");
			try
				{
					// The fields are read in order as current listeners 3, stream status 1, peak
					// 9, max 50, unique 5 and bitrate 128; the rest, commas included, is the song
					// title with &amp; and the quote entities decoded.
					LoadResult result = (LoadResult)status("http://127.0.0.1:" + good.getAddress().getPort() + "/;stream.mp3");
					assertEquals(3, result.currentListeners);
					assertEquals(1, result.streamStatus);
					assertEquals(9, result.peakListeners);
					assertEquals(50, result.maxListeners);
					assertEquals(5, result.uniqueListeners);
					assertEquals(128, result.bitrate);
					assertEquals("Artist & Band, \u201cSong\u201d", result.getSongTitle());
					// The codes this test expects: -1 for a page without status fields, -3 for a
					// status body whose fields are not numbers.
					assertEquals(-1, status("http://127.0.0.1:" + notStatus.getAddress().getPort() + "/live"));
					assertEquals(-3, status("http://127.0.0.1:" + badFields.getAddress().getPort() + "/live"));
				}
			finally
				{
					good.stop(0);
					notStatus.stop(0);
					badFields.stop(0);
				}
			// The good server has been stopped, so asking its port again fails to connect and must
			// give -2.
			assertEquals(-2, status("http://127.0.0.1:" + good.getAddress().getPort() + "/live"));
			// A server with no contexts answers every path with 404, which must count as no status
			// page (-1), not as a network failure.
			HttpServer noPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			noPage.start();
			try
				{
					assertEquals("an HTTP error page is not a status page", -1, status("http://127.0.0.1:" + noPage.getAddress().getPort() + "/live"));
				}
			finally
				{
					noPage.stop(0);
				}
		}
	
	private AudioCacheService cache(String action, String uri)
		{
			// The instance is fetched before the intent starts, so the caller can query the same
			// service afterwards.
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			Intent intent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action." + action, null, host.app, AudioCacheService.class);
			if (uri != null)
				intent.putExtra(X + "FROM_URI", uri);
			host.app.startService(intent);
			host.pump();
			return cache;
		}

	@Test
	public void cacheDownloadsDeletesAndKeepsItsIndex() throws Exception
		{
			// The cache URIs use the host and port of LIVE_URL with its "/live" part removed.
			String base = AppHost.LIVE_URL.replace("/live", "");
			String uri = base + "/audio/remote28411.mp3";
			listen("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADED", "fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR",
					"fr.norvivan.duaalmoslim1.AudioCache.broadcast.DELETED", "fr.norvivan.duaalmoslim1.AudioCache.broadcast.LOADED");
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			cache.setCurrentFile("audio_cache.dat");
			cache("DOWNLOAD", uri);
			host.waitUntil(() -> heardActions().contains("DOWNLOADED"));
			File file = new File(cache.getItemPath(uri));
			// The downloaded file must be as long as stubs/media/remote28411.mp3, read relative to
			// the working directory.
			assertEquals(new File("stubs/media/remote28411.mp3").length(), file.length());
			assertEquals(uri, heard.get(heardActions().indexOf("DOWNLOADED")).getStringExtra(X + "FROM_URI"));
			// Asking again for a copy that already exists must leave the service's foreground
			// state stopped.
			cache("DOWNLOAD", uri);
			assertTrue("a copy already made starts no download that never ends", shadowOf(cache).isForegroundStopped());

			cache("SAVE_CACHE", null);
			host.waitUntil(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
			// Clearing the in-memory map makes LOAD_CACHE read the index back from
			// audio_cache.dat.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
			cache("LOAD_CACHE", null);
			host.waitUntil(() -> heardActions().contains("LOADED"));
			AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
			assertTrue("the saved index reads back", loaded.isCached(uri));
			assertEquals(file.getPath(), loaded.getPath(uri));

			cache("DELETE", uri);
			host.waitUntil(() -> heardActions().contains("DELETED"));
			assertFalse(file.exists());
			assertFalse(cache.isItemCached(uri));

			heard.clear();
			// A missing file must give an ERROR broadcast with the URI in FILE and a message
			// containing 404, and must leave the cache entry in the ERROR state.
			cache("DOWNLOAD", base + "/audio/none.mp3");
			host.waitUntil(() -> heardActions().contains("ERROR"));
			Intent error = heard.get(heardActions().indexOf("ERROR"));
			assertEquals(base + "/audio/none.mp3", error.getStringExtra(X + "FILE"));
			assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(base + "/audio/none.mp3").state);
		}

	@Test
	public void changesMadeWhileTheLeftFileSavesAreSavedToo() throws Exception
		{
			listen("fr.norvivan.duaalmoslim1.AudioCache.broadcast.SAVED");
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			// left.dat gets a change, then the current file switches to current.dat, which gets
			// another change 5 ms later; the wait holds until one SAVED broadcast arrives.
			cache.setCurrentFile("left.dat");
			cache.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.NONE);
			cache.setCurrentFile("current.dat");
			Thread.sleep(5);
			cache.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.CacheState.NONE);
			host.waitUntil(() -> heard.size() == 1);
			// The only-if-changed save must still write current.dat, so the change made there
			// while left.dat was saving is kept.
			host.app.startService(new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
					.putExtra(X + "ONLY_IF_CHANGED", true));
			host.waitUntil(() -> host.app.getFileStreamPath("current.dat").exists());
		}

	private void send(String screen, String action, String file, int... arrays)
		{
			// Action and class names are built from the screen name, so the same helper reaches
			// each screen's manager.
			Intent intent = new Intent("fr.norvivan.duaalmoslim1." + screen + ".PlaylistManager.action." + action);
			intent.setClassName(host.app, "fr.norvivan.duaalmoslim1." + screen + "_PlaylistManager");
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", file);
			// Every request passes a maximum age of 0 ms.
			intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			String[] names = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
			// Arrays are given in the order FILES, TITLES, DESCRIPTIONS, TRACK_TYPES; more than
			// four would run past names.
			for (int i = 0; i < arrays.length; i++)
				intent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra." + names[i] + "_RES_ID", arrays[i]);
			host.app.startService(intent);
			host.pump();
		}

	@Test
	public void eachManagerHandsThePlayerItsExpansionAndEndsACancelledOneOnce() throws Exception
		{
			AudioService player = host.service(AudioService.class.getName());
			for (String screen : AppHost.SCREENS)
				{
					// A one-item playlist is saved and set on the player before the manager loads
					// it from the same file.
					Playlist saved = new Playlist(screen + "/playlist", Arrays.asList(new AudioItem("track1.mp3", "Tone 1", "", AudioItem.Type.ASSET)));
					new Playlist.PlaylistLoader(saved).writePlaylist(host.app, screen + ".json");
					player.setPlaylist(saved);
					send(screen, "LOAD", screen + ".json");
					int[] arrays = new int[4];
					String[] kinds = { "files", "titles", "descriptions", "types" };
					// The four arrays are looked up by resource name, e.g. Audio28411_track_files.
					for (int i = 0; i < 4; i++)
						arrays[i] = host.app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", host.app.getPackageName());
					send(screen, "EXPAND", screen + ".json", arrays);
					// After expanding, the player's playlist must hold at least four items, though
					// only one was saved.
					assertTrue(screen, player.getPlaylist().size() >= 4);
					heard.clear();
					listen("fr.norvivan.duaalmoslim1." + screen + ".PlaylistManager.broadcast.ERROR");
					// A CANCEL sent first must make the next EXPAND end with exactly one ERROR
					// broadcast whose status is CANCELLED_EXPANDING.
					send(screen, "CANCEL", null);
					send(screen, "EXPAND", screen + ".json", arrays);
					assertEquals(screen, 1, heard.size());
					assertEquals(screen, "CANCELLED_EXPANDING", heard.get(0).getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS"));
				}
		}

	@Test
	public void cancelStopsADownload() throws Exception
		{
			listen("fr.norvivan.duaalmoslim1.FileDownloader.broadcast.CANCELLED");
			AudioCacheService cache = host.service(AudioCacheService.class.getName());
			cache.setCurrentFile("audio_cache.dat");
			String uri = AppHost.LIVE_URL;
			cache.setItemStatus(uri, CacheItem.CacheState.NONE);
			cache("DOWNLOAD", uri);
			// The cancel is sent only once the entry shows DOWNLOADING; afterwards the state must
			// be CANCELLED, and neither the file nor its ".part" file may remain.
			host.waitUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
			cache.cancelDownload(uri);
			host.waitUntil(() -> !heard.isEmpty());
			assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
			assertFalse(new File(cache.getItemPath(uri)).exists());
			assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
		}
	
	@Test
	public void playerTellsEachStepAndItsErrors()
		{
			listen(AudioService.STATE_CHANGED, AudioService.TRACK_CHANGED, AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.ERROR);
			AudioService player = host.service(AudioService.class.getName());
			// The second item names an asset the player fails to play, as the error message
			// checked below shows.
			Playlist list = new Playlist("Audio28411/playlist_254761_266178_28411", Arrays.asList(
					new AudioItem("track1.mp3", "Tone 1", "", AudioItem.Type.ASSET), new AudioItem("gone.mp3", "Gone", "", AudioItem.Type.ASSET)));
			player.setPlaylist(list);
			host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(X + "TRACK_INDEX", 0));
			host.pump();
			// Starting track 0 must broadcast in this order: the Preparing state, the track
			// change, the now-playing text "Tone 1", then the Playing state; the playlist object's
			// playerState must follow.
			assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"), heardActions());
			assertEquals("Preparing", heard.get(0).getStringExtra(X + "STATE"));
			assertEquals("Tone 1", heard.get(2).getStringExtra(X + "NOW_PLAYING_TEXT"));
			assertEquals("Playing", heard.get(3).getStringExtra(X + "STATE"));
			assertEquals(AudioService.PlaybackState.Playing, list.playerState);
			heard.clear();
			host.app.startService(new Intent(AudioService.ACTION_NEXT, null, host.app, AudioService.class));
			host.pump();
			// lastIndexOf finds the final state change after NEXT; it must be Stopped, with ERROR
			// right after it.
			int stopped = heardActions().lastIndexOf("STATE_CHANGED");
			assertEquals("Stopped", heard.get(stopped).getStringExtra(X + "STATE"));
			assertEquals("the error follows the stop, which would blank it", stopped + 1, heardActions().indexOf("ERROR"));
			assertEquals(player.getString(R.string.error_unable_to_play, "Gone"), heard.get(stopped + 1).getStringExtra(X + "ERROR_MESSAGE"));
			// After the failure the player reports -1 as its position.
			assertEquals(-1, player.getCurrentPosition());
		}

	@Test
	public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() throws Exception
		{
			// The playlist is saved to the file the Audio28468 manager loads, but it is never set
			// on the player.
			Playlist saved = new Playlist("Audio28468/playlist_254761_266178_28468", Arrays.asList(
					new AudioItem("track1.mp3", "Tone 1", "", AudioItem.Type.ASSET), new AudioItem("track2.mp3", "Tone 2", "", AudioItem.Type.ASSET)));
			new Playlist.PlaylistLoader(saved).writePlaylist(host.app, "Audio28468_playlist.json");
			AudioService player = host.service(AudioService.class.getName());
			// The play request names track 1 and the saved playlist's id, and carries a
			// PendingIntent that starts the manager's load; the player must load that playlist and
			// then play "Tone 2".
			Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
					.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", saved.id)
					.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, IdGenerator.nextId(),
							Audio28468_PlaylistManager.createLoadIntent(host.app, "Audio28468_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
			host.app.startService(play);
			host.pump();
			assertTrue(player.getPlaylist().isSameAs(saved));
			assertEquals("Tone 2", player.getCurrentItem().title);
			assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		}
	}
