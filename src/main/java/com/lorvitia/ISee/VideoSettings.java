/*
 * Shows and changes one camera setting, the bitrate index, which every path below reads or writes
 * through bitrateIndex. On create it sends the get request under the admin account and shows the
 * label that the reply's index picks. Tapping the bitrate row opens SetBandwidth with the current
 * index, and an OK result replaces the index. OK sends the set request carrying the index and
 * finishes once the camera replies, while cancel finishes without sending anything.
 */
package com.lorvitia.ISee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.starvedia.utility.ByteArrayList;
import com.starvedia.utility.VideoSettingsData;

import java.util.Map;

/**
 * The camera's video settings: reads its bitrate, lets SetBandwidth pick another and sends it.
 * Requests 0x60 (get) and 0x62 (set); the bitrate index travels under tag 0xC9.
 */
public class VideoSettings extends CameraRequestActivity {
	static final int TAG_BITRATE_INDEX = 0xC9;
	static final int REQUEST_BANDWIDTH = 0;

	/**
	 * Stays -1 until the camera's reply or SetBandwidth supplies an index; showBitrate shows an
	 * empty label for -1.
	 */
	int bitrateIndex = -1;
	TextView bitrate_tv;

	int getRequestType() { return 0x60; }

	int setRequestType() { return 0x62; }

	int titleId() { return R.string.vsettings_title; }

	String[] bitrateLabels() { return getResources().getStringArray(R.array.video_bitrates); }

	/** The extra SetBandwidth reads, under its key. */
	void putSettingsData(Intent intent) {
		VideoSettingsData vsd = new VideoSettingsData();
		vsd.bitrateIndex = bitrateIndex;
		intent.putExtra("VideoSettingsData", vsd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_settings);
		((TextView) findViewById(R.id.settings_title)).setText(titleId());
		((TextView) findViewById(R.id.settings_camname)).setText(cd.name + " / " + cd.camId);
		bitrate_tv = (TextView) findViewById(R.id.bitrate_value);

		findViewById(R.id.bitrate_row).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoSettings.this, SetBandwidth.class);
				putSettingsData(intent);
				intent.putExtra("CameraData", cd);
				startActivityForResult(intent, REQUEST_BANDWIDTH);
			}
		});
		findViewById(R.id.settings_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The set request's body is the one tag/length/value entry the Runnable appends to
				// the shared list: with index 3 that is C9 01 03.
				send(buildRequest(setRequestType(), true, new Runnable() {
					public void run() {
						ByteArrayList.list.add((byte) TAG_BITRATE_INDEX);
						ByteArrayList.list.add((byte) 1);
						ByteArrayList.list.add((byte) bitrateIndex);
					}
				}), new ReplyListener() {
					public void onReply(Map<Integer, byte[]> reply) {
						finishWithCameraData(null);
					}
				});
			}
		});
		findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		withAdminAccount(new Runnable() {
			public void run() {
				send(buildRequest(getRequestType(), true, null), new ReplyListener() {
					public void onReply(Map<Integer, byte[]> reply) {
						byte[] index = reply.get(TAG_BITRATE_INDEX);
						// index[0] is a signed byte, so a reported value above 127 arrives
						// negative and showBitrate then shows an empty label. Without the tag the
						// previous index stays.
						if (index != null) bitrateIndex = index[0];
						showBitrate();
					}
				});
			}
		});
	}

	void showBitrate() {
		String[] labels = bitrateLabels();
		// Any index outside the label array, -1 included, shows an empty string instead of
		// throwing.
		bitrate_tv.setText((bitrateIndex >= 0 && bitrateIndex < labels.length) ? labels[bitrateIndex] : "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data, coming back from the bandwidth request, counts; a cancelled
		// pick keeps the current index.
		if (REQUEST_BANDWIDTH == requestCode && RESULT_OK == resultCode && data != null) {
			int index = data.getIntExtra("BandwidthIndex", -1);
			// A result without BandwidthIndex yields the default -1 and is ignored.
			if (index >= 0) {
				bitrateIndex = index;
				showBitrate();
			}
		}
	}
}
