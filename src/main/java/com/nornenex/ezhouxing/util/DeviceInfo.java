/*
 * Static helpers that read device state through the Context: an id for the device and whether a
 * network is connected.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceInfo {

	/**
	 * The device's ANDROID_ID. Without one, an id made once and kept in the app's preferences, so
	 * the value stays the same from run to run (it prefixes the DataStore keys).
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
			id = prefs.getString("device_id", null);
			if (id == null) {
				// A random UUID without dashes, 32 hex characters; commit writes synchronously, so
				// the next call finds the stored id.
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * 网络是否可用
	 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, as does a network that is not
		// connected.
		return info != null && info.isConnected();
	}
}
