/*
 * Draws the Wi-Fi setup payload as a 400 by 400 QR bitmap, one pixel per matrix cell, black where
 * a cell is set and white elsewhere. Next opens IdPasswordSettings for a result. An OK result is
 * passed back unchanged as this activity's own result and the screen finishes; any other result
 * leaves it open.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the Wi-Fi setup payload ("SSID_wifi") as a QR code for the camera's lens; next adds the
 * camera that has joined (IdPasswordSettings) and hands its result back to the caller.
 */
public class WifiEasyEasySetup3 extends Activity {
	static final String _TAG = "WifiEasyEasySetup3";
	static final int QR_SIZE = 400;
	static final int ADD_CAMERA = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_easy_setup_3);
		ControlProcess.getInstance().addActivity(this);
		MCamView.skip_check_network = true;

		String payload = getIntent().getExtras().getString("SSID_wifi");
		try {
			BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				// The pixels are stored row by row and matrix.get takes x before y, so cell x=2,
				// y=1 lands at index 1*400+2 = 402.
				for (int x = 0; x < QR_SIZE; x++) pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
			Bitmap qr = Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.qr_code)).setImageBitmap(qr);
		} catch (WriterException e) {
			// An encoding failure is only logged: no image is set, and the next button still
			// works.
			Log.e(_TAG, "QR code: " + e);
		}

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(WifiEasyEasySetup3.this, IdPasswordSettings.class), ADD_CAMERA);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed add keeps this screen open with its QR code still shown.
		if (ADD_CAMERA == requestCode && RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
