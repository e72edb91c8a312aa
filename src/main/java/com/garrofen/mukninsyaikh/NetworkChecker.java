/*
 * Answers connectivity questions from the running application's ConnectivityManager. Each call
 * reads the active network afresh, and a missing manager or network counts as not connected.
 */
package com.garrofen.mukninsyaikh;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network.
 */
final class NetworkChecker
{
	private NetworkChecker()
	{
	}

	private static ConnectivityManager manager()
	{
		return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = manager();
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	static boolean isAvailable()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Downloads are allowed on Wi-Fi and on any network that is not metered.
	 */
	static boolean isDownloadAllowed()
	{
		// For example, a connected mobile network that is not metered allows downloads, while a
		// metered one does not.
		return isWifiConnected() || isAvailable() && ! manager().isActiveNetworkMetered();
	}
}
