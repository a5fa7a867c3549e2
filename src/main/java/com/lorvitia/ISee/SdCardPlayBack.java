/*
 * Lists the file timestamps reported for a camera's SD card, grouped by day in an expandable list,
 * and opens the chosen one for playback. onCreate shows a progress dialog, has GetSdCardInfoTask
 * send a request with message code 78 to UDP port 6037 on the loopback address, and starts a
 * thread that listens on UDP port 6038 for replies with code 79. isSdCardInfo walks each reply's
 * entries, gathering timestamps in SDCARDLIST; an end-of-list entry sorts them newest first and
 * save_sd_files groups them by GMT date into the arrays the adapter reads, then posts message 104
 * so the UI thread builds the list. The shared end flag stops the listener thread, and tapping a
 * child turns its time into a file name for SdCardPlayVideoActivity.
 */
package com.lorvitia.ISee;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.SdCardPlayBackTimeData;
import com.starvedia.utility.Utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;

public class SdCardPlayBack extends ExpandableListActivity implements View.OnClickListener{
	private static final String _TAG="mCamView-SdCardPlayBack";
	/**
	 * Polled by the listener thread after each 100 ms receive timeout; the message 104 handler,
	 * the error dialog, the back button, the dialog's back key and onDestroy set it, onResume
	 * clears it.
	 */
	boolean end=false;
	/**
	 * Child count per date group, indexed like G_text; built by save_sd_files and read by
	 * getChildrenCount.
	 */
	int[] roid;
	CameraData cd;
	Handler mHandler = null;
	/**
	 * Value byte of the latest end-of-list entry; only 1 makes save_sd_files build the list data.
	 */
	int file_end=-1;
	ExpandableListAdapter mAdapter;
	TextView sd_card_ui;
	Context mContext;
	int ymd_size=0;
	Bundle bundle;
	Bundle bundle_return;
	String[] G_text;
	int g_size=0;
	int s_size=0;
	/**
	 * expandFlag and old_group_flag track the expanded group for getGroupView; -1 means none has
	 * been expanded yet.
	 */
	int expandFlag=-1;
	int old_group_flag=-1;
	String sd_date_ymd;
	String sd_date_str;
	ProgressDialog dialog;
	int sd_card_total_size;
	String check_time;
	Message msg_log=null;
	int sd_size;
	DateFormat  datePattern;
	List<sd_card_time> sd_time_array = new LinkedList<sd_card_time>();
	/**
	 * Indexed [group][child] with the full time strings; each row is sized to the total entry
	 * count, so only the first roid[g] slots of row g are filled.
	 */
	String[][] sd_card_play_back_data;
	/**
	 * Collects nonzero timestamps from every reply packet; nothing in this class clears it, so
	 * later chunks add to earlier ones.
	 */
	List<sd_card_list> SDCARDLIST = new LinkedList<sd_card_list>();
	int ymd_sd_size;
	SdCardPlayBackTimeData sdpb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ControlProcess.getInstance().addActivity(this);
		MCamView.skip_check_network = true;
		setContentView(R.layout.sd_cardlisttest);

		dialog = new ProgressDialog(this);
		sd_card_ui=(TextView)findViewById(R.id.sd_title_txt);
		sd_card_ui.setSelected(true);
		bundle=getIntent().getExtras();
		// Initialize camera data
		cd = (CameraData)bundle.getSerializable("CameraData");

		// The task only sends the request; the replies are read by the listener thread started
		// next.
		new GetSdCardInfoTask().execute(cd.camId);
		Thread arythread = new Thread() {
			@Override
			public void run() {				
				DatagramSocket sock=null;
				try {
					Log.i(_TAG, "Thread listen on 6038 start!");

					// If port 6038 is already bound, the constructor throws and the outer catch
					// ends the thread.
					sock=new DatagramSocket(6038);
					byte[] rxbuf = new byte[1514];
					DatagramPacket dgram = new DatagramPacket(rxbuf, rxbuf.length);
					Log.i(_TAG, "buf len"+rxbuf.length);
					// The short timeout lets the loop recheck end about ten times a second instead
					// of blocking in receive.
					sock.setSoTimeout(100);
					sock.setReceiveBufferSize(1024 * 1024);
					while (! end) {
						try {
							sock.receive(dgram);
							// Byte 5 is the message code, the same place the request puts 78;
							// packets with any other code are dropped.
							int msg_type = Utility.toUnsigned(rxbuf[5]);
							Log.d(_TAG, String.format("msg_type = 0x%x", msg_type));
							switch (msg_type) {
							case 79:
								// Parsing runs on this thread and reuses rxbuf for each packet, so
								// results reach the UI only through mHandler messages.
								isSdCardInfo(rxbuf,msg_type);
								break;
							}
						} catch (InterruptedIOException ie) {
							// receive timed out; check the end flag again
						}
					}
				} catch(Exception e) {
					Log.e(_TAG, "S: Error: " + e);
				} finally {
					if (sock != null)
						sock.close();
					Log.i(_TAG, "Thread listen on 6038 ended!");
				}
			}
		};
		arythread.start();
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 104:
					if (dialog.isShowing()) {
						dialog.dismiss();
						run_adapter();
					}else
						run_adapter();

					// Stops the listener after the first complete list, so later replies are
					// ignored.
					end = true;
					Log.i(_TAG, "GSS_VAR_RECORDED_FILE_LIST_END end ");
					break;

				case 9:

					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					MsgDialog md = new MsgDialog(SdCardPlayBack.this,R.string.error,R.string.sd_retrieveFailed,false,R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							end = true;
							finish();
						}
					});
					md.Show();

					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		Button back_bt = (Button)findViewById(R.id.sd_list_settings_back);
		back_bt.setSelected(true);
		back_bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				end = true;
				finish();

			}
		});
	}
	/**
	 * Must run only after save_sd_files has filled G_text, sd_card_play_back_data and roid,
	 * because the adapter copies those references when constructed.
	 */
	public void run_adapter() {

		mAdapter = new MyExpandableListAdapter(this);
		setListAdapter(mAdapter);
		registerForContextMenu(getExpandableListView());
	}

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Taken once at construction; arrays replaced by a later save_sd_files are not seen by
		 * this adapter.
		 */
		private String[] groups = G_text;
		private String[][] children = sd_card_play_back_data;
		private int[] children_size = roid;

		public MyExpandableListAdapter(Context context) {
			mContext=context;
		}
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		public int getChildrenCount(int groupPosition) {

			// roid gives how many slots of each children row are filled; the rows themselves are
			// longer.
			return children_size[groupPosition];
		}

		public LinearLayout getGenericView(String str) {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,64);
			LinearLayout ll	=	new LinearLayout(mContext);
			ImageView icon		=	new ImageView(mContext);
			icon.setImageResource(R.drawable.icon_list_big);
			ll.addView(icon);
			TextView textView = new TextView(mContext);
			ll.setLayoutParams(lp);

			ll.addView(textView);
			textView.setText(str);
			return ll;
		}
		public TextView getGenericView() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,64);
			TextView textView = new TextView(SdCardPlayBack.this);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			textView.setPadding(80, 5, 0, 5);
			textView.setTextSize(24);
			return textView;
		}
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {

			View v = convertView;
			// Inflates the child layout only when the list offers no recycled view to reuse.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				v = vi.inflate(R.layout.listtestchild, null);


				System.gc();
			}

			TextView tt = (TextView) v.findViewById(R.id.listtx);
			String myText = getChild(groupPosition, childPosition).toString();
			tt.setText(myText);
			ImageView image = (ImageView) v.findViewById(R.id.listim);
			image.setImageResource(R.drawable.icon_list_big);

			v.setPadding(0, 10, 0, 10);
			return v;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * When a group shows as expanded and no recycled view is passed, the previously recorded
		 * group is collapsed if it differs, so at most one group stays open.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			// keep only one group expanded at a time
			if(isExpanded){

				if(convertView==null){

					// The first expansion only records the group; no other group can be open yet.
					if(expandFlag==-1){

						expandFlag=groupPosition;
						old_group_flag=expandFlag;
					}else{

						if(groupPosition!=old_group_flag){
						((ExpandableListView) parent).collapseGroup(old_group_flag); 
						}
						old_group_flag=groupPosition;
					}
				}
			}

			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		public boolean hasStableIds() {

			// Ids are simply the positions, from getGroupId and getChildId.
			return true;
		}
	}
	public static class GroupHolder {
		TextView title;
	}



	/**
	 * Sends the list request off the UI thread while a progress dialog is shown; it returns no
	 * result, since replies come in on the listener thread.
	 */
	private class GetSdCardInfoTask extends AsyncTask<String, Void, byte[]> {
		boolean cancelled=false;
		protected void onPreExecute() {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getString(R.string.sd_retrieving));
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean bReturn = true;
					// Only the first back press (repeat count 0) cancels: it ends the listener and
					// closes the activity.
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
					{
						cancelled=true;
						dialog.dismiss();
						end=true;
						finish();
					}
					else
					{
						// Other keys are not consumed, so the dialog handles them normally.
						bReturn = false;
					}
					return bReturn;
				}
			});
			dialog.show();
		}
		protected byte[] doInBackground(String... paramAry) {
			DatagramSocket sock = null;
			String camid = paramAry[0];
			try {
				sock = new DatagramSocket();
				sock.setSoTimeout(20000);

				// Nine camId bytes are copied below, so camId must have at least nine ASCII
				// characters or an ArrayIndexOutOfBoundsException is thrown.
				byte[] byteary_name = EncodingUtils.getAsciiBytes(camid);
				byte[] passwd_name = EncodingUtils.getAsciiBytes(cd.password);
				int password_len = cd.password.length();
				
				// Four header bytes, 24 fixed bytes and the password: with a 3-character password
				// the packet is 31 bytes, byte 3 is 27, byte 22 is 4, the password fills bytes 23
				// to 25 and its zero is at 26.
				byte[] send_sd_card_msg = new byte[28+password_len];

				send_sd_card_msg[0] = (byte) 0xAB;//header
				send_sd_card_msg[1] = (byte) 0xCD;//header
				send_sd_card_msg[2] = (byte) 0x00;//message length
				send_sd_card_msg[3] = (byte) (24+password_len);//message length
				send_sd_card_msg[4] = (byte) 0x01;//version
				send_sd_card_msg[5] = (byte) 78;//messageCode


				send_sd_card_msg[6] = (byte) 1;
				send_sd_card_msg[7] = (byte) 1;
				send_sd_card_msg[8] = (byte) 1;
				send_sd_card_msg[9] = (byte) 2;
				// 10 covers the nine camId bytes plus the zero at byte 20.
				send_sd_card_msg[10] = (byte) 10;//camId field length

				send_sd_card_msg[11] = byteary_name[0];//camId
				send_sd_card_msg[12] = byteary_name[1];//camId
				send_sd_card_msg[13] = byteary_name[2];//camId
				send_sd_card_msg[14] = byteary_name[3];//camId
				send_sd_card_msg[15] = byteary_name[4];//camId
				send_sd_card_msg[16] = byteary_name[5];//camId
				send_sd_card_msg[17] = byteary_name[6];//camId
				send_sd_card_msg[18] = byteary_name[7];//camId
				send_sd_card_msg[19] = byteary_name[8];//camId
				send_sd_card_msg[20] = (byte) 0x00;
				send_sd_card_msg[21] = (byte) 3;

				// Counts the password plus the terminating zero written after the loop.
				send_sd_card_msg[22] = (byte) (password_len+1);//passwordLength
				for(int i = 0 ; i<password_len ; i++){

					send_sd_card_msg[23+i] = passwd_name[i];
				}
				send_sd_card_msg[23+password_len] = (byte) 0;
				send_sd_card_msg[24+password_len] = (byte) 0x6a;
				send_sd_card_msg[25+password_len] = (byte) 0x01;
				send_sd_card_msg[26+password_len] = (byte) 0x00;
				send_sd_card_msg[27+password_len] = (byte) 0xfe;

				try {
					InetAddress addr=InetAddress.getByName("127.0.0.1");

					DatagramPacket p=new DatagramPacket(send_sd_card_msg, send_sd_card_msg.length,addr,6037);

					sock.send(p);
				} catch (InterruptedIOException ie) {
					Log.i(_TAG, "sock.receive timeout!!!");
				} catch (UnknownHostException uhe) {
					Log.e(_TAG, "UnknownHostException, uhe = "+uhe.toString());
				} catch (IOException ie) {
					Log.e(_TAG, "IOException, ie = "+ie.toString());
				}
			} catch (SocketException se) {
				Log.e(_TAG, "SocketException = "+se.toString());
			} finally {
				if (sock != null)
					sock.close();
			}
			return null;
		}

		protected void onPostExecute(byte[] rxMsg) {

			// cancelled is set by the back key handler; either way nothing else is done here.
			if (cancelled) {
				return;
			}

		}
	}	

	/**
	 * One timestamp in seconds since the epoch, as save_sd_files multiplies it by 1000 for Date.
	 */
	public class sd_card_list{

		public long sdCardList;
	}

	/**
	 * One entry after grouping: sd_card_get is its yyyy/MM/dd day, sd_card_ymd the full time
	 * string, g_position its group and c_size its index within that group.
	 */
	public class sd_card_time{

		public long		sdCardTime;
		public String	sd_card_ymd;
		public String   sd_card_get;
		public int		c_size;
		public int		g_position;
	}

	/**
	 * Walks one reply's entries and always returns 0; status, list length, list chunk and end
	 * marker are handled per tag, and the end marker triggers the grouping.
	 */
	int isSdCardInfo(byte[] pkt, int msg_type){
		int fileListLen = 0;
		// Bytes 2 and 3 are a big-endian length; the walk stops when the offset reaches it or the
		// buffer end.
		int datalen=((Utility.toUnsigned(pkt[2]) <<8)+Utility.toUnsigned(pkt[3]));
		Log.i(_TAG, "dataLen"+datalen);
		// Entries start after the six header bytes, each as one tag byte, one length byte, then
		// the value.
		int i = 6;
		while (i < datalen && i + 1 < pkt.length) {

			switch(pkt[i]){

			case 9:
				if (i + 2 >= pkt.length) {
					return 0;
				}

				// Read as a signed byte; any nonzero status posts message 9, which shows the error
				// dialog.
				int    failed = pkt[i+2];
				if(failed!= 0){

					msg_log = mHandler.obtainMessage();
					msg_log.what = 9;
					msg_log.sendToTarget();
				}
				Log.i(_TAG, "failed ="+failed);
				break;
			case 102:
				if (i + 3 >= pkt.length) {
					return 0;
				}
				// 16-bit big-endian byte count of the list; being local, it lets a 103 entry read
				// timestamps only if a 102 entry came earlier in the same packet, otherwise 0
				// bytes are read.
				fileListLen = (Utility.toUnsigned(pkt[i+2])<<8)+Utility.toUnsigned(pkt[i+3]);
				Log.i(_TAG, "fileListLen"+fileListLen);
				break;
			case 103:
				int offset = i+2;
				while (offset < i + 2 + fileListLen && offset + 3 < pkt.length) {                              
					long time = 0;
					// 4-byte little-endian timestamp
					for(int t= offset+3 ;t>=offset;t--){

						time = (time << 8) + Utility.toUnsigned(pkt[t]);
					}

					if(time!=0){
						sd_card_list sd_list=new sd_card_list();
						sd_list.sdCardList=time;
						SDCARDLIST.add(sd_list);
					}
					offset+=4;
				}
				// The list can exceed what the one-byte length field holds, so the offset moves by
				// fileListLen plus tag and length byte, and continue skips the generic step.
				i+=(fileListLen+2);
				continue;

			case 104:
				// Sorts newest first, so groups and children come out in descending time.
				Collections.sort(SDCARDLIST, new Comparator<sd_card_list>(){ 

					public int compare(sd_card_list o1, sd_card_list o2) {     
						if(o1.sdCardList>o2.sdCardList){			
							return -1;
						}else if(o1.sdCardList<o2.sdCardList){

							return 1;
						}else{

							return 0;
						}
					} 

				});

				if (i + 2 >= pkt.length) {
					return 0;
				}
				// Stored signed; only 1 lets save_sd_files build the list, so other values just
				// keep collecting.
				file_end=pkt[i+2];
				Log.i(_TAG, "file_end ="+file_end);
				save_sd_files();

				break;

			default:
				Log.e(_TAG, String.format("unknown variable 0x%x", pkt[i]));
				break;
			}
			// Skips the tag byte, the length byte and that many value bytes.
			i=i+Utility.toUnsigned(pkt[i+1])+2;
		}
		return 0;
	}

	/**
	 * The int keeps the byte's sign extension; masking 0x80 adds 128 for negative bytes and 0x7f
	 * adds the low bits, so (byte)0xFF gives 128 + 127 = 255.
	 */
	int toUnsigned(byte data) {
		int m;
		m = data & 0x80;
		m += data & 0x7f;
		return m;
	}

	/**
	 * Regroups all of SDCARDLIST in its sorted order; each entry gets a group index that rises
	 * when the day changes and a child index that restarts at 0 for every new day.
	 */
	public void save_sd_files(){

		sd_card_total_size=SDCARDLIST.size();
		// SDCARDLIST holds every chunk so far, so the grouping starts again from its first entry.
		sd_time_array.clear();
		ymd_size=0;
		Log.i(_TAG, "sd_card_total_size = "+sd_card_total_size); 
		for(int i=0;i<sd_card_total_size;i++){

			sd_card_time sdTime=new sd_card_time();

			datePattern = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			datePattern.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Timestamps are seconds, so they are scaled to milliseconds; formatting in GMT makes
			// the groups UTC days.
			sd_date_str=datePattern.format(new Date(SDCARDLIST.get(i).sdCardList*1000));
			// The first ten characters, yyyy/MM/dd, are the group key.
			sdTime.sd_card_get=sd_date_str.substring(0, 10);
			sd_date_ymd=sd_date_str;	
			sdTime.sdCardTime=SDCARDLIST.get(i).sdCardList;

			if(ymd_size==0){
				sdTime.sd_card_ymd=sd_date_ymd;
				ymd_size++;	
				g_size=0;
				s_size=0;
				check_time=sdTime.sd_card_get;
			}else{
				// A new day starts a new group with child index 0; the same day raises the child
				// index.
				if(!sdTime.sd_card_get.equals(check_time)){

					sdTime.g_position=g_size;
					Log.i(_TAG, "g_size"+g_size);
					g_size++;
					sdTime.c_size=s_size+1;
					s_size=0;
					check_time=sdTime.sd_card_get;
					sdTime.sd_card_ymd=sd_date_ymd;
					ymd_size++;

				}else{
					check_time=sdTime.sd_card_get;
					sdTime.sd_card_ymd=sd_date_ymd;
					ymd_size++;	
					s_size++;
				}
			}
			sdTime.c_size=s_size;
			sdTime.g_position=g_size;
			sd_time_array.add(sdTime);
		}
		// Entries with days A, A, B become (group 0, child 0), (0, 1), (1, 0), giving G_text [A,
		// B] and roid [2, 1].
		if(file_end==1){
			sd_size=sd_time_array.size();
			G_text=new String[g_size+1];
			ymd_sd_size=g_size;	
			sd_card_play_back_data= new String[g_size+1][sd_size];
			roid=new int[g_size+1];
			int temp_pos=0;

			for(int u=0;u<sd_size;u++){

				if(u==0){
					G_text[temp_pos]=sd_time_array.get(0).sd_card_get;
					// Provisional count, overwritten when the next group starts or by the
					// last-entry case.
					roid[0]=1;
					temp_pos++;
				}else if(sd_time_array.get(u).c_size==0){

					G_text[temp_pos]=sd_time_array.get(u).sd_card_get;
					// Child index 0 marks the first entry of a new group, so the previous entry's
					// index plus one is the size of the group just closed.
					roid[(temp_pos-1)]=sd_time_array.get(u-1).c_size+1;
					temp_pos++;
				}
				if(u==(sd_size-1)){

					// The last entry closes the final group, whose size is its child index plus
					// one.
					roid[g_size]=sd_time_array.get(u).c_size+1;
				}
				sd_card_play_back_data[sd_time_array.get(u).g_position][sd_time_array.get(u).c_size]=sd_time_array.get(u).sd_card_ymd;
			}

			// Hands off to the UI thread, which dismisses the dialog and builds the adapter.
			msg_log= mHandler.obtainMessage();
			msg_log.what = 104;
			msg_log.sendToTarget();
			Log.i(_TAG, "sd_size =="+sd_size);
		}
	}

	public void onClick(View view) {
	}

	protected void onResume() {
		Log.i(_TAG, "onResume");
		// Clears the flag so a listener thread still running keeps looping after the activity
		// returns.
		end = false;

		super.onResume();
	}

	protected void onDestroy() {
		end = true;
		super.onDestroy();
	}

	public void onBackPressed() {
		end = true;
		Log.i(_TAG, "onBack");
		super.onBackPressed();
	}
	/**
	 * A child's text yyyy/MM/dd HH:mm:ss becomes yyyyMMdd/HHmmss.crf: slashes removed, the space
	 * turned into a slash, colons removed; that name and the camera data go to
	 * SdCardPlayVideoActivity.
	 */
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {

		int gpos=groupPosition;

		int cpos=childPosition;
		String sd_card_time_str=mAdapter.getChild(gpos, cpos).toString();
		String replaced_3=sd_card_time_str.replaceAll("/", "");
		String replaced_2=replaced_3.replaceAll(" ", "/");
		String replaced_1=replaced_2.replaceAll(":", "");
		String replaced_final=replaced_1+".crf";
		Log.i(_TAG, "replaced_final == "+replaced_final);
		Intent _intent = new Intent();
		Bundle _bundle = new Bundle();
		_bundle.putSerializable("CameraData", cd);
		_bundle.putString("get_time_to_play", replaced_final);			
		_intent.putExtras(_bundle);
		_intent.setClass(SdCardPlayBack.this, SdCardPlayVideoActivity.class);
		startActivity(_intent);
		return true;
	}

	public static String getTag() {
		return _TAG;
	}
}
