package com.lorvitia.ISee;

import android.content.Intent;

import com.starvedia.utility.MobileSettingsData;

import java.util.Arrays;

/**
 * The mobile stream's settings: VideoSettings' screen with requests 0x64 (get) and 0x66 (set) and
 * SetBandwidth's mobile table, full when the low three function bits of byte 6 are set, else its
 * first six rows.
 */
public class MobileSettings extends VideoSettings {
	static final int REDUCED_TABLE_SIZE = 6;

	@Override
	int getRequestType() { return 0x64; }

	@Override
	int setRequestType() { return 0x66; }

	@Override
	int titleId() { return R.string.msettings_title; }

	@Override
	String[] bitrateLabels() {
		String[] labels = getResources().getStringArray(R.array.mobile_bitrates);
		return (7 == (cd.function_bits[6] & 0x07)) ? labels : Arrays.copyOf(labels, REDUCED_TABLE_SIZE);
	}

	@Override
	void putSettingsData(Intent intent) {
		MobileSettingsData msd = new MobileSettingsData();
		msd.bitrateIndex = bitrateIndex;
		intent.putExtra("MobileSettingsData", msd);
	}
}
