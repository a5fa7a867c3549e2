package com.starvedia.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/** Has the media scanner scan a new file, so that the gallery shows it. */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
