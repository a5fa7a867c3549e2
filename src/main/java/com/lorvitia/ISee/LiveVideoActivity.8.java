package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.Log;

import com.starvedia.GSSc.NativeGSSc;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.util.EncodingUtils;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class LiveVideoActivity extends Activity {

	CameraData cd;
	String path;

	int record_status = 0;
	int rendered_pics = 0;
	int current_width = 0, current_height = 0;
	float rendered_width = 0f, rendered_height = 0f;
	float x_shift = 0f, y_shift = 0f;
	float swipe_x_min_distance = 0f, swipe_y_min_distance = 0f;

	boolean start_rendering = false;
	int audio_command_control = -1;

	/* Sends the audio control command to the local service on UDP port 6037 */
	private class support_two_way extends AsyncTask<String, Void, byte[]> {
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
				// InterruptedIOException must be caught before IOException, its superclass, or the
				// compiler rejects the later clause as unreachable.
				try {
					sock.send(packet);
					sock.close();
					// Clearing sock after a successful close keeps finally from closing it again.
					// A failed send leaves it set, so finally closes it.
					sock = null;
				} catch (InterruptedIOException iioe) {
				} catch (IOException ie) {
					Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
				}
			} catch (UnknownHostException uhe) {
				Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
			} catch (SocketException se) {
				Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
			} finally {
				if (sock != null)
					sock.close();
			}
			// Always null; callers get no reply.
			return null;
		}
	}

	// Runs on the GL thread and writes the activity's shift, size and swipe fields.
	class VideoRenderer implements GLSurfaceView.Renderer {
		static final String _TAG = "mCamView-VideoRenderer";

		boolean render_first_image = true;

		public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
			NativeGSSc.native_gl_create();
			NativeGSSc.native_gl_reInit();

			// A new surface starts the picture count over.
			rendered_pics = 0;
		}

		private void updateLiveVideoVariables(int w, int h) {
			current_width = w;
			current_height = h;
			float tmp_x_shift = NativeGSSc.native_get_x_shift();
			// x_shift holds half the native value while rendered_width subtracts all of it. Width
			// 1080 and shift 200 give x_shift 100, rendered_width 880 and swipe_x_min_distance
			// 176.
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

		public void onDrawFrame(GL10 glUnused) {
			if (start_rendering) {
				int index = NativeGSSc.native_gl_render();
				if (index > 0) {
					rendered_pics += 1;

					// After the first rendered picture the native shifts are read again with the
					// last known surface size.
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
				// Layout is 9 header bytes, 11 camera id bytes, 4 status bytes, tag, length, name
				// and NUL, tag, length, path and NUL, then 0xFE. A 4-byte name and a 10-byte path
				// give 45 bytes.
				final int data_size = 31 + path_len + cam_name_len;
				byte data[] = new byte[data_size];

				data[0] = (byte) 0xAB;
				data[1] = (byte) 0xCD;
				data[2] = (byte) 0x00;
				// The cast keeps only the low 8 bits, so totals above 259 bytes wrap this length.
				data[3] = (byte) (data_size - 4);	// Length

				data[4] = 0x01;
				data[5] = (byte) 0x39;
				data[6] = 0x01;
				data[7] = 0x01;
				data[8] = 0x00;

				data[9] = (byte) 0x02;	// Camera id
				data[10] = 0x0A;
				// camid must encode to at least 9 ASCII bytes or this throws, and nothing here
				// catches it. Only the first 9 bytes are sent.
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
				data[23] = toByteArray(record_status)[3];

				data[24] = (byte) 0xB0;		// Camera name
				// The length counts the NUL written after the name.
				data[25] = (byte) (cam_name_string.length + 1);
				for(int i = 0; i < cam_name_string.length; i++) {
					data[26 + i] = (byte) cam_name_string[i];
				}
				data[26 + cam_name_len] = 0;

				data[27 + cam_name_len] = 0x44;		// Path to save the recording
				data[28 + cam_name_len] = (byte) (path_string.length + 1);
				for(int i = 0; i < path_string.length; i++) {
					data[29 + cam_name_len + i] = (byte) path_string[i];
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
					Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
				}
			} catch (UnknownHostException uhe) {
				Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
			} catch (SocketException se) {
				Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
			} finally {
				if (sock != null)
					sock.close();
			}
			return null;
		}
	}
}
