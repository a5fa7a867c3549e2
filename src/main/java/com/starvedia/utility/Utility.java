package com.starvedia.utility;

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
}
