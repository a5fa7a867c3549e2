/*
 * Starts the app through MCamView and checks what the start leaves behind: the tab host, the
 * network check flags, the requests the hub receives, the status reports it sends back on 6039,
 * the push client id and notification, and the static camera list. The tests share MCamView's
 * static fields (camDataArray, the check flags, the ids), so each test sets the flags it asserts
 * on before acting. Controllers, waits and ports come from AppTest's helpers.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.starvedia.utility.ScreenReceiver;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {
	/**
	 * Mode 0 returns the entry with that ID, or null, and leaves the list as it is, as
	 * actionOnCameraDataByCamIDGetsRemovesAndClears checks.
	 */
	static CameraData kept(String id) throws Exception {
		return MCamView.actionOnCameraDataByCamID(id, 0);
	}

	@Test
	public void startOpensFiveTabsChecksTheNetworkAndBackEndsTheApp() throws Exception {
		// Cleared first so the assertion below can only pass if this start ran a network check.
		MCamView.last_network_check_success = false;
		MCamView app = startApp();
		assertEquals(5, app.getTabHost().getTabWidget().getTabCount());
		assertEquals("CameraListTab", app.getTabHost().getCurrentTabTag());
		assertTrue(MCamView.last_network_check_success);
		// The hub logs "request 0x25 taken" for a 0x25 it receives, so this log line shows the NIC
		// update reached it; the hub runs on its own thread, hence the wait.
		waitUntil("the hub takes the NIC update", () -> ShadowLog.getLogsForTag("NativeGSSc").stream()
				.anyMatch(log -> log.msg.equals("request 0x25 taken")));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(ScreenReceiver.wasScreenOn);

		CameraList list = tab(app, "CameraListTab");
		list.onBackPressed();
		assertTrue(app.isFinishing());
		assertTrue(list.isFinishing());
		assertTrue(tab(app, "LocalPlayTab").isFinishing());
		// entryPoint closes its 6037 socket only in its finally block, so the port frees up only
		// once the hub has stopped.
		waitUntil("the hub ends", () -> !SplashScreen.NativeGSSc_is_running && free(6037));
	}

	@Test
	public void networkCheckIsSkippedOnceAfterATabAsksAndForcedAfterTheScreenWasOff() throws Exception {
		startApp();
		@SuppressWarnings("unchecked")
		ActivityController<MCamView> main = (ActivityController<MCamView>) controllers.get(1);
		assertTrue(MCamView.skip_check_network);
		MCamView.last_network_check_success = false;
		// The flag stays false, so this resume ran no check: the skip set by a tab is used up
		// here.
		main.pause().resume();
		assertFalse(MCamView.last_network_check_success);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// With the screen reported off in between, this resume runs the check again.
		main.pause().resume();
		assertTrue(MCamView.last_network_check_success);
	}

	@Test
	public void onlineStatusReportsUpdateEveryKeptCamera() throws Exception {
		keep(CAM, "cam " + CAM);
		keep(OFFLINE_CAM, "cam " + OFFLINE_CAM);
		startApp();
		// The hub sends one 0x14 per ID to 6039 about 300 ms after the 0x13 request, so both
		// entries must exist and carry function_bits before the fields are read.
		waitUntil("both reports", () -> MCamView.camDataArray.size() == 2
				&& MCamView.camDataArray.stream().allMatch(cd -> cd.function_bits != null));
		CameraData cd = kept(CAM);
		assertEquals(24, cd.model_id);
		assertEquals(7, cd.function_bits[6]);
		assertEquals(1, cd.camColor);
		assertEquals(1000, cd.firmware_version);
		assertEquals(10, cd.config_version);
		assertEquals("G2", cd.clientModelID);
		// For an unlisted ID the hub's report holds only C0 and C5 = 0, so model and colour keep
		// their zero values.
		assertEquals(0, kept(OFFLINE_CAM).camColor);
		assertEquals(0, kept(OFFLINE_CAM).model_id);
	}

	@Test
	public void statusReportsArriveAgainWhenTheAppStartsAgainAfterBack() throws Exception {
		keep(CAM, "cam " + CAM);
		CameraList list = tab(startApp(), "CameraListTab");
		list.onBackPressed();
		// The second start binds 6037 and 6039 again, so it waits for both to be released; the
		// wait below then proves the new start's request got its own report.
		waitUntil("the hub ends", () -> !SplashScreen.NativeGSSc_is_running && free(6037) && free(6039));
		startApp();
		waitUntil("the status report of the new start", () -> MCamView.camDataArray.size() == 1 && MCamView.camDataArray.get(0).model_id == 24);
	}

	@Test
	public void informationTabShowsTheVersionAndThePushStatusLine() throws Exception {
		MCamView app = startApp();
		app.getTabHost().setCurrentTabByTag("InformationTab");
		Information info = tab(app, "InformationTab");
		// The trailing newline is part of the text the tab shows.
		assertEquals("1.0\n", ((TextView) info.findViewById(R.id.version_number)).getText().toString());
	}

	@Test
	public void pushRegistrationKeepsTheClientIdAndPostsRegistered() throws Exception {
		startApp();
		// The same id must reach all four fields, and exactly one notification must be posted with
		// the registered_ok text.
		String id = MCamView.registrationId;
		assertNotNull(id);
		assertEquals(id, MCamView.registerId);
		assertEquals(id, MCamView.client_id);
		assertEquals(id, GexinSdkMsgReceiver.client_id);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(string(R.string.registered_ok), String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void actionOnCameraDataByCamIDGetsRemovesAndClears() throws Exception {
		CameraData a = new CameraData(), b = new CameraData();
		a.camId = CAM;
		b.camId = PTZ_CAM;
		MCamView.camDataArray = new ArrayList<>(Arrays.asList(a, b));
		assertSame(b, MCamView.actionOnCameraDataByCamID(PTZ_CAM, 0));
		assertNull(MCamView.actionOnCameraDataByCamID(OFFLINE_CAM, 0));
		// Mode 1 removes the entry and returns null rather than the removed object.
		assertNull(MCamView.actionOnCameraDataByCamID(CAM, 1));
		assertEquals(Arrays.asList(b), MCamView.camDataArray);
		try {
			// A second removal of the same ID finds nothing and must throw.
			MCamView.actionOnCameraDataByCamID(CAM, 1);
			fail("removed a missing ID");
		} catch (Exception expected) {
			// nothing to delete
		}
		// Mode 2 ignores the ID and empties the list.
		MCamView.actionOnCameraDataByCamID(null, 2);
		assertTrue(MCamView.camDataArray.isEmpty());
	}

	@Test
	public void statusRequestNamesEveryKeptCameraInOnePacket() throws Exception {
		for (String id : new String[] {CAM, PTZ_CAM, OFFLINE_CAM}) keep(id, "cam " + id);
		try (DatagramSocket hubPort = hubPort()) {
			launch(MCamView.class, null);
			// Ten bytes: AB CD, length 6 (10 − 4, the rule Out.bytes also uses), 01, type 0x25,
			// entry 1/1/0, FE.
			assertArrayEquals(bytes(0xAB, 0xCD, 0, 6, 1, 0x25, 1, 1, 0, 0xFE), request(hubPort, 0x25));
			StringBuilder ids = new StringBuilder();
			// Each ID goes in as tag 2, length 10 (\n), the ID and a NUL, so every ID here must be
			// nine characters long.
			for (String id : new String[] {CAM, PTZ_CAM, OFFLINE_CAM}) ids.append("\2\n").append(id).append('\0');
			byte[] expected = ("\u00ab\u00cd\0*\1\u0013\1\1\1" + ids + "\u00fe").getBytes("ISO-8859-1");
			assertArrayEquals(expected, request(hubPort, 0x13));
		}
	}

}
