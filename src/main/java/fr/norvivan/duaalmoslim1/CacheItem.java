package fr.norvivan.duaalmoslim1;

/** One entry of the audio cache index: its state, its file and whether that file is held. */
public class CacheItem
	{
	public enum CacheState
		{
			NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
		}

	public CacheState state = CacheState.NONE;
	/** The cached file's path, "" while there is none. */
	public String fileName = "";
	/** The item's file is held in the app's internal storage. */
	public boolean inInternalStorage;
	/** Where playback of the item stopped, in milliseconds. */
	public int progress;

	/**
	 * A new item each call, in state NONE with no file, so callers may change it freely.
	 */
	public static CacheItem empty()
		{
			return new CacheItem();
		}

	/**
	 * A field-by-field copy; changing it leaves this item as it was.
	 */
	CacheItem copy()
		{
			CacheItem item = new CacheItem();
			item.state = state;
			item.fileName = fileName;
			item.inInternalStorage = inInternalStorage;
			item.progress = progress;
			return item;
		}
	}
