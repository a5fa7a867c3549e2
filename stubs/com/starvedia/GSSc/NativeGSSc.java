/*
 * Stand-in for the camera maker's native library (P2P hub, decoder, GL renderer, recorder) and for
 * the cameras behind it, which can't be had here. Nothing is decoded or drawn: the cameras are the
 * lines of isee-cameras.properties (or of the file the system property isee.cameras names; an ID
 * not listed is offline), a session counts frames at 15 fps, its audio is a tone, recordings and
 * SD card clips are plain rows.
 *
 * Messages (UDP on 127.0.0.1: AB CD, length, 01, type, tag/length/value entries, FE). Every message
 * sent here ends with the entry 01 01 00 before FE, because the app's parsers stop short of the
 * last bytes the length field counts. Requests taken on 6037 (tag 2 = camera ID):
 *   0x03 play (2, 3 password)          -> 0x04 on the request's socket: 9 = 0, 40 model (1 byte);
 *                                         or 9 = 1, 10 reason (1 wrong password, 3 offline); then a session runs
 *   0x09 stop                             ends the session
 *   0x13 status (2, one or more)       -> 0x14 to 6039 per ID after a 300 ms lookup, as a hub looks each camera
 *                                         up over the network first: C0 ID, C5 online 1/0; online also C1 model,
 *                                         C2 function bits (8 bytes), C3 function version, C4 function usage,
 *                                         C6 firmware, C7 config (ints, 4 bytes big-endian), C8 client model ID
 *   0x19 upgrade (2, 14 admin, 15 admin password, 26 ftp server, 29 file)
 *                                      -> 0x1B to 6038 every 300 ms: 30 status 1..4, 31 percentage 0..100;
 *                                         a wrong admin account gives 30 = 5, 31 = 0
 *   0x20 pan/tilt, 0x21 optical zoom, 0x25 NIC update, 0x90 talk audio (size from its length field): logged
 *   0x39 record (2, 0x14 status 1 start / 0 end, 0xB0 camera name, 0x44 folder): at the end writes
 *                                         <folder>/<start>_Recording.db and a Recording_all_info.db row
 *   0x4E SD list (2, 3 password)       -> 0x4F to 6038: 9 = 1 when offline, wrong password or no clips; else
 *                                         9 = 0, 102 (2 bytes) list length L, 103 (L bytes) clip start times
 *                                         (4 bytes little-endian each, then 3 zero entries), 104 = 1
 *   0x56 'V'                           -> 0x57 to 6038: 43 = controllable + 1 (session's camera)
 *   0x60 / 0x64 get video / mobile settings (2, 14, 15) -> 0x61 / 0x65: 9, [10], C9 bitrate index
 *   0x62 / 0x66 set video / mobile settings (2, 14, 15, C9) -> 0x63 / 0x67: 9, [10]
 *   0x68 set admin password (2, 14, 15, CA new password) -> 0x69: 9, [10]
 *                                         (reasons: 3 offline, 0x0F wrong admin account, 7 value out of range)
 *   0x6A SD clip play (2, 3, CB "yyyyMMdd/HHmmss.crf" GMT) -> 0x6B: 9, [10] (1, 3, 7 no such clip); then a session
 *   0x6C local search                  -> 0x6D: 9 = 0, then 2 ID and CC LAN address per camera on the LAN
 *   0x88 / 0x89 set / get push settings (2, A6 trigger mask; 0x88 also 14, 15)
 *                                      -> 0x8A: 9 = 0, A6 mask; or 9 = 1, 10 = 3 (offline) or 0x0F (0x88, wrong admin account)
 *   0x8E talk (B1 on/off)              -> 0x8F to 6038: B1 the same value
 *   0x94 test alarm (2)                   the camera's SD card gets an alarm clip starting now
 * A session sends 1600-byte 16-bit PCM packets (8 kHz tone) to 6666 every 100 ms, and at once and
 * every 2 s a 0x1F report to 6038 (40 model, 43 controllable, 72 rs485) and, for temperature models,
 * a 0x9A report to 6038 (AA temperature, AD unit 0 = C, AF alarm).
 * Local playback on 7000: a NUL-terminated path opens a recording, "stop" closes it, a number moves
 * to that frame number.
 */
package com.starvedia.GSSc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NativeGSSc {
	static final String TAG = "NativeGSSc";
	static final int HUB_PORT = 6037, REPORT_PORT = 6038, STATUS_PORT = 6039, AUDIO_PORT = 6666, PLAYBACK_PORT = 7000;
	static final int FPS = 15, WIDTH = 640, HEIGHT = 480, MAX_CLIPS = 60, TEMPERATURE = 25;
	static final long FRAME_NS = 1000000000L / FPS;

	/** One stand-in camera and what it keeps for the hub's run. */
	static class Cam {
		String id, password, admin, adminPassword, clientModel, lan;
		int model, firmware, config, videoIndex = 3, mobileIndex = 2, pushMask;
		byte[] bits = new byte[8];
		boolean sdCard = true;
		final List<Long> clips = new ArrayList<Long>();	// SD card clip start times, epoch seconds
	}

	private static final Object lock = new Object();
	private static volatile boolean stop;
	private static volatile boolean sized;
	// guarded by lock
	private static boolean running;
	private static DatagramSocket hub;
	private static ScheduledExecutorService timer;
	private static final Map<String, Cam> cams = new TreeMap<String, Cam>();
	private static Cam session;
	private static final List<ScheduledFuture<?>> sessionTasks = new ArrayList<ScheduledFuture<?>>();
	private static long lastFrameNs;
	private static int frameNo, lastFrame;
	private static String recId, recName, recFolder;
	private static long recStartMs;
	private static int[] playFrames;
	private static int playIndex;
	private static int audioSample;	// the sender thread's own

	/** Runs the hub until endThread(). */
	public static void entryPoint() {
		stop = false;
		DatagramSocket sock, local;
		try {
			sock = new DatagramSocket(new InetSocketAddress(loopback(), HUB_PORT));
		} catch (IOException e) {
			Log.e(TAG, "cannot bind " + HUB_PORT + ": " + e);
			return;
		}
		try {
			local = new DatagramSocket(new InetSocketAddress(loopback(), PLAYBACK_PORT));
		} catch (IOException e) {
			Log.e(TAG, "cannot bind " + PLAYBACK_PORT + ": " + e);
			sock.close();
			return;
		}
		final DatagramSocket playSock = local;
		Thread player = new Thread("NativeGSSc-playback") {
			public void run() { playbackLoop(playSock); }
		};
		player.setDaemon(true);
		synchronized (lock) {
			running = true;
			hub = sock;
			cams.clear();
			cams.putAll(loadCameras());
			session = null;
			sized = false;
			frameNo = lastFrame = 0;
			recId = null;
			playFrames = null;
			timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "NativeGSSc-sender");
				t.setDaemon(true);
				return t;
			});
			Log.i(TAG, "hub running with " + cams.size() + " cameras");
		}
		player.start();
		try {
			sock.setSoTimeout(200);
			byte[] buf = new byte[2048];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			while (!stop) {
				try {
					p.setLength(buf.length);
					sock.receive(p);
					handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
				} catch (SocketTimeoutException e) {
					// check the stop flag again
				} catch (RuntimeException e) {
					Log.e(TAG, "message not handled", e);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "hub: " + e);
		} finally {
			synchronized (lock) {
				endSession();
				if (recId != null) finishRecording();
			}
			timer.shutdownNow();
			local.close();
			try {
				timer.awaitTermination(2, TimeUnit.SECONDS);
				player.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			sock.close();
			synchronized (lock) {
				running = false;
				hub = null;
				lock.notifyAll();
			}
			Log.i(TAG, "hub ended");
		}
	}

	/** Ends entryPoint and waits until its socket is closed; returns at once when no hub runs. */
	public static void endThread() {
		stop = true;
		synchronized (lock) {
			long until = System.currentTimeMillis() + 5000;
			while (running && System.currentTimeMillis() < until) {
				try {
					lock.wait(Math.max(1, until - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** Ends the session, as 0x09 does. */
	public static void native_end() {
		synchronized (lock) { endSession(); }
	}

	// No renderer here: the drawing calls draw nothing and the picture is never shifted.
	public static void native_gl_create() {}
	public static void native_gl_reInit() {}
	public static void native_gl_resize(int w, int h) {}
	public static void native_gl_set_local_playback(int on) {}
	public static void native_gl_move(float x, float y) {}
	public static void native_gl_scale(float scale) {}
	public static float native_get_x_shift() { return 0; }
	public static float native_get_y_shift() { return 0; }

	/** A new frame number when a frame is due at the camera's frame rate, else 0. */
	public static int native_gl_render() {
		synchronized (lock) {
			long now = System.nanoTime();
			if (session == null || now - lastFrameNs < FRAME_NS) return 0;
			lastFrameNs = now;
			lastFrame = ++frameNo;
			return lastFrame;
		}
	}

	public static int native_get_width() { return sized ? WIDTH : 0; }
	public static int native_get_height() { return sized ? HEIGHT : 0; }

	/** The next video frame number of the open recording, 0 when none is left or nothing is open. */
	public static int native_gl_local_playback_render() {
		synchronized (lock) {
			return (playFrames != null && playIndex < playFrames.length) ? Math.max(1, playFrames[playIndex++]) : 0;
		}
	}

	/** Writes the last frame as RGB565 (a gradient with a lighter band); its size, or -1. */
	public static int saveRGB565ToDisk(String path) {
		int frame;
		synchronized (lock) { frame = lastFrame; }
		if (frame <= 0 || path == null) return -1;
		byte[] px = new byte[WIDTH * HEIGHT * 2];
		int band = (frame * 4) % HEIGHT, i = 0;
		for (int y = 0; y < HEIGHT; y++) {
			boolean light = ((y - band + HEIGHT) % HEIGHT) < 48;
			for (int x = 0; x < WIDTH; x++) {
				int c = light ? 0xBDF7 : ((x * 31 / WIDTH) << 11) | ((y * 63 / HEIGHT) << 5) | 12;
				px[i++] = (byte) c;
				px[i++] = (byte) (c >> 8);
			}
		}
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(px);
			return px.length;
		} catch (IOException e) {
			Log.e(TAG, "saveRGB565ToDisk: " + e);
			return -1;
		}
	}

	static void handle(byte[] b, SocketAddress from) {
		if (b.length < 7 || b[0] != (byte) 0xAB || b[1] != (byte) 0xCD) return;
		int type = b[5] & 0xff;
		if (type == 0x90) {
			Log.d(TAG, "talk audio, " + ((((b[2] & 0xff) << 8) | (b[3] & 0xff)) + 4) + " bytes");
			return;
		}
		Msg m = new Msg(b);
		String id = m.str(2);
		synchronized (lock) {
			Cam cam = (id == null) ? null : cams.get(id);
			switch (type) {
			case 0x03: {
				int r = (cam == null) ? 3 : cam.password.equals(m.str(3)) ? 0 : 1;
				send(r == 0 ? new Out(0x04).u8(9, 0).u8(40, cam.model).bytes() : result(0x04, r), from);
				if (r == 0) startSession(cam);
				break;
			}
			case 0x09:
				endSession();
				break;
			case 0x13:
				for (String one : m.ids) {
					final byte[] report = statusReport(one, cams.get(one));
					// the lookup: the app adds a new camera to its list after sending its request
					timer.schedule(() -> send(report, port(STATUS_PORT)), 300, TimeUnit.MILLISECONDS);
				}
				break;
			case 0x19: {
				Log.i(TAG, "upgrade " + id + " from " + m.str(26) + ", file " + m.str(29));
				if (adminCheck(cam, m) != 0) {
					send(new Out(0x1B).u8(30, 5).u8(31, 0).bytes(), port(REPORT_PORT));
					break;
				}
				for (int k = 0; k <= 10; k++) {
					int pct = k * 10, status = (k == 10) ? 4 : (pct < 40) ? 1 : (pct < 60) ? 2 : 3;
					final byte[] report = new Out(0x1B).u8(30, status).u8(31, pct).bytes();
					timer.schedule(() -> send(report, port(REPORT_PORT)), 300L * (k + 1), TimeUnit.MILLISECONDS);
				}
				break;
			}
			case 0x20: case 0x21: case 0x25:
				Log.i(TAG, String.format("request 0x%x taken", type));
				break;
			case 0x39: {
				int status = m.num(0x14, -1);
				if (status == 1 && id != null && m.str(0x44) != null) {
					if (recId != null) finishRecording();
					recId = id;
					recName = m.str(0xB0);
					recFolder = m.str(0x44);
					recStartMs = System.currentTimeMillis();
				} else if (status == 0 && id != null && id.equals(recId)) {
					finishRecording();
				}
				break;
			}
			case 0x4E: {
				List<Long> clips = (cam == null || !cam.password.equals(m.str(3))) ? Collections.<Long>emptyList() : cam.clips;
				final byte[] report = sdListReport(clips);
				// the app's 6038 listener starts beside its request
				timer.schedule(() -> send(report, port(REPORT_PORT)), 300, TimeUnit.MILLISECONDS);
				break;
			}
			case 0x56:
				if (session != null) send(new Out(0x57).u8(43, controllable(session.model) + 1).bytes(), port(REPORT_PORT));
				break;
			case 0x60: case 0x62: case 0x64: case 0x66: case 0x68: {
				int r = adminCheck(cam, m);
				boolean video = type < 0x64;
				if (r == 0 && type == 0x68) {
					String pw = m.str(0xCA);
					if (pw == null) r = 7;
					else cam.adminPassword = pw;
				} else if (r == 0 && (type == 0x62 || type == 0x66)) {
					int v = m.num(0xC9, -1);
					if (v < 0 || v > (video ? 7 : 11)) r = 7;
					else if (video) cam.videoIndex = v;
					else cam.mobileIndex = v;
				}
				if (r == 0 && (type == 0x60 || type == 0x64))
					send(new Out(type + 1).u8(9, 0).u8(0xC9, video ? cam.videoIndex : cam.mobileIndex).bytes(), from);
				else
					send(result(type + 1, r), from);
				break;
			}
			case 0x6A: {
				int r = (cam == null) ? 3 : !cam.password.equals(m.str(3)) ? 1 : holdsClip(cam, m.str(0xCB)) ? 0 : 7;
				send(result(0x6B, r), from);
				if (r == 0) startSession(cam);
				break;
			}
			case 0x6C: {
				Out o = new Out(0x6D).u8(9, 0);
				for (Cam c : cams.values())
					if (!c.lan.isEmpty()) o.str(2, c.id).str(0xCC, c.lan);
				send(o.bytes(), from);
				break;
			}
			case 0x88: case 0x89: {
				int r = (type == 0x89 && cam != null) ? 0 : adminCheck(cam, m);
				if (r != 0) {
					send(result(0x8A, r), from);
				} else {
					if (type == 0x88) cam.pushMask = m.num(0xA6, 0);
					send(new Out(0x8A).u8(9, 0).i32(0xA6, cam.pushMask).bytes(), from);
				}
				break;
			}
			case 0x8E:
				send(new Out(0x8F).u8(0xB1, m.num(0xB1, 0)).bytes(), port(REPORT_PORT));
				break;
			case 0x94:
				if (cam != null && cam.sdCard) {
					long now = System.currentTimeMillis() / 1000;
					if (!cam.clips.contains(now)) cam.clips.add(now);
					Log.i(TAG, "alarm clip on " + id + " at " + now);
				} else {
					Log.i(TAG, "test alarm: " + id + " is offline or has no SD card");
				}
				break;
			default:
				Log.w(TAG, String.format("unknown request 0x%x", type));
			}
		}
	}

	/** 0 for the camera's admin account, 3 for an unknown camera, 0x0F otherwise. */
	static int adminCheck(Cam cam, Msg m) {
		if (cam == null) return 3;
		return (cam.admin.equals(m.str(14)) && cam.adminPassword.equals(m.str(15))) ? 0 : 0x0F;
	}

	static byte[] result(int type, int reason) {
		Out o = new Out(type).u8(9, reason == 0 ? 0 : 1);
		if (reason != 0) o.u8(10, reason);
		return o.bytes();
	}

	static byte[] statusReport(String id, Cam c) {
		Out o = new Out(0x14).str(0xC0, id).u8(0xC5, c == null ? 0 : 1);
		if (c != null)
			o.u8(0xC1, c.model).raw(0xC2, c.bits).i32(0xC3, 1).i32(0xC4, 0).i32(0xC6, c.firmware)
					.i32(0xC7, c.config).str(0xC8, c.clientModel);
		return o.bytes();
	}

	/**
	 * The 0x4F report of the newest clips. Tag 102's value is the length of tag 103's entries, which
	 * SdCardPlayBack.isSdCardInfo reads as its list: the clips and three zero entries, which it skips.
	 */
	static byte[] sdListReport(List<Long> all) {
		List<Long> clips = new ArrayList<Long>(all);
		Collections.sort(clips);
		clips = clips.subList(Math.max(0, clips.size() - MAX_CLIPS), clips.size());
		if (clips.isEmpty()) return new Out(0x4F).u8(9, 1).bytes();
		byte[] times = new byte[4 * clips.size() + 12];
		for (int k = 0; k < clips.size(); k++)
			for (int j = 0; j < 4; j++) times[4 * k + j] = (byte) (clips.get(k) >> (8 * j));
		return new Out(0x4F).u8(9, 0).raw(102, new byte[] {(byte) (times.length >> 8), (byte) times.length})
				.raw(103, times).u8(104, 1).bytes();
	}

	static boolean holdsClip(Cam cam, String name) {
		if (name == null) return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd/HHmmss'.crf'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		f.setLenient(false);
		try {
			return cam.clips.contains(f.parse(name).getTime() / 1000);
		} catch (ParseException e) {
			return false;
		}
	}

	static int controllable(int model) {
		switch (model) {
		case 5: case 6: case 7: case 10: case 11: case 12: case 25: case 26: case 131: case 132: return 1;
		default: return 0;
		}
	}

	static boolean temperatureModel(int model) {
		return model == 111 || model == 131 || model == 132 || model == 141 || model == 142;
	}

	/** Called with lock held. */
	private static void startSession(final Cam cam) {
		endSession();
		session = cam;
		sized = true;
		lastFrameNs = System.nanoTime() - FRAME_NS;
		sessionTasks.add(timer.scheduleAtFixedRate(NativeGSSc::sendAudio, 0, 100, TimeUnit.MILLISECONDS));
		sessionTasks.add(timer.scheduleAtFixedRate(() -> {
			send(new Out(0x1F).u8(40, cam.model).u8(43, controllable(cam.model))
					.u8(72, (cam.model >= 10 && cam.model <= 12) || cam.model == 7 ? 1 : 0).bytes(), port(REPORT_PORT));
			if (temperatureModel(cam.model))
				send(new Out(0x9A).u8(0xAA, TEMPERATURE).u8(0xAD, 0).u8(0xAF, 0).bytes(), port(REPORT_PORT));
		}, 0, 2, TimeUnit.SECONDS));
	}

	/** Called with lock held. */
	private static void endSession() {
		for (ScheduledFuture<?> f : sessionTasks) f.cancel(false);
		sessionTasks.clear();
		session = null;
	}

	/** 100 ms of a 440 Hz tone: 800 samples of 16-bit PCM at 8 kHz, little-endian. */
	private static void sendAudio() {
		byte[] pcm = new byte[1600];
		for (int k = 0; k < 800; k++, audioSample++) {
			short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * (audioSample % 8000) / 8000.0));
			pcm[2 * k] = (byte) s;
			pcm[2 * k + 1] = (byte) (s >> 8);
		}
		send(pcm, port(AUDIO_PORT));
	}

	/** Writes the finished recording and its Recording_all_info.db row. Called with lock held. */
	private static void finishRecording() {
		String id = recId, name = recName;
		recId = null;
		long startMs = recStartMs, endMs = System.currentTimeMillis();
		long startSec = startMs / 1000, endSec = Math.max(startSec + 1, endMs / 1000);
		int frames = (int) Math.max(FPS, (endMs - startMs) * FPS / 1000);
		File dir = new File(recFolder);
		dir.mkdirs();
		File file = new File(dir, startSec + "_Recording.db");
		try {
			SQLiteDatabase.deleteDatabase(file);
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			try {
				db.execSQL("CREATE TABLE Recording (ID INTEGER PRIMARY KEY, IsVideo INTEGER, PtsTimeMs INTEGER, data BLOB, isKeyFrame INTEGER, DataLen INTEGER, FrameNo INTEGER)");
				db.setVersion(1);
				db.beginTransaction();
				try {
					SQLiteStatement ins = db.compileStatement(
							"INSERT INTO Recording (IsVideo, PtsTimeMs, data, isKeyFrame, DataLen, FrameNo) VALUES (?, ?, ?, ?, ?, ?)");
					for (int k = 0; k < frames; k++) {
						int key = (k % 15 == 0) ? 1 : 0;
						byte[] data = {0, 0, 0, 1, (byte) (key == 1 ? 0x65 : 0x41), (byte) (k >> 8), (byte) k, 0};
						ins.bindLong(1, 1);
						ins.bindLong(2, k * 1000L / FPS);
						ins.bindBlob(3, data);
						ins.bindLong(4, key);
						ins.bindLong(5, data.length);
						ins.bindLong(6, k + 1);
						ins.executeInsert();
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} finally {
				db.close();
			}
			// the folder is <files dir>/<camera ID>; the app's databases sit beside its files dir
			File index = new File(new File(dir.getAbsoluteFile().getParentFile().getParentFile(), "databases"), "Recording_all_info.db");
			boolean created = !index.exists();
			index.getParentFile().mkdirs();
			SQLiteDatabase all = SQLiteDatabase.openOrCreateDatabase(index, null);
			try {
				all.execSQL("CREATE TABLE IF NOT EXISTS Recording_info_db (ID INTEGER PRIMARY KEY, CamId TEXT, StartTime INTEGER, EndTime INTEGER, FileLen INTEGER, CameraName TEXT)");
				if (created) all.setVersion(2);
				all.execSQL("INSERT INTO Recording_info_db (CamId, StartTime, EndTime, FileLen, CameraName) VALUES (?, ?, ?, ?, ?)",
						new Object[] {id.length() > 2 ? id.substring(2) : id, startSec, endSec, Math.max(1, file.length() / 1024), name});
			} finally {
				all.close();
			}
			Log.i(TAG, "recording of " + id + " written: " + file + ", " + frames + " frames");
		} catch (RuntimeException e) {
			Log.e(TAG, "recording of " + id + " not written", e);
		}
	}

	/** The local playback listener on 7000. */
	private static void playbackLoop(DatagramSocket sock) {
		byte[] buf = new byte[1024];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		try {
			sock.setSoTimeout(200);
			while (!stop) {
				try {
					p.setLength(buf.length);
					sock.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				int n = 0;
				while (n < p.getLength() && buf[n] != 0) n++;
				String s = new String(buf, 0, n, StandardCharsets.US_ASCII).trim();
				if (s.equals("stop")) {
					synchronized (lock) { playFrames = null; }
				} else if (s.matches("\\d{1,9}")) {
					int target = Integer.parseInt(s);
					synchronized (lock) {
						if (playFrames != null) {
							playIndex = 0;
							while (playIndex < playFrames.length && playFrames[playIndex] < target) playIndex++;
						}
					}
				} else if (!s.isEmpty()) {
					openPlayback(s);
				}
			}
		} catch (IOException e) {
			// the socket was closed: the hub has ended
		}
	}

	private static void openPlayback(String path) {
		int[] frames = null;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			try (Cursor c = db.rawQuery("SELECT FrameNo FROM Recording WHERE IsVideo = ? ORDER BY FrameNo", new String[] {"1"})) {
				frames = new int[c.getCount()];
				for (int k = 0; c.moveToNext(); k++) frames[k] = c.getInt(0);
			} finally {
				db.close();
			}
			Log.i(TAG, "playing " + path + ", " + frames.length + " frames");
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot open " + path + ": " + e);
		}
		synchronized (lock) {
			playFrames = frames;
			playIndex = 0;
		}
	}

	static Map<String, Cam> loadCameras() {
		Map<String, Cam> map = new TreeMap<String, Cam>();
		String file = System.getProperty("isee.cameras");
		Properties props = new Properties();
		try (InputStream in = (file != null) ? new FileInputStream(file) : NativeGSSc.class.getResourceAsStream("/isee-cameras.properties")) {
			if (in == null) {
				Log.e(TAG, "no isee-cameras.properties");
				return map;
			}
			props.load(in);
		} catch (IOException e) {
			Log.e(TAG, "cameras not read: " + e);
			return map;
		}
		for (String id : props.stringPropertyNames()) {
			String[] f = props.getProperty(id).split(",", -1);
			try {
				Cam c = new Cam();
				c.id = id.trim();
				c.password = f[0];
				c.admin = f[1];
				c.adminPassword = f[2];
				c.model = Integer.parseInt(f[3].trim());
				String hex = f[4].trim();
				for (int k = 0; k < 8 && 2 * k + 2 <= hex.length(); k++)
					c.bits[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
				c.clientModel = f[5].trim();
				c.firmware = Integer.parseInt(f[6].trim());
				c.config = Integer.parseInt(f[7].trim());
				c.lan = f[8].trim();
				c.sdCard = f.length < 10 || !f[9].trim().equals("0");
				map.put(c.id, c);
			} catch (RuntimeException e) {
				Log.e(TAG, "camera " + id + " not read: " + e);
			}
		}
		return map;
	}

	private static InetAddress loopback() throws UnknownHostException {
		return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
	}

	private static SocketAddress port(int port) {
		try {
			return new InetSocketAddress(loopback(), port);
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(byte[] msg, SocketAddress to) {
		DatagramSocket s;
		synchronized (lock) { s = hub; }
		if (s == null) return;
		try {
			s.send(new DatagramPacket(msg, msg.length, to));
		} catch (IOException e) {
			Log.w(TAG, "send to " + to + ": " + e);
		}
	}

	/** A request's entries by tag (the first of each), and every tag 2 camera ID in order. */
	static final class Msg {
		final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
		final List<String> ids = new ArrayList<String>();

		Msg(byte[] b) {
			int end = (b[b.length - 1] == (byte) 0xFE) ? b.length - 1 : b.length;
			for (int i = 6; i + 1 < end;) {
				int tag = b[i] & 0xff, len = b[i + 1] & 0xff;
				if (i + 2 + len > end) break;
				byte[] v = Arrays.copyOfRange(b, i + 2, i + 2 + len);
				if (tag == 2) ids.add(text(v));
				if (!tags.containsKey(tag)) tags.put(tag, v);
				i += 2 + len;
			}
		}

		static String text(byte[] v) {
			int n = 0;
			while (n < v.length && v[n] != 0) n++;
			return new String(v, 0, n, StandardCharsets.US_ASCII);
		}

		String str(int tag) {
			byte[] v = tags.get(tag);
			return (v == null) ? null : text(v);
		}

		/** The value read big-endian. */
		int num(int tag, int def) {
			byte[] v = tags.get(tag);
			if (v == null || v.length == 0) return def;
			int r = 0;
			for (byte x : v) r = (r << 8) | (x & 0xff);
			return r;
		}
	}

	/** Builds a message; bytes() adds the closing 01 01 00 and FE and fills in the length. */
	static final class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out(int type) {
			for (int x : new int[] {0xAB, 0xCD, 0, 0, 1, type}) b.write(x);
		}

		Out raw(int tag, byte[] v) {
			b.write(tag);
			b.write(v.length);
			b.write(v, 0, v.length);
			return this;
		}

		Out u8(int tag, int v) { return raw(tag, new byte[] {(byte) v}); }

		Out i32(int tag, int v) { return raw(tag, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}); }

		Out str(int tag, String s) {
			byte[] a = s.getBytes(StandardCharsets.US_ASCII);
			return raw(tag, Arrays.copyOf(a, a.length + 1));
		}

		byte[] bytes() {
			u8(1, 0);
			b.write(0xFE);
			byte[] a = b.toByteArray();
			a[2] = (byte) ((a.length - 4) >> 8);
			a[3] = (byte) (a.length - 4);
			return a;
		}
	}
}
