package fr.norvivan.duaalmoslim1;

/** What the audio cache offers a client that follows its items' states. */
public interface CacheBindingTask
	{
	interface StatusListener
		{
		/**
		 * Reports the new state of the cache item known by key.
		 */
		void setItemStatus(String key, CacheItem.CacheState status);
		}
	}
