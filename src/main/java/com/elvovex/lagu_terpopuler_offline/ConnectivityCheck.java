/*
 * Answers whether a network is connected, using a context stored once through setContext. Every
 * check asks the ConnectivityManager again, and nothing is cached between calls.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityCheck
	{
	private static Context context;

	/**
	 * Sets the context used to reach the ConnectivityManager. Only its application context is kept.
	 */
	static void setContext(Context aContext)
		{
		// Keeping the application context means the static field does not hold on to an activity.
		// A null argument throws here.
		context=aContext.getApplicationContext();
		}

	public static boolean isConnected()
		{
		// Returns false until setContext has been called.
		if(context==null)
			return false;
		ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager==null)
			return false;
		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
		return networkInfo!=null&&networkInfo.isConnected();
		}
	}
