/*
 * Lets a client in the same process reach the service object, typed by T, through the Binder that
 * onBind returns.
 */
package com.ObdeRex.Uganda;

import android.os.Binder;

/**
 * The Binder a bound client gets; it hands out the service itself.
 **/
public class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
