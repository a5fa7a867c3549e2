/*
 * Handles a camera push alarm in an activity that shows no screen of its own. onCreate reads the
 * app key and master secret from manifest meta-data, loads every camList row from SQLite, and
 * looks for the row whose f_camId equals the pushed camera id. The pushed trigger bits are masked
 * with that row's stored f_push_trigger bits and turned into an alarm_triggered_* key. If any bit
 * survives, createNotification posts a notification that opens MessageReceivedActivity. If the
 * camera matched but no bit survived, SetPushSettingstatusTask resends the stored mask over UDP to
 * a local service on port 6037; if no row matched, GetPushSettingstatusTask may query that service
 * instead. State passes through many static fields, and onCreate always ends by closing the
 * database and finishing.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.starvedia.utility.ByteArrayList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class check_db extends Activity{
	
	   static final String _TAG = "check_db";
	   static final String DATABASE_FILE_NAME = "mCamView.db"; 
	   /**
	    * Created at the start of onCreate and closed at its end; loadCamListFromDB2Array only
	    * queries while it is non-null.
	    */
	   private MySQLiteOpenHelper dbHelper = null;

	   private final int version = 3;
       private final String[] tables = {"camList"};
       /**
        * Column names of camList, index-aligned with fieldTypes; loadCamListFromDB2Array reads
        * cursor columns by these positions 0 to 12, so adding or reordering a column shifts every
        * getString/getInt index there.
        */
       private final String[][] fieldNames = 
       {{"f_camId","f_camName","f_password", "f_streamingType",   	// 0, 1, 2, 3
        "f_updateIcon", "f_saveAdmin", "f_savaAccount", 				// 4, 5, 6
        "f_savaPassword", "f_registrationId", "f_push_trigger", 		// 7, 8, 9
    	"f_support_sdCard", "f_support_speaker", "f_speaker_volume"}    // 10, 11, 12
       	};                                                                           	
       /**
        * Types for the same positions: f_camId at 0 is the primary key, and only f_streamingType,
        * f_updateIcon and f_saveAdmin have defaults (0, 1 and 0).
        */
       private final String[][] fieldTypes = 
       {{"text PRIMARY KEY","text","text", "integer default 0",			// 0, 1, 2, 3
        "integer default 1", "integer default 0", "text", 				// 4, 5, 6
        "text", "text", "integer",										// 7, 8, 9
        "integer", "integer", "integer" }								// 10, 11, 12
       };
       
       /**
        * Registration id sent under tag 0xd4 by both UDP tasks; each sets it from a camera row or
        * falls back to MCamView.registrationId.
        */
       String push_register = null;
	   /**
	    * Rebuilt by loadCamListFromDB2Array; when the table is empty it keeps its previous static
	    * value, null at first.
	    */
	   public static ArrayList<CameraData> push_camDataArray = null;
	   /**
	    * Camera id from the push extras, compared with each row's f_camId and sent under tag 2 in
	    * both UDP requests.
	    */
	   public static String push_camID ;
	   /**
	    * msg is overwritten in onCreate with the alarm_triggered key; show_msg holds the localized
	    * text createNotification picks for it.
	    */
	   public static String msg,show_msg;
	   /**
	    * Row count from the last query; zero skips all alarm handling in onCreate.
	    */
	   int push_cam_count;
	   /**
	    * f_push_trigger of the matched row, or -1 if no row matched; -1 has every bit set, so
	    * masking with it keeps all of triggerEvents.
	    */
	   int trigger_for_DB = -1;
	   String trigger_string;
	   /**
	    * Event bits from the trigger_string extra, or the stored mask when that extra is absent.
	    */
	   int triggerEvents;
       /**
        * ANDROID_ID of the device, sent under tag 0xd2.
        */
       String deviceId;
       /**
        * Set in onCreate before createNotification runs; it feeds the PendingIntent request code
        * and the notification id, so that order must hold.
        */
       long current_time;
       public static String get_playback_time;
       public static String camName;
       public static String timestamp; 
       /**
        * Filled from manifest meta-data in onCreate and sent under tags 0xd3 and 0xd5.
        */
       public static String app_key="";
       public static String master_secret="";
	   CameraData push_cd = null;
	   /**
	    * Assigned only when a row's f_camId equals push_camID; SetPushSettingstatusTask reads its
	    * account, password and registration id.
	    */
	   CameraData trigger_cd = null;
	   /**
	    * Becomes 1 when a matching row is found and is reset to 0 once that alarm is handled;
	    * being static, it outlives a single activity instance.
	    */
	   public static int show_notification = -1;
	   public static int push_display = -1;
	   
	   /**
	    * Same names and order as fieldNames[0].
	    */
	   public static final String[] camEntryFieldsInDB = 
	       {"f_camId","f_camName","f_password", "f_streamingType",   		// 0, 1, 2, 3
	        "f_updateIcon", "f_saveAdmin", "f_savaAccount", 				// 4, 5, 6
	        "f_savaPassword", "f_registrationId", "f_push_trigger",			// 7, 8, 9
	        "f_support_sdCard", "f_support_speaker", "f_speaker_volume"	// 10, 11, 12
	       };
	   
	   /**
	    * Shorter column sets: v1 has the first ten columns, v2 drops f_registrationId from those,
	    * and v3 keeps only the first five.
	    */
	   public static  String[][] v1_fieldNames = 
	       {{"f_camId","f_camName","f_password", "f_streamingType",   		// 0, 1, 2, 3
	        "f_updateIcon", "f_saveAdmin", "f_savaAccount", 				// 4, 5, 6
	        "f_savaPassword", "f_registrationId", "f_push_trigger"			// 7, 8, 9
	        }                                                                           	
	        };    
	        
	   public static  String[][] v2_fieldNames = 
		       {{"f_camId","f_camName","f_password", "f_streamingType",   		// 0, 1, 2, 3
		        "f_updateIcon", "f_saveAdmin", "f_savaAccount", 				// 4, 5, 6
		        "f_savaPassword", "f_push_trigger"								// 7, 8, 
		        }                                                                           	
		        };    
		        
	   public static  String[][] v3_fieldNames = 
			   {{"f_camId","f_camName","f_password", "f_streamingType",   		// 0, 1, 2, 3
			     "f_updateIcon"												    // 4
		      }                                                                           	
		    };    
		         		
	   private void loadCamListFromDB2Array(){
	    	// i stays 0, so only tables[0], camList, is queried.
	    	int i=0;

	    	// 1. query
	    	if(dbHelper != null){		
				    String[] columns = {"*"};
				    // Selecting "*" with no selection returns every row with its columns in table
				    // order, which the index reads below depend on.
				    Cursor c = dbHelper.select(tables[i],columns,null,null,null,null,null);			
					push_cam_count = c.getCount();
					Log.i(_TAG,"Howard-initCamList db count ="+ c.getCount());
					// On an empty table the cursor is closed and the method returns before
					// creating a new list, leaving trigger_for_DB at -1 and show_notification
					// untouched.
					if(c.getCount() !=0 ){
						push_camDataArray = new ArrayList<CameraData>();
					}
					else{
						c.close();
						return;
					}
					
	                while (c.moveToNext()) {	
	                	// push_cd ends up pointing at the last row, and GetPushSettingstatusTask
	                	// reads its fields; trigger_cd is the pushed camera's own row.
	                	push_cd = new CameraData();  			
			
	                	// Filled by position, following the order of fieldNames.
	                	push_cd.camId = c.getString(0);
	                	push_cd.name = c.getString(1);
	                	push_cd.password = c.getString(2);
	                	push_cd.streamingType = c.getInt(3);
	                	push_cd.updateIcon = c.getInt(4);
	                	push_cd.save_admin = c.getInt(5);
	                	push_cd.save_account = c.getString(6);
	                	push_cd.save_password = c.getString(7);
	                	push_cd.registerId = c.getString(8);
	                	push_cd.push_event = c.getInt(9);	
	                	push_cd.support_sdCard = c.getInt(10);
	                	push_cd.support_speaker = c.getInt(11);
	                	push_cd.speaker_volume = c.getInt(12);
	                	push_camDataArray.add(push_cd);
	                	// getFileStreamPath names a file in the app's private files directory
	                	// after the camera id.
	                	push_cd.path = getFileStreamPath(push_cd.camId).toString();
	                	
	                	// A null push_camID never matches, because equals(null) is false.
	                	if(push_cd.camId.equals(push_camID)){	
	                		show_notification = 1;
	                		// Example: a stored value of 3 means the MO (1) and DI (2) events are
	                		// enabled for this camera.
	                		trigger_for_DB = push_cd.push_event;
	                		trigger_cd = push_cd;
	                		Log.i(_TAG,"Trigger cam exist!");
	                	}   	
	                	Log.i(_TAG,String.format("push camid = %s,push cd push event = %d ,push register= %s",push_cd.camId,push_cd.push_event,push_cd.registerId));
	                }                  
	                c.close();
			 }
	    	 else{
			    Log.e(_TAG, "initCamList, error. either dbHelper or camDataArray is null");
			 }	    
	    }
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			// Built before any query, since loadCamListFromDB2Array needs it.
			dbHelper = new MySQLiteOpenHelper(this, DATABASE_FILE_NAME, null, version, tables, fieldNames, fieldTypes);
			String applicationPackageName = getApplicationContext().getPackageName();
		    try {
		    	// GET_META_DATA is needed, or info.metaData comes back null.
		    	ApplicationInfo info = this.getPackageManager().getApplicationInfo(applicationPackageName, PackageManager.GET_META_DATA);
		    	if(info.metaData!=null){
		    	   master_secret = info.metaData.getString("masterSecret") ;
		    	   // Meta-data values that look like numbers are stored as numbers, and
		    	   // Bundle.getString returns null for them, so get() plus toString keeps a
		    	   // numeric appkey; a missing key yields null.
		    	   app_key = info.metaData.get("appkey")!=null ? info.metaData.get("appkey").toString():null;
		    	   
		    	}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}  
			 
	        Bundle extras = getIntent().getExtras();          
	        // With no extras, only super.onCreate runs before the database is closed and the
	        // activity finishes.
	        if(extras != null){  	        	        	
	        	msg = (String) extras.getSerializable("msg");
	            push_camID = (String) extras.getSerializable("push_camID");
	            // Must run before the trigger math, since it sets push_cam_count, trigger_for_DB,
	            // trigger_cd and show_notification.
	            loadCamListFromDB2Array();
	            deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	            Log.d("C2DM deviceId ==", "deviceId = "+deviceId);   
	            trigger_string =(String) extras.getSerializable("trigger_string");
	            if(trigger_string !=null){
		            // Integer.valueOf throws NumberFormatException for non-numeric text, which
		            // would escape onCreate.
		            triggerEvents = Integer.valueOf(trigger_string);
	            }
	            else{
	            	triggerEvents = trigger_for_DB;
	            }
	            
	            camName =(String) extras.getSerializable("camName"); 
	            get_playback_time = (String) extras.getSerializable("get_playback_time");
	            timestamp = (String) extras.getSerializable("timestamp");
	            current_time = System.currentTimeMillis() ;
	            Log.i(_TAG, "c2dm get_playback_time == "+get_playback_time);
	            Log.i(_TAG, "c2dm triggerevents == "+triggerEvents);
	            // Both branches call super.onCreate exactly once; here it follows reading the
	            // extras.
	            super.onCreate(savedInstanceState);
	            ControlProcess.getInstance().addActivity(this);
	            // An empty camList skips all alarm handling.
	            if(push_cam_count != 0){
					int trigger = 0;	
					// Each test keeps a bit only when it is set both in the pushed events and in
					// the stored mask; example: triggerEvents 5 (MO, SO) with stored mask 3 (MO,
					// DI) gives trigger 1.
					if((triggerEvents & (trigger_for_DB & 1)) > 0){
						trigger+=1;	//MO 0001
					}			  				  		  			 
					if((triggerEvents & 2 & trigger_for_DB) > 0){
						trigger+=2;	//DI 0010
					}
					if((triggerEvents & 4 & trigger_for_DB) > 0){
						trigger+=4;	//SO 0100			
					}	
					if((triggerEvents & 8 & trigger_for_DB) > 0){
						trigger+=8;	//PI 1000				
					}							
					if((triggerEvents & 16 & trigger_for_DB) > 0){
						trigger+=16; //TE 10000			
					}					
					Log.i(_TAG,"trigger ====" + trigger);	 
					// Suffixes are appended in the fixed order mo, di, so, pi, te, which matches
					// the keys createNotification compares; trigger 1 gives alarm_triggered_mo,
					// and trigger 0 leaves plain alarm_triggered.
					msg = "alarm_triggered";
					if((trigger_for_DB & 1 & trigger) > 0){
					  msg = msg + "_mo";		
					}
					if((trigger & 2 & trigger_for_DB) > 0){
					  msg = msg + "_di";		
					}
					if((trigger & 4 & trigger_for_DB) > 0){
					  msg = msg + "_so";		
					}
					if((trigger & 8 & trigger_for_DB) > 0){
					  msg = msg + "_pi";		
					}
					if((trigger & 16 & trigger_for_DB) > 0){
					  msg = msg + "_te";		
					}
					Log.i(_TAG,"msg ====" + msg);	 
					if(show_notification ==1){	
						// trigger only holds bits taken from triggerEvents, so this is true
						// whenever trigger is nonzero; example: triggerEvents 4 with stored mask 1
						// gives trigger 0 and takes the resend path.
						if((triggerEvents & trigger) > 0){						
							createNotification(this,push_camID,msg,triggerEvents,camName,timestamp,get_playback_time);					 		    			    
						}
						else{
							// trigger_cd is the pushed camera's row: show_notification 1 means
							// it matched.
							new SetPushSettingstatusTask().execute(push_camID);
						    Log.e(_TAG, "settings not match! RESEND!!!");
						}
						show_notification = 0;
					}
				    else{	
						// Start a new asynctask to GET trigger_status.
					     if(MCamView.device_push_status ==null){
					        new GetPushSettingstatusTask().execute(push_camID);
						}   	
				    	Log.e(_TAG, "error.Trigger cam is null");
				    }	    	
				}
	        }
	        else{
	            super.onCreate(savedInstanceState);
	        }
			// Runs on every path; finish() does not cancel an AsyncTask started above, so its
			// network work continues in the background.
			dbHelper.close();
			finish();	
		}    
	    
	    /**
	     * Picks the text for msg, posts a notification whose tap opens MessageReceivedActivity
	     * with the alarm details, and shows a toast.
	     */
	    public void createNotification(Context contxt,String camID,String msg, int triggerEvents,String camName,String timestamp,String get_playback_time) {
			// Build notification
	        Notification noti = new Notification(R.drawable.ic_launcher, 
	        		                             contxt.getString(R.string.conmenu_get_alarm_notification), 
	           	                                 System.currentTimeMillis());  
		
	        // hide the notification after its selected
	        noti.flags |= Notification.FLAG_AUTO_CANCEL;
	        // DEFAULT_ALL turns on the default sound, vibration and lights.
	        noti.defaults = Notification.DEFAULT_ALL;
	        ///Write trigger info into notification 	        
	        if(msg.equals("alarm_triggered_mo")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo);
	        }
	        if(msg.equals("alarm_triggered_mo_di")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di);
	        }	
	        if(msg.equals("alarm_triggered_mo_so")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_so);
	        }	
	        if(msg.equals("alarm_triggered_mo_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_pi);
	        }
	        if(msg.equals("alarm_triggered_mo_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_te);
	        }	
	        if(msg.equals("alarm_triggered_mo_di_so")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_so);
	        }
	        if(msg.equals("alarm_triggered_mo_di_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_pi);
	        }
	        if(msg.equals("alarm_triggered_mo_di_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_te);
	        }
	        if(msg.equals("alarm_triggered_mo_so_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_so_pi);
	        }		        
	        if(msg.equals("alarm_triggered_mo_so_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_so_te);
	        }
	        if(msg.equals("alarm_triggered_mo_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_pi_te);
	        }			        
	        if(msg.equals("alarm_triggered_mo_di_so_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_so_pi);
	        }
	        if(msg.equals("alarm_triggered_mo_di_so_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_so_te);
	        }
	        if(msg.equals("alarm_triggered_mo_di_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_pi_te);
	        }
	        if(msg.equals("alarm_triggered_mo_so_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_so_pi_te);
	        }
	        if(msg.equals("alarm_triggered_mo_di_so_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_mo_di_so_pi_te);
	        }
	        if(msg.equals("alarm_triggered_di")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di);
	        }		
	        if(msg.equals("alarm_triggered_di_so")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_so);
	        }		
	        if(msg.equals("alarm_triggered_di_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_pi);
	        }
	        if(msg.equals("alarm_triggered_di_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_te);
	        }		
	        if(msg.equals("alarm_triggered_di_so_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_so_pi);
	        }
	        if(msg.equals("alarm_triggered_di_so_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_so_te);
	        }
	        if(msg.equals("alarm_triggered_di_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_pi_te);
	        }
	        if(msg.equals("alarm_triggered_di_so_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_di_so_pi_te);
	        }
	        if(msg.equals("alarm_triggered_so")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_so);
	        }		
	        if(msg.equals("alarm_triggered_so_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_so_pi);
	        }
	        if(msg.equals("alarm_triggered_so_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_so_te);
	        }
	        if(msg.equals("alarm_triggered_so_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_so_pi_te);
	        }
	        if(msg.equals("alarm_triggered_pi")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_pi);
	        }
	        if(msg.equals("alarm_triggered_pi_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_pi_te);
	        }
	        if(msg.equals("alarm_triggered_te")){
	        	show_msg = contxt.getResources().getString(R.string.alarm_triggered_te);
	        }
	        
	        Intent intent = new Intent(contxt,MessageReceivedActivity.class);
			// The outgoing key is pushCamID, not the push_camID key read from the incoming extras.
			intent.putExtra("pushCamID", camID);
			intent.putExtra("camName",camName);
			intent.putExtra("msg", msg);
			intent.putExtra("timestamp",timestamp);
			intent.putExtra("get_playback_time",get_playback_time);
			Log.i(_TAG,"---------pushCamID" + camID);
			Log.i(_TAG,"get_playback_time" + get_playback_time);
			// A null or "0" playback time gives a request code and id that change with each push;
			// any other value is parsed into the shared request code and id, and a non-numeric
			// value throws NumberFormatException.
			if(get_playback_time !=null){
				if(get_playback_time.equals("0")){
					// PendingIntents are matched by request code and intent, not extras, so a
					// per-push request code keeps earlier alarms' extras from being merged.
					PendingIntent pendingIntent =PendingIntent.getActivity(contxt,(int)current_time,intent, 0);
					noti.setLatestEventInfo(contxt,camID + " / " + timestamp, show_msg, pendingIntent);
					
					NotificationManager notificationManager = (NotificationManager) contxt.getSystemService(Activity.NOTIFICATION_SERVICE);// 通知管理員
					// The id is the low 32 bits of the time plus camID's hash, so a camID
					// holding letters works too.
					notificationManager.notify((int)(current_time  + camID.hashCode()),noti);
	
				}
				else {
					// With the same playback time, a repeat push replaces the earlier
					// notification, and FLAG_UPDATE_CURRENT swaps in the new extras.
					PendingIntent pendingIntent =PendingIntent.getActivity(contxt,Integer.valueOf(get_playback_time),intent, PendingIntent.FLAG_UPDATE_CURRENT);
					noti.setLatestEventInfo(contxt,camID + " / " + timestamp, show_msg, pendingIntent);
					NotificationManager notificationManager = (NotificationManager) contxt.getSystemService(Activity.NOTIFICATION_SERVICE);// 通知管理員
					notificationManager.notify(Integer.valueOf(get_playback_time),noti);
					
				}	
			}
			else{
				PendingIntent pendingIntent =PendingIntent.getActivity(contxt,(int)current_time, intent, 0);
				noti.setLatestEventInfo(contxt,camID + " / " + timestamp, show_msg, pendingIntent);
				
				NotificationManager notificationManager = (NotificationManager) contxt.getSystemService(Activity.NOTIFICATION_SERVICE);// 通知管理員
				notificationManager.notify((int)(current_time  + camID.hashCode()),noti);

			}        
			
	        // Uses the static push_camID rather than the camID parameter.
	        Toast.makeText(contxt, push_camID+ " " + show_msg, Toast.LENGTH_LONG).show();        		
	    }
	    
	    public static void playNotificationSound(Context contxt) {
	        // Plays the default notification sound on the notification stream; if no default is
	        // set or no Ringtone can be made, it does nothing.
	        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); //選取出預設的提示聲。
	        if (notification != null) {
	            Ringtone r = RingtoneManager.getRingtone(contxt, notification);
	            if (r != null) {
	                r.setStreamType(AudioManager.STREAM_NOTIFICATION);
	                r.play();
	            }
	        }
	    } 	    
	    
		 ///將INT 轉換為 byte[] ， 如此可以把固定順序的int 值與 固定順序的byte 值建立關係。
	    public byte[] toByteArray(int value)
	    {
	        // Example: 258 gives {0, 0, 1, 2}; a negative value keeps its two's-complement bytes,
	        // so -1 gives four 0xFF bytes.
	        int temp = value;
	        byte[] byte_data = new byte[4];

	        // most significant byte first
	        for (int i = 3; i > -1; i--) {
	            byte_data[i] = (byte) (temp & 0xff);
	            temp >>= 8;
	        }

	        return byte_data;
	    }  
	    
	    /**
		 * The AsyncTask to request the push settings of a camera
		 */
	    private class GetPushSettingstatusTask extends AsyncTask<String, Void, byte[]> {
	        @Override
	        protected byte[] doInBackground(String... params) {
	            String camId = params[0];
				// push_cd is the last row loaded; it is non-null because this task only starts
				// when push_cam_count is nonzero.
				push_register = push_cd.registerId;
				if(push_register==null){
					
					push_register =	MCamView.registrationId;
				}
				Log.i(_TAG, "push_register=======" + push_register);
				DatagramSocket sock = null;
				try {		    	
					sock = new DatagramSocket();
					// receive() gives up after 10 seconds.
					sock.setSoTimeout(10000);
				} catch (SocketException e) {
					Log.e(_TAG, "SocketException = " + e.toString());
					if (sock != null) {
						sock.close();
					}
					return null;
				}

				byte[] message = null;
				
				// ByteArrayList.list is static and shared with SetPushSettingstatusTask, so it is
				// replaced before each packet is built and the header lands at index 0.
				ByteArrayList.list = new ArrayList<Byte>();
				// a.	ClientTag = 0xAB, 0xCD
				// b.	Size = 2 byte
				// c.	Version = 1
				// d.	CommandType = 0x89
				ByteArrayList.list.add((byte) 0xAB);
				ByteArrayList.list.add((byte) 0xCD);
				// Placeholders for the size bytes, filled in once the packet is complete.
				ByteArrayList.list.add((byte) 0x00);
				ByteArrayList.list.add((byte) 0x00);
				ByteArrayList.list.add((byte) 0x01);
				ByteArrayList.list.add((byte) 0x89);
				// Tagged fields are added through ByteArrayList.add; this request sends 0 under
				// 0xa6, while the set request sends the stored mask there.
				ByteArrayList.add(2,camId);
				ByteArrayList.add(0xd3,app_key); 				
				ByteArrayList.add(0xd4,push_register);
				ByteArrayList.add(0xd5,master_secret);
				ByteArrayList.add(0xd2,deviceId); 
			    ByteArrayList.add(0xa6,0);
				
				// End Tag
				ByteArrayList.list.add((byte) 0xFE);
						    

				int size = ByteArrayList.list.size();
				// The size excludes the two tag bytes and the two size bytes, so a 30-byte
				// packet stores 26, high byte at index 2 and low byte at index 3.
				ByteArrayList.list.set(2, (byte) ((size - 4) >> 8));
				ByteArrayList.list.set(3, (byte) (size - 4));
				message = ByteArrayList.getByteArray();

				// Send (Get Settings)
				Log.i(_TAG, "UNREGISTER =" + camId);
				InetAddress node;
				try {
					// Loopback address: the request goes to a service on this device at port 6037.
					node = InetAddress.getByName("127.0.0.1");

					DatagramPacket pkt = new DatagramPacket(message,
							size, node, 6037);
					try {
						sock.send(pkt);

						// Recv Settings ACK
						byte[] buffer2 = new byte[1514];
						DatagramPacket ack = new DatagramPacket(buffer2,
								buffer2.length);
						// Blocks until a reply arrives or the timeout fires; the whole 1514-byte
						// buffer is returned, however many bytes arrived.
						sock.receive(ack);
						sock.close();
						// Nulling the socket after closing it stops the finally block from closing
						// it again.
						sock = null;
						return buffer2;
					} catch (InterruptedIOException ex) {
						Log.i(_TAG, "sock.receive timeout!!!");
						return null;
					} catch (IOException e) {
						Log.e(_TAG, "IOException, ie = "
								+ e.toString());
						return null;
					}
				} catch (UnknownHostException e) {
					Log.e(_TAG, "UnknownHostException, uhe = "
							+ e.toString());
					return null;
				} finally {
					// Closes the socket on every error return that did not already close it.
					if (sock != null) {
						sock.close();
						sock = null;
					}
				}
	        }
	    }
	    /**
	     * The AsyncTask to send the push settings of a camera
	     */
	    private class SetPushSettingstatusTask extends AsyncTask<String, Void, byte[]> {
	        @Override
	        
	        protected byte[] doInBackground(String... params) {
	            String camId = params[0];
				// The registration id comes from the matched camera's row, falling back to the one
				// MCamView holds.
				push_register = trigger_cd.registerId;
				if(push_register==null){					
					push_register =	MCamView.registrationId;
				}
				Log.i(_TAG, "push_register=======" + push_register);
				DatagramSocket sock = null;
				try {		    	
					sock = new DatagramSocket();
					sock.setSoTimeout(10000);
				} catch (SocketException e) {
					Log.e(_TAG, "SocketException = " + e.toString());
					if (sock != null) {
						sock.close();
					}
					return null;
				}

				byte[] message = null;

				// Set push settings
				ByteArrayList.list = new ArrayList<Byte>();

				ByteArrayList.list.add((byte) 0xAB); //clientTag-ENC	2
				ByteArrayList.list.add((byte) 0xCD); //clientTag+ENC	2
				ByteArrayList.list.add((byte) 0x00); //size	2
				ByteArrayList.list.add((byte) 0x00); //size	2
				ByteArrayList.list.add((byte) 0x01); //version	1
				ByteArrayList.list.add((byte) 0x88); //COMMAND_SET_PUSH_SETTINGS	1
				ByteArrayList.add(2,camId);
				// Tags 14 and 15 carry the matched camera's saved account and password.
				ByteArrayList.add(14,trigger_cd.save_account); 
				ByteArrayList.add(15,trigger_cd.save_password); 	
	
				ByteArrayList.add(0xd3,app_key); 
				ByteArrayList.add(0xd4,push_register);
				ByteArrayList.add(0xd5,master_secret);
				ByteArrayList.add(0xd2,deviceId); 
				// Sends the stored mask rather than the pushed events, so the service gets the
				// settings kept in the app's database.
				ByteArrayList.add(0xa6,trigger_for_DB); 

				
				// End Tag
				ByteArrayList.list.add((byte) 0xFE);

				int size = ByteArrayList.list.size();
				// The same size rule as the get request: the list length minus the two tag and two
				// size bytes, high byte first.
				ByteArrayList.list.set(2, (byte) ((size - 4) >> 8));
				ByteArrayList.list
						.set(3, (byte) (size - 4));
				message = ByteArrayList.getByteArray();

				//	Send (Set Settings)
				InetAddress node;
				try {
					node = InetAddress.getByName("127.0.0.1");

					DatagramPacket pkt = new DatagramPacket(message,
							size, node, 6037);
					try {
						sock.send(pkt);

						// Recv Settings ACK
						byte[] buffer2 = new byte[1514];
						DatagramPacket ack = new DatagramPacket(buffer2,
								buffer2.length);
						sock.receive(ack);
						sock.close();
						sock = null;
						return buffer2;
					}
					catch (InterruptedIOException ex) {
						Log.i(_TAG, "sock.receive timeout!!!");
						return null;
					}catch (IOException e) {
						Log.e(_TAG, "IOException, ie = "
								+ e.toString());
						return null;
					}
				} catch (UnknownHostException e) {
					Log.e(_TAG, "UnknownHostException, uhe = "
							+ e.toString());
					return null;
				} finally {
					if (sock != null) {
						sock.close();
						sock = null;
					}
				}
	        }

	    }
	
}
