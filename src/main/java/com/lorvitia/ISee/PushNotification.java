/*
 * Edits which events make the camera push an alarm. On open it sends 0x89 without admin fields and
 * ticks one box for each bit set in the reply's 4-byte mask. OK builds the mask from the boxes,
 * gets the admin account and sends 0x88 with the same push fields plus that account. When
 * accepted, the mask goes into push_trigger and the entry, which is returned with
 * set_gmail_account 0. Without a registration ID the screen only asks instead, and OK returns
 * set_gmail_account 1.
 */
package com.lorvitia.ISee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.starvedia.utility.ByteArrayList;

import java.util.Map;

/**
 * Which events make the camera push an alarm: reads its trigger mask (0x89) and sends the new one
 * (0x88) with the fields check_db sends. Without a push registration it offers the account settings.
 */
public class PushNotification extends CameraRequestActivity {
	/**
	 * The last mask the camera accepted; only its low five bits are used.
	 */
	public static char push_trigger = Character.MIN_VALUE;
	static final int TAG_TRIGGER_MASK = 0xA6;
	// motion, digital input, sound, PIR, temperature: the bits check_db tests
	static final int[] TRIGGER_EVENTS = {1, 2, 4, 8, 16};

	/**
	 * Same order as TRIGGER_EVENTS: box i stands for bit TRIGGER_EVENTS[i].
	 */
	CheckBox[] event_boxes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification);
		event_boxes = new CheckBox[] {(CheckBox) findViewById(R.id.trigger_motion), (CheckBox) findViewById(R.id.trigger_digital_input),
				(CheckBox) findViewById(R.id.trigger_sound), (CheckBox) findViewById(R.id.trigger_pir),
				(CheckBox) findViewById(R.id.trigger_temperature)};

		if (MCamView.registrationId == null) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.registered_error)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Bundle extras = new Bundle();
							extras.putInt("set_gmail_account", 1);
							finishWithCameraData(extras);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
			// Returning here skips the button setup and the 0x89 request, so nothing is sent
			// without a registration.
			return;
		}

		findViewById(R.id.settings_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mask is taken now, because withAdminAccount may show its dialog before the
				// request is built.
				final int mask = checkedMask();
				withAdminAccount(new Runnable() {
					public void run() {
						send(buildRequest(0x88, true, pushFields(mask)), new ReplyListener() {
							public void onReply(Map<Integer, byte[]> reply) {
								push_trigger = (char) mask;
								cd.push_event = mask;
								Bundle extras = new Bundle();
								extras.putInt("set_gmail_account", 0);
								finishWithCameraData(extras);
							}
						});
					}
				});
			}
		});
		findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		send(buildRequest(0x89, false, pushFields(0)), new ReplyListener() {
			public void onReply(Map<Integer, byte[]> reply) {
				byte[] mask = reply.get(TAG_TRIGGER_MASK);
				// A missing mask, or one shorter than four bytes, leaves the boxes as laid out.
				if (mask == null || mask.length < 4) return;
				int value = CamIDOnlineStatusData.integer(mask, 0);
				// Example: value 0x05 ticks boxes 0 and 2, for bits 1 and 4.
				for (int i = 0; i < TRIGGER_EVENTS.length; i++) event_boxes[i].setChecked((value & TRIGGER_EVENTS[i]) != 0);
			}
		});
	}

	int checkedMask() {
		int mask = 0;
		for (int i = 0; i < TRIGGER_EVENTS.length; i++) {
			if (event_boxes[i].isChecked()) mask |= TRIGGER_EVENTS[i];
		}
		return mask;
	}

	/** The push fields of check_db's requests, the trigger mask last. */
	Runnable pushFields(final int mask) {
		return new Runnable() {
			public void run() {
				ByteArrayList.add(0xd3, MCamView.app_key);
				// The entry's own registration ID is used when it has one; otherwise the app's is
				// sent.
				ByteArrayList.add(0xd4, (cd.registerId == null) ? MCamView.registrationId : cd.registerId);
				ByteArrayList.add(0xd5, MCamView.master_secret);
				ByteArrayList.add(0xd2, MCamView.deviceId);
				ByteArrayList.add(TAG_TRIGGER_MASK, mask);
			}
		};
	}
}
