/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from PREFIX-keyed extras, writes the track's bytes into the public
 * folder for that type, registers the file with the media store and sets it as the default sound
 * for that type. On Q and later the media store creates the file from DISPLAY_NAME and
 * RELATIVE_PATH, and the bytes go through its output stream. On older versions the service writes
 * the file itself and then inserts a row with its path. copy chooses where the bytes come from,
 * and report broadcasts the outcome and shows a toast on the main thread.
 */
package fr.norvivan.duaalmoslim1;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it in the
 * media store and makes it the default sound of that kind; tells the user how it went.
 */
public class SetRingtoneService extends IntentService
	{
	/**
	 * Extras and result actions share this prefix, so callers build their keys with it; for
	 * example, the result action is PREFIX + "RINGTONE_SET" or PREFIX + "ERROR".
	 */
	private static final String PREFIX = "fr.norvivan.duaalmoslim1.SetRingtoneService.";

	public SetRingtoneService()
		{
			super("SetRingtoneService");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
			if (intent == null)
				return;
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// A missing type defaults to ringtone, and any type other than alarm or notification
			// also gets the ringtone label and folder.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
					: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
			// A request without a track ends here with no broadcast or toast.
			if (item == null)
				return;
			try
				{
					String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
					int dot = item.uri.lastIndexOf('.');
					// Characters other than letters, digits, space, dot, underscore and dash
					// become underscores. The extension is taken from the uri only when its last
					// dot comes after its last slash. For example, title "A/b?" with uri "x/y.ogg"
					// gives "A_b_.ogg", while uri "a.b/track" gives ".mp3".
					String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + (dot > item.uri.lastIndexOf('/') ? item.uri.substring(dot) : ".mp3");
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.TITLE, item.title);
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
					// Each sound flag is true only for its matching type, and IS_MUSIC is false.
					values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
					values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
					values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
					values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
					Uri uri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							// Scoped storage: the media store makes the file in the folder of its kind.
							values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
							values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
							uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
							if (uri == null)
								throw new IOException("The media store refused " + name);
							// The stream is closed when this block ends, so the bytes are written
							// before the default is set.
							try (OutputStream out = getContentResolver().openOutputStream(uri))
								{
									copy(item, folder, out);
								}
						}
					else
						{
							File dir = Environment.getExternalStoragePublicDirectory(directory);
							// An existing folder is reused; a failed mkdirs becomes an IOException
							// and so ends in the error report.
							if (!dir.isDirectory() && !dir.mkdirs())
								throw new IOException("Unable to make " + dir);
							File file = new File(dir, name);
							try (OutputStream out = new FileOutputStream(file))
								{
									copy(item, folder, out);
								}
							// On these versions the row records the file's path and is inserted
							// only after the file has been written.
							values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
							uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
							if (uri == null)
								throw new IOException("The media store refused " + file);
						}
					// Reached only after a successful write and insert, so uri is not null here.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					report("RINGTONE_SET", getString(R.string.ringtone_set, item.title, kind));
				}
			catch (IOException | RuntimeException e)
				{
					// Any IO or runtime failure, including network and media store errors, ends in
					// the ERROR broadcast and the failure toast.
					report("ERROR", getString(R.string.unable_to_set_ringtone, item.title, kind));
				}
		}

	/** Copies the track's bytes, from the assets, the audio cache, a file or the network. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException
		{
			// Same cache name as the playlist rows use, so a cached track is read from its local
			// copy.
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			// Sources are tried in this order. A bundled asset comes first, at folder + "/" + uri,
			// or at uri alone when folder is null or empty. A cached copy comes next, then the
			// network for remote items, and otherwise uri is used as a local file path.
			try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getPath(item.uri))
					: item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri))
				{
					byte[] buffer = new byte[16384];
					// Copies in 16 KB chunks until read reports no more bytes.
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
				}
		}

	private void report(String result, final String message)
		{
			// Only the result travels in the broadcast, as its action; the message text goes to
			// the toast.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
			// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable()
				{
				@Override
				public void run()
					{
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				});
		}
	}
