/*
 * Reports whether the mobile or the Wi-Fi network is connected, each time asking
 * ConnectivityManager for the NetworkInfo of that single network type.
 */
package com.galmemex.jci.dalseojc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionInfo {
	/**
	 * Returns true only when mobile network info exists and reports a connection.
	 */
	static boolean is3G(Context context) {
        ConnectivityManager connectivityManager
          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio has no network info for this type.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

	/**
	 * Returns the connected state of the Wi-Fi network info.
	 */
	static boolean isWiFi(Context context) {
        ConnectivityManager connectivityManager
          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }
}
