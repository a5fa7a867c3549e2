/*
 * Stand-in for the push service's SDK, which can't be had here. initialize() hands the app its
 * client id as the service does: a broadcast "com.igexin.sdk.action." + the app's "appid"
 * meta-data, to the app's own package, with the int extra "action" = 10002 and the String extra
 * "clientid" (made once per install and kept in SharedPreferences). There is no server: pushes
 * (action 10001) come from whoever stands in for the service in a try.
 */
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public class MessageManager {
	static final String TAG = "MessageManager";
	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		String appId = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) appId = info.metaData.getString("appid");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no application info: " + e);
		}
		if (appId == null) {
			Log.e(TAG, "no appid meta-data, no client id");
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("igexin_sdk", Context.MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + appId);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
		Log.i(TAG, "client id " + clientId + " handed to " + context.getPackageName());
	}
}
