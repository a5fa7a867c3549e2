/*
 * Keeps the last screen state in the static wasScreenOn, which starts true. Any broadcast action
 * other than screen off or on leaves it unchanged.
 */
package com.starvedia.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Follows the screen turning off and on (MCamView registers it). */
public class ScreenReceiver extends BroadcastReceiver {
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			wasScreenOn = true;
		}
	}
}
