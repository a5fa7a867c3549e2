package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import com.starvedia.utility.MsgDialog;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.util.EncodingUtils;

/**
 * The handlers here are anonymous inner classes that hold a reference to the activity; the
 * annotation only silences the lint warning about that.
 */
@SuppressLint({"HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak"})
public class LiveVideoActivity extends Activity {
    MsgDialog md;
    Button disconnect;
    int use_auto_upgrade;
    int config_open = 0;
    boolean end = false;
    boolean upgrade_syn = false;
    String[] Admin_data = new String[2];
    Handler gen_handler;
    Handler mmHandler = null;

    // Progress dialog for connection setup. mmHandler lets other code change its text with codes
    // 224 to 226 or end the session with 242.
    private class SetupConnectionTask extends AsyncTask<CameraData, String, byte[]> {
        boolean cancelled = false;
        private final ProgressDialog dialog = new ProgressDialog(LiveVideoActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setCanceledOnTouchOutside(false);
            // Created in onPreExecute, which runs on the UI thread, so the handler uses the main
            // looper. Messages sent from a background thread therefore update the dialog safely.
            LiveVideoActivity.this.mmHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 224:
                            SetupConnectionTask.this.dialog.setMessage(LiveVideoActivity.this.getString(R.string.lvideo_handshaking));
                            break;
                        case 225:
                            SetupConnectionTask.this.dialog.setMessage(LiveVideoActivity.this.getString(R.string.lvideo_handshaking2));
                            break;
                        case 226:
                            SetupConnectionTask.this.dialog.setMessage(LiveVideoActivity.this.getString(R.string.disconnect));
                            break;
                        case 242:
                            SetupConnectionTask.this.dialog.setMessage(LiveVideoActivity.this.getString(R.string.disconnect));
                            // 242 ends the session. end is set before anything else so later
                            // checks see it; then the dialog closes, the connection stops, and a
                            // dialog whose OK finishes the activity is shown.
                            LiveVideoActivity.this.end = true;
                            SetupConnectionTask.this.dialog.dismiss();
                            LiveVideoActivity.this.stopConnection();
                            LiveVideoActivity.this.md = new MsgDialog(LiveVideoActivity.this, -1, R.string.lvideo_disconnected, false, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    LiveVideoActivity.this.finish();
                                }
                            });
                            LiveVideoActivity.this.md.Show();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // The dialog is shown only if the activity is not already ending, but its message and
            // button are set either way.
            if (!LiveVideoActivity.this.end) {
                this.dialog.show();
            }
            this.dialog.setMessage(LiveVideoActivity.this.getString(R.string.lvideo_locating));
            this.dialog.setButton(LiveVideoActivity.this.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SetupConnectionTask.this.cancelled = true;
                    LiveVideoActivity.this.end = true;
                    LiveVideoActivity.this.finish();
                }
            });
            this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 4 is KEYCODE_BACK. A repeat count of 0 limits this to the first press, so a
                    // held key does not stop the connection again and again.
                    if (4 == keyCode && event.getRepeatCount() == 0) {
                        Log.d("xxxx", "recvd keycode_back, ignore it!");
                        SetupConnectionTask.this.cancelled = true;
                        LiveVideoActivity.this.end = true;
                        LiveVideoActivity.this.stopConnection();
                        if (LiveVideoActivity.this.gen_handler != null) {
                            // Drops every pending message and callback of gen_handler so none runs
                            // after finish().
                            LiveVideoActivity.this.gen_handler.removeCallbacksAndMessages(null);
                        }
                        LiveVideoActivity.this.finish();
                    }
                    // The key is not consumed, so the dialog's default back handling still runs.
                    return false;
                }
            });
        }
    }

    private class SetTestAlarmTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... arg) {
            String camid = arg[0];
            DatagramSocket sock;
            try {
                sock = new DatagramSocket();
            } catch (SocketException se) {
                Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
                return null;
            }
            try {
                sock.setSoTimeout(20000);
                byte[] camid_array = EncodingUtils.getAsciiBytes(camid);
                int pkt_len = 28;
                // Test alarm command sent to the local relay: header, camera id, alarm value, end marker
                byte[] send_msg = new byte[pkt_len];
                send_msg[0] = (byte) -85;
                send_msg[1] = (byte) -51;
                send_msg[2] = (byte) 0;
                // 24 is the 28-byte length minus the 4 leading bytes, the same rule SetUpgradeTask
                // uses.
                send_msg[3] = (byte) 24;
                send_msg[4] = (byte) 1;
                send_msg[5] = (byte) -108;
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
                send_msg[21] = (byte) -73;
                send_msg[22] = (byte) 4;
                // The value 1, copied in the byte order toByteArray returns.
                byte[] alarm_value = LiveVideoActivity.this.toByteArray(1);
                send_msg[23] = alarm_value[0];
                send_msg[24] = alarm_value[1];
                send_msg[25] = alarm_value[2];
                send_msg[26] = alarm_value[3];
                send_msg[27] = (byte) -2;
                try {
                    InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
                    int dstPort = 6037;
                    DatagramPacket out_pkt = new DatagramPacket(send_msg, pkt_len, serverAddr, dstPort);
                    try {
                        sock.send(out_pkt);
                    } catch (InterruptedIOException iioe) {
                        Log.i("mCamView-LiveVideoActivity", "sock.receive timeout!!!");
                    } catch (IOException ie2) {
                        Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie2.toString());
                    }
                } catch (UnknownHostException uhe) {
                    Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
                }
            } catch (SocketException se) {
                Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
            } finally {
                // Runs on every path once the socket exists. A failed creation returns earlier, so
                // sock is never null here.
                sock.close();
            }
            // Always null; callers get no result from this task.
            return null;
        }
    }

    // Sends one upgrade or sync request for arg[0], carrying Admin_data and the CameraList FTP
    // settings. Admin_data[0] and [1] must be set before execute.
    private class SetUpgradeTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... arg) {
            String camid = arg[0];
            DatagramSocket sock;
            try {
                sock = new DatagramSocket();
            } catch (SocketException se) {
                Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
                return null;
            }
            try {
                sock.setSoTimeout(150000);
                byte[] camid_array = EncodingUtils.getAsciiBytes(camid);
                byte[] Admin_array = EncodingUtils.getAsciiBytes(LiveVideoActivity.this.Admin_data[0]);
                byte[] PW_Array = EncodingUtils.getAsciiBytes(LiveVideoActivity.this.Admin_data[1]);
                byte[] ftp_array = EncodingUtils.getAsciiBytes(CameraList.ftp_server);
                byte[] username_array = EncodingUtils.getAsciiBytes(CameraList.ftp_username);
                byte[] passwd = EncodingUtils.getAsciiBytes(CameraList.ftp_password);
                byte[] filename_array;
                Log.i("mCamView-LiveVideoActivity", "upgrade_syn funtion =" + LiveVideoActivity.this.upgrade_syn);
                if (LiveVideoActivity.this.upgrade_syn) {
                    filename_array = EncodingUtils.getAsciiBytes("g2.cfg");
                    // After a sync request with g2.cfg, config_open stays 1, so later requests
                    // without upgrade_syn send the entry's Config_filename instead of FW_filename.
                    LiveVideoActivity.this.config_open = 1;
                } else if (LiveVideoActivity.this.config_open == 0) {
                    // use_auto_upgrade must be a valid index into CameraList.auto_upgrade_list.
                    filename_array = EncodingUtils.getAsciiBytes(CameraList.auto_upgrade_list.get(LiveVideoActivity.this.use_auto_upgrade).FW_filename);
                } else {
                    filename_array = EncodingUtils.getAsciiBytes(CameraList.auto_upgrade_list.get(LiveVideoActivity.this.use_auto_upgrade).Config_filename);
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
                // Fixed bytes around the six strings: 46, or 52 when the tag 32 field is added.
                // For example, account 5 bytes, password 4, server 11, user 4, FTP password 4 and
                // "g2.cfg" 6 give total_len 34 and pkt_len 86.
                int pkt_len = (LiveVideoActivity.this.upgrade_syn ? 52 : 46) + total_len;
                byte[] send_msg = new byte[pkt_len];
                send_msg[0] = (byte) -85;
                send_msg[1] = (byte) -51;
                send_msg[2] = (byte) 0;
                // Byte 3 holds the packet length minus the 4 leading bytes, and byte 2 stays 0, so
                // only the low 8 bits of pkt_len - 4 are sent; with pkt_len 86 that is 82.
                send_msg[3] = (byte) (pkt_len - 4);
                send_msg[4] = (byte) 1;
                send_msg[5] = (byte) 25;
                send_msg[6] = (byte) 1;
                send_msg[7] = (byte) 1;
                send_msg[8] = (byte) 0;
                send_msg[9] = (byte) 2;
                send_msg[10] = (byte) 10;
                // camid needs at least 9 ASCII characters and only the first 9 are sent. A shorter
                // id throws ArrayIndexOutOfBoundsException, which only reaching SocketException
                // here does not catch.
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
                // Each string field is a tag byte, a length byte one greater than the string, then
                // the string, followed by a zero byte. The length is a single byte, so a string
                // longer than 254 bytes does not fit.
                send_msg[22] = (byte) (Admin_array.length + 1);
                for (int i = 0; i < Admin_array.length; i++) {
                    send_msg[i + 23] = Admin_array[i];
                    Log.i("mCamView-LiveVideoActivity", String.format("account %c", Byte.valueOf(Admin_array[i])));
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
                    Log.i("mCamView-LiveVideoActivity", String.format("ftp %c", Byte.valueOf(ftp_array[k])));
                }
                send_msg[plus_ftp_len + 29] = (byte) 0;
                send_msg[plus_ftp_len + 30] = (byte) 27;
                send_msg[plus_ftp_len + 31] = (byte) (username_array.length + 1);
                for (k = 0; k < username_array.length; k++) {
                    send_msg[plus_ftp_len + 32 + k] = username_array[k];
                    Log.i("mCamView-LiveVideoActivity", String.format("uname_array %c", Byte.valueOf(username_array[k])));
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
                    Log.i("mCamView-LiveVideoActivity", String.format("filename_array %c", Byte.valueOf(filename_array[k])));
                }
                send_msg[total_len + 38] = (byte) 0;
                send_msg[total_len + 39] = (byte) 30;
                // The tag 30 value spans total_len+41 to +44. Nothing writes +41 to +43, so they
                // keep the array's initial zeros and the whole value is 0.
                send_msg[total_len + 40] = (byte) 4;
                send_msg[total_len + 44] = (byte) 0;
                if (LiveVideoActivity.this.upgrade_syn) {
                    send_msg[total_len + 45] = (byte) 32;
                    send_msg[total_len + 46] = (byte) 4;
                    byte[] test_type_array = LiveVideoActivity.this.toByteArray(1);
                    // Same four bytes as toByteArray(1), written in the reverse order from the
                    // test alarm packet.
                    send_msg[total_len + 47] = test_type_array[3];
                    send_msg[total_len + 48] = test_type_array[2];
                    send_msg[total_len + 49] = test_type_array[1];
                    send_msg[total_len + 50] = test_type_array[0];
                    // End marker at pkt_len - 1, the last index of the array.
                    send_msg[total_len + 51] = (byte) -2;
                } else {
                    send_msg[total_len + 45] = (byte) -2;
                }
                try {
                    InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
                    int dstPort = 6037;
                    DatagramPacket out_pkt = new DatagramPacket(send_msg, pkt_len, serverAddr, dstPort);
                    try {
                        sock.send(out_pkt);
                    } catch (InterruptedIOException iioe) {
                        Log.i("mCamView-LiveVideoActivity", "sock.receive timeout!!!");
                    } catch (IOException ie2) {
                        Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie2.toString());
                    }
                } catch (UnknownHostException uhe) {
                    Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
                }
            } catch (SocketException se) {
                Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
            } finally {
                sock.close();
            }
            return null;
        }
    }
}
