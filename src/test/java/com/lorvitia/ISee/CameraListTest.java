package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CameraListTest extends AppTest {
	CameraList list;

	/**
	 * The wait covers both the entry count and each entry's function_bits, since the menus and
	 * settings screens the tests open depend on the reported capabilities.
	 */
	CameraList startWith(String... ids) throws Exception {
		for (String id : ids) keep(id, "cam " + id);
		list = tab(startApp(), "CameraListTab");
		waitUntil("the status reports", () -> MCamView.camDataArray.size() == ids.length
				&& MCamView.camDataArray.stream().allMatch(cd -> cd.function_bits != null));
		return list;
	}

	/**
	 * getChildAt counts only the rows on screen, so i matches the list position only while the
	 * first row is the top one shown.
	 */
	View row(int i) {
		return ((ListView) list.findViewById(R.id.cameraListView)).getChildAt(i);
	}

	/**
	 * The titles come back in adapter order, so menus are compared by their text and order.
	 */
	static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	/**
	 * The item is matched by its title string rather than its id and clicked through the list
	 * view, using the position as the id.
	 */
	static void choose(AlertDialog menu, int title) {
		int i = items(menu).indexOf(string(title));
		if (i < 0) fail("no menu item " + string(title));
		menu.getListView().performItemClick(null, i, i);
		idle();
	}

	static void fill(IdPasswordSettings screen, String name, String id, String password) {
		((EditText) screen.findViewById(R.id.cameraName_editText)).setText(name);
		((EditText) screen.findViewById(R.id.camId_editText)).setText(id);
		((EditText) screen.findViewById(R.id.password_editText)).setText(password);
	}

	/** The kept rows: ID, name, password, streaming type, update icon, admin account. */
	static List<String> rows() {
		// Sorted by f_camId so that expectations do not depend on insert order. Null columns print
		// as "null", e.g. "002228055,Porch,ipcam,1,0,null".
		List<String> rows = new ArrayList<>();
		try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(CameraList.DATABASE_FILE_NAME, 0, null);
				Cursor c = db.query("camList", new String[] {"f_camId", "f_camName", "f_password", "f_streamingType", "f_updateIcon", "f_savaAccount"},
						null, null, null, null, "f_camId")) {
			while (c.moveToNext()) rows.add(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getInt(3) + "," + c.getInt(4) + "," + c.getString(5));
		}
		return rows;
	}

	@Test
	public void listShowsKeptCamerasWithNameStreamingTypeAndIcon() throws Exception {
		// The icon is written into the camera's folder before start, and its width of 348 tells it
		// apart from the icon shown in PTZ_CAM's row, which has no file.
		File folder = RuntimeEnvironment.getApplication().getFileStreamPath(CAM);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "camIcon.png"))) {
			Bitmap.createBitmap(348, 261, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		startWith(CAM, PTZ_CAM);
		assertEquals("cam " + CAM, ((TextView) row(0).findViewById(R.id.camName)).getText().toString());
		assertEquals(string(R.string.mobile), ((TextView) row(1).findViewById(R.id.streamingType)).getText().toString());
		assertEquals(348, ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.camPic)).getDrawable()).getBitmap().getWidth());
		assertTrue(((BitmapDrawable) ((ImageView) row(1).findViewById(R.id.camPic)).getDrawable()).getBitmap().getWidth() != 348);

		// Clicking the name starts an activity for a result that carries the row's CameraData,
		// which is checked without opening that activity.
		row(1).findViewById(R.id.camName).performClick();
		CameraData opened = (CameraData) shadowOf(list).peekNextStartedActivityForResult().intent.getSerializableExtra("CameraData");
		assertEquals(PTZ_CAM, opened.camId);
	}

	@Test
	public void addCameraFromTheMenu() throws Exception {
		// With no kept cameras there is no report to wait for, only the listener on 6039.
		list = tab(startApp(), "CameraListTab");
		waitUntil("the app listens on 6039", () -> bound(6039));
		shadowOf(list).clickMenuItem(R.id.menu_addCamera);
		IdPasswordSettings add = opened(list, IdPasswordSettings.class);
		fill(add, "Porch", CAM, "ipcam");
		add.findViewById(R.id.ok_idPasswd).performClick();
		returnResult(list, add);
		// The added row has streaming type 1, update icon 0 and no saved admin account.
		assertEquals(Arrays.asList(CAM + ",Porch,ipcam,1,0,null"), rows());
		assertEquals(1, MCamView.camDataArray.size());
		assertEquals(MCamView.registrationId, MCamView.camDataArray.get(0).registerId);
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(CAM).isDirectory());
		// the hub's report of the status request sent on adding reaches the added entry
		CameraData added = MCamView.camDataArray.get(0);
		waitUntil(CAM + " reported", () -> added.function_bits != null);
		assertEquals(24, added.model_id);
		assertEquals(7, added.function_bits[6]);
	}

	@Test
	public void addRefusesEmptyNameShortIdEmptyPasswordAndNamesTheCameraWithTheSameId() throws Exception {
		startWith(CAM);
		list.findViewById(R.id.add_button).performClick();
		IdPasswordSettings add = opened(list, IdPasswordSettings.class);
		View ok = add.findViewById(R.id.ok_idPasswd);
		// Each try breaks one field in turn and pairs with the message at the same position; the
		// screen must stay open after each one.
		String[][] tries = {{"", CAM, "ipcam"}, {"Porch", "12345678", "ipcam"}, {"Porch", CAM, ""}};
		int[] messages = {R.string.cameraName_cannot_be_null, R.string.camId_must_be_9_digits_long_numeric_value, R.string.password_cannot_be_null};
		for (int i = 0; i < tries.length; i++) {
			fill(add, tries[i][0], tries[i][1], tries[i][2]);
			ok.performClick();
			assertEquals(string(messages[i]), alertMessage());
			assertFalse(add.isFinishing());
		}
		fill(add, "Porch", CAM, "ipcam");
		ok.performClick();
		// The valid fourth try reuses CAM, so the list shows the exists message with the kept name
		// in parentheses and keeps its single original entry.
		returnResult(list, add);
		assertEquals(string(R.string.addcam_camid_already_exists) + "(cam " + CAM + ")", alertMessage());
		assertEquals(1, MCamView.camDataArray.size());
		assertEquals("cam " + CAM, MCamView.camDataArray.get(0).name);
	}

	@Test
	public void editCameraFromTheContextMenuMovesItsFolder() throws Exception {
		startWith(PTZ_CAM);
		// The mask is set only in memory, and the edit must carry it into f_push_trigger as "9".
		MCamView.camDataArray.get(0).push_event = 9;	// its alarm mask: motion and PIR
		File old = RuntimeEnvironment.getApplication().getFileStreamPath(PTZ_CAM);
		old.mkdirs();
		row(0).performLongClick();
		choose(latestAlert(), R.string.conmenu_edit_camid_password);
		IdPasswordSettings edit = opened(list, IdPasswordSettings.class);
		assertEquals(PTZ_CAM, ((EditText) edit.findViewById(R.id.camId_editText)).getText().toString());
		// A new ID moves the camera's folder: the old one disappears, and the new path is the file
		// stream path of the new ID.
		fill(edit, "Garage", "123456789", "secret");
		((ToggleButton) edit.findViewById(R.id.streamingTypeBtn_idPasswd)).performClick();
		((ToggleButton) edit.findViewById(R.id.dynamicIconUpdateBtn_idPasswd)).performClick();
		edit.findViewById(R.id.ok_idPasswd).performClick();
		returnResult(list, edit);
		// After both toggles are clicked, the row reads streaming type 1 and update icon 0, and
		// the admin account kept by keep() survives.
		assertEquals(Arrays.asList("123456789,Garage,secret,1,0,admin"), rows());
		assertEquals("9", db(list, "f_push_trigger", "123456789"));
		CameraData cd = MCamView.camDataArray.get(0);
		assertEquals("123456789", cd.camId);
		assertFalse(old.exists());
		assertTrue(new File(cd.path).isDirectory());
		assertEquals(RuntimeEnvironment.getApplication().getFileStreamPath("123456789").toString(), cd.path);
	}

	@Test
	public void editingACameraWhoseStreamingToggleIsHiddenKeepsNormalStreaming() throws Exception {
		startWith(CAM);	// model 24: no streaming type to choose
		row(0).performLongClick();
		choose(latestAlert(), R.string.conmenu_edit_camid_password);
		IdPasswordSettings edit = opened(list, IdPasswordSettings.class);
		// For a model whose toggle is hidden, saving must still store streaming type 0.
		assertEquals(View.GONE, edit.findViewById(R.id.streamingTypeBtn_idPasswd).getVisibility());
		edit.findViewById(R.id.ok_idPasswd).performClick();
		returnResult(list, edit);
		assertEquals("0", db(list, "f_streamingType", CAM));
	}

	@Test
	public void deleteOneAndDeleteAllAfterConfirmation() throws Exception {
		startWith(CAM, PTZ_CAM, NO_SD_CAM);
		row(0).performLongClick();
		choose(latestAlert(), R.string.conmenu_delete);
		assertEquals(string(R.string.delcam_are_you_sure_you_want_to_delete_qm), alertMessage());
		// Nothing is deleted until the confirmation is accepted.
		assertEquals(3, rows().size());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows().size());
		assertFalse(rows().toString().contains(CAM));
		assertEquals(2, MCamView.camDataArray.size());

		// Delete all asks once, then empties both the table and the in-memory list.
		shadowOf(list).clickMenuItem(R.id.menu_delAllCameras);
		assertEquals(string(R.string.delcam_are_you_sure_you_want_to_delete_all_cameras_qm), alertMessage());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows().isEmpty());
		assertTrue(MCamView.camDataArray.isEmpty());
	}

	@Test
	public void contextMenuFromTheForwardArrowFollowsTheReportedCapabilities() throws Exception {
		// The two menus differ only in what the cameras reported: CAM's menu has alarm
		// notification and SD card playback, and NO_SD_CAM's menu has neither.
		startWith(CAM, NO_SD_CAM);
		row(0).findViewById(R.id.forwardArrow).performClick();
		assertEquals(Arrays.asList(string(R.string.conmenu_edit_camid_password), string(R.string.conmenu_get_alarm_notification),
				string(R.string.conmenu_get_stream_settings), string(R.string.conmenu_get_video_settings), string(R.string.conmenu_other_settings),
				string(R.string.conmenu_get_sd_card_playback), string(R.string.conmenu_delete)), items(latestAlert()));
		latestAlert().dismiss();
		row(1).findViewById(R.id.forwardArrow).performClick();
		assertEquals(Arrays.asList(string(R.string.conmenu_edit_camid_password), string(R.string.conmenu_get_stream_settings),
				string(R.string.conmenu_get_video_settings), string(R.string.conmenu_other_settings), string(R.string.conmenu_delete)),
				items(latestAlert()));
	}

	@Test
	public void deleteAllAsksAboutEveryCameraWithNoContextMenuOpenedBefore() throws Exception {
		keep(CAM, "cam " + CAM);
		keep(PTZ_CAM, "cam " + PTZ_CAM);
		// A client id of 250 characters pushes each request past 255 bytes, so its length must
		// take two bytes.
		String clientId = "r".repeat(250);	// the request outgrows one length byte
		RuntimeEnvironment.getApplication().getSharedPreferences("igexin_sdk", 0).edit().putString("clientid", clientId).commit();
		// hubPort marks the hub as running, so MCamView, launched directly without SplashScreen,
		// starts no hub of its own and its requests reach this socket.
		try (DatagramSocket hubPort = hubPort()) {
			list = tab(launch(MCamView.class, null), "CameraListTab");
			waitUntil("the client id", () -> clientId.equals(MCamView.registrationId));
			shadowOf(list).clickMenuItem(R.id.menu_delAllCameras);
			click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
			// One 0x89 request is sent per camera, in the order they were kept, with the
			// nine-digit ID at bytes 8 to 16.
			byte[] first = request(hubPort, 0x89);
			assertEquals(CAM, new String(first, 8, 9));
			// Bytes 2 and 3 hold, most significant first, the packet length minus the 4 bytes
			// before the body.
			assertEquals(first.length - 4, ((first[2] & 0xff) << 8) | (first[3] & 0xff));
			assertEquals(PTZ_CAM, new String(request(hubPort, 0x89), 8, 9));
		}
	}
}
