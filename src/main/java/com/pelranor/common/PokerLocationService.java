/*
 * Sends the device position to native code as "GPSLocation=latitude,longitude" through
 * AndroidApi.nativeSendUserData. GetInstance keeps one shared listener and refreshes its
 * LocationManager from the given context on every call. GetGPSLocation then reports a cached fix
 * at once, or waits for a single network update that arrives on the main looper and goes through
 * onLocationChanged.
 */
package com.pelranor.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

// 取手机位置并传给游戏: "GPSLocation=纬度,经度"
public class PokerLocationService implements LocationListener {

	private static PokerLocationService m_instance = null;

	private LocationManager m_locationManager = null;

	public static PokerLocationService GetInstance(Context context) {
		if (m_instance == null) {
			m_instance = new PokerLocationService();
		}
		m_instance.m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return m_instance;
	}

	// 先取GPS的最后位置, 没有就取网络的, 都没有就请求一次定位
	public void GetGPSLocation() {
		// Location permission must already be granted, or the manager throws SecurityException.
		Location location = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			onLocationChanged(location);
		} else {
			m_locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		AndroidApi.nativeSendUserData("GPSLocation=" + location.getLatitude() + "," + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
