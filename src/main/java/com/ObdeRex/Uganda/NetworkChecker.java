/*
 * Keeps one static Context and asks its ConnectivityManager for the active network on each call;
 * setContext must run before isAvailable.
 */
package com.ObdeRex.Uganda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is available, through the ConnectivityManager of the context set by
 * AudioCacheService.
 **/
final class NetworkChecker
{
	private static Context context;

	static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Null network info, meaning no active network, counts as unavailable.
		return info != null && info.isConnected();
	}
}
