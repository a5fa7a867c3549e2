/*
 * Asks for the password of the phone's current Wi-Fi network and starts WifiEasyEasySetup3 with
 * the SSID and password joined into one string. get_wifi_ssid reads the SSID once, in onCreate.
 * Next shows an error when none was read and otherwise opens the password dialog; Back finishes
 * the activity. The dialog is never removed, so Android reuses the first one built, and its SSID
 * label keeps the value it had when first shown. Setup3 is started without waiting for a result.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

public class WifiEasyEasySetup2 extends Activity {
	
	private static final int wifi_set_dialog = 0;
	static final String _TAG = "mCamView-WifiEasyEasySetup1";
	String SSID_wifi;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_easy_setup_2);
		MCamView.skip_check_network = true;
		// This is the only call that sets SSID_wifi, so Next tests the value read at creation.
		get_wifi_ssid();
		
		
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(SSID_wifi == null){
					MsgDialog md;
					md = new MsgDialog(WifiEasyEasySetup2.this, R.string.error, R.string.make_sure_enable_wifi, false, R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					   md.Show();
				}
				else{
					// onCreateDialog runs on the first call only; later calls show the cached
					// dialog.
					showDialog(wifi_set_dialog);
				}
			}
		});

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}

	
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
        	.setTitle(R.string.authentication)
    		.setView(textEntryView)
        	.setPositiveButton(R.string.ok,
        	new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int whichButton) {
    			
    			String wifi_pw_value = wifi_pw.getText().toString();				
    			// Example: SSID "Home" and password "abc" give "Home&!^~abc", with no prefix or
    			// address characters, unlike WifiEasyEasySetup1.
    			String ssid_and_pw = SSID_wifi+"&!^~"+wifi_pw_value;
    			Log.i(_TAG,	"ssid =" + SSID_wifi);
    			Intent _intent = new Intent();
    			Bundle _bundle = new Bundle();
    			_bundle.putString("SSID_wifi", ssid_and_pw);
    			_intent.putExtras(_bundle);				
    			_intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    			_intent.setClass(WifiEasyEasySetup2.this, WifiEasyEasySetup3.class);
    			// Plain startActivity: no result comes back here, so this activity adds no camera.
    			startActivity(_intent);
    			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE );
        		mgr.hideSoftInputFromWindow(wifi_pw.getWindowToken(), 0);
    		}
        	})
        	.setNegativeButton(R.string.cancel,
        	new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {

    			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE );
        		mgr.hideSoftInputFromWindow(wifi_pw.getWindowToken(), 0);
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
		    // Unlike WifiEasyEasySetup1, no address octet is read.
		    SSID_wifi = Utility.ssid(wifiInfo);    
	}
		
		@Override
		public void onBackPressed(){
			Log.e(_TAG,"Information-onBackPressed, get BACK key!!!");
			finish();
			
			super.onBackPressed();
		}
}
