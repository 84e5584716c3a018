/*
 * Reads a bundled track's tags off the UI thread and hands them to a listener. doInBackground
 * points MediaMetadataRetriever at the asset's byte range and reuses FileMetadataTask's tag
 * reading. Any exception turns into null, which onPostExecute reports as an error.
 */
package fr.norvivan.duaalmoslim1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata>
	{
	private final MetadataListener listener;

	public AssetMetadataTask(MetadataListener listener)
		{
			this.listener = listener;
		}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Only the first descriptor passed is read, and try-with-resources closes it on
			// success and on failure alike.
			try (AssetFileDescriptor afd = files[0])
				{
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					return FileMetadataTask.tagsOf(retriever);
				}
			catch (IOException | RuntimeException e)
				{
					return null;
				}
			finally
				{
					FileMetadataTask.release(retriever);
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
	}
