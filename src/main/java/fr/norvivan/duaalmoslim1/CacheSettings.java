package fr.norvivan.duaalmoslim1;

/** Whether the audio cache may store files, and whether queued items download by themselves. */
public final class CacheSettings
	{
	private CacheSettings()
		{
		}

	/** Caching needs a folder to keep the files in. */
	public static boolean isCachingEnabled()
		{
			return AudioCacheMap.directory != null;
		}

	/**
	 * Queued items download by themselves exactly when caching is on; there is no separate switch.
	 */
	public static boolean isAutoDownloadEnabled()
		{
			return isCachingEnabled();
		}
	}
