package fr.norvivan.duaalmoslim1;

/** Hears how reading a file's tags went; called on the main thread. */
public interface MetadataListener
	{
	void onMetadataReady(TrackMetadata metadata);

	/**
	 * Called when the tags could not be read; no metadata comes with it.
	 */
	void onMetadataError();
	}
