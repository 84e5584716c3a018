/*
 * Handles only the SET_DOWNLOADED action, marking one key as downloaded with its file path in the
 * named index file. It uses the map AudioCacheService holds for that name, or else reads the file,
 * or else starts an empty map when no file exists. The updated map is written back, and the reply
 * broadcast copies every extra of the request.
 */
package fr.norvivan.duaalmoslim1;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a download finished for another index file than the current one in that file. */
public class AudioCacheUpdater extends AudioCacheSaver
	{
	private static final String PREFIX = "fr.norvivan.duaalmoslim1.";

	public AudioCacheUpdater()
		{
			super("AudioCacheUpdater");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
			if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
				return;
			String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(PREFIX + "extra.KEY");
			String result = "SAVED";
			try
				{
					AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
					if (map == null)
						{
							try
								{
									map = AudioCacheLoader.readIndex(this, fileName);
								}
							catch (FileNotFoundException e)
								{
									map = new AudioCacheMap(null);
								}
						}
					// The path is set first, so the status listeners that setFlag and setStatus
					// notify on a live map already see the file.
					map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
					map.setFlag(key, true);
					map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					writeIndex(this, fileName, map);
				}
			catch (IOException | RuntimeException e)
				{
					result = "ERROR";
				}
			Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
