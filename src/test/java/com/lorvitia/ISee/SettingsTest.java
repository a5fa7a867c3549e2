package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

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
		waitUntil("the bitrate shows", () -> value.getText().length() > 0);
		return value.getText().toString();
	}

	/** Picks a row in SetBandwidth, presses OK and hands the result back to CameraList. */
	void pickAndSend(VideoSettings screen, int bandwidthRow) throws InterruptedException {
		screen.findViewById(R.id.bitrate_row).performClick();
		SetBandwidth picker = opened(screen, SetBandwidth.class);
		picker.findViewById(bandwidthRow).performClick();
		picker.findViewById(R.id.cancel_videoSettings).performClick();
		returnResult(screen, picker);
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the setting", screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		returnResult(list, screen);
	}

	@Test
	public void streamSettingsOpenMobileOrNormalSettingsAndSetTheBitrateWithSetBandwidth() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData mobile = add(list, camera(CAM));
		CameraData normal = camera(PTZ_CAM);
		normal.streamingType = 1;
		add(list, normal);
		VideoSettings screen = open(mobile, 3, MobileSettings.class);
		assertEquals("128K", bitrate(screen));
		pickAndSend(screen, R.id.RelativeLayout_1M);
		assertEquals("1M", bitrate(open(mobile, 3, MobileSettings.class)));
		assertEquals("512K", bitrate(open(normal, 3, NormalSettings.class)));
	}

	@Test
	public void videoSettingsAskTheAdminAccountAndSetTheBitrateWithSetBandwidth() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera(CAM);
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
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the password", screen::isFinishing);
		returnResult(list, screen);
		assertEquals("s3cret", db(list, "f_savaPassword", CAM));
		screen = open(cd, 6, OtherSettings.class);
		assertEquals("s3cret", ((TextView) screen.findViewById(R.id.admin_password_edit)).getText().toString());
		type(screen, R.id.new_password_edit, "admin");
		type(screen, R.id.confirm_password_edit, "admin");
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the kept password", screen::isFinishing);
	}

	@Test
	public void aSettingsScreenRefusesAnEmptyAndAWrongAdminAccount() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera(CAM);
		cd.save_admin = 0;
		add(list, cd);
		VideoSettings screen = open(cd, 5, VideoSettings.class);
		login("", "");
		assertEquals(string(R.string.authnotnull), alertMessage());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		login("admin", "wrong");
		waitUntil("the refusal shows", () -> string(R.string.lvideo_access_denied).equals(alertMessage()));
		assertFalse(screen.isFinishing());
		assertEquals("", ((TextView) screen.findViewById(R.id.bitrate_value)).getText().toString());
	}
}
