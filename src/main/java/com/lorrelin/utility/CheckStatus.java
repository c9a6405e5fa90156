/*
 * Answers two device status questions from system services: whether an active Wi-Fi or mobile data
 * connection exists, and whether the GPS location provider is turned on.
 */
package com.lorrelin.utility;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class CheckStatus {
	/**
	 * Fetched from the first Context passed in and reused on later calls.
	 */
	private static ConnectivityManager connMgr;
	private static LocationManager locationManager;
	public static boolean isMobileNetworkAvailable(Context con){
		boolean status = false;
		if(connMgr == null){
			connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Any other active connection type, such as Ethernet or Bluetooth, counts as no network.
		if (networkInfo != null &&
				(networkInfo.getType() == ConnectivityManager.TYPE_WIFI 
				|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			status = true;
			Log.d("ConnectivityStatus", "Have Network Connection");;
		} else{
			status = false;
			Log.d("ConnectivityStatus", "Don't Have Network Connection");
		}
			
		return status;		
	}

	public static boolean isMobileGPSAvailable(Context con){
		// The location manager is looked up again on every call.
		locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
		
}
