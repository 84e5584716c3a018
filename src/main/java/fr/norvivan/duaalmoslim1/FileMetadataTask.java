/*
 * Reads the title, artist, album and year tags from the first uri passed to execute on a worker
 * thread, then hands the result, or the failure, to the listener on the main thread. The retriever
 * is released whether reading succeeds or fails.
 */
package fr.norvivan.duaalmoslim1;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by a file path or a URL. */
public class FileMetadataTask extends MetadataTask<String, TrackMetadata>
	{
	private final MetadataListener listener;

	public FileMetadataTask(MetadataListener listener)
		{
			this.listener = listener;
		}

	@Override
	protected TrackMetadata doInBackground(String... uris)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
				{
					String uri = uris[0];
					if (uri.startsWith("http://") || uri.startsWith("https://"))
						retriever.setDataSource(uri, new HashMap<String, String>());
					else
						retriever.setDataSource(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
					return tagsOf(retriever);
				}
			catch (RuntimeException e)
				{
					// Any retriever failure, or a call with no uri, becomes null, which
					// onPostExecute reports as onMetadataError.
					return null;
				}
			finally
				{
					release(retriever);
				}
		}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
		{
			if (metadata != null)
				listener.onMetadataReady(metadata);
			else
				listener.onMetadataError();
		}

	static TrackMetadata tagsOf(MediaMetadataRetriever retriever)
		{
			String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// The album artist is used only when the artist tag is absent or blank.
			if (artist.isEmpty())
				artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
			// With no year tag, a date tag of at least four characters gives its first four as the
			// year.
			if (year.isEmpty() && date.length() >= 4)
				year = date.substring(0, 4);
			// The fifth field is always empty here.
			return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year, "");
		}

	private static String tag(MediaMetadataRetriever retriever, int key)
		{
			String value = retriever.extractMetadata(key);
			// A missing tag becomes "", so callers can test isEmpty without null checks.
			return value != null ? value.trim() : "";
		}

	static void release(MediaMetadataRetriever retriever)
		{
			try
				{
					// Failures of release itself are swallowed so they cannot replace the task's
					// result.
					retriever.release();
				}
			catch (IOException | RuntimeException e)
				{
					// nothing more to free
				}
		}
	}
