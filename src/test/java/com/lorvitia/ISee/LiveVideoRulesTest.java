package com.lorvitia.ISee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.starvedia.utility.Snapshot;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap scaling and PNG compression produce real pixels and files,
 * which the snapshot test measures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoRulesTest extends AppTest {
	DatagramSocket fakeHub;
	/**
	 * Volatile because the hub thread reads it while the test thread sets it, and the failure test
	 * swaps it between launches.
	 */
	volatile byte[] playReply;

	@After
	public void endFakeHub() {
		// Closing makes the blocked receive throw, which ends the hub thread and frees port 6037.
		if (fakeHub != null) fakeHub.close();
	}

	/** A message as the hub sends it: 1-byte entries (tag, value, ...), the closing 01 01 00 and FE. */
	static byte[] msg(int type, int... entries) {
		// Layout: AB CD, a zero byte, the length byte, version 1 and the type, then three bytes
		// per entry (tag, 1, value), then 01 01 00 FE. For example, msg(4, 9, 0) is 6 + 3 + 4 = 13
		// bytes. An odd trailing value in entries is dropped by the integer division.
		byte[] b = new byte[6 + entries.length / 2 * 3 + 4];
		b[0] = (byte) 0xAB;
		b[1] = (byte) 0xCD;
		// The length counts the bytes after the first four, so it is 9 for the 13-byte example;
		// byte 2 stays zero, so only lengths up to 255 fit.
		b[3] = (byte) (b.length - 4);
		b[4] = 1;
		b[5] = (byte) type;
		for (int i = 0; i < entries.length / 2; i++) {
			b[6 + 3 * i] = (byte) entries[2 * i];
			b[7 + 3 * i] = 1;
			b[8 + 3 * i] = (byte) entries[2 * i + 1];
		}
		// The closing 01 01 00 FE; the zero keeps its value from the new array.
		b[b.length - 4] = 1;
		b[b.length - 3] = 1;
		b[b.length - 1] = (byte) 0xFE;
		return b;
	}

	/** A message whose length field counts every byte after the first four: its last entry, then FE. */
	static byte[] bare(int type, int... entries) {
		// Cuts the message one byte after its last entry, dropping the closing bytes: bare(4, 9,
		// 0, 40, 7) is 6 + 6 + 1 = 13 bytes with length 9.
		byte[] b = Arrays.copyOf(msg(type, entries), 6 + entries.length / 2 * 3 + 1);
		b[3] = (byte) (b.length - 4);
		// The kept extra byte held the first closing 01 and becomes the FE end mark.
		b[b.length - 1] = (byte) 0xFE;
		return b;
	}

	/** A bare report of 142 bytes (length byte 0x8A): 42 entries of tag 1, then the given ones. */
	static byte[] longReport(int type, int... entries) {
		// Even slots get tag 1 and odd slots stay 0, giving 42 filler entries. With three given
		// entries the report is 6 + 45 × 3 + 1 = 142 bytes, so its length byte of 138 is above 127
		// and negative as a signed Java byte.
		int[] all = Arrays.copyOf(new int[84], 84 + entries.length);
		for (int i = 0; i < 84; i += 2) all[i] = 1;
		System.arraycopy(entries, 0, all, 84, entries.length);
		return bare(type, all);
	}

	/** A hub on 6037 that answers every play request with playReply and takes all else silently. */
	void startFakeHub() throws IOException {
		// Binding fails if another socket still holds this port.
		fakeHub = new DatagramSocket(new InetSocketAddress("127.0.0.1", 6037));
		new Thread(() -> {
			byte[] buf = new byte[2048];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				while (true) {
					// receive shrinks the packet length to the last datagram, so it is reset
					// before each read.
					p.setLength(buf.length);
					fakeHub.receive(p);
					// buf[5] is the type byte in msg's layout; only type 3 gets an answer, sent
					// back to the sender's address.
					if (buf[5] == 3) fakeHub.send(new DatagramPacket(playReply, playReply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed at the end of the test
			}
		}).start();
	}

	/** Opens the live view of the temperature camera, as the list knows its model, against the fake hub. */
	LiveVideoActivity launchLive(int model) {
		// The intent carries a CameraData for TEMP_CAM, with model as the id the camera list has
		// stored; the model-141 test relies on it when the reply names no model.
		CameraData cd = new CameraData();
		cd.camId = TEMP_CAM;
		cd.name = "Shed";
		cd.password = "ipcam";
		cd.model_id = model;
		return launch(LiveVideoActivity.class, new Intent().putExtra("CameraData", cd));
	}

	@Test
	public void parsePlayReplyReadsTheModelOrTheReasonAndRejectsOtherPackets() {
		LiveVideoActivity live = new LiveVideoActivity();
		// Tag 9 at 0 marks success and tag 40 carries the model, so the result is 0 and modelID
		// becomes 7.
		assertEquals(0, live.parsePlayReply(msg(4, 9, 0, 40, 7)));
		assertEquals(7, live.modelID);
		assertTrue(live.checkPtzStatusAgagin);
		// 131 is above 127 and so is stored as a negative byte, yet it must come back as 131.
		assertEquals(0, live.parsePlayReply(msg(4, 9, 0, 40, 131)));
		assertEquals(131, live.modelID);
		LiveVideoActivity exact = new LiveVideoActivity();
		// The bare form, with no closing bytes, must parse the same.
		assertEquals(0, exact.parsePlayReply(bare(4, 9, 0, 40, 7)));
		assertEquals(7, exact.modelID);
		// With tag 9 at 1, the value of tag 10 comes back unchanged as the result.
		for (int reason : new int[] {1, 2, 3, 7, 0x0F, 0x1B})
			assertEquals(reason, new LiveVideoActivity().parsePlayReply(msg(4, 9, 1, 10, reason)));
		byte[] badMagic = msg(4, 9, 0);
		badMagic[1] = 0;
		// The error codes are -1 for a wrong magic, -2 for a version other than 1 and -3 for a
		// type other than 4. A packet shorter than the header, or null, also gives -1.
		assertEquals(-1, live.parsePlayReply(badMagic));
		byte[] badVersion = msg(4, 9, 0);
		badVersion[4] = 2;
		assertEquals(-2, live.parsePlayReply(badVersion));
		assertEquals(-3, live.parsePlayReply(msg(0x6B, 9, 0)));
		assertEquals(-1, live.parsePlayReply(Arrays.copyOf(msg(4, 9, 0), 5)));
		assertEquals(-1, live.parsePlayReply(null));
	}

	@Test
	public void motorAndUpgradeReportsAreRead() {
		LiveVideoActivity rs485 = new LiveVideoActivity();
		// Model 7 with tags 43 and 72 both at 1 gives full pan/tilt/zoom support and a
		// controllable motor.
		assertEquals(1, rs485.isMotorControllable(msg(0x1F, 40, 7, 43, 1, 72, 1), 0x1F));
		assertEquals(7, rs485.modelID);
		assertEquals(LiveVideoActivity.PTZ_ALL, rs485.ptz_supported_level);
		assertEquals(1, rs485.ptz_controllable);
		assertTrue(rs485.update_ptz_info);
		// A later report with tag 43 at 0 returns 0, but ptz_controllable keeps the 1 from the
		// earlier report.
		assertEquals(0, rs485.isMotorControllable(msg(0x1F, 40, 7, 43, 0), 0x1F));
		assertEquals(1, rs485.ptz_controllable);
		LiveVideoActivity longer = new LiveVideoActivity();
		// The 142-byte report checks that the entries after the 42 fillers are still found when
		// the length byte is above 127.
		assertEquals(1, longer.isMotorControllable(longReport(0x1F, 40, 7, 43, 1, 72, 1), 0x1F));
		assertEquals(1, longer.ptz_controllable);
		longer.isTemperatureInformation(longReport(0x9A, 0xAD, 1, 0xAF, 1, 0xAA, 30), 0x9A);
		assertEquals(Arrays.asList(1, 1, 30), Arrays.asList(longer.temperature_type, longer.temperature_alarm, longer.current_temperature));

		LiveVideoActivity noRs485 = new LiveVideoActivity();
		// Without tag 72 the motor is not controllable, even with tag 43 at 1.
		assertEquals(0, noRs485.isMotorControllable(msg(0x1F, 40, 7, 43, 1), 0x1F));
		assertEquals(0, noRs485.ptz_controllable);

		LiveVideoActivity panTilt = new LiveVideoActivity();
		// Model 131 gives pan/tilt support only.
		assertEquals(1, panTilt.isMotorControllable(msg(0x1F, 40, 131, 43, 1), 0x1F));
		assertEquals(131, panTilt.modelID);
		assertEquals(LiveVideoActivity.PT_ONLY, panTilt.ptz_supported_level);

		LiveVideoActivity asked = new LiveVideoActivity();
		// For type 0x57, tag 43 at 0 sets ptz_controllable to -1, and tag 43 at 2 sets it to 1
		// while the call returns 0.
		asked.isMotorControllable(msg(0x57, 43, 0), 0x57);
		assertEquals(-1, asked.ptz_controllable);
		assertEquals(0, asked.isMotorControllable(msg(0x57, 43, 2), 0x57));
		assertEquals(1, asked.ptz_controllable);

		// The upgrade report returns tag 30's value and stores tag 31's as the percentage; without
		// entries it returns 0 and the percentage becomes -1.
		assertEquals(3, asked.showupgrade(msg(0x1B, 30, 3, 31, 60), 0x1B));
		assertEquals(60, asked.percentage);
		assertEquals(3, asked.showupgrade(bare(0x1B, 30, 3, 31, 60), 0x1B));
		assertEquals(60, asked.percentage);
		assertEquals(0, asked.showupgrade(msg(0x1B), 0x1B));
		assertEquals(-1, asked.percentage);
	}

	@Test
	public void connectionLineShowsFpsKbpsTemperatureAndPanTilt() throws Exception {
		// The reply names model 131, and start_rendering turns true once the activity has taken a
		// successful play reply.
		playReply = msg(4, 9, 0, 40, 131);
		startFakeHub();
		LiveVideoActivity live = launchLive(131);
		waitUntil("the play reply", () -> live.start_rendering);
		// Tag 0xB1 at 1 returns 1 and posts message 1 to mmmHandler. Without entries the result is
		// -1, and a bare report with 0 returns 0.
		assertEquals(1, live.isMicControl(msg(0x8F, 0xB1, 1), 0x8F));
		assertTrue(live.mmmHandler.hasMessages(1));
		assertEquals(-1, live.isMicControl(msg(0x8F), 0x8F));
		assertEquals(0, live.isMicControl(bare(0x8F, 0xB1, 0), 0x8F));
		// Temperature type 1 with alarm 1 is shown below as 30°F in red.
		live.isTemperatureInformation(msg(0x9A, 0xAA, 30, 0xAD, 1, 0xAF, 1), 0x9A);
		live.isMotorControllable(msg(0x1F, 40, 131, 43, 1), 0x1F);
		// The asserted line fits a two-second window: 60 frames / 2 = 30 fps, and 64000 bytes × 8
		// / 2 / 1024 = 250 kbps.
		live.rendered_pics = 60;
		live.audio_supported_state = live.lastAudioSupportedState = 1;
		live.f_size = 64000;
		LiveVideoTest.tick(1000);
		assertEquals("Video / Audio : 30 fps / 250 kbps", LiveVideoTest.text(live, R.id.videoFps_liveVideo));
		TextView temperature = live.findViewById(R.id.TemperatureSupport_liveVideo);
		assertEquals("Current temperature : 30°F", temperature.getText().toString());
		assertEquals(live.getResources().getColor(R.color.red), temperature.getCurrentTextColor());
		assertEquals("Pan/Tilt : Yes", LiveVideoTest.text(live, R.id.panTiltSupport_liveVideo));

		// 6400 bytes give 25 kbps by the same sum, while a frame count of 50, below the previous
		// 60, shows as 0 fps.
		live.rendered_pics = 50;
		live.f_size = 6400;
		LiveVideoTest.tick(2000);
		assertEquals("Video / Audio : 0 fps / 25 kbps", LiveVideoTest.text(live, R.id.videoFps_liveVideo));
	}

	@Test
	public void aModel141CameraShowsTalkAlarmAndTemperatureWhenTheReplyNamesNoModel() throws Exception {
		// The reply carries only the success tag, so no model comes from the hub; the model 141
		// given to launchLive then decides that talk, alarm and temperature are offered.
		playReply = msg(4, 9, 0);
		startFakeHub();
		LiveVideoActivity live = launchLive(141);
		waitUntil("the play reply", () -> live.start_rendering);
		assertEquals(View.VISIBLE, live.findViewById(R.id.mic).getVisibility());
		assertEquals(View.VISIBLE, live.findViewById(R.id.alarm).getVisibility());
		assertTrue(live.support_temperature);
	}

	@Test
	public void playFailuresShowTheirTextAndSetTheResultCode() throws Exception {
		startFakeHub();
		byte[] badMagic = msg(4, 9, 0);
		badMagic[0] = 0;
		// Each row is a reply, the message the alert must show and the resultCode it must leave;
		// reason 5 and a wrong magic both fall to the generic connection failure.
		Object[][] cases = {
			{msg(4, 9, 1, 10, 1), R.string.lvideo_password_error, -2},
			{msg(4, 9, 1, 10, 0x0F), R.string.lvideo_access_denied, -6},
			{msg(4, 9, 1, 10, 0x1B), R.string.lvideo_access_denied, -6},
			{msg(4, 9, 1, 10, 2), R.string.lvideo_user_full, -4},
			{msg(4, 9, 1, 10, 3), R.string.lvideo_camera_offline, -3},
			{msg(4, 9, 1, 10, 7), R.string.lvideo_reject, -5},
			{msg(4, 9, 1, 10, 5), R.string.lvideo_connection_failed, -1},
			{badMagic, R.string.lvideo_connection_failed, -1},
		};
		for (Object[] c : cases) {
			// The hub thread reads playReply on each request, so it is set before the next
			// activity is launched.
			playReply = (byte[]) c[0];
			LiveVideoActivity live = launchLive(131);
			waitUntil("the error " + string((Integer) c[1]), () -> string((Integer) c[1]).equals(alertMessage()));
			assertEquals(c[2], live.resultCode);
			// Confirming the alert must finish the activity.
			click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(live.isFinishing());
		}
	}

	@Test
	public void ulawEncodesKnownSamplesScaledToMax() {
		// Samples are written as 16-bit little-endian PCM, low byte first.
		short[] samples = {0, 32767, -32768, 1000, 2500, -2500, 5000, 10000};
		byte[] pcm = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		byte[] ulaw = new byte[samples.length];
		// The fifth argument counts PCM bytes, so 8 bytes encode samples 0 to 3 and leave
		// ulaw[4..7] at zero; the last argument is the peak that maps to full scale.
		UlawEncoderInputStream.encode(pcm, 0, ulaw, 0, 8, 32767);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE, 0, 0, 0, 0}, ulaw);
		// With a peak of 5000, sample 5000 encodes to 0x80 just as 32767 did under a peak of
		// 32767. 10000, beyond the peak, gives the same code, while 2500 and -2500 give 0x8F and
		// 0x0F.
		UlawEncoderInputStream.encode(pcm, 8, ulaw, 4, 8, 5000);
		assertArrayEquals(new byte[] {(byte) 0x8F, 0x0F, (byte) 0x80, (byte) 0x80},
				Arrays.copyOfRange(ulaw, 4, 8));
	}

	@Test
	public void snapshotImageHasTheAskedSizeAndNoneWithoutAFrameSize() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File raw = new File(dir, "pic.rgb565");
		// A 64 x 48 frame at two bytes per RGB565 pixel, to be scaled to 32 x 24.
		byte[] frame = new byte[64 * 48 * 2];
		Arrays.fill(frame, (byte) 0x1F);
		Files.write(raw.toPath(), frame);
		File png = new File(dir, "icon.png");
		assertEquals(0, Snapshot.RGB565ToImage(raw.getPath(), 64, 48, frame.length, png.getPath(), 32, 24, Bitmap.CompressFormat.PNG, 100));
		assertEquals(Arrays.asList(32, 24), LiveVideoTest.pngSize(png));
		File none = new File(dir, "none.png");
		// A zero source width and height yield -1 and write no file.
		assertEquals(-1, Snapshot.RGB565ToImage(raw.getPath(), 0, 0, frame.length, none.getPath(), 32, 24, Bitmap.CompressFormat.PNG, 100));
		assertFalse(none.exists());
	}
}
