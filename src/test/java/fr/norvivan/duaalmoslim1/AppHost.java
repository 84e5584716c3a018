package fr.norvivan.duaalmoslim1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fr.norvivan.duaalmoslim1.stub.MediaServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, and no more: the stand-in server, the
 * launcher intent, creating the services the app starts or binds and handing them their intents
 * and binders, and giving the media shadows what a device would find in the files.
 */
final class AppHost
	{
	static final String[] SCREENS = { "Audio28411", "Audio28465", "Audio28467", "Audio28468", "Audio28469", "Audio28471" };
	/**
	 * Duration the player shadow reports for every source except LIVE_URL, which reports 3600000
	 * ms, one hour.
	 */
	static final int TRACK_MILLIS = 2000;
	static final String LIVE_URL = "http://127.0.0.1:" + MediaServer.DEFAULT_PORT + "/live";
	/**
	 * Static so it outlives hosts: a second AppHost in the same test run reuses the running
	 * server.
	 */
	private static MediaServer server;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final java.util.List<Intent> bindOnly = new java.util.ArrayList<Intent>();
	/**
	 * Incremented for each delivered start, so each startCommand gets a new id.
	 */
	private int startId;

	AppHost()
		{
			startServer();
			freshProcess();
			// Assets open as file descriptors, and this transform keys each one by its offset.
			// registerTags and the player shadow therefore tell bundled tracks apart by where they
			// sit.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
			// Durations are looked up by DataSource, so the live url gets an hour and every other
			// track TRACK_MILLIS.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
					source.equals(DataSource.toDataSource(LIVE_URL)) ? 3600000 : TRACK_MILLIS, 0));
			// The START and cache service intents are bind-only, so deliver skips them.
			// ACTION_PLAY gets a binder too but is still delivered as a start command.
			bindOnly.add(bindable(new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, app, AudioService.class)));
			bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
			bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
		}

	/**
	 * synchronized together with the null check lets every host call this while only the first
	 * call starts the server; an IOException becomes an unchecked failure for the test.
	 */
	static synchronized void startServer()
		{
			if (server == null)
				try
					{
						server = MediaServer.start();
					}
				catch (IOException e)
					{
						throw new IllegalStateException("The stand-in server did not start", e);
					}
		}

	/** A new process starts without the singletons an earlier run left: the local broadcast hub and the cache registry. */
	private static void freshProcess()
		{
			// Reflection sets LocalBroadcastManager's mInstance and AudioCacheService's cacheMaps
			// to null, so the next getInstance or getCacheMap builds fresh ones, as in a new
			// process. Renaming either field makes this throw.
			try
				{
					java.lang.reflect.Field hub = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
					hub.setAccessible(true);
					hub.set(null, null);
					java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
					maps.setAccessible(true);
					maps.set(null, null);
				}
			catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
		}

	static synchronized void stopServer()
		{
			if (server != null)
				server.stop();
			// Cleared even when it is already null, so the next startServer starts a fresh server.
			server = null;
		}

	private Intent bindable(Intent intent)
		{
			Service service = service(intent.getComponent().getClassName());
			// onBind runs once here, and its binder is returned for every later bindService with
			// an equal intent.
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
			return intent;
		}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className)
		{
			try
				{
					Class<? extends Service> cls = (Class<? extends Service>)Class.forName(className);
					// computeIfAbsent creates and runs onCreate once per class; later calls return
					// the same service.
					return (T)services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).get();
				}
			catch (ClassNotFoundException e)
				{
					throw new IllegalArgumentException(className, e);
				}
		}

	/** Starts a screen as the launcher does, and lets it settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen)
		{
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
			registerTags(screen.getSimpleName());
			ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
			pump();
			return controller;
		}

	/** Hands every started service its intent and runs the work it queues, until nothing is left. */
	void pump()
		{
			Looper main = Looper.getMainLooper();
			// Capped at 1000 rounds so that work which keeps rescheduling itself can't hang the
			// test; the method then just returns.
			for (int round = 0; round < 1000; round++)
				{
					shadowOf(main).idle();
					Intent next = shadowApp.getNextStartedService();
					// After a start, the loop begins again, since the service may have posted more
					// main-thread work or further starts.
					if (next != null)
						{
							deliver(next);
							continue;
						}
					boolean busy = false;
					// Loopers other than the main one are drained here; the loop ends only when
					// none of them had work.
					for (Looper looper : ShadowLooper.getAllLoopers())
						if (looper != main && !shadowOf(looper).isIdle())
							{
								shadowOf(looper).idle();
								busy = true;
							}
					if (!busy)
						return;
				}
		}

	private void deliver(Intent intent)
		{
			// Robolectric lists bound intents with the started ones; a bind alone starts nothing.
			for (Intent bound : bindOnly)
				if (bound.filterEquals(intent))
					return;
			// Created on demand, so a service started without being bound still gets an instance.
			String className = intent.getComponent().getClassName();
			service(className);
			@SuppressWarnings("unchecked")
			ServiceController<Service> controller = (ServiceController<Service>)services.get(classOf(className));
			// Mirrors onStartCommand with flags 0 and a rising start id.
			controller.withIntent(intent).startCommand(0, ++startId);
		}

	private static Class<?> classOf(String className)
		{
			try
				{
					return Class.forName(className);
				}
			catch (ClassNotFoundException e)
				{
					throw new IllegalArgumentException(className, e);
				}
		}

	/** Pumps until the condition holds: work on the app's own threads (downloads, tasks) takes real time. */
	void waitUntil(BooleanSupplier condition)
		{
			// The limit is 15 s of wall-clock time, and the 10 ms sleep gives the app's own
			// threads real time between pumps.
			long end = System.currentTimeMillis() + 15000;
			while (!condition.getAsBoolean())
				{
					if (System.currentTimeMillis() > end)
						throw new AssertionError("Timed out");
					pump();
					try
						{
							Thread.sleep(10);
						}
					catch (InterruptedException e)
						{
							// Keeps the interrupt flag set and goes on polling until the condition
							// holds or time runs out.
							Thread.currentThread().interrupt();
						}
				}
		}

	/** Plays the main looper's clock forward, as the player's time passes. */
	void advance(long millis)
		{
			// idleFor runs the main-thread tasks that fall due within the span, then pump delivers
			// any starts those tasks queued.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
			pump();
		}

	/** The ID3v1 tags of the screen's bundled tracks, as the retriever would read them. */
	private void registerTags(String screen)
		{
			try
				{
					// The asset folder is named after the screen class's simple name, and every
					// file in it is registered.
					for (String name : app.getAssets().list(screen))
						{
							String path = screen + "/" + name;
							byte[] tag = new byte[128];
							try (InputStream in = app.getAssets().open(path); AssetFileDescriptor afd = app.getAssets().openFd(path))
								{
									byte[] bytes = in.readAllBytes();
									// The ID3v1 tag is the last 128 bytes of the file; a file
									// shorter than 128 bytes throws here and fails the launch.
									System.arraycopy(bytes, bytes.length - 128, tag, 0, 128);
									DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
									// Title sits at offset 3, artist at 33 and album at 63, each
									// 30 bytes long, and year at 93 with 4 bytes; a file without
									// the TAG marker gets no metadata.
									if (new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG"))
										{
											ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, field(tag, 3, 30));
											ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(tag, 33, 30));
											ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(tag, 63, 30));
											ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, field(tag, 93, 4));
										}
								}
						}
				}
			catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
		}

	private static String field(byte[] tag, int start, int length)
		{
			// Strips NUL padding and surrounding spaces, so an all-NUL field becomes "".
			return new String(tag, start, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
		}
	}
