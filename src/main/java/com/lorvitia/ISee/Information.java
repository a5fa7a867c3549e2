/*
 * Shows the app's version name and MCamView's push status on one screen. The version is looked up
 * once and cached in a static for later openings. The back key first asks the hosting MCamView to
 * free its resources, then runs the default handling.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Information extends Activity {

	static final String _TAG = "mCamView-Information";
	/**
	 * Static cache; it stays null, and the lookup is retried on the next onCreate, whenever
	 * getSoftwareVersion returns null.
	 */
	static String versionNumber = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);

		ControlProcess.getInstance().addActivity(this);
		MCamView.skip_check_network = true;
		if (null == versionNumber) {
			versionNumber = getSoftwareVersion();
		}
		TextView tv = (TextView) findViewById(R.id.version_number);
		// A null status is shown as an empty second line.
		String push_status = MCamView.device_push_status == null ? "" : MCamView.device_push_status;
		tv.setText(versionNumber + "\n" + push_status);
	}

	@Override
    public void onBackPressed() {
        // the parent MCamView hosts this activity; let it release its resources first
        Log.e(_TAG, "Information-onBackPressed, get BACK key!!!");
        ((MCamView)getParent()).FreeResource();

        super.onBackPressed();
    }

	@Override
	protected void onPause() {
		Log.e(_TAG, "onPause");
		super.onPause();
	}

	/**
	 * Reads versionName from the PackageManager entry for this package and returns null if the
	 * package is not found.
	 */
	private String getSoftwareVersion() {
		String versionName = null;

		try {

			String pkName = this.getPackageName();

			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					pkName, 0);

			// Version Name
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(_TAG, "Package name not found", e);
		}

		return versionName;
	}
}
