/*
 * Reports whether the active network is connected, shows a long toast when it is not, and records
 * each result in MCamView.last_network_check_success.
 */
package com.starvedia.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lorvitia.ISee.MCamView;
import com.lorvitia.ISee.R;

/** Checks for a connected network; without one it tells the user. */
public class CheckNetwork {
	private final Context context;

	public CheckNetwork(Context context) {
		this.context = context;
	}

	public boolean IsAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as unavailable.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		boolean available = (info != null) && info.isConnected();
		if (!available) {
			Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_LONG).show();
		}
		MCamView.last_network_check_success = available;
		return available;
	}
}
