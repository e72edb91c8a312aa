package com.garrofen.mukninsyaikh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it stops.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// Clients must expect get() to return null once the service has been collected.
		this.serviceReference = new WeakReference<T>(service);
	}
}
