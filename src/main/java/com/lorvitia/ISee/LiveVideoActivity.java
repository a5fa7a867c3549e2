package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.MediaScannerNotifier;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.Snapshot;
import com.starvedia.utility.Utility;
import com.starvedia.utility.WrapMotionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.util.EncodingUtils;

/// This class show the playing video. connect the camera and show video
@SuppressLint({"HandlerLeak"})
public class LiveVideoActivity extends Activity {	
	
	static final String _TAG = "mCamView-LiveVideoActivity";
	
	// Ids passed to showDialog and dispatched in onCreateDialog; an id without a case there yields
	// a null dialog. Activity builds each managed dialog once per id and reuses it on later
	// showDialog calls.
	private static final int set_password_dialog = 0x1;
	private static final int set_auto_upgrade_dialog = 0x2;
	
	private static final int FW_YES_NO_MESSAGE = 0x3;
	private static final int CONFIG_YES_NO_MESSAGE = 0x4;
	private static final int DIALOG_PROGRESS 	= 0x5;
	private static final int DIALOG2_KEY 		= 0x6;	
	// Top of the upgrade progress bar. mProgressHandler only acts while mProgress is below it, and
	// mProgress is copied from percentage when an upload starts.
	private static final int MAX_PROGRESS 		= 100;
	
	/** Progress dialog used when upgrading the firmware */
	private ProgressDialog mProgressDialog;
	/** Current progress of the firmware upload */
	private int mProgress;
	/** Progress handler used to monitor the firmware upload progress */
	private Handler mProgressHandler;
	// Reboot notice built for DIALOG2_KEY; a runnable posted at creation dismisses it and finishes
	// the activity 45 seconds later.
	ProgressDialog mDialog2;

	// Pan/tilt/zoom levels returned by PTZSupportedLevel from modelID, which can also return -1
	// while modelID is still unknown.
	static final int PT_ONLY = 0x1;
	static final int PTZ_ALL = 0x2;
	static final int PTZ_NONE = 0x0;
	
	// Period of mUpdateConnectionInfoTask in seconds. fps is the frames counted over one period
	// divided by it, e.g. 50 new frames in one period give 25 fps.
	static final int FPS_UPDATE_TIME = 2;
	static final int FPS_UPDATE_TIME_MS = (1000 * FPS_UPDATE_TIME);

	// Counts onCreate calls across all instances. Each instance keeps its own number in
	// current_sessionID, and onPostExecute drops a play reply when the two differ, that is when a
	// newer instance has started since.
	static int sessionID = 0;

	/* var shared by the activity and inner classes */
	int record_status = 0;	
	// Index into zoomValue, kept between 0 and zoomMaxLevels by the pinch handling in
	// onTouchEvent.
	int current_zoom_index = 0; /* [digital_zoom] */
	// Written by the GL thread in VideoRenderer and read by mUpdateConnectionInfoTask on the main
	// thread; reset to 0 whenever the GL surface is created.
	int rendered_pics = 0;	
	int current_width = 0;
	int current_height = 0;	
	// Value of sessionID taken by this instance in onCreate.
	int current_sessionID = 0;
	int fps = 0;
	int kbps = 0;
	int prev_rendered_pics = 0;		
	// Camera model used by PTZSupportedLevel; -1 until parsePlayReply or isMotorControllable
	// reports a positive model id.
	int modelID = -1;
	// -1 unknown, 0: not controllable, 1: controllable
	int ptz_controllable = -1;	
	// 0: not supported
	int ptz_supported_level = 0;	
	// Y coordinate treated as the top of the rendered video in the touch and fling hit tests;
	// copied from CameraList.statusBarHeight in onCreate.
	int titleBarHeight = 0;	
	// Incremented once per run of mUpdateConnectionInfoTask, i.e. every FPS_UPDATE_TIME_MS; the
	// PTZ recheck acts when it is a multiple of 3, once every six seconds.
	int play_time_ms = 0;
	// Result handed back with setResult: 1 after a successful play reply, and a negative code per
	// failure kind chosen in onPostExecute.
	int resultCode = RESULT_OK;	
	// Source video size from native code, read once frames arrive or on the first snapshot, and
	// returned in the result bundle.
	int src_width = 0;
	int src_height = 0;	
    // 0: digital pic  1:optical pic
	int optical_pic = 0;

	// Chooses which file SetUpgradeTask names: 0 the firmware file, 1 the config file. When an
	// upgrade reports percentage -1 while it is 1, mProgressHandler ends the session.
	int config_open = 0; 
	// Version numbers parsed with Integer.valueOf in onPostExecute and compared in the delayed
	// upgrade check.
	int cd_firmware = 0;
	int cd_config_version = 0;	
	int gen_config_version = 0;	
	int gen_firmware = 0;

	// Filled by isTemperatureInformation from 0x9a and 0x1b packets; -1 until such a packet
	// arrives. temperature_type 0 selects the c suffix string and any other value f; a nonzero
	// alarm colours the text red.
	int current_temperature = -1;
	int temperature_type = -1;
	int temperature_alarm = 0;
	
	
	// App file path for cd.camId, read by support_recording when it builds its packet, so it is
	// assigned before each execute.
	String path; 
	String title;
	// First one or two characters of cd.clientModelID, compared with the upgrade list entry's
	// clientModelID before any upgrade is offered.
	String cd_clientModelID;
	
    // Indicate the rendered region is a portion of entire view. 
	float rendered_width = 0;
	float rendered_height = 0;
	// x_shift is the left edge of the rendered video, half of the native horizontal shift;
	// together with rendered_width and rendered_height it bounds where drags and flings may start.
	float x_shift = 0;
	float y_shift = 0;
	// Smallest drag or fling that counts, one fifth of the rendered size on each axis; a movement
	// below both is ignored.
	float swipe_x_min_distance = 0;
	float swipe_y_min_distance = 0;
	
	boolean push;
	// Taken from the push_status intent extra only when MessageReceivedActivity.CamID_message is
	// set; the value open adds logging and, on back press, sets end.
	String push_play_status;
	String gen_clientModeID;
	
	// VideoRenderer draws only while this is true; set after a successful play reply or when an
	// upgrade offer is declined.
	boolean start_rendering = false;
	// Raised by the 6038 listener thread in isMotorControllable and consumed by the update task,
	// which then rewrites the pan/tilt text and may reveal the zoom icons.
	boolean update_ptz_info = false;	
	boolean resolution_updated = false;	
	// Shared stop flag: the 6038 and 6666 listener threads loop until it is true, and the update
	// task stops reposting itself once it is set.
	boolean end = false;
	boolean landscape = false;
	
	// Upgrade status from showupgrade. mProgressHandler maps 1 to 3 to progress titles, 4 to
	// completion, 5 to 10 to error titles and -31 to closing the dialog.
	int status;
	// RS485 flag from isMotorControllable, reset to -1 on each call; at level PTZ_ALL a value of 1
	// selects the highlighted zoom icons.
	int rs485_enabled;
	int check_push;
	// Index of the matching entry in CameraList.auto_upgrade_list, -1 while no entry matches
	// cd.model_id.
	int use_auto_upgrade = -1;

	// Set by parsePlayReply for models with PTZ support so the update task sends checkPtzStatus
	// every third run; cleared once update_ptz_info has been consumed.
	boolean checkPtzStatusAgagin = false;	

	// Result of Utility.isExternalStorageAvailable in onCreate; while false, snapshot clicks only
	// show a toast.
	boolean external_storage_available = false;	
	
	// Camera record from the intent. Its camId, password and streamingType build the play request,
	// and it is returned in the result bundle.
	CameraData cd;	
	// Last message dialog created; onPostExecute shows the connection-failed dialog only while
	// this is still null.
	MsgDialog md;
	/* [end] */	
	
	/* [digital_zoom] */	
	boolean video_digital_scaled = false;
	// Impact of first pinch-and-zoom event is a unknown until it finish. Postpone all zoom out
	// event until the second zoom out event occurs. Otherwise, zooming out will interfere the
	// previous zoom-in event. The following 2 variables are used to achieve the goal.
	boolean previous_zoom_state_in = true;
	boolean skip_zoom_out_once = false;
	/* [end] */
	
	boolean audioPlayStarted = false;	
	// Set by the volume seek bar at level 0; writeAudioData then sends all-zero bytes instead of
	// encoded microphone audio.
	boolean mute = false;
	// True when firmware and config are both behind. While true, SetUpgradeTask names g2.cfg, sets
	// config_open and adds field 32. When status 4 arrives, mProgressHandler clears it, resets
	// config_open to 0 and starts another SetUpgradeTask, which then names the entry's firmware
	// file.
	boolean upgrade_syn = false;
	// Switches the temperature line from not supported to the reading; set by temperature packets
	// or, after a play reply, by certain model ids.
	boolean support_temperature = false;
	
	SeekBar volumeSeekBar;
	// Scale passed to UlawEncoderInputStream.encode, picked from the table in the seek bar
	// listener.
	int volume;
	boolean volumeSeekBarBeingAdjusted = false;
	ImageView irecord;
	ImageView irecord2;	
	ImageView ialarm;
	ImageView ialarm2;
	
	ImageView iz;
	ImageView iz2;	
	ImageView iv;
	ImageView iv2;	
	ImageView imic;
	ImageView imic2;
	
	// Finish Activity
	Button disconnect;
	
	// Result carriers rebuilt before each setResult call with the camera record and the source
	// size.
	Intent intent; /* [photo] */
	Bundle bundle;	
	
	// Snapshot directory under DCIM, ending with a slash so a timestamp file name can be appended;
	// stays null without external storage.
	String snapshotPath = null; /* [photo] */
	
	/* [user_permission_temp] */	
	int percentage;
	String new_IPCPW = null;
	String account_L = null;
	String pw_L = null;
	String new_IPCPW_confirm = null;
	// 0 get admin, 1 get pass
	String[] Admin_data = new String[2];
	/* [user_permission_end] */
		
	/* OpenGL view */	
	GLSurfaceView mGLView = null; 

	/* Renderer */	
	VideoRenderer mRenderer = null;

	/* View for showing connection status */	
	LinearLayout connectionInfoLayout = null;
	// Connection info text, refreshed by mUpdateConnectionInfoTask.
	TextView video_fps = null;
	
	// Fed only while the video is not digitally zoomed; its listener turns flings into pan/tilt
	// commands.
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/* [digital_zoom] */
	static final int zoomMaxLevels = 8;	
	// Nine scale factors; zoomMaxLevels (8) is the last valid index, e.g. index 2 scales the
	// picture by 2.0.
	static final float[] zoomValue = {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 5.5f, 6.0f};

	// mHandler runs mUpdateConnectionInfoTask and shows a disconnect dialog on 0xf2. mmHandler is
	// created in SetupConnectionTask.onPreExecute and receives 0xe0 to 0xf2 from the 6038
	// listener. mmmHandler receives mic states from isMicControl.
	Handler mHandler = null;
	Handler mmHandler = null;
	Handler mmmHandler = null;
		
	BroadcastReceiver liveReceiver = null;
	
	// -1 when no audio is expected, 0 once audio playback has been started, 1 once enough data has
	// been buffered and the player is playing; kbps is computed only at 1.
	int audio_supported_state = -1;
	// Audio state seen by the previous update task run, used to detect a change.
	int lastAudioSupportedState = -1;
	
	// Portrait and landscape button groups and the volume seek bar layout, swapped by onCreate and
	// onConfigurationChanged.
	RelativeLayout buttonlayout;
	RelativeLayout landspacebutton;
	LinearLayout portaitbutton;
	RelativeLayout SB;
	
	// Column order used by updateCamera2DB; its values array lists the CameraData fields in
	// exactly this order.
	public static final String[] camEntryFieldsInDB={
		"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_registrationId","f_push_trigger", "f_support_sdCard", "f_support_speaker", "f_speaker_volume"
	};
	
	// Column lists of ten, nine and five names; v2 lacks f_registrationId and v3 keeps only the
	// first five columns of camEntryFieldsInDB.
	public static String[][] v1_fieldNames = {
			{"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_registrationId","f_push_trigger"}
	};	
	
	public static String[][] v2_fieldNames = {
			{"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_push_trigger"}
	};
	
	public static String[][] v3_fieldNames = {
			{"f_camId","f_camName","f_password","f_streamingType","f_updateIcon"}
	};

	/* database */
	private MySQLiteOpenHelper dbHelper = null;
	// Schema version and table layout passed to MySQLiteOpenHelper. fieldNames and fieldTypes are
	// parallel, so f_camId is a text primary key and an update clashing with another row's camId
	// raises SQLException.
	private final int version = 3;
	private final String[] tables = {"camList"};
	private final String[][] fieldNames = {
			{"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_registrationId","f_push_trigger", "f_support_sdCard", "f_support_speaker", "f_speaker_volume"}
	};
	private final String[][] fieldTypes = {
			{"text PRIMARY KEY","text","text","integer default 0","integer default 1","integer default 0","text","text","text","integer","integer","integer","integer"}
	};

	// Database file opened by dbHelper.
	static final String DATABASE_FILE_NAME = "mCamView.db";
	// Recorder settings of 8000 Hz and 16-bit PCM; startRecording and the mic buffer size use a
	// mono channel.
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_CHANNELS = 2;
	private static final int RECORDER_SAMPLERATE = 8000;
	// Minimum AudioTrack buffer for the chosen rate. The player is created with four times this
	// and starts playing once this many bytes have been written.
	static int minBufferSize = 0;

	// Static player shared with create_audio, created by the 6666 listener on its first packet and
	// released when that thread ends.
	static AudioTrack audioPlayer = null;
	// Size of the last received audio packet; 1600 selects 8000 Hz in create_audio, any other size
	// 32000 Hz.
	static int audio_recvdBytes = 0;

	/* audio recording */
	private AudioRecord recorder = null;
	// Recorder buffer size, computed in the mic click handlers before recording starts.
	private int bufferSize = 0;
	private Thread recordingThread = null;
	// volatile because stopRecording clears it on the main thread while the sender thread polls
	// it.
	private volatile boolean isRecording = false;
	// Mic command sent by support_two_way: 1 requests the mic, 0 releases it. While it is 1,
	// received audio is not played.
	int audio_command_control = -1;
	// 1 while the mic is off, so a click turns it on; 0 while it is on.
	int button_status = 1;
	int recorder_status = -1;

	/* touch / gesture state */
	// 1: one finger dragging, 2: two fingers pressed on touch screen, 0: none.
	int mode = 0;
	// Finger distance at the start of the pinch or at the last zoom step.
	float oldDist = 1.0f;
	// Touch positions: e1 is the previous point of a drag, e2 the current one.
	float e1_x = 0;
	float e1_y = 0;
	float e2_x = 0;
	float e2_y = 0;
	float x_delta = 0;
	float y_delta = 0;
	float x_delta_abs = 0;
	float y_delta_abs = 0;
	// Pan/tilt choice of the drag code in onTouchEvent; 5 is the starting value before a direction
	// is picked.
	int direction = 0;
	int OpticalZoom = 0;
	int speed = 0;
	float oneThirdOf_renderedWidth = 0;
	float oneThirdOf_renderedHeight = 0;

	/* received audio bytes since the last connection info update */
	int f_size = 0;

	/* periodic update of the connection info (fps, kbps, resolution, temperature, ptz) */
	private Runnable mUpdateConnectionInfoTask = new Runnable() {

		// Recomputes connection statistics and refreshes the info texts, then reposts itself after
		// FPS_UPDATE_TIME_MS on mHandler. Once end is set it returns without reposting, so the
		// chain stops.
		public void run() {

			if(end) {
				return;
			}

			play_time_ms++;

			// Frames since the last run divided by the period, e.g. 150 now and 100 before give 25
			// fps; before any frame was counted the whole count is used.
			if(prev_rendered_pics > 0) {
				fps = (rendered_pics - prev_rendered_pics) / FPS_UPDATE_TIME;
			}
			else {
				fps = rendered_pics / FPS_UPDATE_TIME;
			}
			// rendered_pics restarts at 0 when the GL surface is recreated, which can make the
			// difference negative.
			if(fps < 0) {
				fps = 0;
			}

			// kbps from payload bytes counted by the 6666 listener: f_size divided by 128 and then
			// by the period, e.g. 16000 bytes give 125 and then 62. f_size restarts for the next
			// period.
			if(1 == audio_supported_state) {
				kbps = (f_size >> 7) / FPS_UPDATE_TIME;
				f_size = 0;
			}

			// On the run where the state first becomes 1, the block above has already reset
			// f_size, so this gives kbps 0 for that period.
			if(lastAudioSupportedState != audio_supported_state) {
				lastAudioSupportedState = audio_supported_state;
				if(0 != audio_supported_state && 1 == audio_supported_state) {
					kbps = f_size >> 8;
					f_size = 0;
				}
			}

			// Source size is read from native code once, on the first run that sees frames.
			if(!resolution_updated && fps > 0) {
				src_width = NativeGSSc.native_get_width();
				src_height = NativeGSSc.native_get_height();
				TextView tv = (TextView) findViewById(R.id.resolution_liveVideo);
				tv.setText(getString(R.string.resolution) + " : " + src_width + " x " + src_height);
				resolution_updated = true;
			}

			// Shows the latest reading with the c or f suffix string chosen by temperature_type,
			// in red while the alarm is nonzero.
			TextView temp_tv = (TextView) findViewById(R.id.TemperatureSupport_liveVideo);
			if(support_temperature) {
				if(0 != temperature_alarm) {
					temp_tv.setTextColor(getResources().getColor(R.color.red));
				}
				else {
					temp_tv.setTextColor(getResources().getColor(R.color.white));
				}
				String temp_show;
				if(0 == temperature_type) {
					temp_show = String.valueOf(current_temperature) + getResources().getString(R.string.c);
				}
				else {
					temp_show = String.valueOf(current_temperature) + getResources().getString(R.string.f);
				}
				temp_tv.setText(getString(R.string.current_temperature) + " : " + temp_show);
			}
			else {
				temp_tv.setText(getString(R.string.temperature) + " : " + getString(R.string.lvideo_not_supported));
			}

			// Consumes the flag raised by the listener thread, so the PTZ text is rewritten only
			// after new motor data; PTZ_ALL with control also reveals both zoom icons.
			if(update_ptz_info) {
				update_ptz_info = false;
				checkPtzStatusAgagin = false;
				TextView tv = (TextView) findViewById(R.id.panTiltSupport_liveVideo);
				if(PT_ONLY == ptz_supported_level) {
					if(1 == ptz_controllable) {
						tv.setText(getString(R.string.pan_tilt) + " : " + getString(R.string.yes));
					}
					else {
						tv.setText(getString(R.string.pan_tilt) + " : " + getString(R.string.no));
					}
				}
				else if(PTZ_ALL == ptz_supported_level) {
					if(1 == ptz_controllable) {
						tv.setText(getString(R.string.pan_tilt_zoom) + " : " + getString(R.string.yes));
						iz.setVisibility(View.VISIBLE);
						iz2.setVisibility(View.VISIBLE);
						if(1 == rs485_enabled) {
							iz.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_selected));
							iz2.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_selected));
						}
					}
					else {
						tv.setText(getString(R.string.pan_tilt_zoom) + " : " + getString(R.string.no));
					}
				}
			}

			// Since play_time_ms counts runs, this sends a PTZ status request every third run,
			// about every six seconds, until PTZ info arrives.
			if(checkPtzStatusAgagin && 0 == play_time_ms % 3) {
				Log.i(_TAG, "CheckPtzStatus 3s now!");
				checkPtzStatus();
			}

			// Remembers the frame count for the next fps difference.
			prev_rendered_pics = rendered_pics;
			video_fps.setText(String.format("%s / %s : %d fps / %d kbps",
					getString(R.string.video), getString(R.string.audio), fps, kbps));

			// Reposting keeps the loop going; onResume and onPostExecute remove any pending copy
			// before posting, so only one chain runs.
			mHandler.postDelayed(mUpdateConnectionInfoTask, FPS_UPDATE_TIME_MS);
		}
	};
	
	// Writes newCD to the row whose camId is oldCamId and mirrors it into the in-memory record
	// from MCamView. Returns false after a SQLException (shown as a duplicate camera id) or a
	// negative update result, and true otherwise, including when no in-memory record is found.
	private boolean updateCamera2DB(String oldCamId, CameraData newCD){		
	
		long rowid;
		boolean result = false;
		String[] values = {
			newCD.camId,
			newCD.name,
			newCD.password,
			Integer.toString(newCD.streamingType),
			Integer.toString(newCD.updateIcon),
			Integer.toString(newCD.save_admin),
			newCD.save_account,
			newCD.save_password,	
			newCD.registerId,
			Integer.toString(newCD.push_event),
			Integer.toString(newCD.support_sdCard),
			Integer.toString(newCD.support_speaker),
			Integer.toString(newCD.speaker_volume)
		};
		String[] whereValue = {oldCamId};
		try { 
			// Values go in camEntryFieldsInDB order; matching on the old id lets the camId column
			// itself change.
			rowid = dbHelper.update(tables[0], camEntryFieldsInDB, values, "f_camId=?", whereValue);
		} 
		catch(SQLException sex) {
			Log.e(_TAG, "Exception, " + sex.toString());
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.addcam_camid_already_exists);
			ab.setCancelable(false);
			ab.setPositiveButton(R.string.ok, null);		
			AlertDialog alert = ab.create();
			alert.setTitle(R.string.error);
			alert.show();
			return false;
		}

			// dbHelper.update reports failure with a negative value.
			if(0 > rowid) {
				
				/* update failed */
				Log.e(_TAG, "addCamera2DB, insert failed");
				Toast.makeText(LiveVideoActivity.this, R.string.editcam_update_camera_failed, Toast.LENGTH_SHORT).show();
				result = false;
			}
			else {

				CameraData cd = null;
				
				/* read updated DB to application */
				try {
					
					// The in-memory record is looked up by the old id, since its camId is only
					// overwritten below.
					cd =  MCamView.actionOnCameraDataByCamID(oldCamId,0);
				} 
				catch (Exception ex) {
					
					Log.e(_TAG, ex.toString());
				}
				if(cd != null) {
					
					cd.name = newCD.name;
					cd.camId = newCD.camId;
					cd.password = newCD.password;
					cd.streamingType = newCD.streamingType;
					cd.updateIcon = newCD.updateIcon;
					cd.save_admin = newCD.save_admin;
					cd.save_account = newCD.save_account;
					cd.save_password = newCD.save_password;
					// The registration id comes from MCamView, not from newCD.
					cd.registerId = MCamView.registrationId;
					// The in-memory volume is volume_level times ten, e.g. volume_level 5 gives 50,
					// rather than newCD.speaker_volume.
					cd.speaker_volume = volume_level*10;
					
					/* success! */
					Toast.makeText(LiveVideoActivity.this, R.string.editcam_update_camera_success, Toast.LENGTH_SHORT).show();
					result = true;
				}

				else {

					// The database write has already succeeded, so the result stays true.
					Log.e(_TAG, "updateCamera2DB, findCameraDataByCamID failed! cd = null");
					result = true;
				}
			}
		
		return result;
		
		
	}
	
//----------------------------------------------------------------------	
	/**
	 * Take a snapshot by copying the current frame.
	 * 
	 * @param dstPath target image file
	 * @param dstWidth target image width.
	 * 		  If value is 0, image width will be the same as source image width.
	 * @param dstHeight target image height.
	 * 		  If value is 0, image height will be the same as source image height.
	 * @param format target image format: JPG or PNG
	 * @param quality image quality
	 * @return 0 on success, -1 if the source size is unknown, -2 if the frame could not be written
	 */	 
	
	private int takeSnapshot(String dstPath, int dstWidth, int dstHeight, Bitmap.CompressFormat format, int quality) {
		
		/* input validation */
		if(0 == src_width || 0 == src_height) {
			
			// Source size is filled lazily from native code; if it is still 0 no frame size is
			// known and -1 is returned.
			src_width = NativeGSSc.native_get_width();
			src_height = NativeGSSc.native_get_height();
		}
		if(0 == src_width || 0 == src_height) { return -1; }
		// A zero target size keeps the source size.
		if(0 == dstWidth || 0 == dstHeight) {
			
			dstWidth = src_width;
			dstHeight = src_height;
		} 
		
		// The raw frame goes to an intermediate pic.rgb565 file under cd.path;
		// Snapshot.RGB565ToImage then writes the target format and size to dstPath.
		String picPath = cd.path + "/pic.rgb565";
	
		/* call jni to write RGB565 frame data to SD card for android to encode/resample/crop/scale to jpg/png */
		int rgb565_pic_size = NativeGSSc.saveRGB565ToDisk(picPath);
		
		// A positive return is the byte count written by native code and is passed on to the
		// converter; zero or less returns -2.
		if(rgb565_pic_size > 0){
			
			Snapshot.RGB565ToImage(picPath, src_width, src_height, rgb565_pic_size, dstPath, dstWidth, dstHeight, format, quality);
		}
		else {
			
			/* write image failed */
			return -2;
		}
		 
		return 0;
	}
//----------------------------------------------------------------------	
	
	int volume_level;

	// Closes the session in a fixed order: release the mic, stop the recorder and any recording,
	// set the result, send the stop packet, cancel the pending upgrade check, then let the
	// activity finish. end is set here only when push_play_status is open; otherwise onDestroy
	// sets it.
	@Override
	public void onBackPressed() {
		
		// button_status 0 means the mic is on, so a release command (0) goes out first.
		if(button_status == 0) {
			audio_command_control = 0;
			new support_two_way().execute(cd.camId);
		
		}
		
		stopRecording();
		
		bundle = new Bundle();
		intent = new Intent();
		bundle.putSerializable("CameraData", cd);
		bundle.putSerializable("width", src_width);
		bundle.putSerializable("height", src_height);
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		// stopConnection also removes the update task and calls native_end.
		stopConnection();
		
		
		if(push_play_status != null)
		{
			if(push_play_status.equals("open")){
					end = true;
					Log.e(_TAG, "Screen turns ON!");
			}
		}
	
		/* remove timer event */
		if(null != gen_handler) {
			gen_handler.removeCallbacksAndMessages(null);
		}		
		
		super.onBackPressed();
		
		Log.i(_TAG, "onBackPressed");
	}

	// Created in onPostExecute only when the client model ids match; null otherwise, hence the
	// null checks before use.
	Handler gen_handler;

	/*------------------------onCreate()----------------------*/
	@SuppressWarnings("static-access")
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The helper opens the database file with the schema in fieldNames and fieldTypes;
		// updateCamera2DB writes through it.
		dbHelper = new MySQLiteOpenHelper(this, DATABASE_FILE_NAME, null, version, tables, fieldNames, fieldTypes);
		// getIntent().getExtras() must be non-null here; push_status is only read when a push
		// message id has been recorded.
		if(MessageReceivedActivity.CamID_message!=null)
			push_play_status = (String)getIntent().getExtras().getSerializable("push_status");
	 	
		Log.i(_TAG, "onCreate");
		if(1==CameraList.view_forward)
		{
			if(push_play_status!=null)
			{
				int playvideo = CameraList.playvideo;
			}
		}
		else
			Log.i(_TAG, "in background play");
		
		// listens for camera notifications on UDP port 6038 until the activity ends
		new Thread() 
		{
            @Override
            public void run() 
            {
                    DatagramSocket s = null;
                    try 
                    {
                            Log.i(_TAG, "Thread listen on 6038 start!");
                            // Binding the fixed port 6038 fails while another socket holds it; the
                            // exception is logged and the thread ends.
                            s = new DatagramSocket(6038);
                            try
                            {
                                    byte[] data = new byte[1514];
                                    DatagramPacket p = new DatagramPacket(data, data.length);                           
                                    // The 100 ms receive timeout lets the loop recheck end; each
                                    // timeout throws an InterruptedIOException that is ignored
                                    // below.
                                    s.setSoTimeout(100);
                                    while(end == false)
                                    {
                                            try
                                            {
                                                    s.receive(p);
                                                    
                                                    Message message;

                                                    // Byte 5 carries the message type, as in
                                                    // parsePlayReply. The parsers below run on this
                                                    // thread and read the shared buffer before the next
                                                    // receive overwrites it.
                                                    int msg_type = Utility.toUnsigned(data[5]);
                                                    Log.d(_TAG, String.format("msg_type = 0x%x", msg_type));
	
													switch(msg_type)
													{
														// The message type (0x8f, 143) is passed as
														// isMicControl's length, so at most the first 143
														// bytes are scanned.
														case 0x8f:
														{
															Log.d(_TAG, String.format("mic______msg_type = 0x%x", msg_type));
															isMicControl(data,msg_type);
															break;
														}
														// Connection progress codes go to mmHandler with
														// only the type: 0xe0 to 0xe2 change the connecting
														// dialog text, 0xf2 ends the session, and 0xe4 has
														// no case there.
														case 0xe0:
                                                            message = mmHandler.obtainMessage();
															message.what = msg_type;
															message.sendToTarget();
															Log.d(_TAG, String.format("ss______msg_type = 0x%x", msg_type));
														 break;
                                                        case 0xe1:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d(_TAG, String.format("ss______msg_type = 0x%x", msg_type));
                                                            break;
                                                            case 0xe2:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d(_TAG, String.format("ss______msg_type = 0x%x", msg_type));
                                                        break;
                                                            case 0xe4:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d(_TAG, String.format("ss______msg_type = 0x%x", msg_type));
                                                         break;
														case 0xf2:
                                                            message = mmHandler.obtainMessage();
															message.what = msg_type;
                                                            message.sendToTarget();
														break;
														// Type 0x1b carries upgrade and temperature fields.
														// showupgrade gets 27 as its length, so it reads
														// only fields starting before offset 25. Receiving
														// it also marks temperature as supported.
														case 0x1b:
														{
															showupgrade(data,msg_type);
															isTemperatureInformation(data,msg_type);
															support_temperature=true;
															Log.d(_TAG, String.format("TEMP______msg_type = 0x%x", msg_type));
														 break;
														}
														// Motor status types; 0x57 is 87, which
														// isMotorControllable handles separately.
														case 0x1f:
														case 0x3e:
														case 0x57:
														{
                                                                isMotorControllable(data,msg_type);
                                                            break;
														}
														// Temperature-only packet.
														case 0x9a:
														{
                                                            isTemperatureInformation(data,msg_type);
															support_temperature=true;
                                                            Log.d(_TAG, String.format("TEMP______msg_type = 0x%x", msg_type));
                                                            break;
														}
														default: 
														break;
													}
													
                                            }
                                            catch (InterruptedIOException ex1) 
                                            {
                                                    
                                            }
                                    }
                            } 
                            catch (Exception e) 
                            { 
                                    Log.e(_TAG, "S: Error: " + e);
                            }
                            finally
                            {
                                    if(s != null) s.close();
                            }
                    } 
                    catch (Exception e) 
                    { 
                            Log.e(_TAG, "S: Error: " + e);
                    }
                    finally
                    {
                            if(s != null) s.close();
                            Log.i(_TAG, "Thread listen on 6038 ended!");
                    }
            }
			
		}.start();
		
		titleBarHeight = CameraList.statusBarHeight;
		// Pre-increment: this instance takes the new number, and any older instance now sees a
		// mismatch.
		current_sessionID = ++sessionID;
		MCamView.skip_check_network = true;
		super.onCreate(savedInstanceState);
		// Registered so ControlProcess.exit can close it when the app leaves the foreground.
		ControlProcess.getInstance().addActivity(this);
		// Keeps the screen on and shows the video over the lock screen, turning the screen on when
		// started.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Display display = getWindowManager().getDefaultDisplay();
		current_width = display.getWidth();
		current_height = display.getHeight();

		// The views looked up below exist only after setContentView.
		setContentView(R.layout.live_video);

		/*------------------------setup button and texview and other------------------------*/
		 landspacebutton = (RelativeLayout)findViewById(R.id.landbuttonlayout);
		portaitbutton = (LinearLayout)findViewById(R.id.snapshotRecordingLayout);
		SB =(RelativeLayout)findViewById(R.id.seekbarLayout);
		volumeSeekBar =(SeekBar)findViewById(R.id.volumeSeekBar);
             
		// The renderer is set before the surface is used; its GL thread then calls
		// onSurfaceCreated, onSurfaceChanged and onDrawFrame.
		mRenderer = new VideoRenderer();
        mGLView = (GLSurfaceView) findViewById(R.id.myCustomSurface);
		mGLView.setRenderer(mRenderer);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		/*--------------------get intent--------------*/
		cd = (CameraData)getIntent().getExtras().getSerializable("CameraData");
		Admin_data[0]=cd.save_account;
		Admin_data[1]=cd.save_password;
		Log.i(_TAG, "CAMID   ====" + cd.camId);
		Log.i(_TAG, "model_id = " + cd.model_id);
		title = String.format("%s / %s", cd.name, cd.camId);                            
		setTitle(title);

		// The start-up orientation picks the button group; onConfigurationChanged does the same on
		// each rotation.
		if (Configuration.ORIENTATION_LANDSCAPE ==
				getResources().getConfiguration().orientation)
		{
                	if(connectionInfoLayout == null)
     			connectionInfoLayout = (LinearLayout)findViewById(R.id.connectionInfoLayout);
                    landspacebutton = (RelativeLayout)findViewById(R.id.landbuttonlayout);
                    portaitbutton = (LinearLayout)findViewById(R.id.snapshotRecordingLayout);
                	buttonlayout = (RelativeLayout)findViewById(R.id.buttonlayout);
                       portaitbutton.setVisibility(View.INVISIBLE);
                       landspacebutton.setVisibility(View.VISIBLE);
                     buttonlayout.setVisibility(View.GONE);
                    connectionInfoLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
                  portaitbutton.setVisibility(View.VISIBLE);
                  landspacebutton.setVisibility(View.INVISIBLE);
		}
		
		TextView camname = (TextView)findViewById(R.id.camname);
		camname.setText(cd.name);
		camname.setSelected(true);
		TextView tv = (TextView)findViewById(R.id.videoFps_liveVideo);
		tv.setText(getString(R.string.video) + " : 0 fps /  0 kbps" );
		video_fps = tv;
		TextView tv1 = (TextView)findViewById(R.id.TemperatureSupport_liveVideo);
        tv1.setText(getString(R.string.current_temperature)+" : "+"0");
		TextView tv2 = (TextView)findViewById(R.id.panTiltSupport_liveVideo);
		tv2.setText(getString(R.string.pan_tilt) + " : " +
	                                    ( getString(R.string.lvideo_not_supported)));
		
		
		TextView tv3 = (TextView)findViewById(R.id.resolution_liveVideo);

		tv3.setText(getString(R.string.resolution) + " : " );	                                  
	     
		
		// The snapshot folder is DCIM/<app name>/<camera name>/ on external storage, created up
		// front.
		external_storage_available = Utility.isExternalStorageAvailable();
		if(external_storage_available)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory().getPath());
			sb.append("/DCIM/");
			sb.append(MCamView.app_name);
			sb.append("/");
			sb.append(cd.name);
			sb.append("/");
			snapshotPath = sb.toString();
			File f = new File(snapshotPath);
			f.mkdirs();
		}
	
		disconnect = (Button)findViewById(R.id.disconnect);
		disconnect.setSelected(true);
		disconnect.setOnClickListener
		(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						 // Same close order as onBackPressed, but end is always set and finish is
						 // called directly.
						 if(button_status==0){
		                	    audio_command_control=0;
		            		    new support_two_way().execute(cd.camId);
		            		}  
                		disconnect.setPressed(true);
						stopRecording();
						end = true;
			                        bundle = new Bundle();
			                        intent = new Intent();
			                        bundle.putSerializable("CameraData", cd);
			                        bundle.putSerializable("width", src_width);
			                        bundle.putSerializable("height", src_height);
			                        intent.putExtras(bundle);
			                        setResult(resultCode ,intent);
						stopConnection();
						
						if((push_play_status!=null)&&(push_play_status.equals("open")))
						{
							Log.e(_TAG, "Screen turns ON!");
						}

						if (gen_handler!=null) gen_handler.removeCallbacksAndMessages(null);

						finish();
					}
				}
		);
		iv = (ImageView)findViewById(R.id.snapshot_liveVideo);
		iv.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					if(external_storage_available == false)
					{
						Toast.makeText(LiveVideoActivity.this, getString(R.string.please_insert_an_sd_card), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The file name is the MCamView.sdf timestamp plus .png; the snapshot
						// keeps the source size at quality 100 and is handed to the media scanner.
						String currentTimeString = MCamView.sdf.format(new Date());
						StringBuilder sb = new StringBuilder();
						sb.append(snapshotPath);
						sb.append(currentTimeString);
						sb.append(".png");
						String snapshotFileName = sb.toString();
						Log.i(_TAG, "snapshotFileName = " + snapshotFileName);
						takeSnapshot(snapshotFileName, 0, 0, Bitmap.CompressFormat.PNG, 100);
						Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_snapshot_saved), Toast.LENGTH_SHORT).show();
						new MediaScannerNotifier(LiveVideoActivity.this, snapshotFileName, null);
						
					}
				}
			}
		);
		irecord = (ImageView)findViewById(R.id.recording_normal);
		irecord.setOnClickListener
		(	
				new View.OnClickListener()
				{
					public void onClick(View view) 
					{
						// Toggles record_status and both record icons, then sends the new state
						// with support_recording; path is assigned first because that task reads
						// it.
						if(record_status == 0)
						{
							irecord.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
							irecord2.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
							record_status = 1;
							Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_disable_record), Toast.LENGTH_SHORT).show();
						}
						else
						{
							irecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
							irecord2.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
							record_status = 0;
						Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_stop_record), Toast.LENGTH_SHORT).show();
						}
						path = getFileStreamPath(cd.camId).toString();
						Log.i(_TAG, " recording path ===" + path);

						new support_recording().execute(cd.camId);
						
					}
				}
		);
			irecord2 = (ImageView)findViewById(R.id.recording_normal_vertical);
			irecord2.setOnClickListener
			(	
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							// Mirrors the recording handler above for the second button, keeping
							// both icons in step.
							if(record_status == 0)
							{
								irecord.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
								irecord2.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
								record_status = 1;
								Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_disable_record), Toast.LENGTH_SHORT).show();
							}
							else
							{
								irecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
								irecord2.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
								record_status = 0;
							Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_stop_record), Toast.LENGTH_SHORT).show();
							}

							path = getFileStreamPath(cd.camId).toString();
							Log.i(_TAG, " recording path ===" + path);
							new support_recording().execute(cd.camId);
						}
					}
			);
		
			iz = (ImageView)findViewById(R.id.optical_liveVideo);
			iz.setOnClickListener
			(	
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							// optical_pic 1 makes pinches send optical zoom packets; 0 keeps
							// digital zoom in the renderer.
							if(optical_pic == 0)
							{
								iz.setImageDrawable(getResources().getDrawable(R.drawable.icon_optical));
								optical_pic = 1;
							
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_Optical), Toast.LENGTH_SHORT).show();
							}
							else
							{
								iz.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_normal));
								optical_pic = 0;
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_digical), Toast.LENGTH_SHORT).show();
							}
							
						}
					}
			);
          imic = (ImageView)findViewById(R.id.mic);
          ialarm = (ImageView)findViewById(R.id.alarm);
        imic2 = (ImageView)findViewById(R.id.mic2);
          ialarm2 = (ImageView)findViewById(R.id.alarm2);
          iz2 = (ImageView)findViewById(R.id.optical_liveVideo2);

			Log.i(_TAG, "support speaker  ====" + cd.support_speaker);
			// Models 23, 24, 111, 131, 132, 141 and 142, or a camera flagged with a speaker, show
			// mic and alarm buttons instead of the zoom toggle; onPostExecute and
			// startAudioPlayback use the same list.
			if((1 == cd.support_speaker)||(23==cd.model_id)||(24)==cd.model_id||(131)==cd.model_id
                  ||(132)==cd.model_id||(141)==cd.model_id||(142)==cd.model_id||(111)==cd.model_id)
			{
				imic.setVisibility(View.VISIBLE);
                  ialarm.setVisibility(View.VISIBLE);
				  iz.setVisibility(View.GONE);
                imic2.setVisibility(View.VISIBLE);
                  ialarm2.setVisibility(View.VISIBLE);
				  iz2.setVisibility(View.GONE);
			}
			else
			{
				imic.setVisibility(View.GONE);
                  ialarm.setVisibility(View.GONE);
                imic2.setVisibility(View.GONE);
                  ialarm2.setVisibility(View.GONE);
			}
			
		imic.setOnClickListener
		(
				new View.OnClickListener()
				{					
					public void onClick(View view)
					{	
						// Mic on: the buffer is the recorder minimum rounded up to a multiple of
						// 800 and doubled, e.g. 1024 becomes 1600 then 3200; an exact multiple
						// stays unchanged and 800 or less becomes 1600. Recording itself starts
						// when mmmHandler gets state 1.
						if(1==button_status){
							bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							if(bufferSize>800){
								int remainder=bufferSize%800;
								if(remainder>0){
									bufferSize = bufferSize-remainder+800;
									bufferSize = bufferSize*2;
								}
							}
							else{
								bufferSize=1600;
							}
							Log.i(_TAG, "bufferSize = " + bufferSize);
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							audio_command_control = button_status;							
							Toast.makeText(LiveVideoActivity.this, "check audio", Toast.LENGTH_SHORT).show();
							button_status=0;
						}
						else{
							  // Mic off: saves the volume as volume_level times ten, e.g. level 5
							  // stores 50, then stops recording.
							  SB.setVisibility(View.INVISIBLE);
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							audio_command_control = button_status;
							cd.speaker_volume = volume_level * 10;
							if(updateCamera2DB(cd.camId, cd))
							{
								cd.path = getFileStreamPath(cd.camId).toString();
							}
							stopRecording();
							
							button_status=1;	
							Toast.makeText(LiveVideoActivity.this, "stop audio", Toast.LENGTH_SHORT).show();
							
						}
						// Sends the value just stored in audio_command_control: 1 requests the
						// mic, 0 releases it.
						new support_two_way().execute(cd.camId);
					}
				}		
		);
		
		ialarm.setOnClickListener
				(
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{	
								// Both alarm icons stay on for 3.5 seconds while a test alarm
								// packet is sent.
								ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								new SetTestAlarmTask().execute(cd.camId);
								Handler handler = new Handler();
						handler.postDelayed(new Runnable()
								{
									public void run()
									{
										ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
										ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
									}

								},3500);
					        }
						}
				);
		 
		iv2 = (ImageView)findViewById(R.id.snapshot_liveVideo2);
				iv2.setOnClickListener
				(
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							if(external_storage_available == false)
							{
								Toast.makeText(LiveVideoActivity.this, getString(R.string.please_insert_an_sd_card), Toast.LENGTH_SHORT).show();
							}
							else
							{
								String currentTimeString = MCamView.sdf.format(new Date());
								StringBuilder sb = new StringBuilder();
								sb.append(snapshotPath);
								sb.append(currentTimeString);
								sb.append(".png");
								String snapshotFileName = sb.toString();
								Log.i(_TAG, "snapshotFileName = " + snapshotFileName);
								takeSnapshot(snapshotFileName, 0, 0, Bitmap.CompressFormat.PNG, 100);
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_snapshot_saved), Toast.LENGTH_SHORT).show();
								new MediaScannerNotifier(LiveVideoActivity.this, snapshotFileName, null);
								
							}
						}
					}
			);
				iz2.setOnClickListener
				(	
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{
								if(optical_pic == 0)
								{
									iz2.setImageDrawable(getResources().getDrawable(R.drawable.icon_optical));
									optical_pic = 1;
								
									Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_Optical), Toast.LENGTH_SHORT).show();
								}
								else
								{
									iz2.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_normal));
									optical_pic = 0;
									Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_digical), Toast.LENGTH_SHORT).show();
								}	
							}
						}
				);
		        
			Log.i(_TAG, "support speaker  ====" + cd.support_speaker);
			
		imic2.setOnClickListener
		(
				new View.OnClickListener()
				{					
					public void onClick(View view)
					{	
						if(1==button_status){
							bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							if(bufferSize>800){
								int remainder=bufferSize%800;
								if(remainder>0){
									bufferSize = bufferSize-remainder+800;
									bufferSize = bufferSize*2;
								}
							}
							else{
								bufferSize=1600;
							}
							Log.i(_TAG, "bufferSize = " + bufferSize);
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							audio_command_control = button_status;							
							Toast.makeText(LiveVideoActivity.this, "check audio", Toast.LENGTH_SHORT).show();
							button_status=0;
						}
						else{
							SB.setVisibility(View.INVISIBLE);

							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							audio_command_control = button_status;
							cd.speaker_volume = volume_level * 10;
							if(updateCamera2DB(cd.camId, cd))
							{
								cd.path = getFileStreamPath(cd.camId).toString();
							}
							stopRecording();
							button_status=1;	
							Toast.makeText(LiveVideoActivity.this, "stop audio", Toast.LENGTH_SHORT).show();
							
						}
						new support_two_way().execute(cd.camId);
					}
				}		
		);
		
		ialarm2.setOnClickListener
				(
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{	
								ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								new SetTestAlarmTask().execute(cd.camId);
								Handler handler = new Handler();
						handler.postDelayed(new Runnable()
								{
									public void run()
									{
										ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
										ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
									}

								},3500);
					        }
						}
				);
		
				volumeSeekBar.setOnSeekBarChangeListener
				(
						new SeekBar.OnSeekBarChangeListener()
						{	
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
							{	
								// Progress maps to levels of ten, e.g. 57 gives level 5 and volume
								// 101000; level 0 mutes, and levels above 15 keep the previous
								// volume.
								volume_level=progress/10;
								Log.i(_TAG, "volume_level ===" +volume_level);
									// Cleared first so every level except 0 unmutes.
									mute = false;
								switch(volume_level){
								
								case 0:
									mute = true;
									break;

								case 1:
									volume=400000;
									break;

								case 2:
									volume=131000;
									break;

								case 3:
									volume=121000;
									break;

								case 4:
									volume=111000;
									break;
								
								case 5:
									volume=101000;
									break;

								case 6:
									volume=91000;
									break;

								case 7:
									volume=81000;
									break;								
								case 8:
									volume=71000;
									break;
									
								case 9:
									volume=61000;
									break;
								case 10:
									volume=51000;
									break;
								case 11:
									volume=41000;
									break;
								case 12:
									volume=31000;
									break;
								case 13:
									volume=21000;
									break;
								case 14:
									volume=11000;
									break;
								case 15:
									volume=5000;
									break;

								default:
									break;

								}
							}

							public void onStartTrackingTouch(SeekBar seekBar)  
							{	
								volumeSeekBarBeingAdjusted = true;
							}
						
							public void onStopTrackingTouch(SeekBar seekBar) 
							{	
								volumeSeekBarBeingAdjusted = false;
							}
						}
				);
		
        // Polls upgrade state: each message updates the dialog from status and percentage and,
        // while percentage is not -1, posts itself again after 800 ms. Status 4 either closes the
        // dialog and shows the reboot notice or, with upgrade_syn set, starts the second upload.
        mProgressHandler = new Handler()
        {
                @Override
                public void handleMessage(Message msg) 
                {
   				super.handleMessage(msg);
                    // mProgress is copied from percentage when an upload starts; at 100 or above
                    // the handler does nothing and polling stops.
                    if(mProgress < MAX_PROGRESS)
                    {
                    	if(1==status)
                		mProgressDialog.setTitle(R.string.admin_downloading);
                    	if(2==status)
                		mProgressDialog.setTitle(R.string.admin_erasingFlash);
                    	if(3==status)
                    	mProgressDialog.setTitle(R.string.admin_writingFlash);
                    	if(4==status)
                      	{
                    		Log.i(_TAG, "upgrade_syn in upgrade finished");
                    	    // Without a pending second upload the upgrade is done: the bar is
                    	    // filled, the reboot notice follows and both upgrade flags are
                    	    // cleared.
                    	    if(upgrade_syn==false)
	                    	{
                    	    	mProgressDialog.setProgress(MAX_PROGRESS);
                    	    	if(100==percentage)
		                      	{
		                    	mProgressDialog.dismiss();
		                     	showDialog(DIALOG2_KEY);
		                      	}
                    	    	else
                    	    	{
                    	    		mProgressDialog.dismiss();
                    	    		showDialog(DIALOG2_KEY);
                    	    	}
                    		MCamView.upgrade_config_status = false;
                    	    MCamView.upgrade_fm_status = false;
                    		return ;
                    	    }
                    	    else
                    	    {
                    	        // Second stage: clearing upgrade_syn and config_open makes
                    	        // SetUpgradeTask name the firmware file, and status 1 shows the
                    	        // downloading title. No return follows, so the percentage handling
                    	        // below still runs.
                    	        upgrade_syn=false;
                    	        mProgress=0;
                    	        status=1;
                    	        config_open=0;
                        		new SetUpgradeTask().execute(cd.camId);
                    	    }
                        }
                    	if(-31==status)
                        	mProgressDialog.dismiss();
                    	if(5==status)
                        	mProgressDialog.setTitle(R.string.admin_failed);
                    	if(6==status)
                        	mProgressDialog.setTitle(R.string.admin_fileError);
                    	if(7==status)
                        	mProgressDialog.setTitle(R.string.admin_modelError);
                    	if(8==status)
                        	mProgressDialog.setTitle(R.string.admin_flashError);
                    	if(9==status)
                        	mProgressDialog.setTitle(R.string.admin_downloadError);
                    	if(10==status)
                        	mProgressDialog.setTitle(R.string.admin_memoryError);
                        // percentage -1 means the last 0x1b packet had no progress field. With
                        // config_open 1 the session ends and a tip dialog finishes the activity;
                        // with 0 nothing is reposted, so polling stops.
                        if(percentage == -1){
                            if(config_open==1){
                                end = true;
                                mProgressDialog.dismiss();
                                MsgDialog md;
	                            md = new MsgDialog(LiveVideoActivity.this, R.string.warning, R.string.admin_upgrade_tip , false, R.string.ok, new DialogInterface.OnClickListener()
	            					{
	                					public void onClick(DialogInterface dialog, int id) 
	                					{
	                						finish();
	                					}
	            					}
	            				 );
	                          md.Show();

                            }
                        }else {
                            // Progress is shown as received and the next poll is scheduled.
                            mProgressDialog.setProgress(percentage);
                            
                            mProgressHandler.sendEmptyMessageDelayed(0, 800);
                        }
                    }
                }

        };
 	// Mic state from the camera: 0 stops recording and hides the seek bar if recording runs; 1
 	// starts recording when the mic was requested and recording is not yet running.
 	mmmHandler=new Handler()
		{
				@Override
				public void handleMessage(Message msg)
				{
					  switch(msg.what)
					 {
						case 0:
							   imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							   imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							    if(isRecording) 
							    {
									    stopRecording();
									    button_status=1;
									    volumeSeekBar.setVisibility(View.INVISIBLE);
									    audio_command_control = 0;
								 }
							 break;
		
						case 1:
							if(1==audio_command_control)
							{
								imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_enable));
								imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_enable));
								if(false==isRecording) 
								{
									if(Configuration.ORIENTATION_LANDSCAPE==getResources().getConfiguration().orientation)
			            			   volumeSeekBar.setVisibility(View.INVISIBLE);
									else
									   volumeSeekBar.setVisibility(View.VISIBLE);
									// A stored volume of -1 means none was saved, so the bar
									// starts at 50.
									if(cd.speaker_volume==-1){
								   volumeSeekBar.setProgress(50);								
								    }
									else{
										volumeSeekBar.setProgress(cd.speaker_volume);
									}
								   startRecording();
								  SB.setVisibility(View.VISIBLE);
								}								
							}
							break;

		                default:
						break;
					 }
					super.handleMessage(msg);
				}
		};
        	
        	 // Hosts mUpdateConnectionInfoTask; on 0xf2 it shows a disconnect dialog whose OK sets
        	 // end and stops the connection.
        	 mHandler = new Handler()
			 	{
					@Override
					public void handleMessage(Message msg) 
					{
						switch(msg.what)
						{
		
							case 0xf2:
							                 
														// This is a general message
														md = new MsgDialog(LiveVideoActivity.this, -1, R.string.lvideo_disconnected, false, R.string.ok,
																						new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface arg0, int arg1) 
																							{	
																								end = true;
																								stopConnection();
																													
																							}
																						}
																				);
																md.Show();
		
							break;
		
							default:
							break;
						}
		
						super.handleMessage(msg);
					}
			 	};
		
        		// The play request goes out last, after all views and handlers exist.
        		new SetupConnectionTask().execute(cd);
			 	
	}

    private void startRecording() {
        
        // Needs bufferSize from the mic click; records mono 16-bit PCM at 8000 Hz from the
        // microphone.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                 AudioFormat.CHANNEL_CONFIGURATION_MONO,
                 AudioFormat.ENCODING_PCM_16BIT, bufferSize);
 
        recorder.startRecording();
        isRecording = true;
        // The sender loop runs on its own thread because recorder.read blocks.
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioData();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    private void writeAudioData(){
    	byte[] data = new byte[1600];
        byte[] u_data = new byte[800];
        
        DatagramSocket send_audio_sock = null;
        int serverPort = 6037;
        
        InetAddress local = null;
        int pkt_len = 62+1+750;		// 11 header bytes, 800 u-law encoded bytes (one per 16-bit PCM sample) and the trailer byte.
        byte head[] = new byte[pkt_len];
                
        head[0] = (byte)0xAB;
        head[1] = (byte)0xCD;
        // The length bytes hold pkt_len - 4 = 809: 809 >> 8 gives 3 and the low byte is 41.
        head[2] = (byte)((pkt_len - 4) >> 8);
        head[3] = (byte)(pkt_len - 4);		// Except header[0:1], length.
        head[4] = (byte)0x01;
        head[5] = (byte)0x90;
        head[6] = (byte)0x01;
        head[7] = (byte)0x01;
        head[8] = (byte)0x00;
        head[9] = (byte)0xB2;
        head[10] = (byte)0x00;
            
        // 0xFE trailer in the last byte, pkt_len - 1.
        head[812] = (byte)0xFE;
        
        try {
        	send_audio_sock = new DatagramSocket();
		} catch (SocketException se) {
        	Log.e(_TAG, "SocketException = " + se.toString());
		}

        if(send_audio_sock != null)
        {
	        try {
				local = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			}
				
			while(isRecording){
	    		// data should be big enough to hold given length bytes.
	    		int read = recorder.read(data, 0, 1600);		// 1600.
	    		if(AudioRecord.ERROR_INVALID_OPERATION != read) {
    	            if(mute){
    	            	Arrays.fill(u_data, (byte)0);
    	            }else{
    	            	UlawEncoderInputStream.encode(data, 0, u_data, 0, 1600, volume);
    	            }
    	            
    	            // Only the payload area is rewritten, so the header and trailer set above
    	            // serve every packet.
    	            System.arraycopy(u_data, 0, head, 11, 800);
    	            
    	            // Send audio via UDP port 6037.
    	    		DatagramPacket p = new DatagramPacket(head, pkt_len, local, serverPort);

                    try {
						send_audio_sock.send(p);		// IOException
					} catch (IOException ie) {
						Log.e(_TAG, "IOException, ie = " + ie.toString());
					}
	    		}
	        }
			
			// Reached once stopRecording clears isRecording and the last read returns.
			send_audio_sock.close();
        }else{
			Log.e(_TAG, "send_audio_sock error");
        }
	}
    
    private void stopRecording() {
        // A running video recording is stopped too, with record_status sent as 0.
        if(record_status == 1){
            record_status = 0;
            path = getFileStreamPath(cd.camId).toString();
            new support_recording().execute(cd.camId);
        }
        
        // stop recording
        if (recorder != null) {
            // The flag is cleared before stop() so the sender loop can end; it has ended before
            // the recorder is released.
            isRecording = false;
            recorder.stop();
            // Waiting for the sender thread keeps recorder.read from running on a released
            // recorder.
            try { recordingThread.join(); } catch (InterruptedException ie) {}
            recorder.release();

            recorder = null;
            recordingThread = null;
        }
    }
    
	/**
	 * Parses the motor related options of a stream info packet.
	 * @return the parsed controllable value, or 0 for message type 87
	 */
	int isMotorControllable(byte[] option, int msg_type){
		// Options are tag/length/value entries starting at offset 6; the end offset comes from
		// bytes 2 and 3, which count the bytes after the first four, the closing FE included.
		int ind = 6, len;
		
		// Each call reports the fields of the current packet; absent fields stay -1, or 0 for the
		// speed.
		int controllable = -1, model_id = -1, moving_speed = 0;
		rs485_enabled = -1;
		
		// Bytes 2 and 3 count the bytes after byte 3; plus 3 gives the index of the closing FE,
		// e.g. 0x00 0x14 gives 23, so fields are read below index 23.
		len = (Utility.toUnsigned(option[2]) << 8) + Utility.toUnsigned(option[3]) + 3;
		while(ind < len)
		{
			if(ind + 2 >= option.length)
				break;
			
			// Each value is read as one signed byte at ind + 2, whatever its length byte says.
			switch(option[ind])
			{
			case 43:		// Controllable
				controllable = option[ind+2];		// int(3)
				break;
				
			case 40:		// Camera model ID
				model_id = Utility.toUnsigned(option[ind+2]);
				break;
				
			case 42:		// Moving speed
				moving_speed = option[ind+2];
				break;
				
			case 72:	// 1 means RS485 enabled
				rs485_enabled = option[ind+2];
				break;
				
			case 1:
				break;

			default:
                Log.e(_TAG, String.format("unknown variable 0x%x", option[ind]));
				break;
			}
			
			// Skips the tag, the length byte and the value.
			ind += (2 + Utility.toUnsigned(option[ind+1]));
		}
		
        // Type 87 only fills ptz_controllable while it is unknown. The packet's value is one
        // higher, e.g. 2 becomes 1 and 1 becomes 0, and 0 or less is ignored.
        if(87 == msg_type){
            if((ptz_controllable < 0) && (0 < controllable)){
            	ptz_controllable = (controllable - 1);
            	ptz_supported_level = PTZSupportedLevel();
            	update_ptz_info = true;
            }    
        }else{
            Log.d(_TAG, String.format("isMotorControllable Parse done. controllable = %d, model_id = %d, moving_speed = %d", controllable, model_id, moving_speed));
            
            // A model id from the packet is adopted only when none is known yet, but the PTZ level
            // is recomputed either way.
            if(0 < model_id){
            	if(0 >= modelID)
            		modelID = model_id;
            	
            	ptz_supported_level = PTZSupportedLevel();
            	if(PTZ_ALL == ptz_supported_level){
            		// At level PTZ_ALL, a camera without RS485 is reported as not controllable.
            		if(0 >= rs485_enabled)
            			controllable = 0;		// use pixel percentage
            		
            		update_ptz_info = true;
            	}
            }
                        
            // The first non-negative answer wins; later packets do not change ptz_controllable.
            if((ptz_controllable < 0) && (0 <= controllable)){
            	ptz_controllable = controllable;
            	update_ptz_info = true;
            }
            
            return controllable;
        }
        
        return 0;
	}
	
	/**
	 * Parses the temperature options of a stream info packet.
	 * @return the offset where parsing stopped
	 */
	int isTemperatureInformation(byte[] option, int msg_type){
		// Same tag/length/value layout and end offset as isMotorControllable.
		int ind = 6, len;
		len = (Utility.toUnsigned(option[2]) << 8) + Utility.toUnsigned(option[3]) + 3;
		while(ind < len){
			if(ind + 2 >= option.length)
				break;
			
			switch(option[ind]){
			case (byte) 0xAD:		// Temperature type
				// Values are signed bytes, so a reading of 0xF6 shows as -10.
				temperature_type = option[ind+2]; 
                Log.i(_TAG, "temperature_type ====== " + temperature_type);
				break;
				
			case (byte) 0xAF:		// Temperature alarm status
				temperature_alarm = option[ind+2]; 
                Log.i(_TAG, "temperature_alarm ====== " + temperature_alarm);
				break;
				
			case (byte) 0xAA:		// Current temperature
				current_temperature = option[ind+2]; 
                Log.i(_TAG, "current_temperature ====== " + current_temperature);
				break;
				
			case 1:
				break;
				
			default:
                Log.e(_TAG, String.format("unknown variable 0x%x", option[ind]));
                break;
			}
			
			ind += (2 + Utility.toUnsigned(option[ind+1]));
		}
		
		return ind;
	}
	
	// Sends a 16-byte optical zoom command with field 0x32 (value 9) and field 0x52 carrying the
	// zoom direction; called once per pinch move event while optical_pic is 1. The socket is
	// closed after sending, or in finally.
	void panTiltZoomCamear(int OpticalZoom)
	{
		DatagramSocket sock = null;
		int serverPort = 6037;
		InetAddress local;
		
		try {
			sock = new DatagramSocket();
			
			byte[] msg = new byte[16];
			
			msg[0] = (byte)0xAB;
			msg[1] = (byte)0xCD;
			msg[2] = (byte)0x00;
			msg[3] = (byte)(msg.length - 4);		// Except header[0:1], length.
			msg[4] = (byte)0x01;	// control
			msg[5] = (byte)0x21;	// 33
			msg[6] = (byte)0x01;	// localId
			msg[7] = (byte)0x01;	// cameraId
			msg[8] = (byte)0x00;
			msg[9] = (byte)0x32;
			msg[10] = (byte)0x01;
			msg[11] = (byte)0x09;
			msg[12] = (byte)0x52;
                
			msg[13] = (byte)0x01;
			msg[14] = (byte)OpticalZoom;	// 1: zoom in, 0: zoom out
			msg[15] = (byte)0xFE;
			
			local = InetAddress.getByName("127.0.0.1");
			DatagramPacket p = new DatagramPacket(msg, msg.length, local, serverPort);
			
            try {
    			// Close the socket once the packet is sent.
    			sock.send(p);
    			sock.close();
            	sock = null;
            	
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}
			
		} catch (UnknownHostException uhe) {
			Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		} finally {
			if (null != sock)
			    sock.close();
		} 
	}
	
	// Sends a 16-byte pan/tilt command: field 0x29 carries the direction (8 for a rightward fling,
	// 9 leftward, 6 downward, 7 upward) and field 0x2A the speed 0 to 2, as chosen by onFling.
	void panTiltCamear(int direction, int speed)
	{
		DatagramSocket sock = null;
		int serverPort = 6037;
		InetAddress local;
		
		try {
			sock = new DatagramSocket();
			
			byte[] msg = new byte[16];
			
			msg[0] = (byte)0xAB;
			msg[1] = (byte)0xCD;
			msg[2] = (byte)0x00;
			msg[3] = (byte)(msg.length - 4);		// Except header[0:1], length.
			msg[4] = (byte)0x01;	// control
			msg[5] = (byte)0x20;	// 32
			msg[6] = (byte)0x01;	// localId
			msg[7] = (byte)0x01;	// cameraId
			msg[8] = (byte)0x00;
			msg[9] = (byte)0x29;
			msg[10] = (byte)0x01;
			msg[11] = (byte)direction;	// direction	5, 6, 7, 8, 9
			msg[12] = (byte)0x2A;
			msg[13] = (byte)0x01;
			msg[14] = (byte)speed;	// speed
			msg[15] = (byte)0xFE;
		
			local = InetAddress.getByName("127.0.0.1");
			DatagramPacket p = new DatagramPacket(msg, msg.length, local, serverPort);
		
            try {
    			// Close the socket once the packet is sent.
    			sock.send(p);
    			sock.close();
            	sock = null;
    			
    			Log.i(_TAG, String.format("Moving motor request sent! direction = %d, speed = %d", direction, speed));
            	
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}
					
		} catch (UnknownHostException uhe) {
			Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		} finally {
			if (null != sock)
			    sock.close();
		} 
	}	
	
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// Action bits are masked so secondary-pointer downs and ups arrive as their own cases.
		WrapMotionEvent WrapEvent = WrapMotionEvent.wrap(event);
	    switch (WrapEvent.getAction() & MotionEvent.ACTION_MASK)
	    {	           
         // A press in the top-left 190 by 80 pixel corner sets the result and sends the stop
         // packet without finishing; any press starts one-finger mode.
         case MotionEvent.ACTION_DOWN:
        	 e1_x = WrapEvent.getX();
        	 e1_y = WrapEvent.getY();
        	 
        	 //back
        	 if(e1_x < 190 && e1_y< 80){
        		 
        		 if(disconnect.isClickable() == true)
        		 {
        			 disconnect.setPressed(true);
        		 }
  
        		 bundle = new Bundle();
                 intent = new Intent();
                 bundle.putSerializable("CameraData",cd);
                 bundle.putSerializable("width",src_width);
                 bundle.putSerializable("height",src_height);
                 intent.putExtras(bundle);
                 setResult(resultCode,intent);
                 stopConnection();
        	 }

        	 mode = 1;        	 
        	 Log.e(_TAG, String.format("ACTION_DOWN-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	 break;
        	 
         case MotionEvent.ACTION_UP:
        	 // Back at zoom index 0 the video is no longer scaled, so the gesture detector gets
        	 // events again.
        	 if(true == video_digital_scaled){
        		 if(0 >= current_zoom_index)
        			 video_digital_scaled = false;
        	 }

        	 mode = 0;
        	 Log.e(_TAG, String.format("ACTION_UP-- e1 = (%f, %f); e2 = (%f, %f), onFling()", e1_x, e1_y, e2_x, e2_y));
        	break;
        	
         case MotionEvent.ACTION_POINTER_DOWN:
        	try{
        		// A second finger more than 10 pixels from the first starts pinch mode and marks
        		// the video scaled, which also keeps flings from reaching the PTZ gesture
        		// detector.
        		oldDist = spacing(WrapEvent);
            	}catch(ClassCastException e)
            	{
                	Log.e(_TAG, "motion event error!!!");
            	}

        	 if (oldDist > 10f)
        	 {
        		 mode = 2;
        		 video_digital_scaled = true;
        	 }
        		 
        	 Log.e(_TAG, String.format("ACTION_POINTER_DOWN-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	 break;
	                
         case MotionEvent.ACTION_POINTER_UP:
        	 // Lifting a finger ends pinch mode; the zoom level stays.
        	 mode = 0;
        	 Log.e(_TAG, String.format("ACTION_POINTER_UP-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	break;
	               
	           
         case MotionEvent.ACTION_OUTSIDE:
        	 Log.e(_TAG, "out side===");
        	break;
	               
	           
	           case MotionEvent.ACTION_MOVE:
	        	   float newDist = 0;
	        	   try{
	        	   		newDist = spacing(WrapEvent);         		
	        	   	}catch(ClassCastException e)
	        	   	{
	        	   		Log.e(_TAG, "motion event error!!!");
	        	   	}
	        	   
	        	   // A one-finger drag on a zoomed picture pans the image locally, and only when
	        	   // the drag began inside the rendered region.
	        	   if((mode == 1) && (true == video_digital_scaled))
	        	   {
	        		   Log.e(_TAG, "titleBarHeight = " + titleBarHeight); 
		        	       
		    		   // Ignore drags that start outside the rendered video region.
		    		   if(e1_y < titleBarHeight)
		    		   {
		    			   Log.e(_TAG, String.format("e1_y %f < titleBarHeight %d, ignore!", e1_y, titleBarHeight));
		    			   return false;
		    		   }
		    		   else if(e1_y > (titleBarHeight + rendered_height))
		    		   {
		    			   Log.e(_TAG, String.format("e1_y %f > titleBarHeight %d + rendered_height %f, ignore!", e1_y, titleBarHeight, rendered_height));
		    			   return false;
		    		   }
		    		   else if(e1_x < x_shift)
		    		   {
		    			   Log.e(_TAG, String.format("e1_x %f < x_shift %f, ignore", e1_x, x_shift));
		    			   return false;
		    		   }
		    		   else if(e1_x > (x_shift + rendered_width))
		    		   {
		    			   Log.e(_TAG, String.format("e1_x %f > x_shift %f + rendered_width %f, ignore", e1_x, x_shift, rendered_width));
		    			   return false;
		    		   }
		    	        
		    		   e2_x = WrapEvent.getX();
		    		   e2_y = WrapEvent.getY();
		
		    		   x_delta = e2_x - e1_x;
		    		   y_delta = e2_y - e1_y;
		    	        
		    		   x_delta_abs = Math.abs(x_delta);
		    		   y_delta_abs = Math.abs(y_delta);
		    	        
		    		   // Ignore movements that are too small in both directions.
		    		   if((x_delta_abs < swipe_x_min_distance) && (y_delta_abs < swipe_y_min_distance)){
		    	            Log.e(_TAG, "moved distance too small, ignore!");
		    	            return false;
		    		   }
		    			    		   
		    		   direction = 5;
		    		   speed = 1;
		    		   
		    		   // The larger axis wins and the move is divided by the zoom factor, e.g. a
		    		   // 60-pixel drag right at 2.0x calls native_gl_move(-30, 0).
		    		   if(x_delta_abs >= y_delta_abs){
		    	            float x_delta_div = x_delta_abs/zoomValue[current_zoom_index];
		    	            		
		    	            if(0 < x_delta){
		    	                direction = 8;
		    	                NativeGSSc.native_gl_move(-x_delta_div, 0);		// direction 8
		    	            }else{
		    	                direction = 9;		    	        	 
		    	                NativeGSSc.native_gl_move(x_delta_div, 0);		// direction 9		    	        	
		    	            }
		    		   }else{
		    	           float y_delta_div = y_delta_abs/zoomValue[current_zoom_index];
		    	            		
		    	           if(0 < y_delta){
		    	               direction = 6;		        	 
		    	               NativeGSSc.native_gl_move(0, -y_delta_div);		// direction 6
		    	           }else{
		    	               direction = 7;
		    	               NativeGSSc.native_gl_move(0, y_delta_div);		// direction 7
		    	           }
		    		   }
		    		   
		    		   // Moving the start point makes each event pan by its own increment.
		    		   e1_x = e2_x;
		    		   e1_y = e2_y;
	        	   }else if(mode == 2){
					// Optical mode sends a zoom packet on every move event. Digital mode steps one
					// zoom level per 30 pixels of pinch change and rebases oldDist after each
					// step.
					if (newDist >= oldDist) {
						if (1 == optical_pic)
						{
							OpticalZoom = 1;
							panTiltZoomCamear(OpticalZoom);
							Log.i(_TAG, "zoom in");
						}
						else if (newDist - oldDist > 30f) {
							current_zoom_index++;
							previous_zoom_state_in = true;
							skip_zoom_out_once = false;
							// An index past the table is set back to zoomMaxLevels, the last
							// index.
							if (current_zoom_index > (zoomValue.length - 1))
								current_zoom_index = zoomMaxLevels;
							video_digital_scaled = true;

							oldDist = newDist;
						}

					} else {
						if (1 == optical_pic) {
							OpticalZoom = 0;
							panTiltZoomCamear(OpticalZoom);
							Log.i(_TAG, "zoom out");
						} else if ((oldDist - newDist) > 30f) {
							current_zoom_index--;
							skip_zoom_out_once = false;

							// Sets skip_zoom_out_once when the previous step zoomed in, so
							// native_gl_scale below is skipped for this event.
							if (previous_zoom_state_in == true)
								skip_zoom_out_once = true;
							previous_zoom_state_in = false;

							if (current_zoom_index < 0)
								current_zoom_index = 0;
							oldDist = newDist;
						}
					}
						
					// The scale is reapplied on every pinch move unless this event is the skipped
					// zoom-out.
					if(skip_zoom_out_once != true)
						NativeGSSc.native_gl_scale(zoomValue[current_zoom_index]);
				} else {
					// Other modes only track the current point for logging.
					e2_x = WrapEvent.getX();
					e2_y = WrapEvent.getY();
				}
				 
				Log.e(_TAG, String.format("ACTION_MOVE-- e1 = (%f, %f); e2 = (%f, %f), onFling()", e1_x, e1_y, e2_x, e2_y));
				break;
		}
	        
		// While scaled, every event is consumed here, so the gesture detector and PTZ flings see
		// nothing.
		if (video_digital_scaled != true)
		{
			if (gestureDetector.onTouchEvent(event))
			    return true;		        
		}
		else
			return true;
			
    	return false;
	}

	// Distance between the two pointers, e.g. 30 and 40 pixels apart on the axes give 50; with
	// another pointer count it is the first pointer's distance from the view origin.
	private float spacing(WrapMotionEvent motionEvent) {
		float x = 0.0f, y = 0.0f;
		try {
			if (2 == motionEvent.getPointerCount()) {
				x = motionEvent.getX(0) - motionEvent.getX(1);
				y = motionEvent.getY(0) - motionEvent.getY(1);
			} else {
				x = motionEvent.getX(0);
				y = motionEvent.getY(0);
			}
		} catch (ClassCastException e) {
			Log.e(_TAG, "motion event error!!!");
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	// Swaps layouts on rotation: landscape hides the info panel, the portrait buttons and the
	// volume layout; portrait restores them, showing the volume layout only while the mic is on,
	// with its progress set back to volume_level times ten.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(_TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		if( connectionInfoLayout == null ) {
			connectionInfoLayout = (LinearLayout)findViewById (R.id.connectionInfoLayout);
		}
		
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			connectionInfoLayout.setVisibility (View.INVISIBLE);
			buttonlayout = (RelativeLayout) this.findViewById(R.id.buttonlayout);
			buttonlayout.setVisibility(View.GONE);			
			SB.setVisibility(View.INVISIBLE);
			portaitbutton.setVisibility(View.INVISIBLE);
			landspacebutton.setVisibility(View.VISIBLE);
		} else {
			connectionInfoLayout.setVisibility (View.VISIBLE);
			if (audio_command_control != 1) 
				SB.setVisibility(View.INVISIBLE);
			else
			{
				SB.setVisibility(View.VISIBLE);			
				volumeSeekBar.setProgress(volume_level*10);
			}
			volumeSeekBar.setVisibility(View.VISIBLE);
			RelativeLayout buttonlayout = (RelativeLayout) this
					.findViewById(R.id.buttonlayout);
			buttonlayout.setVisibility(View.VISIBLE);
			portaitbutton.setVisibility(View.VISIBLE);	
			landspacebutton.setVisibility(View.INVISIBLE);
		}
	}    
    
	// Stops the update task, sends a 25-byte stop packet for cd.camId to 6037 and then calls
	// native_end. If the socket cannot be created it returns before native_end; if sending throws,
	// native_end is skipped as well.
	private void stopConnection()
	{		
		Log.i(_TAG, "stopConnection");
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateConnectionInfoTask);
		
    	DatagramSocket sock = null;
		try {
			sock = new DatagramSocket();
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
			return;
		}

		int message_length = 0x19;
		try {
			// Exactly nine ASCII bytes of the camera id are copied, so cd.camId needs at least
			// nine characters; byte 20 ends that field.
			byte[] camid = EncodingUtils.getAsciiBytes(cd.camId);
			byte[] bytes = new byte[message_length];

			// header: magic, length of the rest, version, message type
			bytes[0] = (byte) 0xAB;
			bytes[1] = (byte) 0xCD;
			bytes[2] = (byte) ((message_length - 4) >> 8);
			bytes[3] = (byte) (message_length - 4);
			bytes[4] = 0x01;
			bytes[5] = (byte) 0x09;

			bytes[6] = 0x01;
			bytes[7] = 0x01;
			bytes[8] = 0x00;

			bytes[9] = 0x02;
			bytes[10] = 0x0A;

			bytes[11] = camid[0];
			bytes[12] = camid[1];
			bytes[13] = camid[2];
			bytes[14] = camid[3];
			bytes[15] = camid[4];
			bytes[16] = camid[5];
			bytes[17] = camid[6];
			bytes[18] = camid[7];
			bytes[19] = camid[8];
			
	    	// Tag 3 with length 1 holding only a zero, the tag that carries the password in the
	    	// play request.
	    	bytes[20] = 0;
	    	bytes[21] = 3;
	    	bytes[22] = 1;
	    	bytes[23] = 0;
	    	bytes[24] = (byte) 0xFE;

			InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
			int server_port = 6037;
			
			DatagramPacket outbound = new DatagramPacket(bytes, message_length, serverAddr, server_port);
			sock.send(outbound);
			sock.close();
			sock = null;
			Log.i(_TAG, "Stop request sent!");
			// Native playback ends only after the stop packet has been sent.
			NativeGSSc.native_end();
		} catch (UnknownHostException uhe) {
			Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
		} catch (IOException ie) {
			Log.e(_TAG, "IOException, ie = " + ie.toString());
		} finally{
			if( sock != null )
				sock.close();
		}
	}    

	@Override
	protected void onDestroy() {
		// Setting end lets the listener threads and the update task wind down; the connection
		// itself is stopped by the close paths.
		end = true;	
		Log.i(_TAG, "onDestroy");
		super.onDestroy();
	}


	// Picks the playback rate from the packet size: 1600 bytes means 8000 Hz, anything else 32000
	// Hz, mono 16-bit, with four times the minimum buffer.
	public static void create_audio() {
		if(audio_recvdBytes == 1600)
		{
	        minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        audioPlayer = new AudioTrack (AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize<<2, AudioTrack.MODE_STREAM);	
		}
		else
		{
	        minBufferSize = AudioTrack.getMinBufferSize(32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        audioPlayer = new AudioTrack (AudioManager.STREAM_MUSIC, 32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize<<2, AudioTrack.MODE_STREAM);			
		}
	}
	
	// Makes sure speaker models show the mic buttons, then starts a thread that receives audio on
	// UDP 6666 until end and plays it.
	private void startAudioPlayback() 
	{	 	
		Log.i(_TAG, "audio model_id = "+cd.model_id);
		if(imic.getVisibility() != View.VISIBLE && (cd.support_speaker == 1 || cd.model_id == 23 ||
				cd.model_id == 24 || cd.model_id == 131 || cd.model_id == 132 || cd.model_id == 141 || 
				cd.model_id == 142 || cd.model_id == 111)) {
			imic.setVisibility(View.VISIBLE);
			ialarm.setVisibility(View.VISIBLE);
			iz.setVisibility(View.GONE);
			imic2.setVisibility(View.VISIBLE);
			ialarm2.setVisibility(View.VISIBLE);
			iz2.setVisibility(View.GONE);
		}				        
		Thread listen = new Thread() {	
			@Override
			public void run() {
				boolean create_audio_first = true;			
            	DatagramSocket audiosock = null;
                int audio_len = 0;
                try {
                    	int minSize=0;
                    	Log.i(_TAG, "Thread listen on 6666 start!");
                		audiosock = new DatagramSocket(6666);
                		byte[] buf = new byte[2400];
                		DatagramPacket audioPacket = new DatagramPacket(buf, buf.length);
                		// The 300 ms timeout lets the loop notice end.
                		audiosock.setSoTimeout(300);
                        while (!end) {
                        	try {
                        		audiosock.receive(audioPacket);
                        		audio_recvdBytes = audioPacket.getLength();
                        		// The player is created once, from the size of the first packet.
                        		if(create_audio_first == true) {
                        			create_audio();
                        			create_audio_first = false;
                        		}
                        		if(audio_recvdBytes > 0) 
                        		{                                                		                
	                        		// Payload counted for kbps: 800 for 1600-byte packets and 288
	                        		// for 2304-byte packets; other sizes add the previous value
	                        		// again.
	                        		if(audio_recvdBytes == 1600)	audio_len = 800;
	                        		else if(audio_recvdBytes == 2304)	audio_len = 288;	                        		
	                        		f_size+=audio_len;                        			
	                        		// Playback is skipped while the mic is on
	                        		// (audio_command_control 1).
	                        		if(audio_command_control != 1)
	                        		{		
	                        			audioPlayer.write(buf, 0, audio_recvdBytes);	
	                        			// play() starts only after minBufferSize bytes have been
	                        			// written, e.g. with a minimum of 3200 after the second
	                        			// 1600-byte packet; that also sets audio_supported_state
	                        			// to 1.
	                        			if(audioPlayStarted == false)
	                        			{
	                        				minSize += audio_recvdBytes;
	                        				if(minSize  >= minBufferSize)
	                        				{
	    			    		                audioPlayStarted = true;
	                        					audioPlayer.play();
	                        					audio_supported_state = 1;
	                        				}
	                        			}
	                        		}		                        			                            	                           			                        		                        	
                        		}  
                        	}
                        	catch(InterruptedIOException ie) {}
                        }
                    
                	// A normal exit releases the player; the finally block repeats this only if an
                	// exception skipped it.
                	audioPlayer.flush();
    				audioPlayer.stop();
    				audioPlayer.release();
    				audioPlayer = null;
                } catch (Exception e) {
                        Log.e(_TAG, "S audio: Error: " + e);
                }finally {
        				if(audioPlayer != null)
        				{
        					audioPlayer.flush();
        					audioPlayer.stop();   
        					audioPlayer.release();
        					audioPlayer = null;
        				}    			
                	if( audiosock != null ) {
                		audiosock.close();
                	}
                	Log.i(_TAG, "Thread listen on 6666 ended!");
                }
        	}
		};
        listen.start();
	}

	@Override	
	protected void onPause() {
		Log.i(_TAG, "onPause");
		// Marks the disconnect button pressed while the activity is paused.
		if(disconnect.isClickable()) 
			disconnect.setPressed(true);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// If another app's task is now in front, ControlProcess.exit closes the registered
		// activities.
		isApplicationSentToBackground(this);
		Log.i(_TAG, "onStop");
		super.onStop();
	}

	// Checks only the front task: true and an exit when its package differs from this app's, false
	// otherwise or when the list is empty.
	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				Log.i(_TAG, "true");
				ControlProcess.getInstance().exit();
				return true;
			}
		} Log.i(_TAG, "false");
		return false;
	}

	@Override
	protected void onResume() {
		Log.i(_TAG, "onResume");	
		// Removing first keeps a single update chain when onResume runs repeatedly; the first run
		// comes one second later.
		mHandler.removeCallbacks(mUpdateConnectionInfoTask);
		mHandler.postDelayed(mUpdateConnectionInfoTask, 1000);
		mGLView.onResume();
		super.onResume();		
	}
	
	// Validates the play reply and reads fields 9 (response code), 10 (failure reason) and 40
	// (model id). Returns 0 on success, -1 to -3 for framing errors and otherwise the failure
	// reason; onPostExecute shows negative values as a generic connection failure.
	int parsePlayReply(byte[] msg) {
		if( msg == null || msg.length < 6 ) {
			Log.e(_TAG, "reply too short");
			return -1;
		}
		if( msg[0] != (byte)0xab || msg[1] != (byte)0xcd ) {
			Log.e(_TAG, String.format("magic id incorrect, pkt[0] = 0x%x, pkt[1] = 0x%x", msg[0], msg[1]));
			return -1;
		}
		// Format version 1 and message type 4 are required; other values return -2 and -3.
		if( 1 != msg[4] ) {
			Log.e(_TAG, String.format("message format version %d incorrect", msg[4]));
			return -2;
		}		
		if( 4 != msg[5] ) {
			Log.e(_TAG, String.format("message type %d isn't GSS_MSG_PLAY_REP(%d)", msg[5], 4));
			return -3;
		}
		
		// Both default to 1, so a reply without field 9 counts as failed with reason 1, which
		// onPostExecute shows as a password error.
		byte responseCode = 1;		
		byte failedReason = 1;
		int model_id = -1;
		int len = ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);	
		// The receive buffer is 1514 bytes whatever arrived, so the header length bounds the scan;
		// e.g. length 12 gives end 16.
		int end = Math.min(len + 4, msg.length);
		// A field that would run past the buffer stops the scan instead of throwing.
		for (int i = 6; i + 1 < end;) {
			int fieldLen = msg[i+1] & 0xff;
			if (i + 2 >= msg.length || i + 2 + fieldLen > msg.length) {
				Log.e(_TAG, String.format("variable 0x%x exceeds reply length", msg[i]));
				break;
			}
			if(msg[i] == 1) {
				// variable 1 is skipped
			}
			else if(msg[i] == 9)
				responseCode = msg[i+2];
			else if(msg[i] == 10)
				failedReason = msg[i+2];
			else if(msg[i] == 40)
				model_id = Utility.toUnsigned(msg[i+2]);
			else
				Log.e(_TAG, String.format("unknown variable 0x%x", msg[i]));
			i += fieldLen+2;
		}
    	Log.d(_TAG, "Parse done!");
    	if(responseCode == 0) {	
    		// A PTZ-capable model turns on the periodic PTZ status request.
    		if(model_id >  0){
    			modelID = model_id;
    			if(PTZSupportedLevel() > 0)	
    				checkPtzStatusAgagin = true;    			
    		}
			Log.i(_TAG, String.format("Play success! model_id = %d", modelID));    			
 			return 0;
    	} else {
    		Log.e(_TAG, String.format("responseCode = %d, failedReason = %d", responseCode, failedReason));
    		return failedReason;
    	}
	}
	
	// Maps modelID to a PTZ level: 7, 10, 11 and 12 give full PTZ; 5, 6, 25, 26, 131 and 132
	// pan/tilt only; -1 stays -1; any other value PTZ_NONE.
	int PTZSupportedLevel()
	{
		int level = PTZ_NONE;
		switch(modelID)
		{
			case -1:
				level = -1;
				break ; 
			case 7:
			case 10:
			case 11:
			case 12:	
				level = PTZ_ALL;
				break ; 		
			case 5:
			case 6:
			case 25:
			case 26:
			case 131:
			case 132:
				level = PT_ONLY;
				break ;
			default:
				level = PTZ_NONE;
				break ;
		}
		return level;
	}

	// send ptz_controllable
	void checkPtzStatus() {
		// Sends a 10-byte PTZ status request of type 'V' to 6037 without waiting for an answer;
		// the socket is closed in finally.
		DatagramSocket dsocket = null;
		try {
			dsocket = new DatagramSocket();

			byte pktToSend[] = new byte[10];
			int idx = 0;
			pktToSend[idx++] = (byte) 0xAB;
			pktToSend[idx++] = (byte) 0xCD;

			pktToSend[idx++] = (byte) 0x0;
			pktToSend[idx++] = (byte) 6;

			pktToSend[idx++] = (byte) 1;
			pktToSend[idx++] = (byte) 'V';

			pktToSend[idx++] = (byte) 1;
			pktToSend[idx++] = (byte) 1;

			pktToSend[idx++] = (byte) 0;
			pktToSend[idx++] = (byte) 0xFE;

			InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
			int port = 6037;

			DatagramPacket dp = new DatagramPacket(pktToSend, pktToSend.length,
					serverAddr, port);
			try {
				// send request
				dsocket.send(dp);
				Log.i(_TAG, "checkPtzStatus sent!");
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}

		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		} catch (UnknownHostException uhe) {
			Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
		} finally {
			if (dsocket != null) {
				dsocket.close();
			}
		}

		return;
	}

	// Scans tag/length/value fields from offset 6 up to the smallest of the header length, the
	// given length and the buffer size; each 0xB1 field posts its value to mmmHandler. Returns the
	// last 0xB1 value, or -1 when there is none.
	int isMicControl(byte ba[], int length) {
		int type = -1;

		if (ba == null || ba.length < 4) {
			return type;
		}
		// The header length plus 4 is the whole packet size, e.g. 0x00 0x09 gives 13.
		int dataLen = ((ba[2] & 0xFF) << 8) + (ba[3] & 0xFF) + 4;
		dataLen = Math.min(dataLen, Math.min(length, ba.length));
		for (int i = 6; i + 2 < dataLen;) {
			switch (ba[i]) {
			case (byte) 0xB1:
				type = ba[i + 2];
				Message msg = mmmHandler.obtainMessage();
				msg.what = type;
				msg.sendToTarget();
				break;
			default:
				Log.e(_TAG, String.format("unknown variable 0x%x", ba[i]));
				break;
			}

			i += (ba[i + 1] & 0xFF) + 2;
		}

		return type;
	}

	// Builds the managed dialogs. Activity calls this once per id, so a dialog's title is fixed at
	// its first showDialog.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = null;

		switch (id) {

		// Cancel on the progress dialog finishes the activity; mProgressHandler updates its title
		// and bar.
		case DIALOG_PROGRESS: // upgrade progress dialog
			mProgressDialog = new ProgressDialog(this);
			if (status == 0)
				mProgressDialog.setTitle(R.string.admin_idle);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			mProgressDialog.setButton(this.getText(R.string.admin_dismiss),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							LiveVideoActivity.this.finish();
						}
					});
			dialog = mProgressDialog;
			break;

		// Needs a valid use_auto_upgrade, which the delayed upgrade check in onPostExecute has
		// before calling showDialog.
		case FW_YES_NO_MESSAGE: // firmware upgrade confirmation
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(
							this.getString(R.string.lvideo_for_gen_fm_need_upgrade)
									+ " v."
									+ CameraList.auto_upgrade_list
											.get(use_auto_upgrade).FW_version
									+ " "
									+ this.getString(R.string.lvideo_for_gen_upgrade_msg))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Without a stored admin account the credential dialog comes
									// first, and its OK starts the upgrade.
									if (cd.admin_account == null) {
										showDialog(set_auto_upgrade_dialog);
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(cd.camId);
										// showDialog(DIALOG_PROGRESS) must come before mProgressDialog is
										// touched, because the first call to it is what creates
										// mProgressDialog in case DIALOG_PROGRESS.
										showDialog(DIALOG_PROGRESS);

										// Begin uploading the firmware
										mProgress = percentage;
										mProgressDialog.setProgress(0);
										mProgressHandler.sendEmptyMessage(0);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining resumes rendering and clears the firmware upgrade
									// flag.
									start_rendering = true;
									end = false;
									MCamView.upgrade_fm_status = false;
								}
							}).create();
			break;

		// Same flow for a config upgrade; config_open is set to 1 so SetUpgradeTask names the
		// config file.
		case CONFIG_YES_NO_MESSAGE: // config upgrade confirmation
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(
							this.getString(R.string.lvideo_for_gen_config_need_upgrade)
									+ " v."
									+ CameraList.auto_upgrade_list
											.get(use_auto_upgrade).Config_version
									+ " "
									+ this.getString(R.string.lvideo_for_gen_upgrade_msg))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									if (cd.admin_account == null) {
										showDialog(set_auto_upgrade_dialog);
										config_open = 1;
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(cd.camId);
										showDialog(DIALOG_PROGRESS);

										// Begin uploading the firmware
										mProgress = percentage;
										mProgressDialog.setProgress(0);
										mProgressHandler.sendEmptyMessage(0);
										config_open = 1;
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									start_rendering = true;
									end = false;
									MCamView.upgrade_config_status = false;
								}
							}).create();
			break;

		// Collects admin credentials. OK stops the connection first, then either warns about an
		// empty account and reopens this dialog or starts the upgrade and progress polling; cancel
		// finishes the activity.
		case set_auto_upgrade_dialog: // authentication dialog
			factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.authentication_dialog, null);
			final EditText admin_account = (EditText) textEntryView
					.findViewById(R.id.username_edit);
			final EditText admin_pw = (EditText) textEntryView
					.findViewById(R.id.password_edit);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.authentication)
					.setView(textEntryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									stopConnection();
									Admin_data[0] = admin_account.getText()
											.toString();
									Admin_data[1] = admin_pw.getText()
											.toString();

									// Only the account is checked for emptiness; an empty password
									// is sent as is.
									if ((Admin_data[0].equals(""))) {
										MsgDialog md = new MsgDialog(
												LiveVideoActivity.this,
												R.string.warning,
												R.string.authnotnull,
												false,
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														showDialog(set_auto_upgrade_dialog);
													}
												});
										md.Show();
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(cd.camId);
										showDialog(DIALOG_PROGRESS);

										// Begin uploading the firmware
										mProgress = percentage;
										mProgressDialog.setProgress(0);
										mProgressHandler.sendEmptyMessage(0);
									}
									InputMethodManager InputMgr = (InputMethodManager) LiveVideoActivity.this
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									InputMgr.hideSoftInputFromWindow(
											admin_account.getWindowToken(), 0);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish(); 

								}
							}).create();

		case DIALOG2_KEY: // reboot notice, closes the activity after 45 seconds
			mDialog2 = new ProgressDialog(this);
			mDialog2.setMessage(getText(R.string.admin_reboot));
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					mDialog2.dismiss();
					end = true;
					LiveVideoActivity.this.finish();
				}
			}, 45000L);
			return mDialog2;

		default:
			break;
		}

		return dialog;
	}

	// Big-endian bytes of value, e.g. 1 gives 0, 0, 0, 1, so index 3 is the low byte used by the
	// one-byte fields.
	public byte[] toByteArray(int value) {
		int temp = value;
		byte[] bi = new byte[4];

		for (int i = 3; i > -1; i--) {
			bi[i] = new Integer(temp & 0xff).byteValue();
			temp = temp >> 8;
		}

		return bi;
	}

	// Resets status to 0 and percentage to -1, then reads fields 30 (status) and 31 (percentage)
	// as signed bytes. The caller passes 27 as length, so only fields starting before offset 25
	// are read.
	int showupgrade(byte ba[], int length) {
		status = 0;
		percentage = -1;

		if (ba == null || ba.length < 4) {
			return status;
		}
		int dataLen = ((ba[2] & 0xFF) << 8) + (ba[3] & 0xFF) + 4;
		dataLen = Math.min(dataLen, Math.min(length, ba.length));
		for (int i = 6; i + 2 < dataLen;) {
			switch (ba[i]) {
			case 30: // upgrade status
				status = ba[i + 2];
				Log.i(_TAG, "upgrade_status == " + status);
				break;
			case 31: // upgrade percentage
				percentage = ba[i + 2];
				Log.i(_TAG, "percentage == " + percentage);
				break;
			default:
				break;
			}

			i += (ba[i + 1] & 0xFF) + 2;
		}

		Log.i(_TAG, "upgrade status = " + status);
		return status;
	}

	// Turns a fling that starts inside the rendered video into one pan/tilt command; its fields
	// are separate from the activity's drag fields. It skips cameras without PTZ or with control
	// off.
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		float e1_x = 0;
		float e1_y = 0;
		float e2_x = 0;
		float e2_y = 0;

		float x_delta = 0;
		float y_delta = 0;
		float x_delta_abs = 0;
		float y_delta_abs = 0;

		int direction = 0;
		int speed = 0;

		float oneThirdOf_renderedWidth = 0;
		float oneThirdOf_renderedHeight = 0;

		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i(_TAG, "onFling");

			if ((ptz_supported_level == PTZ_NONE) || (ptz_controllable == 0)){
				Log.e(_TAG, "Camera doesn't support PTZ or not controllable");
				return false;
			}

			try {
				e1_x = e1.getX();
				e1_y = e1.getY();

				Log.e(_TAG, "titleBarHeight = " + titleBarHeight);

				// if e1 is above titleBarHeight, ignore
				if (e1_y < titleBarHeight) {
					Log.e(_TAG, String.format(
							"e1_y %f < titleBarHeight %d, ignore!", e1_y,
							titleBarHeight));
					return false;
				}

				// if e1 is below the rendered area, ignore
				if (e1_y > (rendered_height + titleBarHeight)) {
					Log.e(_TAG, String
							.format("e1_y %f > titleBarHeight %d + rendered_height %f, ignore!",
									e1_y, titleBarHeight, rendered_height));
					return false;
				}

				// if e1 is before (toward left of) x_shift, ignore
				if (e1_x < x_shift) {
					Log.e(_TAG, String.format(
							"e1_x %f < x_shift %f, ignore", e1_x, x_shift));
					return false;
				}

				// if e1 is beyond (toward right of) x_shift + rendered_width,
				// ignore
				if (e1_x > (x_shift + rendered_width)) {
					Log.e(_TAG, String
							.format("e1_x %f > x_shift %f + rendered_width %f, ignore",
									e1_x, x_shift, rendered_width));
					return false;
				}

				e2_x = e2.getX();
				e2_y = e2.getY();
				Log.e(_TAG, String.format(
						"onFling()-- e1 = (%f, %f); e2 = (%f, %f)",
						e1_x, e1_y, e2_x, e2_y));

				// use e2-e1 as the delta and decide the direction
				x_delta = e2_x - e1_x;
				y_delta = e2_y - e1_y;
				x_delta_abs = Math.abs(x_delta);
				y_delta_abs = Math.abs(y_delta);

				// ignore if both x_delta and y_delta are less than their
				// pre-defined thresholds
				if (x_delta_abs < swipe_x_min_distance
						&& y_delta_abs < swipe_y_min_distance) {
					Log.e(_TAG, "moved distance too small, ignore!");
					return false;
				}

				direction = 5;
				speed = 1;

				// Speed comes from the fling length against thirds of the rendered size, e.g. with
				// width 900: 250 gives 0, 450 gives 1 and 700 gives 2.
				if (x_delta_abs >= y_delta_abs) {
					// x_delta is larger

					// determine right or left
					if (0 < x_delta)
						direction = 8;
					else
						direction = 9;
					
					// determine small, medium, and large
					// note that the image may be scaled up/down

					// compute 1/3 of rendered_width
					oneThirdOf_renderedWidth = rendered_width / 3;

					if (x_delta_abs < oneThirdOf_renderedWidth) {
						speed = 0;
					} else if (x_delta_abs < 2 * oneThirdOf_renderedWidth) {
						speed = 1;
					} else {
						speed = 2;
					}
				} else {
					// y_delta is larger

					// determine up or down
					if (0 < y_delta)
						direction = 6;
					else
						direction = 7;

					// determine small, medium, and large
					// note that the image may be scaled up/down

					// compute 1/3 of rendered_height
					oneThirdOf_renderedHeight = rendered_height / 3;

					if (y_delta_abs < oneThirdOf_renderedHeight) {
						speed = 0;
					} else if (y_delta_abs < 2 * oneThirdOf_renderedHeight) {
						speed = 1;
					} else {
						speed = 2;
					}
				}

				panTiltCamear(direction, speed);
				
			} catch (Exception e) {

			}

			// Errors inside the try are swallowed, and the fling is never reported as consumed.
			return false;
		}
	}

    // Progress dialog for connection setup. mmHandler lets other code change its text with codes
    // 0xe0 to 0xe2 or end the session with 0xf2.
    private class SetupConnectionTask extends AsyncTask<CameraData, String, byte[]> {
        /**
         * Set when the user cancels or presses back, so onPostExecute ignores a late reply.
         */
        boolean cancelled = false;
        /**
         * Connecting dialog, created with the activity context when the task is constructed.
         */
        private final ProgressDialog dialog = new ProgressDialog(LiveVideoActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setCanceledOnTouchOutside(false);
            // mmHandler is created here on the main thread, so the listener thread's messages
            // update this dialog.
            mmHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0xe0:
                            dialog.setMessage(getString(R.string.lvideo_handshaking));
                            break;
                        case 0xe1:
                            dialog.setMessage(getString(R.string.lvideo_handshaking2));
                            break;
                        case 0xe2:
                            dialog.setMessage(getString(R.string.disconnect));
                            break;
                        case 0xf2:
                            dialog.setMessage(getString(R.string.disconnect));
                            // 0xf2 ends the session. end is set before anything else so later
                            // checks see it; then the dialog closes, the connection stops, and a
                            // dialog whose OK finishes the activity is shown.
                            end = true;
                            dialog.dismiss();
                            stopConnection();
                            md = new MsgDialog(LiveVideoActivity.this, -1, R.string.lvideo_disconnected, false, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            });
                            md.Show();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Initial text, replaced as handshaking messages arrive.
            dialog.setMessage(getString(R.string.lvideo_locating));
            dialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel marks the task cancelled and ends the session; onPostExecute then
                    // ignores the reply.
                    cancelled = true;
                    end = true;
                    finish();
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The down event with a repeat count of 0 is the first press,
                    // so neither the release nor a held key stops the connection again.
                    if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        Log.d("xxxx", "recvd keycode_back, ignore it!");
                        cancelled = true;
                        end = true;
                        stopConnection();
                        if (gen_handler != null) {
                            gen_handler.removeCallbacksAndMessages(null);
                        }
                        finish();
                    }
                    // Returning false leaves the key to the default handling.
                    return false;
                }
            });
            // The dialog is shown only if the activity is not already ending, once its message and
            // button are set.
            if (!end) {
                dialog.show();
            }
        }

		/**
		 * Sends the play request and waits up to 50 seconds for one reply, returning the raw
		 * receive buffer, or null on timeout or error.
		 */
		protected byte[] doInBackground(CameraData... args) {
			byte[] camid_array, passwd_array;
			byte[] msg, rx_msg;
			CameraData cd = args[0];

			DatagramSocket sock = null;
			DatagramPacket pkt = null, rx_pkt = null;
			InetAddress addr = null;

			final int REMOTE_UDP_PORT = 6037;

			try {
				sock = new DatagramSocket();
				sock.setSoTimeout(50000);

				// camId must yield at least nine ASCII bytes; the password bytes follow the id
				// field.
				camid_array = EncodingUtils.getAsciiBytes(cd.camId);
				passwd_array = EncodingUtils.getAsciiBytes(cd.password);

				int len = cd.password.length(), i, index = 0;

				// play request: header, camera id, password, streaming flag
				msg = new byte[len + 28];
				// For a four-character password the packet is 32 bytes and byte 3 holds 28: 11
				// header and tag bytes, 9 id bytes, a zero, tag 3 with length 5, the password and
				// a zero, tag 0xd1 with length 1 and the flag, then 0xFE.
				msg[index++] = (byte) 0xab;
				msg[index++] = (byte) 0xcd;
				msg[index++] = 0;
				msg[index++] = (byte) (24 + len);
				msg[index++] = 1;
				msg[index++] = 3;
				msg[index++] = 1;
				msg[index++] = 1;
				msg[index++] = 0;
				msg[index++] = 2;
				msg[index++] = 10;
				msg[index++] = camid_array[0];
				msg[index++] = camid_array[1];
				msg[index++] = camid_array[2];
				msg[index++] = camid_array[3];
				msg[index++] = camid_array[4];
				msg[index++] = camid_array[5];
				msg[index++] = camid_array[6];
				msg[index++] = camid_array[7];
				msg[index++] = camid_array[8];
				msg[index++] = 0;
				msg[index++] = 3;
				msg[index++] = (byte) (len + 1);

				for (i = 0; i < len; i++)
					msg[index++] = passwd_array[i];

				msg[index++] = 0;
				msg[index++] = (byte) 0xd1;
				msg[index++] = 1;
				// The flag is 1 for streamingType 0 and 0 otherwise.
				if (cd.streamingType == 0)
					msg[index++] = 1;
				else
					msg[index++] = 0;
				msg[index++] = (byte) 0xfe;

				try {
					addr = InetAddress.getByName("127.0.0.1");

					pkt = new DatagramPacket(msg, msg.length, addr, REMOTE_UDP_PORT);

					try {
						sock.send(pkt);

						rx_msg = new byte[1514];
						rx_pkt = new DatagramPacket(rx_msg, rx_msg.length);
						sock.receive(rx_pkt);
						sock.close();
						sock = null;
						Log.i(_TAG, "Recv play reply!");

						// The whole 1514-byte buffer is returned; parsePlayReply bounds it by the
						// header length.
						return rx_msg;
					} catch (InterruptedIOException iioe) {
						Log.i(_TAG, "sock.receive timeout!!!");
						sock.close();
						sock = null;
						// null tells onPostExecute that the camera did not answer.
						return null;
					} catch (IOException ie) {
						Log.e(_TAG, "IOException, ie = " + ie.toString());
					}
				} catch (UnknownHostException uhe) {
					Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
				}
			} catch (SocketException se) {
				Log.e(_TAG, "SocketException = " + se.toString());
			} finally {
				if (sock != null) {
					sock.close();
					sock = null;
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread: drops stale or cancelled results, shows an error when nothing
		 * came back, and on success starts rendering, audio and the upgrade check; other reasons
		 * map to an error text and result code.
		 */
		protected void onPostExecute(final byte[] result) {
			int failed_reason;
			int err_id;

			// A newer instance or a cancel makes this reply stale; setting end stops this
			// instance's threads.
			if (current_sessionID != sessionID || cancelled == true) {
				end = true;
				dialog.setMessage(getString(R.string.lvideo_loadingVideo));
				return;
			}

			// md being null keeps this dialog from stacking on another message dialog.
			if (result ==  null) {
				if (md == null) {
					md = new MsgDialog(LiveVideoActivity.this, R.string.error, R.string.lvideo_connection_failed, false, R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {

									end = true;
									dialog.dismiss();
									finish();
								}
							});
					md.Show();
				}
				return;
			}
			dialog.dismiss();

			failed_reason = parsePlayReply(result);

			if (failed_reason == 0) {
				Log.i(_TAG, "MODELID == " + modelID);
				// The model id from the reply fills in a record that has none.
				if (cd.model_id <= 0)
					cd.model_id = modelID;
				if (cd.support_speaker == 1 || cd.model_id == 23 || cd.model_id == 24 || cd.model_id == 131 || cd.model_id == 132 || cd.model_id == 141 || cd.model_id == 142 || cd.model_id == 111) {
					imic.setVisibility(View.VISIBLE);
					ialarm.setVisibility(View.VISIBLE);
					iz.setVisibility(View.GONE);

					imic2.setVisibility(View.VISIBLE);
					ialarm2.setVisibility(View.VISIBLE);
					iz2.setVisibility(View.GONE);
				} else {
					imic.setVisibility(View.GONE);
					ialarm.setVisibility(View.GONE);
					imic2.setVisibility(View.GONE);
					ialarm2.setVisibility(View.GONE);
				}
				// These models show the temperature line even before a temperature packet arrives.
				if (cd.model_id == 131 || cd.model_id == 132 || cd.model_id == 141 || cd.model_id == 142 || cd.model_id == 111) {
					support_temperature = true;
				}
				start_rendering = true;
				Log.i(_TAG, "Streaming type === " + cd.streamingType);
				// Audio starts for streamingType 1, for the listed models or for speaker cameras;
				// for the latter two, streamingType is forced to 0.
				if (1 == cd.streamingType) {
					audio_supported_state = 0;
					startAudioPlayback();
				} else if (cd.model_id == 101 || cd.model_id == 102 || cd.model_id == 26 || cd.model_id == 26 || cd.model_id == 25 || cd.model_id == 24 || cd.model_id == 23
						|| cd.model_id == 132 || cd.model_id == 131 || cd.model_id == 142 || cd.model_id == 141 || cd.model_id == 111) {
					audio_supported_state = 0;
					cd.streamingType = 0;
					startAudioPlayback();
				} else if (cd.support_speaker == 1) {
					audio_supported_state = 0;
					cd.streamingType = 0;
					startAudioPlayback();
				} else {
					audio_supported_state = -1;
				}

				resultCode = 1;
				video_fps = (TextView) findViewById(R.id.videoFps_liveVideo);

				int auto_upgrade_size;

				// Without an upgrade list the method returns and no upgrade is offered.
				if (CameraList.auto_upgrade_list != null) {
					auto_upgrade_size = CameraList.auto_upgrade_list.size();
					// Keeps the last matching entry. With no match, use_auto_upgrade stays -1 and
					// nothing is offered.
					for (int a = 0; a < auto_upgrade_size; a++) {
						if (CameraList.auto_upgrade_list.get(a).auto_upgrade_model == cd.model_id)
							use_auto_upgrade = a;
					}
				} else
					return;
				// cd.firmware_version and cd.config_version must parse as integers here, or
				// Integer.valueOf throws.
				if (use_auto_upgrade >= 0 && CameraList.auto_upgrade_list.get(use_auto_upgrade).FW_version != null) {
					cd_firmware = Integer.valueOf(cd.firmware_version);
					gen_firmware = Integer.valueOf(CameraList.auto_upgrade_list.get(use_auto_upgrade).FW_version);

					cd_config_version = Integer.valueOf(cd.config_version);
					gen_config_version = Integer.valueOf(CameraList.auto_upgrade_list.get(use_auto_upgrade).Config_version);
					Log.i(_TAG, "sssss cd_clientModelID =" + cd.clientModelID);
					// At most the first two characters are compared; a one-character id compares
					// just that one.
					if (cd.clientModelID != null) {
						if (cd.clientModelID.length() < 2)
							cd_clientModelID = (cd.clientModelID.substring(0, 1));
						else
							cd_clientModelID = (cd.clientModelID.substring(0, 2));
					} else
						return;
					gen_clientModeID = CameraList.auto_upgrade_list.get(use_auto_upgrade).clientModelID;
					Log.i(_TAG, "sssss cd_clientModelID =" + cd_clientModelID + "cd.clientModelID +" + gen_clientModeID);
					// Only a matching client model schedules the check two seconds later and
					// restarts the update task.
					if (cd_clientModelID.equals(gen_clientModeID)) {
						gen_handler = new Handler();
						gen_handler.postDelayed(new Runnable() {
							// Firmware behind: offer firmware when upgrade_fm_status allows,
							// flagging a combined upgrade if config is behind too. Otherwise, with
							// config behind, offer config when upgrade_config_status allows. E.g.
							// firmware 100 against 105 offers firmware; 105 against 105 with
							// config 3 against 4 offers config.
							public void run() {
								// A firmware version of 0 never prompts a firmware upgrade.
								if (cd_firmware < gen_firmware && cd_firmware != 0) {
									if (MCamView.upgrade_fm_status) {
										if (cd_config_version < gen_config_version) {
											Log.i(_TAG, " upgrade_syn in first");
											upgrade_syn = true;
										}
										showDialog(FW_YES_NO_MESSAGE);
									}
								} else if (cd_firmware == gen_firmware && cd_config_version < gen_config_version) {
									if (MCamView.upgrade_config_status)
										showDialog(CONFIG_YES_NO_MESSAGE);
								} else if (cd_firmware > gen_firmware && cd_config_version < gen_config_version) {
									if (MCamView.upgrade_config_status)
										showDialog(CONFIG_YES_NO_MESSAGE);
								}

								Log.i(_TAG, "cd.firmware_version  =" + cd_firmware + "MCamView.FW_version = " + gen_firmware + "cd_config_version ="
										+ cd_config_version + "gen_config_version =" + gen_config_version);
							}
						}, 2000L);

						mHandler.removeCallbacks(mUpdateConnectionInfoTask);
						mHandler.postDelayed(mUpdateConnectionInfoTask, 1000L);
					}
					return;
				} else
					return;

			} else {

				// Reply reasons map to error texts and result codes, e.g. 3 gives camera offline
				// and -3; negative parse errors fall to the default, -1.
				switch (failed_reason) {
				case 0x01:
					err_id = R.string.lvideo_password_error;
					resultCode = -2;
					break;
				case 0x0f:
				case 0x1b:
					err_id = R.string.lvideo_access_denied;
					resultCode = -6;
					break;
				case 2:
					err_id = R.string.lvideo_user_full;
					resultCode = -4;
					break;
				case 3:
					err_id = R.string.lvideo_camera_offline;
					resultCode = -3;
					break;
				case 0x07:
					err_id = R.string.lvideo_reject;
					resultCode = -5;
					break;
				default:
					err_id = R.string.lvideo_connection_failed;
					resultCode = -1;
					break;
				}

				Log.e(_TAG, "Faield reason = " + failed_reason + ". errId = " + err_id);

				md = new MsgDialog(LiveVideoActivity.this, R.string.error, err_id, false, R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						end = true;

						finish();
					}
				});
				md.Show();
			}
		}
}

    // Sends a 28-byte test alarm packet of type 0x94 for the given camera id, with field 0xB7
    // holding 1 as four big-endian bytes; it waits for no reply and returns null.
    private class SetTestAlarmTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... arg) {
            String camid = arg[0];
            DatagramSocket sock;
            try {
                sock = new DatagramSocket();
            } catch (SocketException se) {
                Log.e(_TAG, "SocketException = " + se.toString());
                return null;
            }
            try {
                sock.setSoTimeout(20000);
                byte[] camid_array = EncodingUtils.getAsciiBytes(camid);
                int pkt_len = 28;
                // Test alarm command sent to the local relay: header, camera id, alarm value, end marker
                byte[] send_msg = new byte[pkt_len];
                send_msg[0] = (byte) 0xAB;
                send_msg[1] = (byte) 0xCD;
                send_msg[2] = (byte) 0;
                send_msg[3] = (byte) 24;
                send_msg[4] = (byte) 1;
                send_msg[5] = (byte) 0x94;
                send_msg[6] = (byte) 1;
                send_msg[7] = (byte) 1;
                send_msg[8] = (byte) 1;
                send_msg[9] = (byte) 2;
                send_msg[10] = (byte) 10;
                send_msg[11] = camid_array[0];
                send_msg[12] = camid_array[1];
                send_msg[13] = camid_array[2];
                send_msg[14] = camid_array[3];
                send_msg[15] = camid_array[4];
                send_msg[16] = camid_array[5];
                send_msg[17] = camid_array[6];
                send_msg[18] = camid_array[7];
                send_msg[19] = camid_array[8];
                send_msg[20] = (byte) 0;
                send_msg[21] = (byte) 0xB7;
                send_msg[22] = (byte) 4;
                // toByteArray(1) gives 0, 0, 0, 1, copied in that order.
                byte[] alarm_value = toByteArray(1);
                send_msg[23] = alarm_value[0];
                send_msg[24] = alarm_value[1];
                send_msg[25] = alarm_value[2];
                send_msg[26] = alarm_value[3];
                send_msg[27] = (byte) 0xFE;
                try {
                    InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
                    int dstPort = 6037;
                    DatagramPacket out_pkt = new DatagramPacket(send_msg, pkt_len, serverAddr, dstPort);
                    try {
                        sock.send(out_pkt);
                    } catch (InterruptedIOException iioe) {
                        Log.i(_TAG, "sock.receive timeout!!!");
                    } catch (IOException ie) {
                        Log.e(_TAG, "IOException, ie = " + ie.toString());
                    }
                } catch (UnknownHostException uhe) {
                    Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
                }
            } catch (SocketException se) {
                Log.e(_TAG, "SocketException = " + se.toString());
            } finally {
                sock.close();
            }
            return null;
        }
    }

    // Sends the upgrade request: camera id, admin account (14) and password (15), FTP server (26),
    // user (27), password (28) and file name (29) as zero-terminated fields, then field 30 with
    // four zero bytes and, for a combined upgrade, field 32. Progress comes back later through
    // 0x1b packets.
    private class SetUpgradeTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... arg) {
            String camid = arg[0];
            DatagramSocket sock;
            try {
                sock = new DatagramSocket();
            } catch (SocketException se) {
                Log.e(_TAG, "SocketException = " + se.toString());
                return null;
            }
            try {
                sock.setSoTimeout(150000);
                byte[] camid_array = EncodingUtils.getAsciiBytes(camid);
                byte[] Admin_array = EncodingUtils.getAsciiBytes(Admin_data[0]);
                byte[] PW_Array = EncodingUtils.getAsciiBytes(Admin_data[1]);
                byte[] ftp_array = EncodingUtils.getAsciiBytes(CameraList.ftp_server);
                byte[] username_array = EncodingUtils.getAsciiBytes(CameraList.ftp_username);
                byte[] passwd = EncodingUtils.getAsciiBytes(CameraList.ftp_password);
                byte[] filename_array;
                Log.i(_TAG, "upgrade_syn funtion =" + upgrade_syn);
                // The file depends on the stage: g2.cfg while upgrade_syn is set, otherwise the
                // entry's firmware or config file as chosen by config_open.
                if (upgrade_syn) {
                    filename_array = EncodingUtils.getAsciiBytes("g2.cfg");
                    config_open = 1;
                } else if (config_open == 0) {
                    filename_array = EncodingUtils.getAsciiBytes(CameraList.auto_upgrade_list.get(use_auto_upgrade).FW_filename);
                } else {
                    filename_array = EncodingUtils.getAsciiBytes(CameraList.auto_upgrade_list.get(use_auto_upgrade).Config_filename);
                }
                int ftp_array_len = ftp_array.length;
                int username_array_len = username_array.length;
                int passwd_len = passwd.length;
                int filename_array_len = filename_array.length;
                int Admin_array_len = Admin_array.length;
                int PW_Array_len = PW_Array.length;
                // Running totals of the variable-length fields, used to place each following field
                int account_plus_password_len = Admin_array_len + PW_Array_len;
                int plus_ftp_len = account_plus_password_len + ftp_array_len;
                int plus_username_len = plus_ftp_len + username_array_len;
                int plus_passwd_len = plus_username_len + passwd_len;
                int total_len = plus_passwd_len + filename_array_len;
                // Fixed bytes are 46, or 52 with field 32; e.g. lengths 5, 4, 12, 4, 4 and 10 give
                // total_len 39 and an 85-byte packet.
                int pkt_len = (upgrade_syn ? 52 : 46) + total_len;
                byte[] send_msg = new byte[pkt_len];
                send_msg[0] = (byte) 0xAB;
                send_msg[1] = (byte) 0xCD;
                send_msg[2] = (byte) 0;
                // Byte 2 stays 0 and byte 3 holds pkt_len - 4, so the length field describes
                // packets of up to 259 bytes.
                send_msg[3] = (byte) (pkt_len - 4);
                send_msg[4] = (byte) 1;
                send_msg[5] = (byte) 25;
                send_msg[6] = (byte) 1;
                send_msg[7] = (byte) 1;
                send_msg[8] = (byte) 0;
                send_msg[9] = (byte) 2;
                send_msg[10] = (byte) 10;
                send_msg[11] = camid_array[0];
                send_msg[12] = camid_array[1];
                send_msg[13] = camid_array[2];
                send_msg[14] = camid_array[3];
                send_msg[15] = camid_array[4];
                send_msg[16] = camid_array[5];
                send_msg[17] = camid_array[6];
                send_msg[18] = camid_array[7];
                send_msg[19] = camid_array[8];
                send_msg[20] = (byte) 0;
                send_msg[21] = (byte) 14;
                // Each string field is tag, length (bytes plus one), the bytes and a zero; the
                // next tag sits right after that zero.
                send_msg[22] = (byte) (Admin_array.length + 1);
                for (int i = 0; i < Admin_array.length; i++) {
                    send_msg[i + 23] = Admin_array[i];
                    Log.i(_TAG, String.format("account %c", Admin_array[i]));
                }
                send_msg[Admin_array.length + 23] = (byte) 0;
                send_msg[Admin_array.length + 24] = (byte) 15;
                send_msg[Admin_array.length + 25] = (byte) (PW_Array.length + 1);
                for (int j = 0; j < PW_Array.length; j++) {
                    send_msg[Admin_array.length + 26 + j] = PW_Array[j];
                }
                send_msg[account_plus_password_len + 26] = (byte) 0;
                send_msg[account_plus_password_len + 27] = (byte) 26;
                send_msg[account_plus_password_len + 28] = (byte) (ftp_array.length + 1);
                int k;
                for (k = 0; k < ftp_array.length; k++) {
                    send_msg[account_plus_password_len + 29 + k] = ftp_array[k];
                    Log.i(_TAG, String.format("ftp %c", ftp_array[k]));
                }
                send_msg[plus_ftp_len + 29] = (byte) 0;
                send_msg[plus_ftp_len + 30] = (byte) 27;
                send_msg[plus_ftp_len + 31] = (byte) (username_array.length + 1);
                for (k = 0; k < username_array.length; k++) {
                    send_msg[plus_ftp_len + 32 + k] = username_array[k];
                    Log.i(_TAG, String.format("uname_array %c", username_array[k]));
                }
                send_msg[plus_username_len + 32] = (byte) 0;
                send_msg[plus_username_len + 33] = (byte) 28;
                send_msg[plus_username_len + 34] = (byte) (passwd.length + 1);
                for (k = 0; k < passwd.length; k++) {
                    send_msg[plus_username_len + 35 + k] = passwd[k];
                }
                send_msg[plus_passwd_len + 35] = (byte) 0;
                send_msg[plus_passwd_len + 36] = (byte) 29;
                send_msg[plus_passwd_len + 37] = (byte) (filename_array.length + 1);
                for (k = 0; k < filename_array.length; k++) {
                    send_msg[plus_passwd_len + 38 + k] = filename_array[k];
                    Log.i(_TAG, String.format("filename_array %c", filename_array[k]));
                }
                send_msg[total_len + 38] = (byte) 0;
                send_msg[total_len + 39] = (byte) 30;
                send_msg[total_len + 40] = (byte) 4;
                // Field 30's value occupies the four bytes from total_len + 41, all zero in a
                // fresh array.
                send_msg[total_len + 44] = (byte) 0;
                if (upgrade_syn) {
                    send_msg[total_len + 45] = (byte) 32;
                    send_msg[total_len + 46] = (byte) 4;
                    // The value 1 is written low byte first here, giving 1, 0, 0, 0.
                    byte[] test_type_array = toByteArray(1);
                    send_msg[total_len + 47] = test_type_array[3];
                    send_msg[total_len + 48] = test_type_array[2];
                    send_msg[total_len + 49] = test_type_array[1];
                    send_msg[total_len + 50] = test_type_array[0];
                    send_msg[total_len + 51] = (byte) 0xFE;
                } else {
                    send_msg[total_len + 45] = (byte) 0xFE;
                }
                try {
                    InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
                    int dstPort = 6037;
                    DatagramPacket out_pkt = new DatagramPacket(send_msg, pkt_len, serverAddr, dstPort);
                    try {
                        sock.send(out_pkt);
                    } catch (InterruptedIOException iioe) {
                        Log.i(_TAG, "sock.receive timeout!!!");
                    } catch (IOException ie) {
                        Log.e(_TAG, "IOException, ie = " + ie.toString());
                    }
                } catch (UnknownHostException uhe) {
                    Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
                }
            } catch (SocketException se) {
                Log.e(_TAG, "SocketException = " + se.toString());
            } finally {
                sock.close();
            }
            return null;
        }
    }

	/* Sends the audio control command to the local service on UDP port 6037 */
	private class support_two_way extends AsyncTask<String, Void, byte[]> {
		/**
		 * Builds a 13-byte packet of type 0x8E whose field 0xB1 holds the low byte of
		 * audio_command_control (1 on, 0 off, -1 becomes 0xFF) and sends it to 6037 without
		 * waiting for an answer.
		 */
		protected byte[] doInBackground(String ... strs) {
			final int receive_time_out = 300;
			DatagramSocket sock = null;

			try {
				final int data_size = 13;
				byte data[] = new byte[data_size];

				data[0] = (byte) 0xAB;
				data[1] = (byte) 0xCD;
				data[2] = (byte) 0x00;
				data[3] = (byte) (data_size - 4);	// Length

				data[4] = 0x01;
				data[5] = (byte) 0x8E;
				data[6] = 0x01;
				data[7] = 0x01;
				data[8] = 0x00;

				data[9] = (byte) (0xB1);
				data[10] = 1;		// length
				data[11] = toByteArray(audio_command_control)[3];

				data[data_size - 1] = (byte) 0xFE;

				sock = new DatagramSocket();
				sock.setSoTimeout(receive_time_out);

				InetAddress server_host = InetAddress.getByName("127.0.0.1");
				DatagramPacket packet = new DatagramPacket(data, data_size, server_host, 6037);
				try {
					sock.send(packet);
					sock.close();
					sock = null;
				} catch (InterruptedIOException iioe) {
				} catch (IOException ie) {
					Log.e(_TAG, "IOException, ie = " + ie.toString());
				}
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			} catch (SocketException se) {
				Log.e(_TAG, "SocketException = " + se.toString());
			} finally {
				if (sock != null)
					sock.close();
			}
			return null;
		}
	}

	// GL callbacks run on the GLSurfaceView thread and forward to native code; the region sizes
	// they compute are read by the touch code on the main thread.
	class VideoRenderer implements GLSurfaceView.Renderer {
		static final String _TAG = "mCamView-VideoRenderer";

		boolean render_first_image = true;

		/**
		 * A new surface brings a new GL context, so native GL state is created again and the frame
		 * count restarts.
		 */
		public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
			NativeGSSc.native_gl_create();
			NativeGSSc.native_gl_reInit();

			rendered_pics = 0;
		}

		/**
		 * Native code reports the bars around the scaled video; the horizontal shift is split
		 * evenly, e.g. width 1280 with shift 320 gives x_shift 160, rendered_width 960 and a
		 * 192-pixel minimum swipe.
		 */
		private void updateLiveVideoVariables(int w, int h) {
			current_width = w;
			current_height = h;
			float tmp_x_shift = NativeGSSc.native_get_x_shift();
			x_shift = tmp_x_shift / 2f;
			y_shift = NativeGSSc.native_get_y_shift();
			rendered_width = w - tmp_x_shift;
			rendered_height = h - y_shift;

			swipe_x_min_distance = rendered_width / 5f;
			swipe_y_min_distance = rendered_height / 5f;

			Log.i(_TAG, String.format("shift x = %f, y = %f, rendered w = %f, h = %f", x_shift, y_shift, rendered_width, rendered_height));
		}

		public void onSurfaceChanged(GL10 glUnused, int width, int height) {
			Log.i(_TAG, String.format("w = %d, h = %d", width, height));
			NativeGSSc.native_gl_resize(width, height);
			updateLiveVideoVariables(width, height);
		}

		/**
		 * Draws only once start_rendering is set. A positive return counts a frame, and after the
		 * first one the region is recomputed with the stored size to pick up the shifts native
		 * code reports at that point.
		 */
		public void onDrawFrame(GL10 glUnused) {
			if (start_rendering) {
				int index = NativeGSSc.native_gl_render();
				if (index > 0) {
					rendered_pics += 1;

					if (render_first_image) {
						render_first_image = false;
						updateLiveVideoVariables(current_width, current_height);
					}
				}
			}
		}
	}

	/* Sends the recording command with camera name and record path to the local service on UDP port 6037 */
	private class support_recording extends AsyncTask<String, Void, byte[]> {
		/**
		 * Sends type 0x39 with the camera id, field 0x14 holding record_status, field 0xB0 with
		 * the camera name and field 0x44 with path, each string zero-terminated, to 6037; the size
		 * is 31 plus the name and path lengths.
		 */
		protected byte[] doInBackground(String ... strs) {
			final int receive_time_out = 300;
			DatagramSocket sock = null;
			byte[] path_string = EncodingUtils.getAsciiBytes(path);
			byte[] cam_name_string = EncodingUtils.getAsciiBytes(cd.name);
			String camid = strs[0];

			int path_len = path_string.length;
			int cam_name_len = cam_name_string.length;

			try {
				byte[] camid_string = EncodingUtils.getAsciiBytes(camid);
				final int data_size = 31 + path_len + cam_name_len;
				byte data[] = new byte[data_size];

				data[0] = (byte) 0xAB;
				data[1] = (byte) 0xCD;
				data[2] = (byte) 0x00;
				data[3] = (byte) (data_size - 4);	// Length

				data[4] = 0x01;
				data[5] = (byte) 0x39;
				data[6] = 0x01;
				data[7] = 0x01;
				data[8] = 0x00;

				data[9] = (byte) 0x02;	// Camera id
				data[10] = 0x0A;
				data[11] = camid_string[0];
				data[12] = camid_string[1];
				data[13] = camid_string[2];
				data[14] = camid_string[3];
				data[15] = camid_string[4];
				data[16] = camid_string[5];
				data[17] = camid_string[6];
				data[18] = camid_string[7];
				data[19] = camid_string[8];

				data[20] = (byte) 0x00;
				data[21] = (byte) 0x14;
				data[22] = (byte) 0x01;
				// Low byte of record_status: 1 starts recording, 0 stops it.
				data[23] = toByteArray(record_status)[3];

				data[24] = (byte) 0xB0;		// Camera name
				data[25] = (byte) (cam_name_string.length + 1);
				for(int i = 0; i < cam_name_string.length; i++) {
					data[26 + i] = cam_name_string[i];
				}
				// Zero terminator, counted by the 0xB0 length byte.
				data[26 + cam_name_len] = 0;

				data[27 + cam_name_len] = 0x44;		// Path to save the recording
				data[28 + cam_name_len] = (byte) (path_string.length + 1);
				for(int i = 0; i < path_string.length; i++) {
					data[29 + cam_name_len + i] = path_string[i];
				}
				data[29 + cam_name_len + path_len] = 0;

				data[data_size - 1] = (byte) 0xFE;

				sock = new DatagramSocket();
				sock.setSoTimeout(receive_time_out);

				InetAddress server_host = InetAddress.getByName("127.0.0.1");
				DatagramPacket packet = new DatagramPacket(data, data_size, server_host, 6037);
				try {
					sock.send(packet);
					sock.close();
					sock = null;
				} catch (InterruptedIOException iioe) {
				} catch (IOException ie) {
					Log.e(_TAG, "IOException, ie = " + ie.toString());
				}
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			} catch (SocketException se) {
				Log.e(_TAG, "SocketException = " + se.toString());
			} finally {
				if (sock != null)
					sock.close();
			}
			return null;
		}
	}
}
