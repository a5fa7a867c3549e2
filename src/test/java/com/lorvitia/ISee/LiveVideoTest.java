/*
 * Runs the live view through the whole app. connect stores a camera, starts the app, waits for its
 * status report, taps its row in the camera list and waits for the play reply. Tests then drive
 * the renderer by hand with draw and move the main looper's clock with tick. They check views,
 * stored data and the lines logged under the NativeGSSc tag. serveFirmwareList answers the
 * firmware list request from a local HTTP server reached through the http.proxyHost and
 * http.proxyPort properties, and stopFirmwareHost undoes that after each test.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.starvedia.GSSc.NativeGSSc;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest extends AppTest {
	/**
	 * Null unless the test calls serveFirmwareList; app and list are set by connect and openLive
	 * and used again by the tests.
	 */
	HttpServer firmwareHost;
	MCamView app;
	CameraList list;

	@After
	public void stopFirmwareHost() {
		// The proxy properties and the audio record source are process-wide, so they are cleared
		// for the tests that follow.
		if (firmwareHost != null) firmwareHost.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ShadowAudioRecord.clearSource();
	}

	/** Serves the firmware list at CameraList.get_FW's address, through a proxy setting to this machine. */
	void serveFirmwareList(String list) throws Exception {
		// Port 0 lets the system pick a free port, which the proxy property then names.
		firmwareHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Routing plain HTTP through this server makes it answer the firmware list whatever host
		// the app asks, as long as the path matches.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(firmwareHost.getAddress().getPort()));
		firmwareHost.createContext("/AutoUpgrade/firmware.info", ex -> {
			// The response length is given exactly, so the body ends after the list.
			byte[] b = list.getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		firmwareHost.start();
	}

	/** Taps the first camera row, once the camera's status report is in, and waits for the video. */
	LiveVideoActivity openLive() throws InterruptedException {
		// A model_id above 0 marks that the status report has reached the stored camera.
		waitUntil("the status report", () -> MCamView.camDataArray.get(0).model_id > 0);
		list = tab(app, "CameraListTab");
		ListView lv = list.findViewById(R.id.cameraListView);
		// A fresh row view, built with no view to reuse, is clicked.
		lv.getAdapter().getView(0, null, lv).performClick();
		LiveVideoActivity live = opened(list, LiveVideoActivity.class);
		waitUntil("the play reply", () -> live.start_rendering);
		return live;
	}

	LiveVideoActivity connect(String cam) throws InterruptedException {
		// The camera is stored as Porch before the app starts, so the list loads it.
		keep(cam, "Porch");
		app = startApp();
		// With a firmware host, the list must be fetched before any offer can appear.
		if (firmwareHost != null) waitUntil("the firmware list", () -> CameraList.auto_upgrade_list != null);
		return openLive();
	}

	/** Has the app's renderer draw until n more frames are shown, as the GL thread would. */
	static void draw(LiveVideoActivity live, int n) throws InterruptedException {
		// The surface size is set first, as the GL thread would do before drawing.
		live.mRenderer.onSurfaceChanged(null, 480, 800);
		// Drawing repeats on each poll until rendered_pics has grown by n, so frames that arrive
		// slowly still count.
		int until = live.rendered_pics + n;
		waitUntil(n + " frames", () -> {
			live.mRenderer.onDrawFrame(null);
			return live.rendered_pics >= until;
		});
	}

	static void tick(long ms) {
		// Moves the main looper's clock ahead by ms, running every task posted for that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The width and height in a PNG file's header. */
	static List<Integer> pngSize(File png) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(png.toPath()));
		// Every PNG starts with 0x89 'P' 'N' 'G', and its IHDR chunk holds width and height as
		// big-endian ints at offsets 16 and 20.
		assertEquals(0x89504E47, b.getInt(0));
		return Arrays.asList(b.getInt(16), b.getInt(20));
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		// Gives the resource id the view's drawable was made from, so icons compare as R.drawable
		// ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static boolean hubLogged(String text) {
		// The hub side's actions are checked through its log lines under the NativeGSSc tag.
		return ShadowLog.getLogsForTag("NativeGSSc").stream().anyMatch(l -> l.msg.contains(text));
	}

	static void touch(Activity a, long t, int action, float... xy) {
		// xy holds x, y pairs, one per pointer. Pointer ids run from 0 to n-1, and every event has
		// down time 0 and event time t.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Dispatching through the activity runs its own touch handling, gesture detection
		// included.
		a.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void connectRendersFramesShowsTheConnectionLineAndPlaysAudio() throws Exception {
		// TEMP_CAM reports a temperature and a motor, which the last asserts read.
		LiveVideoActivity live = connect(TEMP_CAM);
		waitUntil("camera audio plays", () -> LiveVideoActivity.audioPlayer != null
				&& LiveVideoActivity.audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		waitUntil("the motor report", () -> live.ptz_controllable == 1);
		// Frames are drawn on both sides of a two-second tick, and the line is read after another
		// tick, when its fps and kbps must both be nonzero.
		draw(live, 4);
		tick(2000);
		draw(live, 4);
		waitUntil("camera audio counted", () -> live.f_size > 0);
		tick(2000);
		assertTrue(text(live, R.id.videoFps_liveVideo).matches("Video / Audio : [1-9]\\d* fps / [1-9]\\d* kbps"));
		assertEquals("Resolution : 640 x 480", text(live, R.id.resolution_liveVideo));
		assertEquals("Current temperature : 25°C", text(live, R.id.TemperatureSupport_liveVideo));
		assertEquals("Pan/Tilt : Yes", text(live, R.id.panTiltSupport_liveVideo));
	}

	@Test
	public void disconnectStopsAndHandsTheResultBackAndTheIconIsUpdated() throws Exception {
		LiveVideoActivity live = connect(CAM);
		draw(live, 3);
		tick(2000);
		// Disconnect finishes the activity with result code 1, after which the native renderer
		// reports 0.
		live.findViewById(R.id.disconnect).performClick();
		assertTrue(live.isFinishing());
		assertEquals(1, shadowOf(live).getResultCode());
		assertEquals(0, NativeGSSc.native_gl_render());
		// Handing the result back to the list makes it write camIcon.png at 348 x 261 in the
		// camera's folder.
		returnResult(list, live);
		assertEquals(Arrays.asList(348, 261), pngSize(new File(live.cd.path, "camIcon.png")));
	}

	@Test
	public void snapshotIsSavedToExternalStorageAndScanned() throws Exception {
		// The snapshot goes to external storage, so that storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LiveVideoActivity live = connect(CAM);
		draw(live, 3);
		live.findViewById(R.id.snapshot_liveVideo).performClick();
		File[] shots = new File(Environment.getExternalStorageDirectory(), "DCIM/ISee/Porch").listFiles();
		assertEquals(1, shots.length);
		// The file lands in DCIM/ISee/<camera name> under a date_time.png name and keeps the full
		// 640 x 480 frame.
		assertTrue(shots[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"));
		assertEquals(Arrays.asList(640, 480), pngSize(shots[0]));
		// The saved path is handed to the media scanner.
		assertEquals(Collections.singleton(shots[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void recordStartStopAppearsInThePlaybackTab() throws Exception {
		LiveVideoActivity live = connect(CAM);
		// The first click starts recording and selects the icon; frames are drawn before the
		// second click stops it.
		live.findViewById(R.id.recording_normal).performClick();
		assertEquals(R.drawable.icon_recording_selected, icon(live, R.id.recording_normal));
		draw(live, 5);
		live.findViewById(R.id.recording_normal).performClick();
		waitUntil("the recording written", () -> hubLogged("recording of " + CAM + " written"));
		app.getTabHost().setCurrentTabByTag("LocalPlayTab");
		LocalPlayBack playback = tab(app, "LocalPlayTab");
		ListView lv = playback.getListView();
		// The Playback tab then lists one camera, under its name Porch.
		assertEquals(1, playback.listAdapter.count);
		assertEquals("Porch", text(lv.getAdapter().getView(0, null, lv), R.id.local_name));
	}

	@Test
	public void talkSendsMicAudioAndKeepsTheVolume() throws Exception {
		// Each read sleeps 100 ms and reports a full buffer, so the mic yields data at a slow,
		// steady pace; an interrupt ends the read with 0 bytes.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		LiveVideoActivity live = connect(CAM);
		live.findViewById(R.id.mic).performClick();
		waitUntil("the mic on", () -> icon(live, R.id.mic) == R.drawable.icon_mic_enable);
		assertEquals(View.VISIBLE, live.volumeSeekBar.getVisibility());
		// The log line shows that encoded talk audio reached the hub.
		waitUntil("talk audio at the hub", () -> hubLogged("talk audio, 813 bytes"));
		live.volumeSeekBar.setProgress(85);
		live.findViewById(R.id.mic).performClick();
		// Turning the mic off must end the AudioRecorder Thread before the click returns.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioRecorder Thread")));
		waitUntil("the mic off", () -> icon(live, R.id.mic) == R.drawable.icon_mic_disable);
		// The bar's progress of 85 is stored for this camera as the speaker volume 80.
		assertEquals("80", db(live, "f_speaker_volume", CAM));
	}

	@Test
	public void testAlarmReachesTheCamera() throws Exception {
		LiveVideoActivity live = connect(CAM);
		// The alarm icon is on right after the click and back off once 3.5 seconds of looper time
		// have passed.
		live.findViewById(R.id.alarm).performClick();
		assertEquals(R.drawable.icon_alarm_on, icon(live, R.id.alarm));
		waitUntil("the alarm clip", () -> hubLogged("alarm clip on " + CAM));
		tick(3500);
		assertEquals(R.drawable.icon_alarm_off, icon(live, R.id.alarm));
	}

	@Test
	public void panTiltByFlingDigitalZoomByPinchAndDragOpticalZoomToggle() throws Exception {
		LiveVideoActivity live = connect(PTZ_CAM);
		draw(live, 3);
		waitUntil("the motor report", () -> live.ptz_controllable == 1);
		tick(2000);
		assertEquals("Pan/Tilt/Zoom : Yes", text(live, R.id.panTiltSupport_liveVideo));
		// A quick swipe from x 100 to x 400 must reach the hub as request 0x20.
		touch(live, 0, MotionEvent.ACTION_DOWN, 100, 300);
		touch(live, 10, MotionEvent.ACTION_MOVE, 250, 300);
		touch(live, 20, MotionEvent.ACTION_UP, 400, 300);
		waitUntil("pan/tilt at the hub", () -> hubLogged("request 0x20 taken"));
		// A spreading pinch raises the digital zoom index to 1.
		pinch(live, 100);
		assertEquals(1, live.current_zoom_index);
		// A one-finger drag to the right after the pinch gives direction 8 and records its last x.
		touch(live, 200, MotionEvent.ACTION_DOWN, 200, 400);
		touch(live, 210, MotionEvent.ACTION_MOVE, 350, 400);
		assertEquals(8, live.direction);
		assertEquals(350, live.e1_x, 0);
		assertEquals(View.VISIBLE, live.findViewById(R.id.optical_liveVideo).getVisibility());
		// Switching to optical zoom sends nothing by itself; the next pinch sends request 0x21.
		live.findViewById(R.id.optical_liveVideo).performClick();
		assertFalse(hubLogged("request 0x21 taken"));
		pinch(live, 300);
		waitUntil("optical zoom at the hub", () -> hubLogged("request 0x21 taken"));
	}

	static void pinch(Activity a, long t) {
		// The index of the second finger sits in the action's pointer-index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(a, t, MotionEvent.ACTION_DOWN, 200, 400);
		// The fingers start 60 px apart and end 150 px apart, so this is a spreading pinch.
		touch(a, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 260, 400);
		touch(a, t + 20, MotionEvent.ACTION_MOVE, 150, 400, 300, 400);
		touch(a, t + 30, MotionEvent.ACTION_POINTER_UP | second, 150, 400, 300, 400);
		touch(a, t + 40, MotionEvent.ACTION_UP, 150, 400);
	}

	@Test
	public void firmwareUpgradeOfferLoginProgressAndRebootNotice() throws Exception {
		// The first line gives protocol, server, user and password. Each further line gives model,
		// firmware version, firmware file, config version and config file, and every line ends in
		// a bar.
		serveFirmwareList("ftp|ftp.updates.example|fw|fwpass|\nG2|1001|g2.bin|10|g2.cfg|\n");
		LiveVideoActivity live = connect(CAM);
		// The offer appears after two seconds of looper time.
		tick(2000);
		AlertDialog offer = latestAlert();
		assertEquals("New camera firmware v.1001 is available. Upgrade now?", shadowOf(offer).getTitle());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// The admin login starts the upgrade, which is shown in a progress dialog.
		login("admin", "admin");
		ProgressDialog progress = (ProgressDialog) latestAlert();
		// Looper time moves 800 ms per poll until the reboot notice shows.
		waitUntil("the reboot notice", () -> {
			tick(800);
			return live.mDialog2 != null && live.mDialog2.isShowing();
		});
		assertTrue(hubLogged("from ftp.updates.example, file g2.bin"));
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertEquals(string(R.string.admin_reboot), shadowOf(live.mDialog2).getMessage());
		// 45 seconds after the notice the activity finishes.
		tick(45000);
		assertTrue(live.isFinishing());
	}

	@Test
	public void aFirmwareListWithoutFirmwareOffersNothing() throws Exception {
		serveFirmwareList("ftp|ftp.updates.example|fw|fwpass|\n");
		connect(CAM);
		tick(2000);
		// A list with only the server line names no firmware, so no dialog shows.
		assertFalse(latestAlert().isShowing());
	}

	@Test
	public void getFwReadsTheFirmwareListAndOffersTheNewerConfig() throws Exception {
		// Lines starting with # are skipped, so three model lines are read.
		serveFirmwareList("# published\nftp|ftp.updates.example|fw|fwpass|\n# G1, G2, other\n"
				+ "G1|1001|g1.bin|11|g1.cfg|\nG2|1000|g2.bin|11|g2-11.cfg|\nG5|1002|g5.bin|12|g5.cfg|\n");
		LiveVideoActivity live = connect(CAM);
		assertEquals(Arrays.asList("ftp", "ftp.updates.example", "fw", "fwpass"),
				Arrays.asList(CameraList.ftp_tag, CameraList.ftp_server, CameraList.ftp_username, CameraList.ftp_password));
		assertEquals(3, CameraList.auto_upgrade_list.size());
		CameraList.auto_upgrade_v g2 = CameraList.auto_upgrade_list.get(1);
		assertEquals(Arrays.asList("G2", "1000", "g2.bin", "11", "g2-11.cfg"),
				Arrays.asList(g2.clientModelID, g2.FW_version, g2.FW_filename, g2.Config_version, g2.Config_filename));
		// Each entry gets its own auto_upgrade_model, 23 to 25 in list order.
		assertEquals(Arrays.asList(23, 24, 25), CameraList.auto_upgrade_list.stream().map(v -> v.auto_upgrade_model).collect(Collectors.toList()));
		tick(2000);
		AlertDialog offer = latestAlert();
		// With firmware 1000 listed for G2, the offer is for configuration v.11 rather than
		// firmware.
		assertEquals("New camera configuration v.11 is available. Upgrade now?", shadowOf(offer).getTitle());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// A wrong admin password ends in the admin_failed alert, and the hub log names the listed
		// server and the file g2-11.cfg.
		login("admin", "wrong");
		waitUntil("the failed upgrade", () -> {
			tick(800);
			return string(R.string.admin_failed).equals(String.valueOf(shadowOf(latestAlert()).getTitle()));
		});
		assertTrue(hubLogged("from ftp.updates.example, file g2-11.cfg"));
	}
}
