/*
 * Plays an SD card recording through the native GL renderer. onCreate sends request 0x6A with the
 * entry's password and the file name from get_time_to_play. Only an accepted reply sets
 * start_rendering, and until then onDrawFrame draws nothing. A refusal or a missing reply shows
 * the error and closes the screen. Disconnect and back clear the flag and send stop request 0x09
 * from a new thread, which then calls native_end.
 */
package com.lorvitia.ISee;

import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.ByteArrayList;
import com.starvedia.utility.MsgDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays one recording of the camera's SD card: asks the hub for the file (request 0x6A, the file
 * name under tag 0xCB) and renders it as the live view does; disconnect and back stop it (0x09).
 */
public class SdCardPlayVideoActivity extends CameraRequestActivity {
	static final int TAG_FILE_NAME = 0xCB;

	String file_name;
	/**
	 * Set on the UI thread by the reply handler and read on the GL thread in onDrawFrame.
	 * stopConnection clears it so drawing stops before native_end runs.
	 */
	boolean start_rendering = false;
	/**
	 * Counts frames for which native_gl_render returned a positive value.
	 */
	int rendered_pics = 0;
	GLSurfaceView mGLView = null;
	final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer() {
		// Runs on the GL thread each time the surface is created; it creates and then
		// reinitialises the native renderer.
		public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
			NativeGSSc.native_gl_create();
			NativeGSSc.native_gl_reInit();
		}

		public void onSurfaceChanged(GL10 glUnused, int width, int height) {
			NativeGSSc.native_gl_resize(width, height);
		}

		public void onDrawFrame(GL10 glUnused) {
			if (start_rendering && NativeGSSc.native_gl_render() > 0) rendered_pics++;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_card_play_video);
		file_name = getIntent().getExtras().getString("get_time_to_play");
		((TextView) findViewById(R.id.camname)).setText(cd.name);
		((TextView) findViewById(R.id.play_time)).setText(file_name);

		mGLView = (GLSurfaceView) findViewById(R.id.myCustomSurface);
		mGLView.setRenderer(mRenderer);

		findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopConnection();
				finish();
			}
		});

		send(buildRequest(0x6A, false, new Runnable() {
			public void run() {
				// Unlike the admin fields buildRequest can add, this request carries the entry's
				// stored password under tag 3, then the file name.
				ByteArrayList.add(3, cd.password);
				ByteArrayList.add(TAG_FILE_NAME, file_name);
			}
		}), new ReplyListener() {
			public void onReply(Map<Integer, byte[]> reply) {
				start_rendering = true;
			}
		});
	}

	/** The failure is shown with LiveVideoActivity's error text and closes the screen. */
	@Override
	void onRefused(int failedReason) {
		// In the base class a refusal leaves the screen open. Here OK closes it, since nothing
		// will play.
		new MsgDialog(this, R.string.error, errorText(failedReason), false, R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		}).Show();
	}

	/** The stop request LiveVideoActivity.stopConnection sends. */
	void stopConnection() {
		start_rendering = false;
		final byte[] stop = buildRequest(0x09, false, new Runnable() {
			public void run() {
				// Adds one entry: tag 3, length 1, a single value byte of 0.
				ByteArrayList.list.add((byte) 3);
				ByteArrayList.list.add((byte) 1);
				ByteArrayList.list.add((byte) 0);
			}
		});
		// The stop is sent on a plain thread with no wait for a reply. native_end follows the send
		// whether or not the send succeeded.
		new Thread() {
			public void run() {
				DatagramSocket sock = null;
				try {
					sock = new DatagramSocket();
					sock.send(new DatagramPacket(stop, stop.length, InetAddress.getByName("127.0.0.1"), 6037));
				} catch (IOException e) {
					Log.e(_TAG, "IOException, ie = " + e.toString());
				} finally {
					if (sock != null) sock.close();
				}
				NativeGSSc.native_end();
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// Stops playback before the default back handling finishes the activity.
		stopConnection();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// The GL surface view's render thread is paused and resumed along with the activity.
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mGLView.onResume();
		super.onResume();
	}
}
