/*
 * Saves the cache map that AudioCacheService holds under the intent's file name to that file, then
 * broadcasts SAVED or ERROR with the name. onStartCommand puts the service in the foreground
 * before the work is queued. onDestroy removes the notification once the queue is done.
 * AudioCacheUpdater extends this class and calls writeIndex for maps it loads itself.
 */
package fr.norvivan.duaalmoslim1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the map AudioCacheService registered under a file name to that index file, in the foreground. */
public class AudioCacheSaver extends IntentService
	{
	private static final String PREFIX = "fr.norvivan.duaalmoslim1.";

	public AudioCacheSaver()
		{
			this("AudioCacheSaver");
		}

	/**
	 * Lets a subclass give its worker thread its own name.
	 */
	protected AudioCacheSaver(String name)
		{
			super(name);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
			startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false).build());
			return super.onStartCommand(intent, flags, startId);
		}

	@Override
	public void onDestroy()
		{
			stopForeground(true);
			super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
			if (intent == null)
				return;
			String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// ERROR is the default, so a name with no registered map is reported as an error and
			// the file is left alone.
			String result = "ERROR";
			try
				{
					if (map != null)
						{
							writeIndex(this, fileName, map);
							result = "SAVED";
						}
				}
			catch (IOException e)
				{
					result = "ERROR";
				}
			Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}

	/** Replaces the index file whole, so a reader never sees half of it. */
	static void writeIndex(Context context, String fileName, AudioCacheMap map) throws IOException
		{
			AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
			FileOutputStream out = file.startWrite();
			try
				{
					DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
					map.write(data);
					data.flush();
					// finishWrite commits the new file only after the buffer is flushed. failWrite
					// drops the partial file and keeps the old one, and the rethrow lets the
					// caller report ERROR.
					file.finishWrite(out);
				}
			catch (IOException e)
				{
					file.failWrite(out);
					throw e;
				}
		}
	}
