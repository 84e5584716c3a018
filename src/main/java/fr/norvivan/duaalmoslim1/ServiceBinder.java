package fr.norvivan.duaalmoslim1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference is weak, so it can be empty. */
public class ServiceBinder<T> extends Binder
	{
	/**
	 * get() returns null once the service has been collected; check it on every use.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
		{
			serviceReference = new WeakReference<T>(service);
		}
	}
