/*
 * Drives push alarms from the broadcast the push service sends to the alarm screens and hub
 * requests that follow. Each test feeds a comma-separated payload of KEY-value items (CID camera
 * id, MSG, TE trigger bits, TS, PB playback time) to GexinSdkMsgReceiver and follows the check_db
 * it starts. An alarm is posted only for trigger bits both pushed in TE and stored on the camera.
 * Otherwise a UDP request goes to a socket the test binds on port 6037. keep() must run first so
 * the app is started, list is set and CAM is stored with its mask; other tests cover the
 * trigger-mask screen, a missing registration and the client-id broadcast.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.starvedia.GSSc.NativeGSSc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {
	/**
	 * Robolectric's application, used both to send broadcasts and to read started activities and
	 * posted notifications.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Camera list tab of the started app, set by keep() or by a test itself; openPushNotification
	 * and the list's results go through it.
	 */
	CameraList list;

	void broadcast(Bundle extras) {
		// setPackage makes the intent explicit to this app, so only its own receiver for the
		// action gets the extras.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.iseeAppId").setPackage(app.getPackageName()).putExtras(extras));
		idle();
	}

	/** Hands the payload to GexinSdkMsgReceiver as the push service does; the check_db it starts. */
	Intent pushed(String payload) {
		Bundle extras = new Bundle();
		// This action value marks a payload delivery; 10002 with a "clientid" extra instead hands
		// over the client id.
		extras.putInt("action", 10001);
		extras.putByteArray("payload", payload.getBytes());
		broadcast(extras);
		// The receiver answers a payload by starting check_db, and started() fails the test if
		// another activity was started.
		return started(shadowOf(app).getNextStartedActivity(), check_db.class);
	}

	static Intent started(Intent intent, Class<?> activity) {
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The app started with CAM in its list, kept with the given trigger mask. */
	CameraData keep(int storedMask) throws InterruptedException {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera(CAM);
		// The mask is set before add() so the camera is stored with it, and check_db reads it from
		// the kept camera.
		cd.push_event = storedMask;
		return add(list, cd);
	}

	void push(String payload) {
		// Runs check_db with the receiver's intent, so its choice between posting an alarm and
		// sending a request actually happens.
		launch(check_db.class, pushed(payload));
	}

	/** The alarm notification (the registration one opens nothing). */
	Notification alarm() {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (shadowOf(n.contentIntent).getSavedIntent().getComponent() != null) return n;
		}
		return null;
	}

	MessageReceivedActivity openAlarm(String text) {
		Notification n = alarm();
		// The same text must appear both in the notification and on MessageReceivedActivity's
		// screen.
		assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent intent = started(shadowOf(n.contentIntent).getSavedIntent(), MessageReceivedActivity.class);
		MessageReceivedActivity message = launch(MessageReceivedActivity.class, intent);
		assertEquals(text, ((TextView) message.findViewById(R.id.message_text)).getText().toString());
		return message;
	}

	@Test
	public void alarmPushPostsTheNotificationWhoseScreenOpensTheLiveVideo() throws Exception {
		keep(1);
		// TE-1 against the stored mask 1 shares bit 1, which the motion text shows to be the
		// motion bit.
		push("CID-" + CAM + ",MSG-motion,TE-1,TS-1700000000,PB-0");
		MessageReceivedActivity message = openAlarm(string(R.string.alarm_triggered_mo));
		assertEquals(CAM, MessageReceivedActivity.CamID_message);
		message.findViewById(R.id.message_live_video).performClick();
		Intent intent = started(shadowOf(message).getNextStartedActivity(), LiveVideoActivity.class);
		assertEquals(CAM, ((CameraData) intent.getSerializableExtra("CameraData")).camId);
		LiveVideoActivity live = launch(LiveVideoActivity.class, intent);
		// A live video opened from an alarm carries the "open" play status, unlike one opened from
		// the list.
		assertEquals("open", live.push_play_status);
		waitUntil("the live video plays", () -> live.start_rendering);
	}

	@Test
	public void checkDbAlarmsOnTheEventsBothPushedAndStoredAndNamesTheirText() throws Exception {
		// Stored mask 13 and pushed TE 7 share bits 1 and 4 (7 & 13 = 5), giving the
		// motion-and-sound text.
		keep(1 | 4 | 8);
		push("CID-" + CAM + ",MSG-alarm,TE-7,TS-1700000000,PB-0");
		assertEquals("alarm_triggered_mo_so", check_db.msg);
		openAlarm(string(R.string.alarm_triggered_mo_so));
	}

	@Test
	public void alarmsOfEveryEventCombinationOnACameraWhoseIdHoldsLetters() throws Exception {
		list = tab(startApp(), "CameraListTab");
		CameraData cd = camera("CAM4LOBBY");
		// Mask 31 keeps all five bits, so the alarm text follows TE alone: 23 is bits 1, 2, 4 and
		// 16, while 27 swaps bit 4 for bit 8.
		cd.push_event = 31;
		CameraList.wifi_easy_setup_add_camera(list, cd);
		push("CID-CAM4LOBBY,MSG-alarm,TE-23,TS-1700000000,PB-0");
		assertEquals(string(R.string.alarm_triggered_mo_di_so_te), check_db.show_msg);
		push("CID-CAM4LOBBY,MSG-alarm,TE-27,TS-1700000000,PB-0");
		assertEquals(string(R.string.alarm_triggered_mo_di_pi_te), check_db.show_msg);
	}

	@Test
	public void anAlarmWithAnSdRecordingOffersItsClip() throws Exception {
		keep(1);
		push("CID-" + CAM + ",MSG-motion,TE-1,TS-1700000000,PB-1700000100");
		MessageReceivedActivity message = openAlarm(string(R.string.alarm_triggered_mo));
		message.findViewById(R.id.message_sd_recording).performClick();
		Intent intent = started(shadowOf(message).getNextStartedActivity(), SdCardPlayVideoActivity.class);
		assertEquals("20231114/221500.crf", intent.getStringExtra("get_time_to_play"));
	}

	@Test
	public void aPushOutsideTheStoredMaskSendsItBackAndAnUnknownCameraIsAskedForItsSettings() throws Exception {
		String clientId = "r".repeat(250);	// the requests outgrow one length byte
		// Puts the client id where the push library keeps it, under the "clientid" key of the
		// igexin_sdk preferences.
		app.getSharedPreferences("igexin_sdk", 0).edit().putString("clientid", clientId).commit();
		keep(1);
		CameraData other = camera(PTZ_CAM);
		other.save_account = "boss";
		add(list, other);
		// Ends the native thread and waits until port 6037 is free, so the test can bind the hub's
		// port itself and catch the requests.
		NativeGSSc.endThread();
		waitUntil("the hub is gone", () -> free(6037));
		try (DatagramSocket hub = new DatagramSocket(6037, InetAddress.getByName("127.0.0.1"))) {
			// A ten-second receive timeout makes a missing request fail the test instead of
			// hanging it.
			hub.setSoTimeout(10000);
			// TE-4 shares no bit with CAM's stored mask 1, so no alarm is posted; a request of
			// type 0x88 carrying the stored mask 1 goes out instead.
			push("CID-" + CAM + ",MSG-sound,TE-4,TS-1700000000,PB-0");
			// with the pushed camera's own admin account, not the last kept camera's
			assertEquals("admin\0", new String(assertRequest(hub, 0x88, CAM, 1).get(14)));
			// OFFLINE_CAM is not kept, so a request of type 0x89 with mask 0 asks for its
			// settings.
			push("CID-" + OFFLINE_CAM + ",MSG-sound,TE-4,TS-1700000000,PB-0");
			// the kept cameras have no registration id of their own: the app's is sent
			assertEquals(clientId + "\0", new String(assertRequest(hub, 0x89, OFFLINE_CAM, 0).get(0xD4)));
		}
		// Neither push posted an alarm.
		assertNull(alarm());
	}

	/**
	 * Receives one request on the test's hub socket, answers it with a fixed seven-byte reply,
	 * then checks it: byte 5 holds the request type, bytes 2 and 3 hold the big-endian length of
	 * all but the first four bytes, entry 2 holds the camera id and a NUL, and entry 0xA6 holds
	 * the mask as four big-endian bytes, so mask 1 is {0, 0, 0, 1}. The parsed entries are
	 * returned for the caller's own checks.
	 */
	static Map<Integer, byte[]> assertRequest(DatagramSocket hub, int type, String camId, int mask) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1514], 1514);
		hub.receive(packet);
		hub.send(new DatagramPacket(new byte[] {(byte) 0xAB, (byte) 0xCD, 0, 3, 1, (byte) 0x8A, (byte) 0xFE}, 7, packet.getSocketAddress()));
		assertEquals(type, packet.getData()[5] & 0xff);
		assertEquals(packet.getLength() - 4, ((packet.getData()[2] & 0xff) << 8) | (packet.getData()[3] & 0xff));
		Map<Integer, byte[]> entries = CameraRequestActivity.parseReply(packet.getData());
		assertEquals(camId + "\0", new String(entries.get(2)));
		assertArrayEquals(new byte[] {0, 0, 0, (byte) mask}, entries.get(0xA6));
		return entries;
	}

	@Test
	public void alarmNotificationSettingsReadAndSetTheCamerasTriggerMask() throws Exception {
		// Starts with mask 0, so ticking motion (bit 1) and sound (bit 4) gives 1 | 4 = 5.
		CameraData cd = keep(0);
		PushNotification screen = openPushNotification(cd);
		((CheckBox) screen.findViewById(R.id.trigger_motion)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.trigger_sound)).setChecked(true);
		screen.findViewById(R.id.settings_ok).performClick();
		waitUntil("the camera took the mask", screen::isFinishing);
		// An extra of 0 tells CameraList that no account setup is wanted; the missing-registration
		// test gets 1.
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("set_gmail_account", -1));
		assertEquals(5, PushNotification.push_trigger);
		returnResult(list, screen);
		assertEquals("5", db(list, "f_push_trigger", CAM));
		PushNotification again = openPushNotification(cd);
		// The mask reaches the boxes after the screen opens, so the test waits for the sound box
		// before checking the rest.
		waitUntil("the mask shows", () -> ((CheckBox) again.findViewById(R.id.trigger_sound)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.trigger_motion)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.trigger_pir)).isChecked());
		returnResult(list, again);
		// the mask set for CAM does not reach the next camera updated
		CameraData other = camera(PTZ_CAM);
		other.push_event = 9;
		// Context item 2 opens IdPasswordSettings; pressing OK there must leave this camera's own
		// mask 9 rather than the 5 just set.
		contextItem(list, add(list, other), 2);
		IdPasswordSettings edit = opened(list, IdPasswordSettings.class);
		edit.findViewById(R.id.ok_idPasswd).performClick();
		returnResult(list, edit);
		assertEquals(9, other.push_event);
	}

	PushNotification openPushNotification(CameraData cd) {
		contextItem(list, cd, 4);
		return opened(list, PushNotification.class);
	}

	@Test
	public void withoutARegistrationPushNotificationOpensTheAccountSettings() throws Exception {
		CameraData cd = keep(0);
		// With no registration id the screen cannot register for push, so it shows
		// registered_error instead of the mask.
		MCamView.registrationId = null;
		PushNotification screen = openPushNotification(cd);
		assertEquals(string(R.string.registered_error), alertMessage());
		// The positive button finishes the screen with 1, and CameraList answers that by opening
		// the system's add-account settings.
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("set_gmail_account", -1));
		returnResult(list, screen);
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void theReceiverParsesThePayloadAndKeepsTheClientId() {
		// an item without a value sets nothing
		Intent started = pushed("CID-" + PTZ_CAM + ",MSG-motion,TE-,PB-");
		assertEquals(PTZ_CAM, started.getStringExtra("push_camID"));
		assertNull(started.getStringExtra("trigger_string"));
		// The unknown XX item is skipped while every known one becomes its own extra.
		started = pushed("CID-" + PTZ_CAM + ",MSG-motion,XX-1,TE-5,TS-1700000000,PB-1700000100");
		assertEquals(PTZ_CAM, started.getStringExtra("push_camID"));
		assertEquals("motion", started.getStringExtra("msg"));
		assertEquals("5", started.getStringExtra("trigger_string"));
		assertEquals("1700000000", started.getStringExtra("timestamp"));
		assertEquals("1700000100", started.getStringExtra("get_playback_time"));
		// The receiver starts check_db from a non-activity context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Bundle extras = new Bundle();
		extras.putInt("action", 10002);
		extras.putString("clientid", "cid42");
		broadcast(extras);
		// One client-id broadcast sets each of these four static fields.
		for (String id : new String[] {MCamView.client_id, MCamView.registerId, MCamView.registrationId, GexinSdkMsgReceiver.client_id})
			assertEquals("cid42", id);
	}
}
