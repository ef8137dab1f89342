/*
 * Carries the service object itself, so a client bound in the same process calls its methods
 * directly, as CacheTestSupport does.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.os.Binder;

/**
 * Binder returned by a local service; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder
	{
	private final T service;

	public ServiceBinder(T service)
		{
		this.service=service;
		}

	public T getService()
		{
		return service;
		}
	}
