/*
 * Tests SD card clip listing and playback with UDP on localhost: one test sends a prepared
 * datagram to port 6037, then lists and plays the clip it makes. Others cover a clip the card
 * refuses, a camera without a card, how isSdCardInfo groups the times of built reports, and
 * freeing the report port 6038 when the screen goes early. forCamera builds the intent these
 * screens read, with a CameraData extra and the clip file name.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class SdCardTest extends AppTest {
	static Intent forCamera(Class<?> activity, String id, String file) {
		CameraData cd = new CameraData();
		cd.camId = id;
		cd.name = "Cam";
		cd.password = "ipcam";
		// The "get_time_to_play" extra names the clip to play; SdCardPlayBack is launched with
		// null there.
		return new Intent().setClassName("com.lorvitia.ISee", activity.getName()).putExtra("CameraData", cd).putExtra("get_time_to_play", file);
	}

	@Test
	public void sdCardPlaybackListsTheTestAlarmClipAndPlaysIt() throws Exception {
		MCamView app = startApp();
		CameraData cd = camera(CAM);
		cd.name = "Front";
		add(tab(app, "CameraListTab"), cd);
		byte[] alarm = {(byte) 0xAB, (byte) 0xCD, 0, 21, 1, (byte) 0x94, 2, 10, '0', '0', '2', '2', '2', '8', '0', '5', '5', 0, (byte) 0xB7, 4, 0, 0, 0, 1, (byte) 0xFE};
		// Read before the datagram is sent, so the clip's time is now or at most one second later.
		long now = System.currentTimeMillis() / 1000;
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(alarm, alarm.length, InetAddress.getByName("127.0.0.1"), 6037));
		}
		// The tab is looked up again after the datagram, rather than reusing the one the camera
		// was added to.
		CameraList list = tab(app, "CameraListTab");
		contextItem(list, cd, 7);
		SdCardPlayBack sd = opened(list, SdCardPlayBack.class);
		waitUntil("the SD card list", () -> sd.mAdapter != null);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String clip = sd.mAdapter.getChild(0, 0).toString();
		// Accepts the following second too, in case a second boundary passes between reading now
		// and the camera stamping the clip.
		assertTrue(clip, clip.equals(gmt.format(new Date(now * 1000))) || clip.equals(gmt.format(new Date(now * 1000 + 1000))));
		// Groups are named by the first ten characters, the yyyy/MM/dd date, of their clips.
		assertEquals(clip.substring(0, 10), sd.mAdapter.getGroup(0));

		ExpandableListView dates = sd.getExpandableListView();
		dates.expandGroup(0);
		idle();
		// With group 0 expanded, flat position 1 is that date's first clip.
		shadowOf(dates).performItemClick(1);
		SdCardPlayVideoActivity play = launch(SdCardPlayVideoActivity.class, shadowOf(sd).getNextStartedActivity());
		// The shown time maps to the file name by dropping slashes and colons and turning the
		// space into a slash: "yyyy/MM/dd HH:mm:ss" becomes "yyyyMMdd/HHmmss.crf".
		assertEquals(clip.replace("/", "").replace(' ', '/').replace(":", "") + ".crf", play.file_name);
		waitUntil("frames", () -> {
			// Frames are counted only when onDrawFrame runs, so the test draws one on each poll.
			play.mRenderer.onDrawFrame(null);
			return play.rendered_pics >= 3;
		});
		play.findViewById(R.id.disconnect).performClick();
		assertTrue(play.isFinishing());
	}

	@Test
	public void sdCardPlayVideoShowsTheRefusalOfAClipTheCardDoesNotHoldAndCloses() throws Exception {
		startHub();
		SdCardPlayVideoActivity play = launch(SdCardPlayVideoActivity.class, forCamera(SdCardPlayVideoActivity.class, CAM, "20200101/000000.crf"));
		waitUntil("the refusal", () -> latestAlert() != null);
		assertEquals(string(R.string.lvideo_reject), alertMessage());
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(play.isFinishing());
		assertEquals(0, play.rendered_pics);
	}

	@Test
	public void sdCardPlayBackShowsRetrieveFailedForACameraWithoutACard() throws Exception {
		startHub();
		SdCardPlayBack sd = launch(SdCardPlayBack.class, forCamera(SdCardPlayBack.class, NO_SD_CAM, null));
		waitUntil("the failure", () -> string(R.string.sd_retrieveFailed).equals(alertMessage()));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(sd.isFinishing());
		assertNull(sd.mAdapter);
	}

	/**
	 * Builds a clip report: a 15-byte head whose byte 3 is the length of all but the first four
	 * bytes and whose bytes 12 and 14 hold 4 × the number of times. Each time follows as four
	 * little-endian bytes from offset 15, then the bytes 104, 1 and the end flag, and 0xFE last.
	 * Two times give len 8, a 30-byte packet and 26 in byte 3; lengths sit in single bytes, so up
	 * to 59 times fit.
	 */
	static byte[] report(int end, long... times) {
		int len = 4 * times.length;
		byte[] p = new byte[len + 22];
		byte[] head = {(byte) 0xAB, (byte) 0xCD, 0, (byte) (p.length - 4), 1, 0x4F, 9, 1, 0, 102, 2, 0, (byte) len, 103, (byte) len};
		System.arraycopy(head, 0, p, 0, head.length);
		for (int k = 0; k < times.length; k++)
			for (int j = 0; j < 4; j++) p[15 + 4 * k + j] = (byte) (times[k] >> (8 * j));
		p[15 + len] = 104;
		p[16 + len] = 1;
		p[17 + len] = (byte) end;
		p[p.length - 1] = (byte) 0xFE;
		return p;
	}

	@Test
	public void isSdCardInfoGroupsTheClipsPerDateNewestFirstOnceTheEndIsReported() throws Exception {
		long day1 = 1700000000L, day2 = day1 + 86400;
		SdCardPlayBack waiting = launch(SdCardPlayBack.class, forCamera(SdCardPlayBack.class, CAM, null));
		// An end flag of 0 keeps the clips back, so no list is built yet.
		waiting.isSdCardInfo(report(0, day1), 79);
		idle();
		assertNull(waiting.mAdapter);
		// The report with end 1 brings the list, and the earlier report's day1 clip is kept beside
		// day2's: two dates, with one clip in the older one.
		waiting.isSdCardInfo(report(1, day2), 79);
		idle();
		assertEquals(2, waiting.mAdapter.getGroupCount());
		assertEquals(1, waiting.mAdapter.getChildrenCount(1));
		waiting.findViewById(R.id.sd_list_settings_back).performClick();

		SdCardPlayBack sd = launch(SdCardPlayBack.class, forCamera(SdCardPlayBack.class, CAM, null));
		// The zero time makes no clip, so day2+60 and day2 fill the newest date, newest first, and
		// day1 the older one.
		sd.isSdCardInfo(report(1, day1, day2 + 60, 0, day2), 79);
		idle();
		assertEquals(2, sd.mAdapter.getGroupCount());
		assertEquals("2023/11/15", sd.mAdapter.getGroup(0));
		assertEquals(2, sd.mAdapter.getChildrenCount(0));
		assertEquals("2023/11/15 22:14:20", sd.mAdapter.getChild(0, 0));
		assertEquals("2023/11/15 22:13:20", sd.mAdapter.getChild(0, 1));
		assertArrayEquals(new Object[] {"2023/11/14", 1, "2023/11/14 22:13:20"},
				new Object[] {sd.mAdapter.getGroup(1), sd.mAdapter.getChildrenCount(1), sd.mAdapter.getChild(1, 0)});
		assertTrue(sd.end);
		ExpandableListView dates = sd.getExpandableListView();
		dates.expandGroup(0);
		dates.expandGroup(1);
		// With both dates expanded, the rows run date, two clips, date, clip, so position 4 is
		// day1's only clip.
		shadowOf(dates).performItemClick(4);
		assertEquals("20231114/221320.crf", shadowOf(sd).getNextStartedActivity().getStringExtra("get_time_to_play"));
	}

	@Test
	public void sdCardPlayBackFreesItsReportPortWhenDestroyedBeforeTheList() throws Exception {
		launch(SdCardPlayBack.class, forCamera(SdCardPlayBack.class, CAM, null));
		waitUntil("the listener on 6038", () -> bound(6038));
		// Destroyed before any report arrives, the screen must still release port 6038.
		controllers.get(0).pause().stop().destroy();
		waitUntil("6038 is free", () -> !bound(6038));
	}
}
