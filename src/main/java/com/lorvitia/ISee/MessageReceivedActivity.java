package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Opened from check_db's alarm notification: shows the camera, the time and the alarm, and leads
 * to the camera's live video and, when the alarm has one, to its SD card recording.
 */
public class MessageReceivedActivity extends Activity {
	static final String _TAG = "mCamView-MessageReceived";
	public static String CamID_message = null;

	CameraData cd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ControlProcess.getInstance().addActivity(this);
		setContentView(R.layout.message_received);
		Bundle extras = getIntent().getExtras();
		CamID_message = extras.getString("pushCamID");
		String camName = extras.getString("camName");
		String msg = extras.getString("msg");
		final String playback_time = extras.getString("get_playback_time");

		// the camera as check_db read it from the camera database for this push
		if (check_db.push_camDataArray != null) {
			for (CameraData c : check_db.push_camDataArray) {
				if (c.camId.equals(CamID_message)) cd = c;
			}
		}
		if (camName == null && cd != null) camName = cd.name;
		((TextView) findViewById(R.id.message_camera)).setText((camName == null ? "" : camName + " / ") + CamID_message);
		((TextView) findViewById(R.id.message_time)).setText(extras.getString("timestamp"));
		int msgId = (msg == null) ? 0 : getResources().getIdentifier(msg, "string", getPackageName());
		((TextView) findViewById(R.id.message_text)).setText(msgId != 0 ? getString(msgId) : msg);

		Button live = (Button) findViewById(R.id.message_live_video);
		live.setEnabled(cd != null);
		live.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MessageReceivedActivity.this, LiveVideoActivity.class);
				intent.putExtra("CameraData", cd);
				intent.putExtra("push_status", "open");
				startActivity(intent);
			}
		});

		Button recording = (Button) findViewById(R.id.message_sd_recording);
		if (playback_time == null || playback_time.equals("0") || cd == null) {
			recording.setVisibility(View.GONE);
		}
		recording.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MessageReceivedActivity.this, SdCardPlayVideoActivity.class);
				intent.putExtra("CameraData", cd);
				intent.putExtra("get_time_to_play", sdCardFileName(Long.parseLong(playback_time)));
				startActivity(intent);
			}
		});
	}

	/** The SD card file of a recording that starts at the given time, named as SdCardPlayBack names it. */
	static String sdCardFileName(long epochSeconds) {
		SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd/HHmmss");
		name.setTimeZone(TimeZone.getTimeZone("GMT"));
		return name.format(new Date(epochSeconds * 1000)) + ".crf";
	}
}
