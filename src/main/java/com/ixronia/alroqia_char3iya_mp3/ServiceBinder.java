/*
 * A generic binder that gives a bound client the service object it was built with, holding that
 * object only weakly.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients get the service itself through
 * serviceReference; the reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// get() returns null once the service has been garbage collected, so clients must check it
		// before use.
		serviceReference = new WeakReference<T>(service);
	}
}
