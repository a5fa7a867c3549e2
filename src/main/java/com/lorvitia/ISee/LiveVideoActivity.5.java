package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.starvedia.utility.MsgDialog;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class LiveVideoActivity extends Activity {

	/** Progress dialog used when upgrading the firmware */
	private ProgressDialog mProgressDialog;
	ProgressDialog mDialog2;

	/** Progress handler used to monitor the firmware upload progress */
	private Handler mProgressHandler;

	String Admin_data[] = new String[2]; // 0 get admin, 1 get pass

	/** Current progress of the firmware upload */
	private int mProgress;

	MsgDialog md;

	int status;
	int percentage;

	CameraData cd;

	int use_auto_upgrade;

	boolean start_rendering = false;
	boolean end = false;

	Handler mmmHandler = null;

	int ptz_controllable = -1;
	int ptz_supported_level = 0; // 0: not supported

	int titleBarHeight = 0;
	
	int config_open = 0;

	float rendered_width = 0;
	float rendered_height = 0;
	float x_shift = 0;

	float swipe_x_min_distance = 0;
	float swipe_y_min_distance = 0;

	

	// send ptz_controllable
	void checkPtzStatus() {
		DatagramSocket dsocket = null;
		try {
			// This is fire-and-forget: no reply is read here, and the socket is closed in finally
			// whether or not the send succeeded.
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
				Log.i("mCamView-LiveVideoActivity", "checkPtzStatus sent!");
			} catch (IOException ie) {
				Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
			}

		} catch (SocketException se) {
			Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
		} catch (UnknownHostException uhe) {
			Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
		} finally {
			if (dsocket != null) {
				dsocket.close();
			}
		}

		return;
	}

	int isMicControl(byte ba[], int length) {
		int type = -1;

		if (ba == null || ba.length < 4) {
			return type;
		}
		int dataLen = ((ba[2] & 0xFF) << 8) + (ba[3] & 0xFF);
		dataLen = Math.min(dataLen, Math.min(length, ba.length));
		// Entries start at offset 6 as tag, length, value. The bound is clamped by both length and
		// ba.length, so a header that claims more than was received cannot push the read past the
		// array. Example: ba[6]=0xB1, ba[7]=1, ba[8]=3 gives type 3 and the next entry at i=9.
		for (int i = 6; i + 2 < dataLen;) {
			switch (ba[i]) {
			case (byte) 0xB1:
				type = ba[i + 2];
				// mmmHandler must be set before any 0xB1 entry arrives. Each such entry posts its
				// own message, and the last one found is returned, or -1 if there is none.
				Message msg = mmmHandler.obtainMessage();
				msg.what = type;
				msg.sendToTarget();
				break;
			default:
				Log.e("mCamView-LiveVideoActivity", String.format("unknown variable 0x%x", ba[i]));
				break;
			}

			i += (ba[i + 1] & 0xFF) + 2;
		}

		return type;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = null;

		switch (id) {

		case 5: // upgrade progress dialog
			mProgressDialog = new ProgressDialog(this);
			// Android caches a dialog after its first creation, so this title is chosen only once,
			// from the status at that moment.
			if (status == 0)
				mProgressDialog.setTitle(R.string.admin_idle);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.setButton(this.getText(R.string.admin_dismiss),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							LiveVideoActivity.this.finish();
						}
					});
			dialog = mProgressDialog;
			break;

		case 3: // firmware upgrade confirmation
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

									if (cd.admin_account == null) {
										showDialog(2);
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(new String[] { cd.camId });
										// showDialog(5) must come before mProgressDialog is
										// touched, because the first call to it is what creates
										// mProgressDialog in case 5.
										showDialog(5);

										// Begin uploading the firmware
										mProgress = percentage;
										mProgressDialog.setProgress(0);
										mProgressHandler.sendEmptyMessage(0);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Declining resumes rendering and clears the pending firmware
								// flag, so the prompt does not block playback.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									start_rendering = true;
									end = false;
									MCamView.upgrade_fm_status = false;
								}
							}).create();
			break;

		case 4: // config upgrade confirmation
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

									// config_open is set on both branches, including when
									// authentication is still pending.
									if (cd.admin_account == null) {
										showDialog(2);
										config_open = 1;
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(new String[] { cd.camId });
										showDialog(5);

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

		case 2: // authentication dialog
			factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.authentication_dialog, null);
			final EditText admin_account = (EditText) textEntryView
					.findViewById(R.id.username_edit);
			final EditText admin_pw = (EditText) textEntryView
					.findViewById(R.id.password_edit);

			// This case returns directly, so it needs no break.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.authentication)
					.setView(textEntryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The connection is stopped before the credentials are read,
									// on both the empty-account path and the upgrade path.
									stopConnection();
									Admin_data[0] = admin_account.getText()
											.toString();
									Admin_data[1] = admin_pw.getText()
											.toString();

									// Only the account is required. An empty password is passed
									// through, and the warning's OK button reopens this dialog.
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
														showDialog(2);
													}
												});
										md.Show();
									} else {
										// start upgrade
										new SetUpgradeTask()
												.execute(new String[] { cd.camId });
										showDialog(5);

										// Begin uploading the firmware
										mProgress = percentage;
										mProgressDialog.setProgress(0);
										mProgressHandler.sendEmptyMessage(0);
									}
									InputMethodManager InputMgr = (InputMethodManager) LiveVideoActivity.this
											.getSystemService("input_method");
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

		// The 45000 ms timer is posted only when the dialog is first created, and it sets end
		// before finishing.
		case 6: // reboot notice, closes the activity after 45 seconds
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

	// Big-endian encoding: 0x01020304 gives {1,2,3,4}. The arithmetic shift means -1 gives four
	// 0xFF bytes.
	public byte[] toByteArray(int value) {
		int temp = value;
		byte[] bi = new byte[4];

		for (int i = 3; i > -1; i--) {
			bi[i] = new Integer(temp & 0xff).byteValue();
			temp = temp >> 8;
		}

		return bi;
	}

	// Walks the same tag/length/value layout as isMicControl and resets status to 0 and percentage
	// to -1 on every call, so a packet without tag 30 or 31 reports idle and an unknown
	// percentage. Values are signed bytes, so a raw 0xC8 reads as -56.
	int showupgrade(byte ba[], int length) {
		status = 0;
		percentage = -1;

		if (ba == null || ba.length < 4) {
			return status;
		}
		int dataLen = ((ba[2] & 0xFF) << 8) + (ba[3] & 0xFF);
		dataLen = Math.min(dataLen, Math.min(length, ba.length));
		for (int i = 6; i + 2 < dataLen;) {
			switch (ba[i]) {
			case 30: // upgrade status
				status = ba[i + 2];
				Log.i("mCamView-LiveVideoActivity", "upgrade_status == " + status);
				break;
			case 31: // upgrade percentage
				percentage = ba[i + 2];
				Log.i("mCamView-LiveVideoActivity", "percentage == " + percentage);
				break;
			default:
				break;
			}

			i += (ba[i + 1] & 0xFF) + 2;
		}

		Log.i("mCamView-LiveVideoActivity", "upgrade status = " + status);
		return status;
	}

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
			Log.i("mCamView-LiveVideoActivity", "onFling");

			// Only 0 blocks the gesture, so the initial -1 for ptz_controllable, meaning not yet
			// known, still lets flings through.
			if ((ptz_supported_level == 0) || (ptz_controllable == 0)){
				Log.e("mCamView-LiveVideoActivity", "Camera doesn't support PTZ or not controllable");
				return false;
			}

			try {
				e1_x = e1.getX();
				e1_y = e1.getY();

				Log.e("mCamView-LiveVideoActivity", "titleBarHeight = " + titleBarHeight);

				// if e1 is above titleBarHeight, ignore
				if (e1_y < titleBarHeight) {
					Log.e("mCamView-LiveVideoActivity", String.format(
							"e1_y %f < titleBarHeight %d, ignore!", e1_y,
							titleBarHeight));
					return false;
				}

				// if e1 is below the rendered area, ignore
				if (e1_y > (rendered_height + titleBarHeight)) {
					Log.e("mCamView-LiveVideoActivity", String
							.format("e1_y %f > titleBarHeight %d + rendered_height %f, ignore!",
									e1_y, titleBarHeight, rendered_height));
					return false;
				}

				// if e1 is before (toward left of) x_shift, ignore
				if (e1_x < x_shift) {
					Log.e("mCamView-LiveVideoActivity", String.format(
							"e1_x %f < x_shift %f, ignore", e1_x, x_shift));
					return false;
				}

				// if e1 is beyond (toward right of) x_shift + rendered_width,
				// ignore
				if (e1_x > (x_shift + rendered_width)) {
					Log.e("mCamView-LiveVideoActivity", String
							.format("e1_x %f > x_shift %f + rendered_width %f, ignore",
									e1_x, x_shift, rendered_width));
					return false;
				}

				e2_x = e2.getX();
				e2_y = e2.getY();
				Log.e("mCamView-LiveVideoActivity", String.format(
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
					Log.e("mCamView-LiveVideoActivity", "moved distance too small, ignore!");
					return false;
				}

				direction = 5;
				speed = 1;

				// Ties go to the horizontal axis. Speed is banded by thirds of the rendered size.
				// Example: rendered_width 600 gives bands of 200, so a 150 move maps to speed 0,
				// 350 to speed 1 and 450 to speed 2.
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

			// Returning false leaves the event unconsumed in every path.
			return false;
		}
	}
}
