/*
 * Takes the phone's current Wi-Fi network and a password the user types, packs them into one
 * string, and starts WifiEasyEasySetup3 with it for a result. get_wifi_ssid reads the SSID and the
 * last address octet on create and again on each Next press. Next opens the password dialog only
 * when an SSID was read, and the dialog's OK builds the payload. The dialog_show flag records
 * whether the dialog is up so onPause can drop it, and each button removes the dialog so it is
 * rebuilt with fresh values. A returned CameraData is added to the camera list, and the parent tab
 * host switches to its second tab.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.Utility;

import java.util.List;
import java.util.Random;

public class WifiEasyEasySetup1 extends Activity {

	private static final int wifi_set_dialog = 0;
	static final String _TAG = "WifiEasyEasySetup1";
	CameraData cd;
	Intent  intent ;
    Bundle bundle;
    String SSID_wifi;
    String wifi_addr;
    boolean dialog_show = false;
    char[] random_char;
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static  Activity wifi_page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_easy_setup_all);
		ControlProcess.getInstance().addActivity(this);    
		wifi_page = this;
		MCamView.skip_check_network = true;
		// A password dialog restored after a rotation needs the SSID and address too.
		get_wifi_ssid();
		
		
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				get_wifi_ssid();
				// Not connected to a Wi-Fi network, so the password dialog is not offered.
				if(SSID_wifi == null){
					MsgDialog md;
					  
						
								md = new MsgDialog(WifiEasyEasySetup1.this, R.string.error, R.string.device_need_to_connect_wifi, false, R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										});
					   md.Show();
				}
				else{
					// Set before showing so onPause knows a dialog may need removing.
					dialog_show = true;
					showDialog(wifi_set_dialog);
				}
			}
		});
		

	}

	/**
	 * showDialog calls this only when no dialog for the id is cached. Both buttons call
	 * removeDialog, so each Next press builds a new view with the SSID read just before.
	 */
	protected Dialog onCreateDialog(int id) {		
		final LayoutInflater factory = LayoutInflater.from(this);
    	Dialog dialog = null;
    	switch(id) {
    	case wifi_set_dialog:			
    		final View textEntryView = factory.inflate(R.layout.wifi_info_dialog, null);           
    		final TextView SSID = (TextView) textEntryView.findViewById(R.id.SSID);
    		final EditText wifi_pw = (EditText) textEntryView.findViewById(R.id.password_edit);
    		final CheckBox show_pw = (CheckBox) textEntryView.findViewById(R.id.show_pw_checkBox);
    	     
    		SSID.setText(SSID_wifi);
    		show_pw.setOnClickListener(new View.OnClickListener() {				
				
    			public void onClick(View v) {
    				// Clearing the transformation shows the password as plain text; restoring
    				// PasswordTransformationMethod masks it again.
    				if(show_pw.isChecked()){
    					if(wifi_pw.getText().toString()!= null){
    						wifi_pw.setTransformationMethod(null);
    					}
    				}
    				else {
    					if(wifi_pw.getText().toString()!= null){
    						wifi_pw.setTransformationMethod(new PasswordTransformationMethod());						
    					}
    				}
    			}
    		});	        		
    		dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.key_in_wifi_password)
    		.setView(textEntryView)
        	.setPositiveButton(R.string.ok,
        	new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int whichButton) {
    			// printable ASCII character (0x21..0x7E) used as the payload prefix
    			Random random = new Random();
    			// nextInt(93) gives 0..92, so the value is 33..125; that is under 0x7F and at
    			// least 0x21, so the next two steps leave it unchanged.
    			int random_number = random.nextInt(93)+33 ;
    			
    			random_number %= 0x7F ;
    			if ( random_number<0x21 )
    				random_number += 0x21;    		
    			random_char = Character.toChars(random_number);
    			// get_wifi_ssid always leaves two characters here, e.g. "05" for octet 5, so
    			// indexes 0 and 1 exist.
    			char[] wifi_addr_char = wifi_addr.toCharArray();
    			
    			Log.i(_TAG,String.format("random_char[0] = %c",random_char[0]));
    			String wifi_pw_value = wifi_pw.getText().toString();
    			// payload: random char, two hex digits of the address, SSID, separator, password
    			String ssid_and_pw = String.format("%c%c%c%s&!^~%s", random_char[0], wifi_addr_char[0], wifi_addr_char[1], SSID_wifi, wifi_pw_value);
    			
    			// Logs the payload up to the SSID, leaving out the password.
    			Log.i(_TAG,	String.format("ssid = %c%c%c%s", random_char[0], wifi_addr_char[0], wifi_addr_char[1], SSID_wifi));
    			Intent _intent = new Intent();
    			Bundle _bundle = new Bundle();
    			_bundle.putString("SSID_wifi", ssid_and_pw);
    			_intent.putExtras(_bundle);				
    			_intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    			_intent.setClass(WifiEasyEasySetup1.this, WifiEasyEasySetup3.class);
    			// Request code 0 is the value onActivityResult checks for.
    			startActivityForResult(_intent,0);
    			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE );
        		mgr.hideSoftInputFromWindow(wifi_pw.getWindowToken(), 0);
        		removeDialog(wifi_set_dialog);	
    		}
        	})
        	.setNegativeButton(R.string.cancel,
        	new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {

    			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE );
        		mgr.hideSoftInputFromWindow(wifi_pw.getWindowToken(), 0);
        		// Discarded as after OK, so the next showDialog shows the SSID it then reads.
        		removeDialog(wifi_set_dialog);
        		dialog_show = false;
        	}
        	})
        	.create();    		    	   		
    		break;
    	default:
    	}
    	 return dialog;
    }

	public void get_wifi_ssid(){			
			WifiManager wifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();	
			int wifi_ip = wifiInfo.getIpAddress();
			// last octet of the IP address as two upper-case hex digits
			int ip_addr = (wifi_ip >> 24) & 0xFF;
			if (ip_addr >= 16)
				wifi_addr = Integer.toHexString(ip_addr).toUpperCase();
			else 
				wifi_addr = "0" +Integer.toHexString(ip_addr).toUpperCase();
			SSID_wifi = Utility.ssid(wifiInfo);			
			
			Log.i(_TAG,String.format("ssid = %s,wifi addr = %s",SSID_wifi,wifi_addr));		    
	}
		
	/**
	 * Expects the returned Intent to carry a CameraData extra under "CameraData"; with no data,
	 * the camera list and the current tab stay unchanged.
	 */
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		if(requestCode == 0){
			if(requestCode == 0){				
				if(data != null){
					CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");
					CameraList.sendCheckOneCamIDsOnlineStatusRequst(cd.camId);
					
					CameraList.wifi_easy_setup_add_camera(this, cd);
					// This activity must be hosted in a TabActivity; index 1 selects its second
					// tab.
					TabActivity parent = (TabActivity) getParent();
				  // Change the active tab
				  parent.getTabHost().setCurrentTab(1);
				}
			}
		}
	}
	@Override
	protected void onPause() {
		Log.e(_TAG,"onPause");
		// getRunningTasks(1) returns only the top task, and that task's top activity decides
		// whether the dialog is dropped.
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE); 
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.d("topActivity", "CURRENT Activity ::"
		+ taskInfo.get(0).topActivity.getClassName());

		ComponentName componentInfo = taskInfo.get(0).topActivity;
		componentInfo.getPackageName();
		// While MCamView is on top, the dialog is kept. Otherwise a shown dialog is removed and
		// the flag cleared, so it is not restored later.
		if(!(taskInfo.get(0).topActivity.getClassName().equals("com.lorvitia.ISee.MCamView"))){
			if(dialog_show){
				removeDialog(wifi_set_dialog);
				dialog_show = false;
			}
		}
				
		super.onPause();
	}
	@Override
	public void onBackPressed(){
	
		// The parent is cast to MCamView, so this activity must be embedded in one; the parent's
		// resources are freed before the default back handling.
		Log.e(_TAG,"onBackPressed, get BACK key!!!");
		((MCamView) getParent()).FreeResource();
		super.onBackPressed();
	}
}
