package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.Snapshot;

@SuppressLint({"HandlerLeak"})
public class LiveVideoActivity extends Activity {	
	
	static final String _TAG = "mCamView-LiveVideoActivity";
	
	private static final int set_password_dialog = 0x1;
	private static final int set_auto_upgrade_dialog = 0x2;
	
	private static final int FW_YES_NO_MESSAGE = 0x3;
	private static final int CONFIG_YES_NO_MESSAGE = 0x4;
	private static final int DIALOG_PROGRESS 	= 0x5;
	private static final int DIALOG2_KEY 		= 0x6;	
	private static final int MAX_PROGRESS 		= 100;
	
	private ProgressDialog mProgressDialog;
	private int mProgress;
	private Handler mProgressHandler;
	ProgressDialog mDialog2;

	static final int PT_ONLY = 0x1;
	static final int PTZ_ALL = 0x2;
	static final int PTZ_NONE = 0x0;
	
	static final int FPS_UPDATE_TIME = 2;
	// Two seconds, e.g. 1000 * 2 = 2000 ms between connection info updates.
	static final int FPS_UPDATE_TIME_MS = (1000 * FPS_UPDATE_TIME);

	static int sessionID = 0;

	/* var shared by the activity and inner classes */
	int record_status = 0;	
	int current_zoom_index = 0; /* [digital_zoom] */
	int rendered_pics = 0;	
	int current_width = 0;
	int current_height = 0;	
	int current_sessionID = 0;
	int fps = 0;
	int kbps = 0;
	int prev_rendered_pics = 0;		
	int modelID = -1;
	int ptz_controllable = -1;	
	int ptz_supported_level = 0;	
	int titleBarHeight = 0;	
	int play_time_ms = 0;
	int resultCode = RESULT_OK;	
	int src_width = 0;
	int src_height = 0;	
	int optical_pic = 0;

	int config_open = 0; 
	int cd_firmware = 0;
	int cd_config_version = 0;	
	int gen_config_version = 0;	
	int gen_firmware = 0;

	int current_temperature = -1;
	int temperature_type = -1;
	int temperature_alarm = 0;
	
	
	String path; 
	String title;
	String cd_clientModelID;
	
	float rendered_width = 0;
	float rendered_height = 0;
	float x_shift = 0;
	float y_shift = 0;
	float swipe_x_min_distance = 0;
	float swipe_y_min_distance = 0;
	
	boolean push;
	String push_play_status;
	String gen_clientModeID;
	
	boolean start_rendering = false;
	boolean update_ptz_info = false;	
	boolean resolution_updated = false;	
	boolean end = false;
	boolean landscape = false;
	
	int status;
	int rs485_enabled;
	int check_push;
	int use_auto_upgrade;

	boolean checkPtzStatusAgagin = false;	

	boolean external_storage_available = false;	
	
	CameraData cd;	
	MsgDialog md;
	/* [end] */	
	
	/* [digital_zoom] */	
	boolean video_digital_scaled = false;
	boolean previous_zoom_state_in = true;
	boolean skip_zoom_out_once = false;
	/* [end] */
	
	boolean audioPlayStarted = false;	
	boolean mute = false;
	boolean upgrade_syn = false;
	boolean support_temperature = false;
	
	SeekBar volumeSeekBar;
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
	
	Button disconnect;
	
	Intent intent; /* [photo] */
	Bundle bundle;	
	
	String snapshotPath = null; /* [photo] */
	
	/* [user_permission_temp] */	
	int percentage;
	String new_IPCPW = null;
	String account_L = null;
	String pw_L = null;
	String new_IPCPW_confirm = null;
	String[] Admin_data = new String[2];
	/* [user_permission_end] */
		
	/* OpenGL view */	
	GLSurfaceView mGLView = null; 

	/* Renderer */	
	VideoRenderer mRenderer = null;

	/* View for showing connection status */	
	LinearLayout connectionInfoLayout = null;
	TextView video_fps = null;
	
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/* [digital_zoom] */
	static final int zoomMaxLevels = 8;	
	// Holds zoomMaxLevels + 1 entries, so zoom indices run from 0 to zoomMaxLevels inclusive.
	static final float[] zoomValue = {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 5.5f, 6.0f};

	Handler mHandler = null;
	Handler mmHandler = null;
	Handler mmmHandler = null;
		
	BroadcastReceiver liveReceiver = null;
	
	int audio_supported_state = -1;
	int lastAudioSupportedState = -1;
	
	RelativeLayout buttonlayout;
	RelativeLayout landspacebutton;
	LinearLayout portaitbutton;
	RelativeLayout SB;
	
	// Order must match the values array built in updateCamera2DB, one entry per column, 13 in all.
	public static final String[] camEntryFieldsInDB={
		"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_registrationId","f_push_trigger", "f_support_sdCard", "f_support_speaker", "f_speaker_volume"
	};
	
	// v1 has 10 columns, v2 drops f_registrationId, v3 keeps only the first five.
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
	private final int version = 3;
	private final String[] tables = {"camList"};
	private final String[][] fieldNames = {
			{"f_camId","f_camName","f_password","f_streamingType","f_updateIcon","f_saveAdmin","f_savaAccount","f_savaPassword","f_registrationId","f_push_trigger", "f_support_sdCard", "f_support_speaker", "f_speaker_volume"}
	};
	// Parallel to fieldNames; f_camId is the primary key, so changing it to an id that already
	// exists makes the update throw.
	private final String[][] fieldTypes = {
			{"text PRIMARY KEY","text","text","integer default 0","integer default 1","integer default 0","text","text","text","integer","integer","integer","integer"}
	};

	static final String DATABASE_FILE_NAME = "mCamView.db";
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_CHANNELS = 2;
	private static final int RECORDER_SAMPLERATE = 8000;
	static int minBufferSize = 0;

	static AudioTrack audioPlayer = null;
	static int audio_recvdBytes = 0;

	/* audio recording */
	private AudioRecord recorder = null;
	private int bufferSize = 0;
	private Thread recordingThread = null;
	private boolean isRecording = false;
	int audio_command_control = -1;
	int button_status = 1;
	int recorder_status = -1;

	/* touch / gesture state */
	int mode = 0;
	float oldDist = 1.0f;
	float e1_x = 0;
	float e1_y = 0;
	float e2_x = 0;
	float e2_y = 0;
	float x_delta = 0;
	float y_delta = 0;
	float x_delta_abs = 0;
	float y_delta_abs = 0;
	int direction = 0;
	int OpticalZoom = 0;
	int speed = 0;
	float oneThirdOf_renderedWidth = 0;
	float oneThirdOf_renderedHeight = 0;

	/* received audio bytes since the last connection info update */
	int f_size = 0;

	/* periodic update of the connection info (fps, kbps, resolution, temperature, ptz) */
	private Runnable mUpdateConnectionInfoTask = new Runnable() {

		public void run() {

			// Once end is set, nothing is reposted and the updates stop.
			if(end) {
				return;
			}

			// Counts runs of this task, one per FPS_UPDATE_TIME_MS, not milliseconds.
			play_time_ms++;

			if(prev_rendered_pics > 0) {
				// Frames rendered since the last run, divided by the 2 s window; e.g. 120 now and
				// 60 before gives (120 - 60) / 2 = 30 fps.
				fps = (rendered_pics - prev_rendered_pics) / FPS_UPDATE_TIME;
			}
			else {
				// On the first run nothing was counted before, so the whole total is taken as one
				// window.
				fps = rendered_pics / FPS_UPDATE_TIME;
			}
			// A counter that went backwards would give a negative rate, so it is clamped to 0.
			if(fps < 0) {
				fps = 0;
			}

			if(1 == audio_supported_state) {
				// f_size counts bytes, and >> 7 divides by 128, which is bytes times 8 over 1024;
				// e.g. 64000 bytes in 2 s gives 500 / 2 = 250 kbps. f_size is then zeroed for the
				// next window.
				kbps = (f_size >> 7) / FPS_UPDATE_TIME;
				f_size = 0;
			}

			// Remembers the last seen state so this block runs once per change; >> 8 below divides
			// the byte count by 256.
			if(lastAudioSupportedState != audio_supported_state) {
				lastAudioSupportedState = audio_supported_state;
				if(0 != audio_supported_state && 1 == audio_supported_state) {
					kbps = f_size >> 8;
					f_size = 0;
				}
			}

			// The size is read once, only after frames have been rendered; resolution_updated
			// stops later runs from reading it again.
			if(!resolution_updated && fps > 0) {
				src_width = NativeGSSc.native_get_width();
				src_height = NativeGSSc.native_get_height();
				TextView tv = (TextView) findViewById(R.id.resolution_liveVideo);
				tv.setText(getString(R.string.resolution) + " : " + src_width + " x " + src_height);
				resolution_updated = true;
			}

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

			// One-shot flag: the PTZ labels are set once per request, and the periodic check is
			// stopped because the info has arrived.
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
						// An rs485_enabled of 1 shows both zoom icons in their selected state.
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

			// play_time_ms grows once per run, so this fires every third run, 6 s apart at
			// FPS_UPDATE_TIME_MS of 2000.
			if(checkPtzStatusAgagin && 0 == play_time_ms % 3) {
				Log.i(_TAG, "CheckPtzStatus 3s now!");
				checkPtzStatus();
			}

			prev_rendered_pics = rendered_pics;
			video_fps.setText(String.format("%s / %s : %d fps / %d kbps",
					getString(R.string.video), getString(R.string.audio), fps, kbps));

			// The task posts itself again; returning early when end is set is what stops the loop.
			mHandler.postDelayed(mUpdateConnectionInfoTask, FPS_UPDATE_TIME_MS);
		}
	};
	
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
			// Matches on the old id so that the camera id itself can be changed.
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

			// A negative result from update is treated as failure.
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
					// The in-memory volume is vvv times ten, e.g. vvv 5 gives 50, rather than
					// newCD.speaker_volume.
					cd.speaker_volume = vvv*10;
					
					/* success! */
					Toast.makeText(LiveVideoActivity.this, R.string.editcam_update_camera_success, Toast.LENGTH_SHORT).show();
					result = true;
				}

				else {

					Log.e(_TAG, "updateCamera2DB, findCameraDataByCamID failed! cd = null");
					// The row was updated even though no in-memory entry was found, so this still
					// reports success.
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
			
			// The size is fetched lazily; if it is still zero afterwards, no snapshot can be made.
			src_width = NativeGSSc.native_get_width();
			src_height = NativeGSSc.native_get_height();
		}
		if(0 == src_width || 0 == src_height) { return -1; }
		// A zero in either target dimension means the source size is used for both.
		if(0 == dstWidth || 0 == dstHeight) {
			
			dstWidth = src_width;
			dstHeight = src_height;
		} 
		
		// The raw frame goes to a fixed file under cd.path, which each snapshot overwrites.
		String picPath = cd.path + "/pic.rgb565";
	
		/* call jni to write RGB565 frame data to SD card for android to encode/resample/crop/scale to jpg/png */
		int rgb565_pic_size = NativeGSSc.saveRGB565ToDisk(picPath);
		
		if(rgb565_pic_size > 0){
			
			Snapshot.RGB565ToImage(picPath, src_width, src_height, rgb565_pic_size, dstPath, dstWidth, dstHeight, format, quality);
		}
		else {
			
			/* write image failed */
			return -2;
		}
		 
		// 0 is returned once the raw frame was written.
		return 0;
	}
//----------------------------------------------------------------------	
	
	int vvv;

	@Override
	public void onBackPressed() {
		
		// When button_status is 0, command 0 is sent through support_two_way for this camera
		// before leaving.
		if(button_status == 0) {
			audio_command_control = 0;
			new support_two_way().execute(new String[] {cd.camId });
		
		}
		
		stopRecording();
		
		// The result carries the camera data and source size back to the caller; it must be set
		// before super.onBackPressed finishes the activity.
		bundle = new Bundle();
		intent = new Intent();
		bundle.putSerializable("CameraData", cd);
		bundle.putSerializable("width", src_width);
		bundle.putSerializable("height", src_height);
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		stopConnection();
		
		
		if(push_play_status != null)
		{
			if(push_play_status.equals("open")){
					// Setting end stops the connection info loop.
					end = true;
					Log.e(_TAG, "Screen turns ON!");
			}
		}
	
		/* remove timer event */
		if(null != gen_handler) {
			// A null token removes every pending callback and message on this handler.
			gen_handler.removeCallbacksAndMessages(null);
		}		
		
		super.onBackPressed();
		
		Log.i(_TAG, "onBackPressed");
	}

	Handler gen_handler;

}
