package com.lorvitia.ISee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.ScreenReceiver;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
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

	/** Runs the stand-in hub as the app's launcher does, until the test ends. */
	void startHub() throws InterruptedException {
		hub = new Thread(NativeGSSc::entryPoint);
		hub.start();
		waitUntil("the hub listens on 6037", () -> !free(6037));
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
		waitUntil("the hub listens on 6037", () -> !free(6037));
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
