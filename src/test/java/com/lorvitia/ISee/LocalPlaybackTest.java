/*
 * Tests the Playback tab, its per-date list of one camera's recordings and the player. Data comes
 * from record, which makes real recordings with the live view's record button, one file each in
 * the camera's folder. It can also come from withRows, which writes rows straight into the first
 * playback table. open taps a camera row, launches the list that tap started and expands every
 * date group, so flat positions count each date header and then its recordings.
 */
package com.lorvitia.ISee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LocalPlaybackTest extends AppTest {
	MCamView app;
	File folder;

	/** Records with LiveVideoActivity's record button, one recording of the given seconds a time, then opens the Playback tab. */
	LocalPlayBack record(int seconds, int times) throws Exception {
		app = startApp();
		CameraData front = camera(CAM);
		front.name = "Front";
		add(tab(app, "CameraListTab"), front);
		CameraList list = tab(app, "CameraListTab");
		((ListView) list.findViewById(R.id.cameraListView)).getChildAt(0).performClick();
		LiveVideoActivity live = opened(list, LiveVideoActivity.class);
		// Recordings are written under MCamView.filePath, in a folder named by the camera id.
		folder = new File(MCamView.filePath, CAM);
		for (int i = 0; i < times; i++) {
			// Each recording starts within the first 300 ms of a wall-clock second and stops once
			// the asked seconds have passed from its start.
			waitUntil("a new second starts", () -> System.currentTimeMillis() % 1000 < 300);
			long start = System.currentTimeMillis();
			// A copy the lambda can capture: the folder must hold i + 1 files once this recording
			// is written.
			int written = i + 1;
			live.findViewById(R.id.recording_normal).performClick();
			waitUntil("the recording runs", () -> System.currentTimeMillis() >= start + 1000L * seconds);
			live.findViewById(R.id.recording_normal).performClick();
			waitUntil("the recording is written", () -> folder.list() != null && folder.list().length == written);
		}
		// Disconnecting and returning the result hand the list the finished session before tab 0,
		// the Playback tab, is shown.
		live.findViewById(R.id.disconnect).performClick();
		returnResult(list, live);
		app.getTabHost().setCurrentTab(0);
		return tab(app, "LocalPlayTab");
	}

	static View row(ListView list, int position) {
		// Idling first lets the list lay out its rows; getChildAt counts only laid-out children
		// from the top.
		idle();
		return list.getChildAt(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses an entry of the list by its flat position and picks Delete. */
	static void delete(LocalPlayBackFile files, int flatPosition) {
		ExpandableListView list = files.getExpandableListView();
		list.showContextMenuForChild(row(list, flatPosition));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
	}

	LocalPlayBackFile open(LocalPlayBack playback, int position) {
		// The row's tap starts LocalPlayBackFile, which is launched here from that intent.
		row(playback.getListView(), position).performClick();
		LocalPlayBackFile files = launch(LocalPlayBackFile.class, shadowOf(playback).getNextStartedActivity());
		// Expanding every group makes each recording a row at the flat positions that delete uses.
		for (int g = 0; g < files.mAdapter.getGroupCount(); g++) files.getExpandableListView().expandGroup(g);
		return files;
	}

	@Test
	public void playbackTabListsTheCameraWithARecordingAndALongPressDeletesItsRecordings() throws Exception {
		LocalPlayBack playback = record(1, 1);
		View camera = row(playback.getListView(), 0);
		assertEquals(1, playback.listAdapter.getCount());
		assertEquals(CAM + "/Front", text(camera, R.id.local_id) + "/" + text(camera, R.id.local_name));
		// A long press and confirm delete every recording of the camera: its row, its files and
		// its entries in playbackDataArray.
		camera.performLongClick();
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, playback.listAdapter.getCount());
		assertEquals(0, folder.list().length);
		assertTrue(LocalPlayBack.playbackDataArray.isEmpty());
	}

	@Test
	public void localPlayBackFileListsTheRecordingsByDateAndALongPressDeletesOne() throws Exception {
		// Two one-second recordings on the same day fall in one date group.
		LocalPlayBackFile files = open(record(1, 2), 0);
		assertEquals(1, files.mAdapter.getGroupCount());
		assertEquals(2, files.mAdapter.getChildrenCount(0));
		// A child reads start time, then length in brackets, then size in KB.
		assertTrue(files.mAdapter.getChild(0, 0).toString().matches("\\d\\d:\\d\\d:\\d\\d \\[00:01\\] \\d+KB"));
		String kept = files.mAdapter.getChild(0, 1).toString();
		// Flat position 1 is the first recording, below the date header at 0; the second recording
		// moves up into its place.
		delete(files, 1);
		assertEquals(1, files.mAdapter.getChildrenCount(0));
		assertEquals(kept, files.mAdapter.getChild(0, 0));
		assertEquals(1, folder.list().length);
		assertEquals(1, LocalPlayBack.playbackDataArray.size());
	}

	@Test
	public void localPlayVideoPlaysTheRecordingWithSeekBarPauseAndTimes() throws Exception {
		// One three-second recording; flat item 1 is that recording under its date header.
		LocalPlayBackFile files = open(record(3, 1), 0);
		shadowOf(files.getExpandableListView()).performItemClick(1);
		LocalPlayVideoActivity play = launch(LocalPlayVideoActivity.class, shadowOf(files).getNextStartedActivity());
		SeekBar bar = play.findViewById(R.id.songProgressBar);
		TextView elapsed = play.findViewById(R.id.star_time), remaining = play.findViewById(R.id.end_time);
		// The bar has 30 steps for the three seconds.
		assertEquals(30, bar.getMax());
		waitUntil("15 frames", () -> {
			play.mRenderer.onDrawFrame(null);
			return bar.getProgress() == 15;
		});
		// At step 15, halfway, two seconds show as elapsed and one as remaining.
		assertEquals("00:02 -00:01", elapsed.getText() + " " + remaining.getText());

		// While paused, a drawn frame leaves the bar at 15; after resume, one drawn frame moves it
		// to 16.
		play.findViewById(R.id.play_pause_imageview).performClick();
		play.mRenderer.onDrawFrame(null);
		assertEquals(15, bar.getProgress());
		play.findViewById(R.id.play_pause_imageview).performClick();
		play.mRenderer.onDrawFrame(null);
		assertEquals(16, bar.getProgress());

		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Dropping the bar at 0 seeks back: the times read 00:01 and -00:02 and keyframeNO becomes
		// 1.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(0);
		drag.onStopTrackingTouch(bar);
		assertEquals("00:01 -00:02", elapsed.getText() + " " + remaining.getText());
		assertEquals(1, play.keyframeNO);
		// At the end of the bar nothing remains, shown as -00:00.
		bar.setProgress(30);
		assertEquals("-00:00", remaining.getText().toString());
	}

	static long at(int day, int hour, int minute) {
		// clear zeroes seconds and milliseconds, so the result is a whole minute in the default
		// time zone, given in epoch seconds.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, minute);
		return c.getTimeInMillis() / 1000;
	}

	LocalPlayBack withRows(Object[]... rows) throws Exception {
		app = startApp();
		// Each row holds camera id, start in epoch seconds, length in seconds, file length and
		// camera name. EndTime is start plus length, and a null name is passed on as null.
		String[] fields = {"CamId", "StartTime", "EndTime", "FileLen", "CameraName"};
		for (Object[] r : rows) {
			long start = (Long) r[1];
			LocalPlayBack.PdbHelper.insertOrThrow(LocalPlayBack.Ptables[0], fields,
					new String[] {(String) r[0], "" + start, "" + (start + (Integer) r[2]), "" + r[3], (String) r[4]});
		}
		// Tab 0, the Playback tab, is opened after the rows exist.
		app.getTabHost().setCurrentTab(0);
		return tab(app, "LocalPlayTab");
	}

	static int storedRows() {
		// try-with-resources closes the cursor after counting.
		try (Cursor c = LocalPlayBack.PdbHelper.select(LocalPlayBack.Ptables[0], new String[] {"*"}, null, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void playbackGroupsTheRecordingsPerCameraAndDeletesOneCamerasRows() throws Exception {
		// Two rows belong to CAM and one to PTZ_CAM, the latter without a name.
		LocalPlayBack playback = withRows(new Object[] {"2228055", at(1, 12, 0), 30, 5, "Front"},
				new Object[] {"3125137", at(1, 13, 0), 10, 1, null}, new Object[] {"2228055", at(2, 9, 0), 10, 1, "Front"});
		ListView list = playback.getListView();
		assertEquals(2, playback.listAdapter.getCount());
		assertEquals(CAM + "/Front", text(row(list, 0), R.id.local_id) + "/" + text(row(list, 0), R.id.local_name));
		// A camera with no stored name is listed under its id.
		assertEquals(PTZ_CAM + "/" + PTZ_CAM, text(row(list, 1), R.id.local_id) + "/" + text(row(list, 1), R.id.local_name));

		// The first delete of CAM's rows reports true; a second finds none and reports false.
		assertTrue(LocalPlayBack.deleteAllFromDB(CAM));
		assertFalse(LocalPlayBack.deleteAllFromDB(CAM));
		CameraData porch = camera(PTZ_CAM);
		porch.name = "Porch";
		add(tab(app, "CameraListTab"), porch);
		// Switching away and back makes the tab list again, now with the name Porch from the
		// camera list.
		app.getTabHost().setCurrentTab(1);
		app.getTabHost().setCurrentTab(0);
		assertEquals(1, playback.listAdapter.getCount());
		assertEquals(PTZ_CAM + "/Porch", text(row(list, 0), R.id.local_id) + "/" + text(row(list, 0), R.id.local_name));
	}

	@Test
	public void localPlayBackFileGroupsPerDateAndDeletesARecordingOrADate() throws Exception {
		// at() and the shown dates both use the default zone, so it is fixed for the headers
		// checked below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		LocalPlayBackFile files = open(withRows(new Object[] {"2228055", at(1, 12, 0), 30, 5, "Front"},
				new Object[] {"2228055", at(1, 12, 10), 6005, 7, "Front"}, new Object[] {"3125137", at(1, 12, 0), 10, 1, null},
				new Object[] {"2228055", at(2, 9, 0), 10, 1, "Front"}), 0);
		assertEquals(2, files.mAdapter.getGroupCount());
		// CAM has two dates, and the other camera's row stays out. 6005 seconds show as [100:05],
		// that is 100 minutes and 5 seconds with no hour field.
		assertArrayEquals(new Object[] {"2024/03/01 Fri ", "12:00:00 [00:30] 5KB", "12:10:00 [100:05] 7KB", "2024/03/02 Sat ", "09:00:00 [00:10] 1KB"},
				new Object[] {files.mAdapter.getGroup(0), files.mAdapter.getChild(0, 0), files.mAdapter.getChild(0, 1),
						files.mAdapter.getGroup(1), files.mAdapter.getChild(1, 0)});
		// Flat item 2 is the second recording of the first date, and its length reaches the player
		// as total_time_epoch.
		shadowOf(files.getExpandableListView()).performItemClick(2);
		assertEquals(6005, shadowOf(files).getNextStartedActivity().getLongExtra("total_time_epoch", 0));

		// Deleting at position 0, a date header, removes both recordings of that date, leaving the
		// PTZ_CAM row and the second date's row.
		delete(files, 0);
		assertEquals(1, files.mAdapter.getGroupCount());
		assertEquals("2024/03/02 Sat ", files.mAdapter.getGroup(0));
		assertEquals(2, storedRows());
		assertEquals(2, LocalPlayBack.playbackDataArray.size());

		files.getExpandableListView().expandGroup(0);
		// The camera's last recording is deleted, the list activity finishes and one stored row is
		// left.
		delete(files, 1);
		assertTrue(files.isFinishing());
		assertEquals(1, storedRows());
	}

	@Test
	public void timerCounterGivesEachNewSecondItsTimesAndEndsTheBarWhereNothingRemains() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		app = startApp();
		Intent intent = new Intent(app, LocalPlayVideoActivity.class).putExtra("selete_camid", CAM).putExtra("play_time_epoch", 1000L);
		LocalPlayVideoActivity play = launch(LocalPlayVideoActivity.class, intent);
		LocalPlayVideoActivity.playbackfileDataArray = new ArrayList<>();
		// Nine frames, three per second of playback time, for a four-second total.
		for (long pts : new long[] {0, 300, 600, 1000, 1300, 1600, 2000, 2300, 2600}) {
			LocalPlayVideoActivity.playbackfileData frame = play.new playbackfileData();
			frame.PtsTimeMs = pts;
			LocalPlayVideoActivity.playbackfileDataArray.add(frame);
		}
		play.isVideo_count = 9;
		play.total_time_epoch = 4;
		play.bar_size = 0;
		// timer_counter marks the first frame of each new second with elapsed and remaining times
		// and the rest with "no", and indices past the frames stay null. With a total of 4, index
		// 6 is the first with 00:00 remaining, and bar_size becomes 6.
		play.timer_counter();
		assertEquals(6, play.bar_size);
		assertArrayEquals(new String[] {"00:01", "no", "no", "00:02", "no", "no", "00:03", null, null, null}, play.start_time_show);
		assertArrayEquals(new String[] {"00:02", "no", "no", "00:01", "no", "no", "00:00", null, null, null}, play.end_time_show);

		play.total_time_epoch = 5;
		play.bar_size = 0;
		// With a total of 5 no frame reaches zero, index 6 keeps 00:01 and bar_size is 10.
		play.timer_counter();
		assertEquals(10, play.bar_size);
		assertEquals("00:01", play.end_time_show[6]);

		// Frame 0 is marked as a key frame numbered 7, and dropping the bar at 9 of 10 must give
		// keyframeNO 7.
		LocalPlayVideoActivity.playbackfileDataArray.get(0).isKeyFrame = 1;
		LocalPlayVideoActivity.playbackfileDataArray.get(0).FrameNo = 7;
		SeekBar bar = play.findViewById(R.id.songProgressBar);
		bar.setMax(10);
		bar.setProgress(10);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(9);
		drag.onStopTrackingTouch(bar);
		assertEquals(7, play.keyframeNO);
	}
}
