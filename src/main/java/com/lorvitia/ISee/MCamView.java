/*
 * Hosts the app's five-tab main screen and talks over UDP on the loopback address to a native hub
 * that it may start in this process. onCreate starts the hub thread if none is running, registers
 * a screen on/off receiver, reads push meta-data and builds the tabs. It then starts a listener on
 * port 6039 that first asks port 6037 for the online status of every camera in camDataArray, then
 * copies each 0x14 status reply into the matching CameraData. onResume sends a one-shot update-NIC
 * packet to 6037 unless skip_check_network is set, and FreeResource stops the listener and the
 * native thread before finishing.
 */
package com.lorvitia.ISee;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.igexin.slavesdk.MessageManager;
import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.CheckNetwork;
import com.starvedia.utility.ScreenReceiver;
import com.starvedia.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MCamView extends TabActivity {
	static final String _TAG = "mCamView";
	
	public final static String AUTH = "authentication";
	TabHost tabHost;
	Resources res;
	/**
	 * Replaced by a new empty list on every onCreate, and read and written by the 6039 listener
	 * thread and by actionOnCameraDataByCamID without any locking.
	 */
	public static ArrayList<CameraData> camDataArray = null;
	public static Locale currentLocale;
	public static SimpleDateFormat sdf;
	public static String app_name;
	/**
	 * When true, the next onResume skips the network check and clears the flag, so exactly one
	 * resume is skipped; a screen-on resume clears it first.
	 */
	public static boolean skip_check_network = false;
	public static boolean last_network_check_success = false;
	BroadcastReceiver mReceiver = null;
	public static File filePath = null;

	public static String registrationId;
	public static String registerId;
	public static String deviceId;
	public static String client_id = null;
	public static String device_push_status = null;
	
	boolean gssc_started = false;
	
	/**
	 * Set by FreeResource and cleared again in onCreate; the 6039 listener checks it each time a
	 * receive returns or times out, so it stops within about 300 ms.
	 */
	static boolean end_6039_thread=false;
	static boolean end_6038_thread=false;
	// push SDK meta-data
	public static String app_id = "";
	public static String app_key = "";
	public static String master_secret = "";
    CheckNetwork cn=null;
	
	CameraData cd;
	public static boolean upgrade_fm_status = true, upgrade_config_status = true;
	
    /**
     * Action 0 returns the first entry whose camId matches, or null. Action 1 removes that entry
     * and returns null, or throws if none matches. Action 2 clears the whole list. Any other
     * action logs an error and returns the match, or null when there is none. TextUtils.equals
     * lets a null cam_id match an entry whose camId is null.
     */
    protected static CameraData actionOnCameraDataByCamID(String cam_id, int action) throws Exception {
    	// return Camera data if action=0 and find the data against cam_id, otherwise null
    	if (2 == action) {
    		// clear all data
			camDataArray.clear();
			return null;
    	}
    	// find data
    	for(CameraData cd : camDataArray) {
    		
    		if (TextUtils.equals(cd.camId, cam_id)) {	// found 
    			switch(action) {
    			case 0:
    	    		return cd; 
    			case 1:
    	    		// Returning right after the remove keeps the for-each from advancing over the
    	    		// changed list, which would throw ConcurrentModificationException.
    	    		camDataArray.remove(cd);	// action == 1, delete
    	    		return null; 
    			default:
    				Log.e(_TAG, "Unknown operation " + action + ". in actionOnCameraDataByCamID");
    				return cd;
    			}
    		}
    	}
    	if (1 == action) throw new Exception("camera data not found. nothing to delete");
    	return null;
    }
    
    @Override
    protected void onStop() {
    	Log.e(_TAG, "onStop");
    	super.onStop();
    }
    
    /**
     * Ends the listener loop, drops the screen receiver, ends the native thread, exits through
     * ControlProcess and finishes. Nulling mReceiver keeps onDestroy from unregistering it a
     * second time, which would throw IllegalArgumentException.
     */
    public void FreeResource(){
    	end_6039_thread=true;

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

    	Log.e(_TAG, "FreeResource");
        NativeGSSc.endThread();    

    	ControlProcess.getInstance().exit();	
    	this.finish();  
    }

    
    @Override
    protected void onDestroy() {
    	Log.e(_TAG, "onDestroy");
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.e(_TAG, "onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onPause(){
    	Log.e(_TAG, "onPause");

    	if (ScreenReceiver.wasScreenOn) {
    		Log.e(_TAG, "Screen turns Off!");
  	    }

    	super.onPause();
    }    
    
    @Override
    protected void onResume(){
    	Log.e(_TAG, "onResume, skip_check_network = "+skip_check_network);

    	// A screen-off followed by screen-on always forces the network check, whatever
    	// skip_check_network held.
    	if (!ScreenReceiver.wasScreenOn) {
			// screen was turned back on
			Log.e(_TAG, "Screen turns ON!");
			skip_check_network = false;
  	    }	        
    	
     	if (skip_check_network == false){
           // The check and the NIC update run only while check_db.push_camID is null; CheckNetwork
           // is created on the first such resume and reused afterwards.
           if(check_db.push_camID==null)
        	{
		    	if(cn==null)
		    	{
		    		cn=new CheckNetwork(MCamView.this);
		    	}
	            cn.IsAvailable();
	            UpdateNic();
	    			       
	        }
     	}else{          
           // Consumes the skip so the following resume checks again.
           skip_check_network = false;     	
        }
    	
		super.onResume();
    }
    
    void UpdateNic() {
    	// The sizes add up to 10 bytes: AB CD, 00 06, 01, 25, 01 01 00, FE.
    	final int PKT_LEN = 2 + 1 + 1 + 1 + 3 + 1 + 1; // 0xABCD:2bytes, length:2bytes, msg_dir:1byte, msg_type:1byte, payload:3bytes, END_FLAG:1byte
    	byte pkt[] = new byte[PKT_LEN];
    	int index = 0;
    	DatagramSocket socket = null;
		
    	// Construct 0xABCD to Native Camera Side Media Packager
    	pkt[index++] = (byte) 0xAB;
    	pkt[index++] = (byte) 0xCD;

    	pkt[index++] = 0x00;	// Length of Packet
    	// The length byte is PKT_LEN-4 = 6, counting everything after the marker and the two
    	// length bytes; the high length byte stays 0 because the packet is tiny.
    	pkt[index++] = (byte) (PKT_LEN-4);
    	pkt[index++] = 0x01;	// msg_dir
    	pkt[index++] = 0x25;	// msg_type: update NIC
    	pkt[index++] = 0x01;
    	pkt[index++] = 0x01;
    	pkt[index++] = 0x00;
    	
    	pkt[index++] = (byte) 0xFE;	// 0xFE: END_FLAG
    	
		try {
			socket = new DatagramSocket();
	    	// Sent to port 6037 from an ephemeral local port; no reply is awaited here.
	    	DatagramPacket p = new DatagramPacket(pkt, PKT_LEN, InetAddress.getByName("127.0.0.1"), 6037);
	    	
			socket.send(p);
			Log.i(_TAG, "Update NIC request sent!");
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		} catch (UnknownHostException uhe) {
			Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
		} catch (IOException ie) {
			Log.e(_TAG, "IOException, ie = " + ie.toString());
		} finally {
			if(socket!=null) {
				socket.close();
				socket = null;
			}
		 } 
    	
    	return;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate and setContentView so the layout is inflated with
    	// it.
    	this.setTheme(android.R.style.Theme_Light_NoTitleBar);
    	Log.e(_TAG, "onCreate");
    	ControlProcess.getInstance().addActivity(this);
    	
        //get current locale 
        currentLocale = this.getResources().getConfiguration().locale;
        sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", currentLocale);
        app_name = this.getString(R.string.app_name);
      	filePath = this.getFilesDir();
      	
      	//start gssc hub thread
      	if(!SplashScreen.NativeGSSc_is_running) {
      		// Set before the thread starts, so an onCreate that runs again starts no second hub.
      		SplashScreen.NativeGSSc_is_running = true;
      		new Thread()
    	    {
	    		public void run()
	    		{
	    			Log.i(_TAG, "starting NativeGSSc.entryPoint() by MCamView");
	    			// The flag is set again by the thread itself and cleared once entryPoint returns.
	    			SplashScreen.NativeGSSc_is_running = true;
					NativeGSSc.entryPoint();
					SplashScreen.NativeGSSc_is_running = false;
					Log.e(_TAG, "NativeGSSc.entryPoint() finished! xxxxxxx by MCamView");
	    		}
	    	}.start();
      	}
      	
    	// Unregistered either by FreeResource or by onDestroy.
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
    	
        super.onCreate(savedInstanceState);
              
        setContentView(R.layout.tabhost);

        tabHost = getTabHost();

        //Resources
        res = getResources();

     	deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
     	Log.d("C2DM deviceId ==", "deviceId = " + deviceId);     	

      	camDataArray = new ArrayList<CameraData>();
		String packageName = this.getApplicationContext().getPackageName();
		PackageManager packageManager = getPackageManager();       
		ApplicationInfo applicationInfo = null; 
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Without meta-data, app_id, app_key and master_secret keep their empty-string
			// defaults; a NameNotFoundException leaves them the same way.
			if (null != applicationInfo.metaData) {
				app_id = applicationInfo.metaData.getString("appid");
				master_secret = applicationInfo.metaData.getString("masterSecret");
				// Read with get().toString() because Bundle.getString returns null when the
				// manifest stored the value as a number rather than a string.
				app_key = applicationInfo.metaData.get("appkey") == null ? null : applicationInfo.metaData.get("appkey").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.d("GexinSdkDemo", "initializing sdk...");
		MessageManager.getInstance().initialize(this.getApplicationContext());
				        
        
        tabHost.addTab(tabHost.newTabSpec("LocalPlayTab")
                .setIndicator(res.getString(R.string.playback_label), res.getDrawable(R.drawable.ic_tab_playback_list))
            	.setContent(new Intent(this, LocalPlayBack.class).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)));

    	tabHost.addTab(tabHost.newTabSpec("CameraListTab")
                .setIndicator(res.getString(R.string.cameraList_label), res.getDrawable(R.drawable.ic_tab_camera_list))
                .setContent(new Intent(this, CameraList.class).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)));
        
        tabHost.addTab(tabHost.newTabSpec("LocalTab")
                .setIndicator(res.getString(R.string.localsearch_label), res.getDrawable(R.drawable.ic_tab_localsearch))
            	.setContent(new Intent(this, LocalSearch.class).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)));
        
        tabHost.addTab(tabHost.newTabSpec("WifieasysetupTab")
                .setIndicator(res.getString(R.string.wifi_easy_set_up), res.getDrawable(R.drawable.ic_tab_qr_code))
            	.setContent(new Intent(this, WifiEasyEasySetup1.class).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)));
        
        tabHost.addTab(tabHost.newTabSpec("InformationTab")
                .setIndicator(res.getString(R.string.information_label), res.getDrawable(R.drawable.ic_tab_information))
                .setContent(new Intent(this, Information.class).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)));

        // Index 1 selects CameraListTab, the second tab added.
        tabHost.setCurrentTab(1);
		
        // The count 5 must match the number of addTab calls, since getChildAt returns null past
        // the last tab.
        for(int i=0;i<5;i++)
        {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.bg_menu);
			if(7<Build.VERSION.SDK_INT) {
				tabHost.getTabWidget().setStripEnabled(false);
			} 
        }
     	
        
        // FreeResource ended the previous listener; a start in the same process listens again.
        end_6039_thread = false;
    	// The listener runs until end_6039_thread is set or this activity is destroyed; any
    	// exception other than a receive timeout ends it.
    	new Thread()
	    {
    		public void run()
    		{
    			CamIDOnlineStatusData osd= new CamIDOnlineStatusData();
    			DatagramSocket socket = null;
    			try {
     				// An interrupt only shortens the wait, and listening still starts.
     				Thread.sleep(1000); // wait 1 second before listening
 				} catch (InterruptedException e) {}
    			
    			try {
        			Log.i(_TAG, "Thread listen on 6039 start!");
    	            // Binds only on loopback; if the bind fails, for example because port 6039 is
    	            // still held, the outer catch logs it and the thread ends.
    	            socket = new DatagramSocket(6039, InetAddress.getByName("127.0.0.1"));
    			    // One 1514-byte buffer and one packet object are reused for every receive.
    			    byte[] lmessage = new byte[1514];
    			    DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
    			    socket.setReceiveBufferSize(128*1024);
    		        // The 300 ms timeout lets the loop recheck end_6039_thread and whether this screen
    		        // was destroyed. Timeouts arrive as InterruptedIOException and are swallowed below.
    		        socket.setSoTimeout(300);
    		        // Sent only after the bind, so replies aimed at 6039 reach a bound socket.
    		        sendCheckAllCamIDsOnlineStatusRequst();	//get ALL camID online state right after listen 6039
    		        while(end_6039_thread!=true && !isDestroyed()) 
    		        {
    		        	try {
	    		        	socket.receive(packet);
	    		        	if (6 <= lmessage.length) {
	    		        		// Byte 5 holds msg_type, the same offset the outgoing packets use;
	    		        		// toUnsigned keeps values above 0x7F from turning negative.
	    		        		int msg_type = Utility.toUnsigned(lmessage[5]);
	    		        		
	    		        		Log.d(_TAG, String.format("6039 rx msg_type = 0x%x", msg_type));
	    		        		
			    				switch(msg_type) { // msg_type
			    				case 0x14: { // Camera ID Online Status
   					
			    					// A negative Parse result skips the update; osd is one object
			    					// reused for every packet.
			    					int ret = osd.Parse(lmessage);
			    					if(ret>=0) {
			    						ret = updateCameraData(osd);
			    						
			    						if (ret < 0) Log.e(_TAG, "updateCameraData failed, rv = " + ret);
			    						else Log.d(_TAG, "updateCamera success, CamID=" + osd.camID + ", online=" + osd.cam_color + ", fbits[6]=" + osd.function_bits[6]);	
			    						
			    					}
			    					break;
			    				} // END of case 0x14: { // Camera ID Online Status
			    				default:
			    					Log.d(_TAG, String.format("not handling msg_type = 0x%x", msg_type));
			    			}// END - switch(msg_type)
	    		        	}// END - if (6 <= lmessage.length)
	    		        } catch (InterruptedIOException iioe) {
    			    	// receive timed out, keep waiting
    				} // END - catch
    			}// END - while(end_6039_thread!=true)
    			} catch (Exception e) {
    				Log.e(_TAG, "S: Error", e);
    			}finally {
		            if(socket!=null) socket.close();
		            Log.i(_TAG, "Thread listen on 6039 ended!");
    			} 
    			
	    	}// END - public void run()
    		
	    }.start();
    }
    public void register(View view){    	
    	Log.w("C2DM","start registration process");
    }
    
    public void showRegistrationId(View view){    	
      	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);    	  		
  		String regId = prefs.getString(AUTH, "n/a");
  		
  		Toast.makeText(this, regId, Toast.LENGTH_LONG).show();
  		Log.d("C2DM RegId", regId);
    }
    
    /**
     * Sends one 0x13 request listing every camera ID to port 6037 and returns 0 without sending
     * when the list is empty. It always returns 0, even when the send fails.
     */
    private int sendCheckAllCamIDsOnlineStatusRequst() {
    	int camID_counts=camDataArray.size();
        Log.i(_TAG, "camID_counts"+camID_counts);
        if (camID_counts <= 0) return 0;
        
		DatagramSocket get_all_camID_status_socket = null;	
		// Ten fixed bytes plus 12 per camera. With two cameras, pkt_len = 34, so the length bytes
		// are 0x00 and 30.
		int pkt_len = 10 + 12*camID_counts;
		try {
			get_all_camID_status_socket = new DatagramSocket();
			byte buffer[] = new byte[pkt_len];
			buffer[0] = (byte) 0xAB;
    	    buffer[1] = (byte) 0xCD;
    	    buffer[2] = (byte) ((pkt_len-4) >> 8);
    	    // The length counts everything after the 0xABCD marker and the two length bytes, high
    	    // byte first.
    	    buffer[3] = (byte) (pkt_len-4);
    	    buffer[4] = 0x01;
    	    buffer[5] = (byte) 0x13;
    	    buffer[6] = 0x01;// camID type major
    	    buffer[7] = 0x01;//cam id type minor
    	    buffer[8] = 0x01;//item count type
    	    int index=9;
    	    for(int i=0;i<camID_counts;i++)
    	    {
    	    	// Each entry is 0x02, 0x0A, the first 9 bytes of camId, then 0x00. camId must
    	    	// encode to at least 9 bytes or arraycopy throws.
    	    	buffer[index]=(byte)0x02;
    	    	buffer[index+1]=(byte)0x0A;
    	    	byte[] bytes =camDataArray.get(i).camId.getBytes();
    	    	System.arraycopy(bytes, 0, buffer, index+2, 9);
        	    buffer[index+11] = 0x00;
        	    index += 12;
    	    }
	    	// END_FLAG lands on the last byte: with two cameras index ends at 9 + 24 = 33 =
	    	// pkt_len-1.
	    	buffer[index] = (byte) 0xFE;	    	    
	    	try {
	    		DatagramPacket p = new DatagramPacket(buffer, pkt_len, InetAddress.getByName("127.0.0.1"), 6037);
	    		
				get_all_camID_status_socket.send(p);
				// Closed and nulled right after sending, so the finally blocks only close the
				// socket when an exception came first.
				get_all_camID_status_socket.close();
				get_all_camID_status_socket = null;	
				Log.i(_TAG, String.format("Get all CamID (%d) online status request sent!", camID_counts));
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			} finally {
				if(get_all_camID_status_socket!=null) {
					get_all_camID_status_socket.close();
					get_all_camID_status_socket = null;
				}					    		  
			}
			
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		} finally { 
			if(get_all_camID_status_socket!=null) {
				get_all_camID_status_socket.close();
				get_all_camID_status_socket = null;
			}
		 } 
    	    	
		
    	return 0;
    }

    
    
    /**
     * Copies the parsed status fields into the first CameraData whose camId equals osd.camID and
     * returns 0. It returns -1 for a null osd, an empty list or no matching camera.
     */
    private int updateCameraData(CamIDOnlineStatusData osd) {
    	
    	if(osd==null||camDataArray.size()<=0) return -1;
    	
    	// keep the data
    	String camid = osd.camID;
    	int modelID = osd.Online_modelID;
    	byte[] function_bits = osd.function_bits;
      	int function_version = osd.function_version;
    	int function_usage = osd.function_usage;
    	byte camColor = osd.cam_color;
    	int firmware_version = osd.firmware_version;
    	int config_version = osd.config_version;
    	String clientModelID = osd.clientModelID;
 
    	// copy the status into the matching camera entry
       for(CameraData cd : camDataArray) {
           if(cd.camId.equals(camid)) {
        	   cd.model_id = modelID;
        	   // The array reference is stored as is, so the entry holds whatever array
        	   // osd.function_bits points to.
        	   cd.function_bits = function_bits;
        	   cd.function_version= function_version;
        	   cd.function_usage = function_usage;
        	   cd.camColor = camColor;        	   
        	   cd.firmware_version = firmware_version;
        	   cd.config_version = config_version;
        	   cd.clientModelID = clientModelID;
        	   return 0;
           }
       }
    	return -1;
    }
}
