package com.lorvitia.ISee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.ScreenReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What every app test shares: each test is a fresh start of the app (the statics a new process
 * starts with), the stand-in hub from stubs/ when a test starts it, and at the end every activity
 * destroyed, the hub ended and the app's UDP ports free for the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final int[] PORTS = {6037, 6038, 6039, 6666, 7000};
	static final String CAM = "002228055";       // stand-in camera, model 24, bits[6] = 7
	static final String PTZ_CAM = "003125137";   // model 7, full pan/tilt/zoom
	static final String TEMP_CAM = "003063238";  // model 131, temperature
	static final String NO_SD_CAM = "003029247"; // model 13, no SD card
	static final String OFFLINE_CAM = "009999999";

	final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	Thread hub;

	@Before
	public void freshProcess() {
		// times the screens format follow the machine's zone: the tests' expectations are in UTC
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		MCamView.end_6039_thread = false;
		MCamView.skip_check_network = false;
		MCamView.registrationId = MCamView.registerId = MCamView.client_id = null;
		MCamView.device_push_status = null;
		MCamView.upgrade_fm_status = MCamView.upgrade_config_status = true;
		SplashScreen.NativeGSSc_is_running = false;
		ScreenReceiver.wasScreenOn = true;
		GexinSdkMsgReceiver.client_id = null;
		CameraList.statusBarHeight = -1;
		CameraList.playvideo = 0;
		CameraList.auto_upgrade_list = null;
		CameraList.ftp_tag = CameraList.ftp_server = CameraList.ftp_username = CameraList.ftp_password = null;
		Information.versionNumber = null;
		PushNotification.push_trigger = Character.MIN_VALUE;
		MessageReceivedActivity.CamID_message = null;
		check_db.push_camDataArray = null;
		check_db.push_camID = null;
		check_db.show_notification = -1;
		ReflectionHelpers.setStaticField(ControlProcess.class, "instance", null);
	}

	@After
	public void endProcess() throws Exception {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already paused, stopped or destroyed by the test
			}
		}
		MCamView.end_6039_thread = true;
		NativeGSSc.endThread();
		if (hub != null) hub.join(5000);
		long threadsUntil = System.currentTimeMillis() + 10000;
		while (appThreadsAlive() && System.currentTimeMillis() < threadsUntil) Thread.sleep(20);
		for (int port : PORTS) {
			long until = System.currentTimeMillis() + 5000;
			while (!free(port) && System.currentTimeMillis() < until) Thread.sleep(20);
		}
	}

	/** Whether a thread of the app's own (its listeners on fixed ports, the hub thread) still runs. */
	static boolean appThreadsAlive() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = Math.max(0, stack.length - 2); i < stack.length; i++) {
				if (stack[i].getClassName().startsWith("com.lorvitia.ISee.") && stack[i].getMethodName().equals("run")) return true;
			}
		}
		return false;
	}

	static boolean free(int port) {
		try (DatagramSocket s = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether a UDP socket is bound to the port, read from the kernel's tables without binding it. */
	static boolean bound(int port) {
		String local = String.format(":%04X", port);
		for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
			try {
				for (String line : Files.readAllLines(Paths.get(table))) {
					if (line.trim().split("\\s+")[1].endsWith(local)) return true;
				}
			} catch (IOException e) {
				// no such table on this machine
			}
		}
		return false;
	}

	/** Runs the stand-in hub as the app's launcher does, until the test ends. */
	void startHub() throws InterruptedException {
		hub = new Thread(NativeGSSc::entryPoint);
		hub.start();
		waitUntil("the hub listens on 6037", () -> bound(6037));
	}

	<T extends Activity> T launch(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Starts the app from its launcher: SplashScreen starts the hub thread and opens MCamView. */
	MCamView startApp() throws InterruptedException {
		launch(SplashScreen.class, null);
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MCamView app = launch(MCamView.class, main);
		waitUntil("the hub listens on 6037", () -> bound(6037));
		return app;
	}

	static <T extends Activity> T tab(MCamView app, String tag) {
		@SuppressWarnings("unchecked")
		T activity = (T) app.getLocalActivityManager().getActivity(tag);
		return activity;
	}

	/** Opens the activity that from started for a result, as the system would. */
	<T extends Activity> T opened(Activity from, Class<T> activity) {
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		if (!activity.getName().equals(intent.getComponent().getClassName())) fail("started " + intent);
		return launch(activity, intent);
	}

	/** Hands a finished activity's result back to the activity that started it for one. */
	static void returnResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's threads and the hub answer. */
	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < until) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting until " + what);
	}

	/** Keeps a camera in the app's database (CameraList's table, its values as the app adds one) before the app starts. */
	static void keep(String id, String name) {
		CameraList list = new CameraList();
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication(), CameraList.DATABASE_FILE_NAME, null, 3,
				new String[] {"camList"}, ReflectionHelpers.getField(list, "fieldNames"), ReflectionHelpers.getField(list, "fieldTypes"));
		db.insertOrThrow("camList", CameraList.camEntryFieldsInDB,
				new String[] {id, name, "ipcam", "0", "1", "1", "admin", "admin", null, "0", "-1", "-1", "-1"});
		db.close();
	}

	/** A camera entry on mobile streaming that keeps the stand-in's admin account. */
	static CameraData camera(String id) {
		CameraData cd = new CameraData();
		cd.camId = cd.name = id;
		cd.password = "ipcam";
		cd.save_admin = 1;
		cd.save_account = cd.save_password = "admin";
		return cd;
	}

	/** Adds the camera to the list as the Wi-Fi setup adds one, once the hub has reported it. */
	static CameraData add(CameraList list, CameraData cd) throws InterruptedException {
		CameraList.wifi_easy_setup_add_camera(list, cd);
		waitUntil("the app listens on 6039", () -> bound(6039));
		CameraList.sendCheckOneCamIDsOnlineStatusRequst(cd.camId);
		waitUntil(cd.camId + " reported", () -> cd.function_bits != null);
		return cd;
	}

	/** Long-presses the camera's row and picks the context menu item with that id. */
	static void contextItem(CameraList list, CameraData cd, int itemId) {
		idle();
		ListView rows = list.findViewById(R.id.cameraListView);
		rows.getChildAt(MCamView.camDataArray.indexOf(cd)).performLongClick();
		idle();
		AlertDialog menu = latestAlert();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no context menu item " + itemId);
	}

	/** A column of the camera's row in the app's database. */
	static String db(Activity app, String column, String camId) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mCamView.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT " + column + " FROM camList WHERE f_camId = ?", new String[] {camId})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Fills in and accepts the authentication dialog. */
	static void login(String account, String password) {
		AlertDialog auth = latestAlert();
		((EditText) auth.findViewById(R.id.username_edit)).setText(account);
		((EditText) auth.findViewById(R.id.password_edit)).setText(password);
		click(auth, DialogInterface.BUTTON_POSITIVE);
	}

	/** A socket in the hub's place: the app started now sends its requests there. */
	static DatagramSocket hubPort() throws Exception {
		SplashScreen.NativeGSSc_is_running = true;
		DatagramSocket hubPort = new DatagramSocket(6037, InetAddress.getByName("127.0.0.1"));
		hubPort.setSoTimeout(50);
		return hubPort;
	}

	/** Runs the main looper until the next request of that type comes, and answers it with one byte. */
	static byte[] request(DatagramSocket hubPort, int type) throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < until) {
			idle();
			DatagramPacket p = new DatagramPacket(new byte[1514], 1514);
			try {
				hubPort.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			hubPort.send(new DatagramPacket(new byte[1], 1, p.getSocketAddress()));
			if ((p.getData()[5] & 0xff) == type) return Arrays.copyOf(p.getData(), p.getLength());
		}
		fail("no request " + type);
		return null;
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return b;
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String alertMessage() {
		AlertDialog dialog = latestAlert();
		return (dialog == null) ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void click(AlertDialog dialog, int whichButton) {
		Button button = dialog.getButton(whichButton);
		button.performClick();
		idle();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
