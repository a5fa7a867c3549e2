package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.starvedia.GSSc.NativeGSSc;

/** The launcher: starts the hub thread and opens MCamView. */
public class SplashScreen extends Activity {
	static final String _TAG = "mCamView-SplashScreen";
	public static volatile boolean NativeGSSc_is_running = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!NativeGSSc_is_running) {
			// set before the thread starts, so MCamView, opened next, starts no second hub
			NativeGSSc_is_running = true;
			new Thread() {
				public void run() {
					Log.i(_TAG, "starting NativeGSSc.entryPoint() by SplashScreen");
					NativeGSSc.entryPoint();
					NativeGSSc_is_running = false;
					Log.e(_TAG, "NativeGSSc.entryPoint() finished!");
				}
			}.start();
		}
		startActivity(new Intent(this, MCamView.class));
		finish();
	}
}
