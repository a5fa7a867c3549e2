package com.lorvitia.ISee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.starvedia.utility.ByteArrayList;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.Utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What the screens that send requests about one camera share (the settings screens, alarm
 * notification settings, SD card playback): the camera's admin account (kept in the entry, or
 * asked for with authentication_dialog), a request to the hub on 6037 with its reply read on the
 * same socket off the UI thread, a refusal shown with a MsgDialog, and the result handed back.
 */
public abstract class CameraRequestActivity extends Activity {
	static final String _TAG = "mCamView-CameraRequest";

	CameraData cd;
	String admin_account;
	String admin_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ControlProcess.getInstance().addActivity(this);
		MCamView.skip_check_network = true;
		cd = (CameraData) getIntent().getExtras().getSerializable("CameraData");
	}

	/** Runs next once the admin account is known. */
	void withAdminAccount(final Runnable next) {
		if (1 == cd.save_admin && cd.save_account != null) {
			admin_account = cd.save_account;
			admin_password = cd.save_password;
			next.run();
			return;
		}
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.authentication_dialog, null);
		final EditText account = (EditText) textEntryView.findViewById(R.id.username_edit);
		final EditText password = (EditText) textEntryView.findViewById(R.id.password_edit);
		new AlertDialog.Builder(this)
				.setTitle(R.string.authentication)
				.setView(textEntryView)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (account.getText().toString().equals("")) {
							new MsgDialog(CameraRequestActivity.this, R.string.warning, R.string.authnotnull, false, R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											withAdminAccount(next);
										}
									}).Show();
							return;
						}
						admin_account = account.getText().toString();
						admin_password = password.getText().toString();
						if (1 == cd.save_admin) {
							cd.save_account = admin_account;
							cd.save_password = admin_password;
						}
						next.run();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).show();
	}

	/** A request of the given type for this camera: camera ID and admin account, then the entries add puts in. */
	byte[] buildRequest(int type, boolean withAdmin, Runnable add) {
		ByteArrayList.list = new ArrayList<Byte>();
		for (int b : new int[] {0xAB, 0xCD, 0x00, 0x00, 0x01, type, 0x01, 0x01, 0x00}) ByteArrayList.list.add((byte) b);
		ByteArrayList.add(2, cd.camId);
		if (withAdmin) {
			ByteArrayList.add(14, admin_account);
			ByteArrayList.add(15, admin_password);
		}
		if (add != null) add.run();
		ByteArrayList.list.add((byte) 0xFE);
		int size = ByteArrayList.list.size();
		ByteArrayList.list.set(2, (byte) ((size - 4) >> 8));
		ByteArrayList.list.set(3, (byte) (size - 4));
		return ByteArrayList.getByteArray();
	}

	/** The tag/length/value entries of a reply, by tag. */
	static Map<Integer, byte[]> parseReply(byte[] msg) {
		Map<Integer, byte[]> entries = new HashMap<Integer, byte[]>();
		if (msg == null || msg.length < 6 || msg[0] != (byte) 0xAB || msg[1] != (byte) 0xCD) return entries;
		int end = Math.min(((msg[2] & 0xff) << 8) + (msg[3] & 0xff) + 4, msg.length);
		for (int i = 6; i + 1 < end && msg[i] != (byte) 0xFE; i += 2 + Utility.toUnsigned(msg[i + 1])) {
			int len = Math.min(Utility.toUnsigned(msg[i + 1]), end - i - 2);
			byte[] value = new byte[len];
			System.arraycopy(msg, i + 2, value, 0, len);
			entries.put(Utility.toUnsigned(msg[i]), value);
		}
		return entries;
	}

	/** The error text LiveVideoActivity shows for a failed reason. */
	static int errorText(int failedReason) {
		switch (failedReason) {
		case 0x01: return R.string.lvideo_password_error;
		case 0x0f: case 0x1b: return R.string.lvideo_access_denied;
		case 2: return R.string.lvideo_user_full;
		case 3: return R.string.lvideo_camera_offline;
		case 0x07: return R.string.lvideo_reject;
		default: return R.string.lvideo_connection_failed;
		}
	}

	/** The reply's result: 0 when accepted, else the failed reason (-1 for no reply). */
	static int result(Map<Integer, byte[]> reply) {
		byte[] code = reply.get(9);
		if (code == null) return -1;
		if (code[0] == 0) return 0;
		byte[] reason = reply.get(10);
		return (reason == null) ? -1 : reason[0];
	}

	/** Sends a request to the hub and waits for its reply on the same socket; null when none comes. */
	static byte[] exchange(byte[] request, int timeoutMs) {
		DatagramSocket sock = null;
		try {
			sock = new DatagramSocket();
			sock.setSoTimeout(timeoutMs);
			sock.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 6037));
			byte[] buffer = new byte[1514];
			sock.receive(new DatagramPacket(buffer, buffer.length));
			return buffer;
		} catch (InterruptedIOException e) {
			Log.i(_TAG, "sock.receive timeout!!!");
		} catch (IOException e) {
			Log.e(_TAG, "IOException, ie = " + e.toString());
		} finally {
			if (sock != null) sock.close();
		}
		return null;
	}

	/** Sends a request and hands its accepted reply to onAccepted; a refusal goes to onRefused. */
	void send(byte[] request, final ReplyListener onAccepted) {
		new AsyncTask<byte[], Void, byte[]>() {
			protected byte[] doInBackground(byte[]... req) {
				return exchange(req[0], 10000);
			}

			protected void onPostExecute(byte[] rx) {
				if (isFinishing()) return;
				Map<Integer, byte[]> reply = parseReply(rx);
				int failed = result(reply);
				if (failed == 0) onAccepted.onReply(reply);
				else onRefused(failed);
			}
		}.execute(request);
	}

	/** A refusal (or no answer) is shown and the screen stays. */
	void onRefused(int failedReason) {
		new MsgDialog(this, R.string.error, errorText(failedReason), false, R.string.ok, null).Show();
	}

	interface ReplyListener {
		void onReply(Map<Integer, byte[]> reply);
	}

	/** Hands the (changed) camera entry back to CameraList. */
	void finishWithCameraData(Bundle extras) {
		Bundle bundle = (extras == null) ? new Bundle() : extras;
		bundle.putSerializable("CameraData", cd);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}
}
