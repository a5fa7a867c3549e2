/*
 * Walks the app's camera-adding flows with the phone on a Wi-Fi network: Wi-Fi easy setup from its
 * tab and from the camera list, where the SSID and password end up as a QR code, and local search,
 * which lists the cameras the hub's 0x6C answer names. Each flow ends in IdPasswordSettings, and
 * its result travels back through the activities that opened it into MCamView.camDataArray and the
 * camera list tab. The @Before method fixes the Wi-Fi info and running task for every test.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.InetAddress;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiSetupTest extends AppTest {
	/** The phone on the Wi-Fi network Otter Lodge with address 192.168.1.20, MCamView on top of its task. */
	@Before
	public void connectedWifi() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Otter Lodge");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// One running task with MCamView on top, for code that asks ActivityManager which activity
		// is in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, MCamView.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Taps next, enters the Wi-Fi password in the dialog and confirms it. */
	static void enterPassword(Activity setup, String password) {
		setup.findViewById(R.id.next).performClick();
		// The password field exists only in this dialog, so the OK click must come after setText.
		AlertDialog dialog = latestAlert();
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static String qrCode(WifiEasyEasySetup3 setup3) throws Exception {
		// Reads the shown QR image back and decodes it with ZXing; decode throws when it finds no
		// code, so a missing QR code fails the test.
		Bitmap qr = ((BitmapDrawable) ((ImageView) setup3.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	static void fillIn(IdPasswordSettings add, String name, String id) {
		((EditText) add.findViewById(R.id.cameraName_editText)).setText(name);
		// A null id leaves the ID field as the screen filled it, as local search does.
		if (id != null) ((EditText) add.findViewById(R.id.camId_editText)).setText(id);
		((EditText) add.findViewById(R.id.password_editText)).setText("ipcam");
		add.findViewById(R.id.ok_idPasswd).performClick();
	}

	@Test
	public void wifiEasySetupShowsThePayloadAsAQrCodeAndAddsTheJoinedCamera() throws Exception {
		MCamView app = startApp();
		app.getTabHost().setCurrentTab(3);
		WifiEasyEasySetup1 setup1 = tab(app, "WifieasysetupTab");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connected = wifi.getConnectionInfo();
		// An empty WifiInfo means no connection: next must then show the need-Wi-Fi alert, which
		// has no password field, before the real info is put back.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		setup1.findViewById(R.id.next).performClick();
		assertEquals(string(R.string.device_need_to_connect_wifi), alertMessage());
		assertNull(latestAlert().findViewById(R.id.password_edit));
		shadowOf(wifi).setConnectionInfo(connected);
		enterPassword(setup1, "secret");
		WifiEasyEasySetup3 setup3 = opened(setup1, WifiEasyEasySetup3.class);
		String payload = setup3.getIntent().getStringExtra("SSID_wifi");
		// The payload must be one character from '!' to '}', the digits 14, then the SSID, &!^~
		// and the password taken literally.
		assertTrue(payload, payload.matches("[!-}]14" + Pattern.quote("Otter Lodge&!^~secret")));
		assertEquals(payload, qrCode(setup3));

		setup3.findViewById(R.id.next).performClick();
		IdPasswordSettings add = opened(setup3, IdPasswordSettings.class);
		fillIn(add, "Garden", CAM);
		// Each result goes back one step: setup3 finishes, then setup1's result adds the camera to
		// the list and switches to the camera list tab.
		returnResult(setup3, add);
		assertTrue(setup3.isFinishing());
		returnResult(setup1, setup3);
		assertEquals(CAM, MCamView.camDataArray.get(0).camId);
		assertEquals(1, ((android.widget.ListView) tab(app, "CameraListTab").findViewById(R.id.cameraListView)).getAdapter().getCount());
		assertEquals("CameraListTab", app.getTabHost().getCurrentTabTag());
	}

	/** After a rotation the system rebuilds an open dialog in the new activity through onCreateDialog (Robolectric's showDialog keeps none to rebuild). */
	@Test
	public void wifiPasswordDialogRestoredAfterARotationBuildsThePayload() throws Exception {
		WifiEasyEasySetup1 restored = launch(WifiEasyEasySetup1.class, null);
		// Calls onCreateDialog directly, as the system does when it rebuilds a dialog after
		// rotation.
		AlertDialog dialog = (AlertDialog) restored.onCreateDialog(0);
		dialog.show();
		((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The dialog's OK starts the next step for a result, whose extra carries the payload.
		String payload = shadowOf(restored).getNextStartedActivityForResult().intent.getStringExtra("SSID_wifi");
		assertTrue(payload, payload.matches("[!-}]14" + Pattern.quote("Otter Lodge&!^~secret")));
	}

	@Test
	public void wifiSetupChosenInTheCameraListShowsTheSameQrScreen() throws Exception {
		MCamView app = startApp();
		CameraList list = tab(app, "CameraListTab");
		list.showDialog(2);
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		WifiEasyEasySetup2 setup2 = launch(WifiEasyEasySetup2.class, shadowOf(list).getNextStartedActivity());
		enterPassword(setup2, "secret");
		WifiEasyEasySetup3 setup3 = launch(WifiEasyEasySetup3.class, shadowOf(setup2).getNextStartedActivity());
		// On this path the decoded QR text is the SSID and password alone, with no leading
		// characters.
		assertEquals("Otter Lodge&!^~secret", qrCode(setup3));
	}

	@Test
	public void localSearchListsTheLanCamerasAndATapAddsOne() throws Exception {
		MCamView app = startApp();
		app.getTabHost().setCurrentTab(2);
		LocalSearch search = tab(app, "LocalTab");
		// The hub answers 0x6C with ID and LAN address for each camera whose address is not empty;
		// the list fills asynchronously.
		waitUntil("the cameras on the LAN", () -> search.getListAdapter().getCount() > 0);
		ListAdapter found = search.getListAdapter();
		assertEquals(2, found.getCount());
		// Entries read "ID  address" with two spaces; their order follows the hub's TreeMap, which
		// sorts cameras by ID.
		assertEquals(CAM + "  192.168.1.20", found.getItem(0));
		assertEquals(PTZ_CAM + "  192.168.1.21", found.getItem(1));

		shadowOf(search.getListView()).performItemClick(1);
		IdPasswordSettings add = opened(search, IdPasswordSettings.class);
		// Tapping an entry prefills the ID, so fillIn is given null for it.
		assertEquals(PTZ_CAM, ((EditText) add.findViewById(R.id.camId_editText)).getText().toString());
		fillIn(add, "Porch", null);
		returnResult(search, add);
		CameraData added = MCamView.camDataArray.get(0);
		assertEquals(PTZ_CAM + " Porch", added.camId + " " + added.name);
		// Adding the camera also creates its folder at the path it records.
		assertTrue(new java.io.File(added.path).isDirectory());
		assertEquals("CameraListTab", app.getTabHost().getCurrentTabTag());
	}
}
