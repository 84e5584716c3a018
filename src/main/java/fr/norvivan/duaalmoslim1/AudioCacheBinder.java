package fr.norvivan.duaalmoslim1;

/** The binder AudioCacheService hands its clients. */
public class AudioCacheBinder<T> extends ServiceBinder<T>
	{
	/**
	 * Only passes the service on to ServiceBinder and adds nothing of its own.
	 */
	public AudioCacheBinder(T service)
		{
			super(service);
		}
	}
