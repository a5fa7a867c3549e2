package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.starvedia.utility.MsgDialog;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.util.EncodingUtils;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class LiveVideoActivity extends Activity {

	static int sessionID = 0;

	int current_sessionID = 0;

	int modelID = -1;

	CameraData cd;

	MsgDialog md;

	int resultCode = -1;

	private class SetupConnectionTask extends AsyncTask<CameraData, String, byte[]> {

		private final ProgressDialog dialog = new ProgressDialog(LiveVideoActivity.this);

		boolean cancelled = false;

		/**
		 * Sends one play request over UDP and waits for a single reply; returns the whole receive
		 * buffer, or null on timeout or any socket error.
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
				// Waits up to 50 seconds for the reply; a timeout surfaces as an
				// InterruptedIOException below.
				sock.setSoTimeout(50000);

				camid_array = EncodingUtils.getAsciiBytes(cd.camId);
				passwd_array = EncodingUtils.getAsciiBytes(cd.password);

				// len counts password chars; getAsciiBytes yields one byte per char, so it also
				// indexes passwd_array.
				int len = cd.password.length(), i, index = 0;

				// play request: header, camera id, password, streaming flag
				msg = new byte[len + 28];
				msg[index++] = (byte) 0xab;
				msg[index++] = (byte) 0xcd;
				msg[index++] = 0;
				// Length of everything after the first four bytes: 24 + 4 = 28 in the example. One
				// byte holds this only while the password has at most 231 chars.
				msg[index++] = (byte) (24 + len);
				msg[index++] = 1;
				msg[index++] = 3;
				msg[index++] = 1;
				msg[index++] = 1;
				msg[index++] = 0;
				msg[index++] = 2;
				msg[index++] = 10;
				// The camera id must have at least 9 ASCII chars, or this indexing throws.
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
				// Counts the password plus the zero byte that follows it.
				msg[index++] = (byte) (len + 1);

				for (i = 0; i < len; i++)
					msg[index++] = passwd_array[i];

				msg[index++] = 0;
				msg[index++] = (byte) 0xd1;
				msg[index++] = 1;
				// Streaming type 0 sends flag 1; any other type sends 0.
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

						// Longer datagrams are truncated. The reply is returned as the full
						// 1514-byte buffer, not trimmed to rx_pkt.getLength().
						rx_msg = new byte[1514];
						rx_pkt = new DatagramPacket(rx_msg, rx_msg.length);
						sock.receive(rx_pkt);
						sock.close();
						// Nulled so the finally block does not close it again.
						sock = null;
						Log.i("mCamView-LiveVideoActivity", "Recv play reply!");

						return rx_msg;
					} catch (InterruptedIOException iioe) {
						Log.i("mCamView-LiveVideoActivity", "sock.receive timeout!!!");
						sock.close();
						sock = null;
						return null;
					} catch (IOException ie) {
						Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
					}
				} catch (UnknownHostException uhe) {
					Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
				}
			} catch (SocketException se) {
				Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
			} finally {
				// Covers the IOException and lookup failures, which fall through to return null.
				if (sock != null) {
					sock.close();
					sock = null;
				}
			}

			return null;
		}

		protected void onPostExecute(final byte[] result) {
			int failed_reason;
			int err_id;

			// Ignores replies from an older session or a cancelled task, so a stale reply never
			// drives this screen.
			if (current_sessionID != sessionID || cancelled == true) {
				end = true;
				dialog.setMessage(LiveVideoActivity.this.getString(R.string.lvideo_loadingVideo));
				return;
			}

			if (result ==  null) {
				// Shows the failure dialog only once per activity.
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

			// A reason of 0 means the camera accepted the play request.
			if (failed_reason == 0) {
				Log.i("mCamView-LiveVideoActivity", "MODELID == " + modelID);
				// A stored model id of zero or below is replaced by modelID.
				if (cd.model_id <= 0)
					cd.model_id = modelID;
				if (cd.support_speaker == 1 || cd.model_id == 23 || cd.model_id == 24 || cd.model_id == 131 || cd.model_id == 132 || modelID == 141 || cd.model_id == 142 || cd.model_id == 111) {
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
				if (cd.model_id == 131 || cd.model_id == 132 || modelID == 141 || cd.model_id == 142 || cd.model_id == 111) {
					support_temperature = true;
				}
				start_rendering = true;
				Log.i("mCamView-LiveVideoActivity", "Streaming type === " + cd.streamingType);
				// Type 1 keeps its type; the listed models and speaker cameras are forced to type
				// 0 before audio starts.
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

				if (CameraList.auto_upgrade_list != null) {
					auto_upgrade_size = CameraList.auto_upgrade_list.size();
					// Keeps the last matching entry. With no match, use_auto_upgrade keeps its
					// earlier value.
					for (int a = 0; a < auto_upgrade_size; a++) {
						if (CameraList.auto_upgrade_list.get(a).auto_upgrade_model == cd.model_id)
							use_auto_upgrade = a;
					}
				} else
					return;
				if (CameraList.auto_upgrade_list.get(use_auto_upgrade).FW_version != null) {
					// These version strings must be decimal integers; anything else throws
					// NumberFormatException.
					cd_firmware = Integer.valueOf(cd.firmware_version);
					gen_firmware = Integer.valueOf(CameraList.auto_upgrade_list.get(use_auto_upgrade).FW_version);

					cd_config_version = Integer.valueOf(cd.config_version);
					gen_config_version = Integer.valueOf(CameraList.auto_upgrade_list.get(use_auto_upgrade).Config_version);
					Log.i("mCamView-LiveVideoActivity", "sssss cd_clientModelID =" + cd.clientModelID);
					if (cd.clientModelID != null) {
						// Compares only the first two chars of the client model id, or one if
						// shorter; the id needs at least one char.
						if (cd.clientModelID.length() < 2)
							cd_clientModelID = (cd.clientModelID.substring(0, 1));
						else
							cd_clientModelID = (cd.clientModelID.substring(0, 2));
					} else
						return;
					gen_clientModeID = CameraList.auto_upgrade_list.get(use_auto_upgrade).clientModelID;
					Log.i("mCamView-LiveVideoActivity", "sssss cd_clientModelID =" + cd_clientModelID + "cd.clientModelID +" + gen_clientModeID);
					if (cd_clientModelID.equals(gen_clientModeID)) {
						gen_handler = new Handler();
						gen_handler.postDelayed(new Runnable() {
							public void run() {
								// A firmware version of 0 never prompts a firmware upgrade. Dialog
								// 3 offers firmware, 4 offers config.
								if (cd_firmware < gen_firmware && cd_firmware != 0) {
									if (MCamView.upgrade_fm_status) {
										if (cd_config_version < gen_config_version) {
											Log.i("mCamView-LiveVideoActivity", " upgrade_syn in first");
											upgrade_syn = true;
										}
										showDialog(3);
									}
								} else if (cd_firmware == gen_firmware && cd_config_version < gen_config_version) {
									if (MCamView.upgrade_config_status)
										showDialog(4);
								} else if (cd_firmware > gen_firmware && cd_config_version < gen_config_version) {
									if (MCamView.upgrade_config_status)
										showDialog(4);
								}

								Log.i("mCamView-LiveVideoActivity", "cd.firmware_version  =" + cd_firmware + "MCamView.FW_version = " + gen_firmware + "cd_config_version ="
										+ cd_config_version + "gen_config_version =" + gen_config_version);
							}
						}, 2000L);

						// Clears any pending post so the connection-info task is never queued
						// twice.
						mHandler.removeCallbacks(mUpdateConnectionInfoTask);
						mHandler.postDelayed(mUpdateConnectionInfoTask, 1000L);
					}
					return;
				} else
					return;

			} else {

				switch (failed_reason) {
				case 0x01:
					err_id = R.string.lvideo_password_error;
					resultCode = -2;
					break;
				// Both codes map to access denied.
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

				Log.e("mCamView-LiveVideoActivity", "Faield reason = " + failed_reason + ". errId = " + err_id);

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

	int gen_firmware = 0;
	private Runnable mUpdateConnectionInfoTask;
	Handler mHandler = null;
	int cd_firmware = 0;
	Handler gen_handler;
	boolean start_rendering = false;
	boolean end = false;
	int cd_config_version = 0;
	int gen_config_version = 0;
	boolean upgrade_syn = false;
	String gen_clientModeID;
	String cd_clientModelID;
	int use_auto_upgrade;
	boolean support_temperature = false;
	ImageView ialarm, ialarm2;
	ImageView imic, imic2;
	ImageView iz, iz2;
	TextView video_fps = null;
	int audio_supported_state = -1;
}
