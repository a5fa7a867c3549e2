/*
 * Opens camera settings screens from CameraList's context menu and checks them against cameras the
 * tests add. Item 3 opens MobileSettings or NormalSettings depending on streamingType, item 5
 * opens VideoSettings, and item 6 opens OtherSettings for the admin password. SetBandwidth picks
 * the bitrate, and the admin login must refuse an empty or a wrong account. open and pickAndSend
 * go through list, so each test sets it to the started app's camera list tab first.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.starvedia.utility.MobileSettingsData;

import org.junit.Test;

public class SettingsTest extends AppTest {
	CameraList list;

	<T extends Activity> T open(CameraData cd, int itemId, Class<T> screen) {
		contextItem(list, cd, itemId);
		return opened(list, screen);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String bitrate(Activity screen) throws InterruptedException {
		TextView value = screen.findViewById(R.id.bitrate_value);
		// The value shows only once the camera's answer arrives, so the test waits for any text.
		waitUntil("the bitrate shows", () -> value.getText().length() > 0);
		return value.getText().toString();
	}

	/** Picks a row in SetBandwidth, presses OK and hands the result back to CameraList. */
	void pickAndSend(VideoSettings screen, int bandwidthRow) throws InterruptedException {
		screen.findViewById(R.id.bitrate_row).performClick();
		SetBandwidth picker = opened(screen, SetBandwidth.class);
		picker.findViewById(bandwidthRow).performClick();
		// This button closes the picker with the chosen row, and returnResult hands it to the
		// settings screen before OK sends it.
		picker.findViewById(R.id.cancel_videoSettings).performClick();
		returnResult(screen, picker);
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the setting", screen::isFinishing);
		// RESULT_OK is what lets CameraList take the new setting once returnResult hands it back.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		returnResult(list, screen);
	}

	@Test
	public void streamSettingsOpenMobileOrNormalSettingsAndSetTheBitrateWithSetBandwidth() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData mobile = add(list, camera(CAM));
		CameraData normal = camera(PTZ_CAM);
		// streamingType 1 makes the stream-settings item open NormalSettings, while CAM with the
		// streamingType camera() gives it opens MobileSettings.
		normal.streamingType = 1;
		add(list, normal);
		VideoSettings screen = open(mobile, 3, MobileSettings.class);
		assertEquals("128K", bitrate(screen));
		pickAndSend(screen, R.id.RelativeLayout_1M);
		assertEquals("1M", bitrate(open(mobile, 3, MobileSettings.class)));
		assertEquals("512K", bitrate(open(normal, 3, NormalSettings.class)));

		// a model-131 camera with the reduced mobile table, as MobileSettings hands it on: only that table's rows show
		CameraData reduced = camera(TEMP_CAM);
		reduced.model_id = 131;
		reduced.function_bits = new byte[] {0, 0, 0, 0, 0, 0, 3, 0};
		SetBandwidth picker = launch(SetBandwidth.class, new Intent(list, SetBandwidth.class).putExtra("CameraData", reduced)
				.putExtra("MobileSettingsData", new MobileSettingsData()));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.RelativeLayout_512K).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.RelativeLayout_2M).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.RelativeLayout_3M).getVisibility());
	}

	@Test
	public void videoSettingsAskTheAdminAccountAndSetTheBitrateWithSetBandwidth() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera(CAM);
		// With no kept account, VideoSettings asks for one; the admin typed is then kept in
		// f_savaAccount.
		cd.save_account = cd.save_password = null;
		add(list, cd);
		VideoSettings screen = open(cd, 5, VideoSettings.class);
		login("admin", "admin");
		assertEquals("512K", bitrate(screen));
		pickAndSend(screen, R.id.RelativeLayout_12M);
		assertEquals("admin", db(list, "f_savaAccount", CAM));
		assertEquals("1.2M", bitrate(open(cd, 5, VideoSettings.class)));
	}

	@Test
	public void otherSettingsChangeTheAdminPasswordAndKeepIt() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = add(list, camera(CAM));
		OtherSettings screen = open(cd, 6, OtherSettings.class);
		assertEquals("admin", ((TextView) screen.findViewById(R.id.admin_account_edit)).getText().toString());
		type(screen, R.id.new_password_edit, "s3cret");
		type(screen, R.id.confirm_password_edit, "s3cre");
		screen.findViewById(R.id.settings_ok).performClick();
		assertEquals(string(R.string.osettings_passwords_differ), alertMessage());
		type(screen, R.id.confirm_password_edit, "s3cret");
		// whatever the screen lets the user untick, the kept account keeps the new password
		ViewGroup form = (ViewGroup) screen.findViewById(R.id.new_password_edit).getParent();
		// Unticks every check box beside the password fields, to show no choice there stops the
		// new password being kept.
		for (int i = 0; i < form.getChildCount(); i++) if (form.getChildAt(i) instanceof CheckBox) ((CheckBox) form.getChildAt(i)).setChecked(false);
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the password", screen::isFinishing);
		returnResult(list, screen);
		assertEquals("s3cret", db(list, "f_savaPassword", CAM));
		screen = open(cd, 6, OtherSettings.class);
		assertEquals("s3cret", ((TextView) screen.findViewById(R.id.admin_password_edit)).getText().toString());
		// Finishing here shows the camera took a request made with the kept password "s3cret",
		// which this change puts back to admin.
		type(screen, R.id.new_password_edit, "admin");
		type(screen, R.id.confirm_password_edit, "admin");
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the kept password", screen::isFinishing);
	}

	@Test
	public void aSettingsScreenRefusesAnEmptyAndAWrongAdminAccount() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera(CAM);
		// save_admin 0 makes the screen ask for the admin login even though camera() supplies an
		// account.
		cd.save_admin = 0;
		add(list, cd);
		VideoSettings screen = open(cd, 5, VideoSettings.class);
		login("", "");
		assertEquals(string(R.string.authnotnull), alertMessage());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		login("admin", "wrong");
		waitUntil("the refusal shows", () -> string(R.string.lvideo_access_denied).equals(alertMessage()));
		assertFalse(screen.isFinishing());
		// Refused logins leave the bitrate unread, so its text stays empty.
		assertEquals("", ((TextView) screen.findViewById(R.id.bitrate_value)).getText().toString());
	}
}
