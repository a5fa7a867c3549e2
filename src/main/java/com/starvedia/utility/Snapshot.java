package com.starvedia.utility;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Turns a raw RGB565 frame file into a scaled PNG or JPEG file. */
public class Snapshot {
	static final String _TAG = "mCamView-Snapshot";

	/** @return 0 on success, -1 when the frame cannot be read (or its size is not known yet) or the image cannot be written */
	public static int RGB565ToImage(String srcPath, int srcWidth, int srcHeight, int size, String dstPath,
			int dstWidth, int dstHeight, Bitmap.CompressFormat format, int quality) {
		byte[] frame = new byte[srcWidth * srcHeight * 2];
		try (FileInputStream in = new FileInputStream(srcPath)) {
			int read = 0, n;
			while (read < Math.min(size, frame.length) && (n = in.read(frame, read, Math.min(size, frame.length) - read)) > 0)
				read += n;
			Bitmap src = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.RGB_565);
			src.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
			Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
			try (FileOutputStream out = new FileOutputStream(dstPath)) {
				dst.compress(format, quality, out);
			}
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			Log.e(_TAG, "RGB565ToImage: " + e);
			return -1;
		}
	}
}
