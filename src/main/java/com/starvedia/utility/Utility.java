package com.starvedia.utility;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

public class Utility {
	/** The byte read as 0..255. */
	public static int toUnsigned(byte b) {
		return b & 0xff;
	}

	/** Whether external storage is mounted for writing (snapshots go there). */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The Wi-Fi network's bare name (getSSID() quotes it); null when not connected to one. */
	public static String ssid(WifiInfo info) {
		String ssid = info.getSSID();
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return null;
		return (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ? ssid.substring(1, ssid.length() - 1) : ssid;
	}
}
