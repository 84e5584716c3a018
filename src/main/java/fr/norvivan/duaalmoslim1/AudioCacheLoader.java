/*
 * Runs on IntentService's worker thread. It reads the index file named in the intent and registers
 * the map with AudioCacheService under that name. It then reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries the file name back and
 * echoes the caller's MERGE_AND_DELETE flag, which is false when absent, leaving any merging to
 * the receiver.
 */
package fr.norvivan.duaalmoslim1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads an audio cache index file into a map, which it registers with AudioCacheService under the file's name. */
public class AudioCacheLoader extends IntentService
	{
	private static final String PREFIX = "fr.norvivan.duaalmoslim1.";
	static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

	public AudioCacheLoader()
		{
			super("AudioCacheLoader");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
			if (intent == null)
				return;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			String result = "LOADED";
			try
				{
					// putCacheMap runs only after the whole file has been read, so a failing read
					// leaves whatever the service held under that name untouched.
					AudioCacheService.putCacheMap(fileName, readIndex(this, fileName));
				}
			catch (FileNotFoundException e)
				{
					result = "FILE_NOT_FOUND";
				}
			catch (IOException | RuntimeException e)
				{
					result = "ERROR";
				}
			Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra(EXTRA_FILENAME, fileName);
			reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}

	/** The index in the app's files folder; a missing file throws FileNotFoundException. */
	static AudioCacheMap readIndex(Context context, String fileName) throws IOException
		{
			// The map has no delete listener; read() rejects a file whose first int is not the
			// index format.
			AudioCacheMap map = new AudioCacheMap(null);
			// Try-with-resources closes the file even when read() throws.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName)))))
				{
					map.read(in);
				}
			return map;
		}
	}
