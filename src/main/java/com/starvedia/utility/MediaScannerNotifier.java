package com.starvedia.utility;

import android.content.Context;
import android.media.MediaScannerConnection;

/** Has the media scanner scan a new file, so that the gallery shows it. */
public class MediaScannerNotifier {
	public MediaScannerNotifier(Context context, String path, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, null);
	}
}
