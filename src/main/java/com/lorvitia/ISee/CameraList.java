/*
 * Shows the user's saved cameras as a list inside a tab host. It stores them both in the SQLite
 * table "camList" and in the shared MCamView.camDataArray, and sends each camera on to live video,
 * settings and deletion screens. onCreate opens the database helper, loads every row into the
 * shared list, binds EfficientAdapter to the ListView and starts a thread that reads
 * firmware-upgrade info into the static ftp fields and auto_upgrade_list. Child screens are
 * started with startActivityForResult, and the CameraData they return comes back through
 * onActivityResult into addCamera2DB or updateCamera2DB, which write the row first and then copy
 * the change into the in-memory list before the adapter refreshes. selectedCD, set when a row's
 * context menu opens, is the camera that edit, settings, push, SD-card and delete actions work on,
 * and small UDP datagrams to local port 6037 carry online-status and push-settings requests.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.ByteArrayList;
import com.starvedia.utility.CheckNetwork;
import com.starvedia.utility.Snapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraList extends Activity implements AdapterView.OnItemClickListener {
	static final 	String 		_TAG 					= "mCamView-CameraList";
	private static final int  	DIALOG_YES_NO_MESSAGE 	= 1;
	private static final int   DIALOG_CHOOSE_WIFI_OR_WIRED	= 2;
	/**
	 * Starts at -1 as a "not measured" marker; the first row click replaces it with the top of the
	 * window's visible frame, and later clicks skip the measurement.
	 */
	public static int statusBarHeight = -1;
	
	public static ArrayList<CameraData> camDataArray = null;	
	
	/**
	 * Set to 1 when a row click starts live video and back to 0 when live video returns with
	 * result code 1.
	 */
	public static int playvideo=0; 	
	/**
	 * Static so that the static wifi_easy_setup_add_camera can refresh the list; it is null until
	 * onCreate has run.
	 */
	static EfficientAdapter eadapter = null;
	ListView cameraListView = null;
	
	/**
	 * Set to true on back, pause, row click and context-item selection; this class never sets it
	 * back to false.
	 */
	static  boolean      end_6038_thread = false;
	/**
	 * 1 while this screen is created and 0 after back or after leaving to add a device account.
	 */
	public static int view_forward;
	/**
	 * The row whose context menu was opened last; the edit, settings, push, SD-card and delete
	 * results all read or update this object.
	 */
	CameraData selectedCD = null;
	
	/**
	 * Set to 1 when live video returns with result code 1.
	 */
	int return_volume=-1;
	int support_sd_card=-1;
	
	static final int HNDMSG_PLAY_LIVE_VIDEO = 1;
	
	static final int HNDMSG_GET_VIDEO_SETTINGS = 2;
	
	static int static_int_var = 0;
	
	Handler handler = null;
	Handler mHandler = null;

	/**
	 * Filled in onCreate with this activity's private preferences, together with an editor for
	 * them.
	 */
	static SharedPreferences sp = null;
	static SharedPreferences.Editor sp_editor = null;
	
	CheckNetwork cn = new CheckNetwork(this);
	/**
	 * These four fields are filled by get_FW from the first four tokens of the upgrade file;
	 * ftp_tag staying null is what makes onCreate try the download again.
	 */
	public static String   ftp_server;
	public static String   ftp_username;
	public static String   ftp_password;
	public static String   ftp_tag;
	
	String[] Admin_data=new String[2];
	
	/**
	 * Only when this is true does onCreate open the Wi-Fi or wired choice dialog.
	 */
	boolean add_show_camera = false;
	
	/**
	 * Entry point for other screens: the camera is added to the in-memory list and the adapter
	 * refreshed only when the database insert succeeds. It depends on dbHelper and eadapter, both
	 * set in onCreate.
	 */
	public static void wifi_easy_setup_add_camera(Context context, CameraData cd)
	{
		if (addCamera2DB(context, cd))
		{	
			MCamView.camDataArray.add(cd);
			eadapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onBackPressed() {
    	// Leaving the list frees the parent's resources and closes the database, the same teardown
    	// that request 7 does before it opens account settings.
    	end_6038_thread = true;
    	((MCamView)getParent()).FreeResource();
    	dbHelper.close();
    	view_forward = 0;
    	super.onBackPressed();
    } 
	    
	@Override
	public boolean  onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.camera_list_menu, menu);
		return true; 
	}
		
	@Override
	public boolean  onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Starts the ID/password screen with request code 0, whose result onActivityResult treats
		// as a new camera.
		case R.id.menu_addCamera:
			{
				Intent intent = new Intent();
				intent.setClass (this, IdPasswordSettings.class);
				startActivityForResult(intent, 0);
			}
			break;
			
			
		case R.id.menu_delAllCameras:
			{
				
				AlertDialog.Builder ab=new AlertDialog.Builder(this);
				ab.setMessage(R.string.delcam_are_you_sure_you_want_to_delete_all_cameras_qm);
				ab.setCancelable(false);
				ab.setPositiveButton(R.string.ok,
									 new DialogInterface.OnClickListener()
									 {
			     						 public void onClick(DialogInterface dialog, int id)
			     						 {
			     							 try
			     							 {			     								 
			     									 // For each camera, a push-settings packet is sent in
			     									 // the background only when
			     									 // MCamView.device_push_status is null; these tasks
			     									 // are started before the rows are deleted.
			     									 for (int i = 0; MCamView.camDataArray.size() > i; i++)
			     									 {	     										 
			     										 if(MCamView.device_push_status==null)
			     											 new GetPushSettingstatusTask().execute(MCamView.camDataArray.get(i).camId);
			     										 Log.i(_TAG, "unregister camID = " +MCamView.camDataArray.get(i).camId);
			     									 }			 				
			     							  
			     									 // The table is cleared first, and then the in-memory
			     									 // list is handled through action 2, so the adapter
			     									 // refresh that follows sees the new state.
			     									 deleteAllCamerasFromDB();			     							 
			     									 MCamView.actionOnCameraDataByCamID(null, 2);
			     									 eadapter.notifyDataSetChanged();
			     							 }
			     							 catch(Exception e)
			     							 {
			     								 Log.e(_TAG, e.toString());
			     							 }
			     						 }
			     					});
				ab.setNegativeButton(R.string.no, null);	
				AlertDialog alert = ab.create();
				alert.setTitle(R.string.delcam_delete_all_cameras);
				alert.show();				
			}
			break;
		}
		return true;
	}

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Request codes: 0 add, 1 edit ID/password, 2 live video, 4 other settings, 5 video
		// settings, 6 stream settings, 7 push settings, 8 SD-card playback.
		case 0:	// Add a new camera
			if (RESULT_OK == resultCode)
			{
				CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");
				if (cd != null)
				{
					//no matter what, just send online status request to server first 
					sendCheckOneCamIDsOnlineStatusRequst(cd.camId);
					// The online-status request has already gone out above, whether or not the
					// insert succeeds; the list grows only on a successful insert.
					if (addCamera2DB(this, cd))
					{	
						MCamView.camDataArray.add(cd);
						eadapter.notifyDataSetChanged();	
					}
				}
				else
				{
					Log.e(_TAG, "onActivityResult, CameraData is NULL!");
					Toast.makeText(this, "onActivityResult, CameraData is NULL!", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// A cancelled add switches the parent TabActivity to the tab at index 2.
				TabActivity parent =(TabActivity) this.getParent();
				TabHost tabhost = parent.getTabHost();
				tabhost.setCurrentTab(2);
			}			
			break;
			
		case 1:	// Edit an existing camera
			if (RESULT_OK == resultCode)
			{
				CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");  				
				// The edited row is looked up by selectedCD's old ID, so the returned data may
				// carry a changed camera ID.
				if ((cd != null) && (selectedCD != null))
				{
					if (updateCamera2DB(selectedCD.camId, cd))
					{    						
						// The path is rebuilt from the ID now stored, so after an ID change it
						// points to the private files folder named after the new ID.
						selectedCD.path = getFileStreamPath(cd.camId).toString();
						Toast.makeText(this, R.string.editcam_update_camera_success, Toast.LENGTH_SHORT).show();
						eadapter.notifyDataSetChanged();				
				
						Log.i(_TAG, "selectedCD.save_account ===" +cd.save_account);
					}
				}
				else
				{
					Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
					Toast.makeText(this, "onActivityResult - EDIT_CAMERA, CameraData is NULL!",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
				
		case 2:	// Back from live video
			// Live video reports with result code 1 rather than RESULT_OK, so only that value
			// refreshes the icon and the list.
			if (1 == resultCode)
			{
				return_volume=1;
				playvideo=0;
				Bundle bundle = data.getExtras(); 
				CameraData cd = (CameraData) bundle.getSerializable("CameraData");
				if (1 == cd.updateIcon)
				{
					// The native layer writes the last frame as raw RGB565 into the camera folder.
					// Snapshot then scales it to a 348 by 261 PNG named camIcon.png, the file
					// getView shows for this row.
					String picPath = cd.path + "/pic.rgb565";
					int rgb565_pic_size = NativeGSSc.saveRGB565ToDisk(picPath);					
					int src_width  = (Integer) bundle.getSerializable("width");
					int src_height = (Integer) bundle.getSerializable("height");					
					final int icon_width = 348;
					final int dest_height = 261;
					// A size of 0 or less means no frame was written, so the existing icon is
					// kept.
					if (0 < rgb565_pic_size)
					{
						Snapshot.RGB565ToImage(picPath, src_width, src_height, rgb565_pic_size,
								cd.path + "/camIcon.png", icon_width, dest_height, Bitmap.CompressFormat.PNG, 100);
					}
					else
					{
						Log.e(_TAG, "rgb565_pic_size < 0 !");
					}
				}
				// Only for speaker-capable cameras is the list entry with the same ID replaced by
				// the returned object, which carries the changed settings back into the shared
				// list.
				if(cd.support_speaker==1){
					int m_count = MCamView.camDataArray.size();
					for (int m = 0; m < m_count; m++)
					{	
						
						if (cd.camId.equals(MCamView.camDataArray.get(m).camId))
						{	
							
							MCamView.camDataArray.set(m, cd);
						}
					}
				}
				eadapter.notifyDataSetChanged();
			}
			break;
			
	    case 4: // Other Settings
	    	// Other-settings results are written to the database only when the returned camera has
	    	// save_admin equal to 1; otherwise the result is dropped.
	    	if (RESULT_OK == resultCode)
			{
	    		
				CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");  
				int set_admin = cd.save_admin;
				if(set_admin==1){
				if ((cd != null) && (selectedCD != null))
				{
					if (updateCamera2DB(selectedCD.camId, cd))
					{    						
						selectedCD.path = getFileStreamPath(cd.camId).toString();
						eadapter.notifyDataSetChanged();				
				
						Log.i(_TAG, "selectedCD.save_account ===" +selectedCD.save_account);
					}
				}
				else
				{
					Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
				}
				
			 }
	    	}
			break;
	    case 5: // Video Settings
	    	// Same rule as other settings: the video-settings result is stored only when
	    	// save_admin is 1.
	    	if (RESULT_OK == resultCode)
			{	    		
				CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");  
				int set_admin = cd.save_admin;
				if(set_admin==1){
				if ((cd != null) && (selectedCD != null))
				{
					if (updateCamera2DB(selectedCD.camId, cd))
					{    						
						selectedCD.path = getFileStreamPath(cd.camId).toString();
						eadapter.notifyDataSetChanged();				
				
						Log.i(_TAG, "selectedCD.save_account ===" +selectedCD.save_account);
					}
				}
				else
				{
					Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
				}
				
			 }
	    	}
	    	break;
	    case 6:   // Stream settings (NormalSettings / MobileSettings)
	    	// Same rule for the stream-settings screens, whichever of the two was opened.
	    	if (RESULT_OK == resultCode){	    	
				CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");  
				int set_admin = cd.save_admin;
				
				if(set_admin==1){
				if ((cd != null) && (selectedCD != null))
				{
					if (updateCamera2DB(selectedCD.camId, cd))
					{    						
						selectedCD.path = getFileStreamPath(cd.camId).toString();
						eadapter.notifyDataSetChanged();				
				
						Log.i(_TAG, "selectedCD.save_account ===" +selectedCD.save_account);
					}
				}
				else
				{
					Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
				}
				
			}
	    	}
	    	break;
	    case 7:   // Push notification settings
	    	if (RESULT_OK == resultCode){	    	
	    		Bundle bundle = data.getExtras();
	    		CameraData cd = (CameraData) bundle.getSerializable("CameraData");
	    		 
	    		// The push screen sets this flag to 1 to ask for a device account. In that case
	    		// this activity tears down and opens the system add-account screen without saving
	    		// the camera.
	    		int set_gmail_acc=bundle.getInt("set_gmail_account");
	    		if(set_gmail_acc==1)
	    		{	    			
	    			((MCamView)getParent()).FreeResource();
	    			dbHelper.close();
	    			view_forward = 0;
	    			Intent acct_intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
	    			startActivity(acct_intent);
	    			CameraList.this.finish();
	    			
	    			
	    		}else{
	    			
	    			Log.i(_TAG, "set_gmail_acc = "+set_gmail_acc);		
	    		

	     		// Without the account request, the returned push settings go through
	     		// updateCamera2DB, which also takes in any pending PushNotification.push_trigger.
	     		if ((cd != null) && (selectedCD != null))
	     		{
	     			if (updateCamera2DB(selectedCD.camId, cd))
	     			{    						
	     				selectedCD.path = getFileStreamPath(cd.camId).toString();
	     				eadapter.notifyDataSetChanged();				
	     			
	     				Log.i(_TAG, "selectedCD.PUSH_EVENT ===" +selectedCD.push_event);
	     			}
	     			Log.i(_TAG, "selectedCD.PUSH_EVENT ===" +selectedCD.push_event);
	     		}
	     		else
	     		{
	     			Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
	     		}

					
	    		}
	    	}
	    	break;
	    case 8:   // SD card playback
	    	// SD-card playback can hand back changed camera data, which is saved like an edit.
	    	if (RESULT_OK == resultCode)
	    	{
	    		CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");
	    		
	    		
	        if ((cd != null) && (selectedCD != null))
	   		{
	   			if (updateCamera2DB(selectedCD.camId, cd))
	   			{    						
	   				selectedCD.path = getFileStreamPath(cd.camId).toString();
	   				eadapter.notifyDataSetChanged();				
	   			
	   				Log.i(_TAG, "selectedCD.PUSH_EVENT ===" +selectedCD.push_event);
	   			}
	   			Log.i(_TAG, "selectedCD.PUSH_EVENT ===" +selectedCD.push_event);
	   		}
	   		else
	   		{
	   			Log.e(_TAG, "onActivityResult - EDIT_CAMERA, CameraData is NULL!");
	   		}
	    	}
	    	break;
		}
	}
	
	/**
	 * Reads every row of the camera table into MCamView.camDataArray by column position 0 to 12,
	 * which assumes the order given in fieldNames and camEntryFieldsInDB. Nothing is loaded if
	 * dbHelper or the shared list is null.
	 */
	private void loadCamListFromDB2Array()
	{
		if ((dbHelper != null) && (MCamView.camDataArray != null))
		{			
			String[] fields = {"*"};
			Cursor cursor = dbHelper.select(tables[0], fields, null, null, null, null, null);
					
			Log.i(_TAG,"Morgan-initCamList db count ="+cursor.getCount());
			
			while (cursor.moveToNext())
			{
				CameraData cd = new CameraData();
				cd.camId = cursor.getString(0);
				cd.name = cursor.getString(1);
				cd.password = cursor.getString(2);
				cd.streamingType = cursor.getInt(3);
				cd.updateIcon = cursor.getInt(4);
				cd.save_admin=cursor.getInt(5);
				cd.save_account=cursor.getString(6);
				cd.save_password=cursor.getString(7);
								
				// Registration ID choice: a null column becomes empty, a stored value equal to
				// MCamView.registrationId is kept, otherwise GexinSdkMsgReceiver.client_id wins
				// when non-null, and failing that the stored value is kept.
				if(cursor.getString(8)==null){
					cd.registerId="";	
				}else{
					if (cursor.getString(8).equals(MCamView.registrationId))
					{
						cd.registerId = cursor.getString(8);
					}
					else if (GexinSdkMsgReceiver.client_id!=null)
					{
						cd.registerId=GexinSdkMsgReceiver.client_id;						
					}
					else
					{
						cd.registerId = cursor.getString(8);
					}
				}
				
				// An empty ID is replaced with MCamView.registrationId, so a null database column
				// ends up holding the current registration ID in memory.
				if(cd.registerId != null){
					if (cd.registerId.equals(""))
					{
						cd.registerId = MCamView.registrationId;			
					}
				}
				
				cd.push_event=cursor.getInt(9);
				cd.support_sdCard=cursor.getInt(10);
				cd.support_speaker=cursor.getInt(11);
				cd.speaker_volume=cursor.getInt(12);
	
				// The object is added before its path is set; the list holds the same reference,
				// so the path assigned on the next line is visible through the list.
				MCamView.camDataArray.add(cd);
				cd.path = getFileStreamPath(cd.camId).toString();
				Log.d(_TAG, "save_admin = "+cd.save_admin);
				// The row is written back only when the ID is still empty after the substitution
				// above, which happens when MCamView.registrationId is itself empty.
				if(cd.registerId!=null){
					if(cd.registerId.equals(""))						
						updateCamera2DB(cd.camId, cd);
				
				}
				Log.i(_TAG,"+++++ cd.camId" + cd.camId);
				Log.i(_TAG,"+++++ cd.save_account" + cd.save_account);
				Log.i(_TAG,"+++++ cd.push_event" + cd.push_event);
				Log.i(_TAG,"+++++ cd.registerId" + cd.registerId);
				Log.i(_TAG,"+++++ cd.support_sdCard" + cd.support_sdCard);
				Log.i(_TAG,"+++++ cd.support_speaker" + cd.support_speaker);
			}
			cursor.close();
		}
		else
		{
			Log.e(_TAG, "initCamList, error. either dbHelper or camDataArray is null");
		}
	}

	private void addCamera()
	{
		String camID[] = {"002228055", "003125137", "003063238","003029247"};
		
		for(int cam = 0 ;cam<4;cam++) 
		{
		CameraData cd = new CameraData(); 
		cd.camId = camID[cam];
		cd.name = camID[cam];
		cd.password = "ipcam";
		cd.streamingType = 0;
		cd.updateIcon = 1;
		if(cam==3)		
		cd.push_event=8;
		
		cd.registerId=MCamView.registrationId;
		cd.save_admin=1;
		cd.save_account="admin";		
		cd.save_password="";
		// Create the folder for store the config
		File dir = getFileStreamPath(cd.camId);
		cd.path = dir.toString();
		dir.mkdir();
		if (addCamera2DB(this, cd))
		{	
			MCamView.camDataArray.add(cd);
		}
		}
		
	}
	
	/**
	 * Deletes every camera row and returns true only when at least one row went. An empty table
	 * and a thrown SQLException both return false, each with its own toast.
	 */
	private boolean deleteAllCamerasFromDB(
		)
	{
		boolean rval = true;
		int row_affected = -1;
		
		try
		{			
			// The where clause "1" is always true in SQLite, so every row matches.
			row_affected = dbHelper.delete(tables[0], "1", null);
		}
		catch(SQLException e)
		{
			Log.e(_TAG, e.toString());
		}
		// row_affected keeps its starting value of -1 when delete throws, which selects the
		// failure toast below.
		if (1 <= row_affected)
		{
			Toast.makeText(this, R.string.delcam_delete_camera_success, Toast.LENGTH_SHORT).show();
		}
		else if (0 > row_affected)
		{
			Toast.makeText(this, R.string.delcam_delete_camera_failed, Toast.LENGTH_SHORT).show();
			rval = false;
		}
		else
		{
			Log.e(_TAG, "What? No row has been deleted!");
			Toast.makeText(this, "What? No row has been deleted!", Toast.LENGTH_SHORT).show();
			rval = false;
		}
		return rval;
	}
	
	/**
	 * Deletes the row whose f_camId equals camId, with the same result rules as
	 * deleteAllCamerasFromDB: true for one or more rows, false for none or for an error.
	 */
	private boolean deleteCameraFromDB(String camId)
	{
		boolean rval = true;
		String[] whereValue = {camId};
		int row_affected = -1;
		
		try
		{			
			row_affected = dbHelper.delete(tables[0], "f_camId=?", whereValue);
		}
		catch(SQLException e)
		{
			Log.e(_TAG, e.toString());
		}
		if (1 <= row_affected)
		{
			Toast.makeText(this, R.string.delcam_delete_camera_success, Toast.LENGTH_SHORT).show();
		}
		else if (0 > row_affected)
		{
			Toast.makeText(this, R.string.delcam_delete_camera_failed, Toast.LENGTH_SHORT).show();
			rval = false;
		}
		else
		{
			Log.e(_TAG, "What? No row has been deleted!");
			Toast.makeText(this, "What? No row has been deleted!", Toast.LENGTH_SHORT).show();
			rval = false;
		}
		return rval;
	}

	/**
	 * Rewrites the row found by oldCamId with every field of newCD, then copies those fields into
	 * the in-memory entry found under oldCamId. Only a negative result from the update counts as
	 * failure, so an update that touches 0 rows still returns true.
	 */
	private boolean updateCamera2DB(String oldCamId, CameraData newCD)
	{
		long rowid = -1;
		boolean rval = true;
		
		// Values follow camEntryFieldsInDB position by position; integers are passed as strings.
		String[] values = {newCD.camId, newCD.name, newCD.password, Integer.toString(newCD.streamingType), Integer.toString(newCD.updateIcon),
						   Integer.toString(newCD.save_admin),newCD.save_account, newCD.save_password, newCD.registerId ,Integer.toString(newCD.push_event),
						   Integer.toString(newCD.support_sdCard),Integer.toString(newCD.support_speaker),Integer.toString(newCD.speaker_volume)};
		String[] whereValue = {oldCamId};
		
		try
		{
			// Keying on the old ID lets the primary-key column itself change in this update.
			rowid = dbHelper.update(tables[0], camEntryFieldsInDB, values, "f_camId=?", whereValue);
		}
		catch(SQLException e)
		{
			// Any SQLException is shown as the "camera ID already exists" dialog, since a clash on
			// the camId primary key is what makes an ID change fail, and the method returns false
			// without touching memory.
			Log.e(_TAG, "Exception, " + e.toString());
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.addcam_camid_already_exists);
			ab.setCancelable(false);
			ab.setPositiveButton(R.string.ok, null);
			AlertDialog alert = ab.create();
			alert.setTitle(R.string.error);
			alert.show();
			return false;
		}
		
		if (0 > rowid)
		{
			rval = false;
			Log.e(_TAG, "addCamera2DB, insert failed");
		}
		else
		{
			CameraData cd = null;
			try
			{
				// Action 0 returns the in-memory entry that is updated below. An exception or a
				// null result leaves memory unchanged while the method still returns true.
				cd = MCamView.actionOnCameraDataByCamID(oldCamId, 0);
			}
			catch(Exception e)
			{
				Log.e(_TAG, e.toString());
			}
					
			if (cd != null)
			{
				cd.name = newCD.name;
				cd.camId = newCD.camId;
				cd.password = newCD.password;
				cd.streamingType = newCD.streamingType;
				cd.updateIcon = newCD.updateIcon;
				cd.save_admin = newCD.save_admin;
				cd.save_account = newCD.save_account;
				cd.save_password = newCD.save_password;
				cd.registerId = newCD.registerId;
				cd.support_sdCard = newCD.support_sdCard;
				cd.support_speaker = newCD.support_speaker;
				// A null or empty registration ID in memory is replaced with
				// MCamView.registrationId, the same rule loadCamListFromDB2Array uses.
				if(cd.registerId!=null) {
				if(cd.registerId.equals(""))
				cd.registerId = MCamView.registrationId;
				}
				else
				{
				cd.registerId = MCamView.registrationId;
				}	
				
				// Any value other than Character.MIN_VALUE counts as a pending event mask set by
				// PushNotification; it overrides newCD.push_event in memory only, and resetting it
				// afterwards keeps it from reaching the next camera updated.
				if(PushNotification.push_trigger != Character.MIN_VALUE)
	                	cd.push_event=PushNotification.push_trigger;
				else
				cd.push_event=newCD.push_event;
				// the mask PushNotification left is for this camera alone
				PushNotification.push_trigger = Character.MIN_VALUE;
				cd.speaker_volume = newCD.speaker_volume;
			}
			else
			{
				Log.e(_TAG, "updateCamera2DB, findCameraDataByCamID failed! cd = null");
			}
		}
		return rval;
	}
	
	/**
	 * Inserts one camera row and reports the outcome with a toast. It is static so that
	 * wifi_easy_setup_add_camera can call it, and it therefore needs dbHelper to have been created
	 * by onCreate.
	 */
	private static boolean addCamera2DB(Context context, CameraData cd)
	{
		long rowid = -1;
		boolean rval = true;

		String[] values = {cd.camId, cd.name, cd.password, Integer.toString(cd.streamingType), Integer.toString(cd.updateIcon), 
						   Integer.toString(cd.save_admin),cd.save_account, cd.save_password, cd.registerId, Integer.toString(cd.push_event),
						   Integer.toString(cd.support_sdCard), Integer.toString(cd.support_speaker), Integer.toString(cd.speaker_volume)};
		
		
		String[] fields = {"*"};
		// The cursor over all rows is opened before the insert and read only if the insert fails;
		// both paths close it.
		Cursor cursor = dbHelper.select(tables[0], fields, null, null, null, null, null);
					
		String c2dm_registerid;
		c2dm_registerid=cd.registerId;
		 if(c2dm_registerid!=null)
		 {
			cd.registerId=c2dm_registerid;
			Log.i(_TAG, "add_ c2dm_registerid =="+c2dm_registerid);
		 }

		try
		{
			
			// insertOrThrow raises SQLException on a constraint failure such as a duplicate camId,
			// which the handler below shows to the user.
			rowid = dbHelper.insertOrThrow(tables[0], camEntryFieldsInDB, values);
		}				
		catch(SQLException e)
		{
			Log.e(_TAG, "Exception, " + e.toString());
			String add_camid_already_exists_name = null;
			String select_camID=null;
			String select_camName=null;
			String dbcamid = cd.camId;
			// Look up the name of the camera that already uses this ID
			while (cursor.moveToNext())
			{
				select_camID=cursor.getString(0);
				select_camName=cursor.getString(1);	
				if(dbcamid.equals(select_camID))
					add_camid_already_exists_name=select_camName;
				Log.i(_TAG,"select_camID =="+select_camID);
			}	
			
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			ab.setMessage(context.getText(R.string.addcam_camid_already_exists)+"("+add_camid_already_exists_name+")");
			ab.setCancelable(false);
			ab.setPositiveButton(R.string.ok, null);
			AlertDialog alert = ab.create();
			alert.show();
			cursor.close();
	
			return false;
		}
		cursor.close();

		// insertOrThrow marks failure with a negative row ID instead of an exception, so that case
		// gets its own toast and a false result.
		if (0 > rowid)
		{
			rval = false;
			Log.e(_TAG, "addCamera2DB, insert failed");
			Toast.makeText(context, R.string.addcam_add_camera_failed, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(context, R.string.addcam_add_camera_success, Toast.LENGTH_SHORT).show();
		}
		return rval;
	}
	
	/**
	 * Column order shared by the insert and update value arrays and by the positional reads in
	 * loadCamListFromDB2Array; adding a column means changing all three together.
	 */
	public static final String[] camEntryFieldsInDB = {
		"f_camId",			// 0
		"f_camName", 		// 1
		"f_password", 		// 2
		"f_streamingType",	// 3
		"f_updateIcon",		// 4
		"f_saveAdmin",      // 5
		"f_savaAccount",	// 6
		"f_savaPassword",	// 7
		"f_registrationId", // 8
		"f_push_trigger",
		"f_support_sdCard",
		"f_support_speaker",
		"f_speaker_volume"
	};
	
	/**
	 * Column sets of three earlier table layouts: the first has ten columns ending with
	 * f_push_trigger, the second drops f_registrationId, and the third keeps only the first five.
	 */
	public static String[][] v1_fieldNames = {
			{"f_camId", "f_camName", "f_password", "f_streamingType", "f_updateIcon",
			 "f_saveAdmin", "f_savaAccount", "f_savaPassword", "f_registrationId", "f_push_trigger"}
	};
	public static String[][] v2_fieldNames = {
			{"f_camId", "f_camName", "f_password", "f_streamingType", "f_updateIcon",
			 "f_saveAdmin", "f_savaAccount", "f_savaPassword", "f_push_trigger"}
	};
	public static String[][] v3_fieldNames = {
			{"f_camId", "f_camName", "f_password", "f_streamingType", "f_updateIcon"}
	};
	
	/**
	 * The single table, "camList"; every query in this class uses index 0.
	 */
	private final static String tables [] = {
		"camList"
	};
	
	/**
	 * Schema version passed to MySQLiteOpenHelper together with fieldNames and fieldTypes.
	 */
	private final int version = 3;
	private final String[][] fieldNames = {
			{
				"f_camId", "f_camName", "f_password", "f_streamingType", "f_updateIcon",
				"f_saveAdmin", "f_savaAccount", "f_savaPassword", "f_registrationId", "f_push_trigger",
				"f_support_sdCard", "f_support_speaker", "f_speaker_volume"
			}
	};
	/**
	 * Parallel to fieldNames. The PRIMARY KEY on f_camId is what makes a second camera with the
	 * same ID fail in addCamera2DB and updateCamera2DB.
	 */
	private final String[][] fieldTypes = {
			{
				"text PRIMARY KEY", // camId 0
				"text",				// camName 1
				"text",				// password 2
				"integer default 0",// streaming type 3
				"integer default 1",// update icon 4
				"integer default 0",// save admin 5
				"text",             //SavaAccount 6
				"text",				//SavaPassword 7
				"text",				//RegistrationId  8
				"integer",	        //f_push_trigger  9
				"integer",	        //f_support_sdCard 10
				"integer",	        //f_support_speaker 11
				"integer"           //f_speaker_volume 12
			}
	};
	
	static final String DATABASE_FILE_NAME = "mCamView.db";
	
	/**
	 * Static and shared by the static addCamera2DB; onCreate replaces it with a new helper, and
	 * back or account setup closes it.
	 */
	private static MySQLiteOpenHelper dbHelper = null;
	
	/**
	 * List adapter over MCamView.camDataArray that reuses row views through ViewHolder and routes
	 * every click inside a row to one listener.
	 */
	private class EfficientAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Bitmap mIcon1;
        
        public EfficientAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
                        
            // The default camera picture is decoded once here and reused for each row that has no
            // camIcon.png.
            mIcon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cam_img);
           
        }

        /**
         * A null shared list counts as zero rows, so the ListView shows nothing instead of
         * failing.
         */
        public int getCount()
        {
        	return ((MCamView.camDataArray == null)? 0 : MCamView.camDataArray.size());
        }
        
        /**
         * Returns the position itself rather than the CameraData; rows get their camera from
         * ViewHolder.cd.
         */
        public Object getItem(int position)
        {
            return position;
        }

        /**
         * One instance per row view is attached to the row and its four children, so the clicked
         * view may be the row layout or one of its children.
         */
        private class OnItemClickListener implements android.view.View.OnClickListener
        {
	        OnItemClickListener(int position)
	        {
	        }  
	  
	          public void onClick(View arg0)
	         {
	        	 Log.i(_TAG, "Alex: onClick");
	        	 end_6038_thread = true;
	        	 
	        	// Measured lazily because the decor view's visible frame is known only once the
	        	// window is laid out.
	        	if (0 > statusBarHeight)
	        	{
	        		Rect rect = new Rect();
	        		Window win= getWindow();  // Get the Window
	        		win.getDecorView().getWindowVisibleDisplayFrame(rect);
	        		statusBarHeight= rect.top;
	        		Log.i(_TAG, String.format("status bar height = %d", statusBarHeight));
	        	}
	        	
	        	int id = arg0.getId();
	        	Log.i(_TAG, "id = " + id);
	        	// The forward arrow opens the context menu instead of starting video;
	        	// onCreateContextMenu builds the menu only when it receives the row layout itself.
	        	if (R.id.forwardArrow == id)
				{
					Log.i(_TAG, "got forwardArrow click");
					arg0.showContextMenu();
				}
				else				
				{
		        	CameraListLayout cll;
		        	// A click on a child is resolved to its parent row layout, which holds the
		        	// ViewHolder tag.
		        	if (R.id.cameraListLayout == id)
		        	{
		        		Log.i(_TAG, "Rx CameraListLayout click");
		        		cll = (CameraListLayout)arg0;
		        	}
		        	else
		        	{
		        		cll = (CameraListLayout)arg0.getParent();
		        	}
		        	if (null != cll)
			         {
				         TextView tv = (TextView)cll.findViewById(R.id.camName);
			         	 Log.i(_TAG, "onClick, camName = " + tv.getText().toString());
			         }
		          
			          	 // The blue background and blue arrow mark the chosen row; getView resets
			          	 // them to white and the default arrow when a row view is reused.
			          	 cll.setBackgroundColor(getResources().getColor(R.color.bluesky));
			         	 playvideo=1;
			          	 ViewHolder holder = (ViewHolder)cll.getTag();
			        	 holder.forward_arrow.setImageResource(R.drawable.arrow_blue_bg);
			Log.i(_TAG, String.format("ID=%s", holder.cd.camId));
					          
					Intent _intent = new Intent();			        	
					Bundle _bundle = new Bundle(); 				         
			        _bundle.putSerializable("CameraData", holder.cd); 		        
			        _intent.putExtras(_bundle); 			        
					_intent.setClass(CameraList.this, LiveVideoActivity.class);
					// Request code 2 brings the returned CameraData and frame size into
					// onActivityResult for the icon refresh.
					CameraList.this.startActivityForResult(_intent, 2);
				}
	         }
        }       
        
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Binds the camera at position to a row view, creating and wiring one when convertView is
         * null. With an empty list or a position past the end, convertView is returned as given
         * without binding.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {	           
            ViewHolder holder = null;
            int  camDataArray_count=MCamView.camDataArray.size();
            if(camDataArray_count > 0){
              if(position >= camDataArray_count)
               {            	  
            	  Log.e(_TAG, "getView, position = " + position + ", camDataArray_count = " + camDataArray_count);
               }
              else
              {            
		            if (convertView == null)
		            {
		                convertView = mInflater.inflate(R.layout.camera_list_layout, null);
		                // Registering the row and each child view for context menus makes a long
		                // press anywhere in the row reach onCreateContextMenu.
		                registerForContextMenu(convertView);
		                convertView.setClickable(true);
		
		                holder = new ViewHolder();
		                holder.camName = (TextView)    convertView.findViewById(R.id.camName);
		                holder.camName.setSelected(true);
		                registerForContextMenu(holder.camName); 
		                
		                holder.streamingType = (TextView)    convertView.findViewById(R.id.streamingType);
		                registerForContextMenu(holder.streamingType); 
		                
		                holder.camPic = (ImageView) convertView.findViewById(R.id.camPic);
		                registerForContextMenu(holder.camPic); 
		                
		                holder.forward_arrow = (ImageView)convertView.findViewById(R.id.forwardArrow);
		                registerForContextMenu(holder.forward_arrow);
		                            
		                
		                OnItemClickListener oitc = new OnItemClickListener(position);
		                holder.camName.setOnClickListener(oitc);
		                holder.streamingType.setOnClickListener(oitc);
		                holder.camPic.setOnClickListener(oitc);
		                holder.forward_arrow.setOnClickListener(oitc);
		                convertView.setOnClickListener(oitc);
		                convertView.setTag(holder);
		            }
		            else
		            {
		                // A reused view may still show the highlight from an earlier click, so it
		                // is reset here.
		                holder = (ViewHolder) convertView.getTag();
		                convertView.setBackgroundColor(getResources().getColor(R.color.white));
		                holder.forward_arrow.setImageResource(R.drawable.ic_forward_arrow);		
		            }	            
		    
	            CameraData cd = MCamView.camDataArray.get(position);
	            
	            holder.camName.setText(cd.name);
                    
		// These models only support mobile streaming
		if (cd.streamingType == 1)
		{
			// With streamingType 1 these model IDs still show "mobile", and the in-memory value is
			// switched to 0 without a database write; onCreateContextMenu stores the same switch.
			switch(cd.model_id)
			{
				case 101:  case 102:  case 26:
				case 25:   case 24: case 23: case 132: case 131: case 142: case 141: case 111:
					holder.streamingType.setText(R.string.mobile);
					cd.streamingType=0;
					break;
					
				default:
					holder.streamingType.setText(R.string.normal);
					break;
			}
		}
		else 
		{
			holder.streamingType.setText(R.string.mobile);
		}
		
		           // The icon comes from camIcon.png in the camera folder, written after live
		           // video, and falls back to the default picture if the file is missing.
		           String iconPath = cd.path + "/camIcon.png";
		           File f = new File(iconPath);
            	   if (true == f.exists()){
            	   
		            Bitmap bm = BitmapFactory.decodeFile(iconPath);
		            holder.camPic.setImageBitmap(bm);
            	   }else{		                           
                   holder.camPic.setImageBitmap(mIcon1);
                   }	
                   

            	   // The row remembers its camera so that clicks and the context menu can find it
            	   // from the tag.
            	   holder.cd = cd;   
            	              
		            
              }
            }	            
	            return convertView;
        }
    }
	
	/**
	 * Holds the view references found once per row view, plus the camera currently bound to that
	 * row.
	 */
	static class ViewHolder
    {
		CameraData cd;
        TextView   camName;
        TextView   streamingType;
        ImageView  camPic;
        ImageView  forward_arrow;
    }
	
	/**
	 * Builds the two managed dialogs by ID: a delete-all confirmation, and a choice between Wi-Fi
	 * setup and wired ID/password entry.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;

        switch(id)
        {
        case DIALOG_YES_NO_MESSAGE:
            dialog = new AlertDialog.Builder(CameraList.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.delcam_are_you_sure_you_want_to_delete_all_cameras_qm)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {                	 
                	try
                	{
                		
                		for (int i = 0; MCamView.camDataArray.size() < i; i++)
                		{	     										 
                			Log.i(_TAG, "delete all camID == " + MCamView.camDataArray.get(i).camId.toString());	     										 
                			
                		}
                		// As in the options menu, the table is cleared before the in-memory list
                		// is handled with action 2 and the adapter refreshed.
                		deleteAllCamerasFromDB();                		
                		MCamView.actionOnCameraDataByCamID(null, 2);
                		eadapter.notifyDataSetChanged();
                	}
                	catch(Exception e)
                	{
                		Log.e(_TAG, e.toString());
                	}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	/* User clicked Cancel, just continue */
                }
            })
            .create();
            break;               
            
            case DIALOG_CHOOSE_WIFI_OR_WIRED:
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.choose_wifi_wired_dialog, null);			
				dialog = new AlertDialog.Builder(CameraList.this)
				.setTitle(R.string.choose_wifi_or_wirled_title)
				.setView(textEntryView)
				.setPositiveButton(R.string.wifi_easy_set_up, new DialogInterface.OnClickListener()
	            {
					public void onClick(DialogInterface dialog, int whichButton)
	                {
						// The Wi-Fi choice starts the setup screen and moves the parent tab host
						// to the tab at index 3.
						Intent intent = new Intent(CameraList.this, WifiEasyEasySetup2.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						TabActivity parent = (TabActivity)getParent();
		            	TabHost tabhost = parent.getTabHost();
		                tabhost.setCurrentTab(3);	            	
	                }
	            })
	            .setNegativeButton(R.string.wired_easy_set_up, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                	Intent intent = new Intent(CameraList.this, IdPasswordSettings.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The wired choice uses request code 0, so its result is handled as a new
						// camera.
						startActivityForResult(intent, 0);
	                	
					}
	            }).create();			
				break;
        }
        return dialog;
    }
	
	
    /**
     * Sets selectedCD from the row's tag, fills in unknown model capabilities and builds the
     * per-camera menu. Calls for views that are not a CameraListLayout fail the cast and return
     * without adding items.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {	
    	try
    	{

    		CameraListLayout cll = (CameraListLayout)v;
			   ViewHolder holder = (ViewHolder) cll.getTag();		           
			   selectedCD = holder.cd;
			   // An online-status datagram is sent for the chosen camera before the menu is built.
			   sendCheckOneCamIDsOnlineStatusRequst(selectedCD.camId);
			   try
			   {
				   // This blocks the calling UI thread for 500 ms.
				   Thread.sleep(500);
			   }
			   catch(InterruptedException e)
			   {
				   
			   }
			   
		// These models only support mobile streaming
				if(selectedCD.streamingType==1){			
				// For these models, streaming type 1 is stored as 0 in the database, so the
				// stream-settings item opens MobileSettings for them.
				switch(selectedCD.model_id)
				{
					case 101:  case 102:  case 26:
					case 25:   case 24: case 23: case 132: case 131: case 142: case 141: case 111:
						selectedCD.streamingType=0;
						if (updateCamera2DB(selectedCD.camId, selectedCD))
						{	
							selectedCD.path = getFileStreamPath(selectedCD.camId).toString();							
							eadapter.notifyDataSetChanged();	
						}
						break;
				}
				}
			   
		  // Fill in the capabilities that are still unknown from the model
		  if((selectedCD.support_night_mode==-1)||(selectedCD.support_sdCard==-1)||(selectedCD.support_speaker==-1))
		  {
			  // If any one of the three capabilities is unknown (-1), all three are derived from
			  // model_id and saved. For example, model 24 gets SD card 1, night mode 1 and speaker
			  // 1, while model 101 gets SD card 0, night mode 0 and speaker 0.
			  switch(selectedCD.model_id)
				{
				  case 14:   case 13: 	case 102:	case 101:
					    selectedCD.support_sdCard = 0;
					  	break;
				  default:
					  selectedCD.support_sdCard = 1;
				}
			  switch(selectedCD.model_id)
				{
				  case 24: case 23: case 132: case 131: case 142: case 141: case 111:
					  	selectedCD.support_night_mode = 1;				  	
					  	selectedCD.support_speaker = 1;
						break;
						
					default:
						selectedCD.support_night_mode = 0;
						selectedCD.support_speaker = 0;
				}
				if (updateCamera2DB(selectedCD.camId, selectedCD))
				{	
					selectedCD.path = getFileStreamPath(selectedCD.camId).toString();							
					eadapter.notifyDataSetChanged();	
				}	
						
		  }
    	}
    	catch(Exception e)
    	{
    		// In case this is not called by clicking menu button
    		return;
    	}
    	
		// The menu is cleared before items are added, so only this camera's items are shown.
		menu.clear();
        menu.setHeaderTitle(selectedCD.name + " / " + selectedCD.camId);
        
        // Item IDs are 2 edit, 3 stream settings, 4 alarm notification, 5 video settings, 6 other
        // settings, 7 SD-card playback and 8 delete; onContextItemSelected switches on the same
        // numbers.
        menu.add(0, 2, 0, R.string.conmenu_edit_camid_password);
         if(selectedCD.function_bits != null) {
 			Log.d(_TAG,"sssppp[0] = "+selectedCD.function_bits[0]+", [6] = "+selectedCD.function_bits[6]);
 		    
           // Only the low bits of function_bits[6] are tested. If bits 0 and 1 are both set (0x7
           // or 0x3), the alarm item may appear; if only bit 0 or neither is set, just the three
           // settings items appear. For example, 0x0B gives 0x3 under the 0x7 mask and takes the
           // second branch, while 0x05 falls through to the bit-0 branch without the alarm item.
           if((7 == (selectedCD.function_bits[6] & 0x7)))         
          {
        	if(MCamView.device_push_status==null)
         		menu.add(0, 4, 0, R.string.conmenu_get_alarm_notification);
        		 	
        	menu.add(0, 3, 0, R.string.conmenu_get_stream_settings);
        	menu.add(0, 5, 0, R.string.conmenu_get_video_settings);    
        	menu.add(0, 6, 0, R.string.conmenu_other_settings);
          }
        	
        	else if((3 == (selectedCD.function_bits[6] & 0x3)))        	
        	{
        	if(MCamView.device_push_status==null)
        		menu.add(0, 4, 0, R.string.conmenu_get_alarm_notification);
 	 		
        	menu.add(0, 3, 0, R.string.conmenu_get_stream_settings);  
        	menu.add(0, 5, 0, R.string.conmenu_get_video_settings);  
        	menu.add(0, 6, 0, R.string.conmenu_other_settings);
        	
        	
        	}
        	else if((1 == (selectedCD.function_bits[6] & 0x1)))        	
        	{  
        	menu.add(0, 3, 0, R.string.conmenu_get_stream_settings);
        	menu.add(0, 5, 0, R.string.conmenu_get_video_settings);
        	menu.add(0, 6, 0, R.string.conmenu_other_settings);
        	
        	Log.i(_TAG, "not support Alarm notification");
        	}
        	else{
             menu.add(0, 3, 0, R.string.conmenu_get_stream_settings);
             menu.add(0, 5, 0, R.string.conmenu_get_video_settings);
             menu.add(0, 6, 0, R.string.conmenu_other_settings);
        	}
        	
        	// SD-card playback is offered only when function_bits is present and support_sdCard is
        	// 1.
        	if(selectedCD.support_sdCard==1){
        		
        		menu.add(0, 7, 0, R.string.conmenu_get_sd_card_playback);   
        		Log.i(_TAG, "support SD Card playback!!");
        	}
        }
        Log.i(_TAG, "function   == " + selectedCD.function_version);
        // Delete is always added, even when function_bits is null.
        menu.add(0, 8, 0, R.string.conmenu_delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    /**
     * Starts the screen for the chosen item using the request code that onActivityResult expects
     * for it; delete runs after a confirmation dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	end_6038_thread = true;

        switch(item.getItemId())
        {
        	case 2:	// Edit camera ID / password
        	{
        		Intent intent = new Intent();
        		intent.setClass (this, IdPasswordSettings.class);
        		Bundle bundle = new Bundle(); 
		        bundle.putSerializable("CameraData", selectedCD); 
		        intent.putExtras(bundle); 
		        // Request code 1 is the edit result, which updates the row keyed by selectedCD's
		        // ID.
		        startActivityForResult(intent, 1);
        	}	
        	break;
        	
        	case 8:	// Delete camera
        	{
        		AlertDialog.Builder ab=new AlertDialog.Builder(this);
        		ab.setMessage(R.string.delcam_are_you_sure_you_want_to_delete_qm);
        		ab.setCancelable(false);
        		ab.setPositiveButton(R.string.ok,
        				new DialogInterface.OnClickListener()
        				{
        					public void onClick(DialogInterface dialog, int id)
        					{
        						try
        						{		
        							// Order: database row, then the in-memory entry through action
        							// 1, then the adapter, and finally the background
        							// push-settings packet when MCamView.device_push_status is
        							// null.
        							deleteCameraFromDB(selectedCD.camId);
        							MCamView.actionOnCameraDataByCamID(selectedCD.camId, 1);
        							eadapter.notifyDataSetChanged();
         	     							 
        							if(MCamView.device_push_status==null)
        								new GetPushSettingstatusTask().execute(selectedCD.camId);
        							Log.i(_TAG, "unregister camID = " +selectedCD.camId);
        						}
        						catch(Exception e)
        						{
         	     							 Log.e(_TAG, e.toString());
        						}				
        					}        				
        				});
        		ab.setNegativeButton(R.string.no, null);	
        		AlertDialog alert = ab.create();
        		alert.setTitle(selectedCD.name + " / " + selectedCD.camId);
        		alert.show();
        	}
        	break;
        	
        	case 7:{	// SD card playback
        		end_6038_thread =true; 
        		Intent intent = new Intent();
        		Bundle bundle = new Bundle(); 
		        bundle.putSerializable("CameraData", selectedCD);
		        intent.putExtras(bundle); 
		        intent.setClass (this, SdCardPlayBack.class);
		        // Request code 8 saves any camera data that SD-card playback returns.
		        startActivityForResult(intent, 8);	        
		        
        		}
        	break;
        	
        	case 3:	// Stream settings
        	{
        		Intent ss_intent = new Intent();
        		Bundle ss_bundle = new Bundle(); 
        		ss_bundle.putSerializable("CameraData", selectedCD); 
        		ss_intent.putExtras(ss_bundle);
        		Log.i(_TAG, "selectedCD.streamingType" +selectedCD.streamingType);
		        // streamingType 1 opens NormalSettings and any other value opens MobileSettings;
		        // both report back under request code 6.
		        if(selectedCD.streamingType==1){		        	
		           ss_bundle.putSerializable("CameraData", selectedCD); 
		           ss_intent.setClass(this, NormalSettings.class);
		           
		        }
             else
             {
            	 ss_bundle.putSerializable("CameraData", selectedCD); 
                 ss_intent.setClass(this, MobileSettings.class);
             }
		        ss_intent.putExtras(ss_bundle); 
		        
		        Log.i(_TAG, "other save account ===" +selectedCD.save_account);
		        startActivityForResult(ss_intent,6);
        	}
        	break;
        	
        	case 5:	// Video settings
        	{
        		Intent vs_intent = new Intent();
        		Bundle vs_bundle = new Bundle(); 
		        vs_bundle.putSerializable("CameraData", selectedCD); 
		        vs_intent.putExtras(vs_bundle); 
		        vs_intent.setClass(this, VideoSettings.class);
		        Log.i(_TAG, "other save account ===" +selectedCD.save_account);
		        startActivityForResult(vs_intent,5);
        	}
        	break;
        	
        	
	       case 6: //Other Settings        	   
	    	   Intent os_intent = new Intent();
	    	   Bundle ob_bundle = new Bundle(); 
		       ob_bundle.putSerializable("CameraData", selectedCD); 
		       os_intent.putExtras(ob_bundle); 
		       os_intent.setClass(this, OtherSettings.class);
		       Log.i(_TAG, "other save account ===" +selectedCD.save_account);
		       // The other-settings screen reports under request code 4, not 6.
		       startActivityForResult(os_intent,4);		      		
			break;
			
	       case 4: //Push Notification Settings        	   
	    	   Intent pns_intent = new Intent();
	    	   Bundle pns_bundle = new Bundle(); 
	    	   pns_bundle.putSerializable("CameraData", selectedCD); 
	    	   pns_intent.putExtras(pns_bundle); 
	    	   pns_intent.setClass(this, PushNotification.class);
		       Log.i(_TAG, "push event  ===" +selectedCD.push_event);
		       // The push screen reports under request code 7, where the account flag is checked.
		       startActivityForResult(pns_intent,7);		      		
			break;
        	
	    	default:
	    		break;
        }
    	return super.onContextItemSelected(item);
    }
    
    /**
     * Opens the database before loading, because loadCamListFromDB2Array and addCamera2DB use
     * dbHelper, and creates the adapter after setContentView has made the ListView available.
     */
    @Override
    public void  onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Log.d(_TAG, "onCreate");

    	ControlProcess.getInstance().addActivity(this);
    	
    	// The helper receives the table name, columns and types together with version, so it can
    	// create or upgrade the "camList" table.
    	dbHelper = new MySQLiteOpenHelper(this, DATABASE_FILE_NAME, null, version,
                tables, fieldNames, fieldTypes);
    	
    	// Loading happens before the adapter exists, so the first getView already sees the full
    	// list.
    	loadCamListFromDB2Array();
    	
    	view_forward = 1;
    	
        setContentView(R.layout.camera_list_tab);
        
        if (add_show_camera)
        showDialog(DIALOG_CHOOSE_WIFI_OR_WIRED);
        
       	sp = CameraList.this.getPreferences(MODE_PRIVATE);
    	sp_editor = sp.edit();

        cameraListView = (ListView)this.findViewById(R.id.cameraListView);
        // eadapter is created here, so the static helpers that refresh it only work after this
        // line.
        eadapter = new EfficientAdapter(this);
        cameraListView.setAdapter(eadapter);

        
        Button add_camera = (Button) findViewById(R.id.add_button);  	
    	add_camera.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{	
				Intent intent = new Intent();
				intent.setClass (CameraList.this, IdPasswordSettings.class);
		    	// The add button uses request code 0, like the options menu.
		    	startActivityForResult(intent, 0);
			}
    	});
    	
    	// Fetch the firmware upgrade info off the UI thread
    	new Thread() {
    	public void run() {
    		// The download runs only while ftp_tag is null; after one successful parse, later
    		// onCreate calls skip it for as long as the static field lasts.
    		if(ftp_tag == null)
    		get_FW();
    	}
    	}.start();
    }
    
    /**
     * Downloads a text file over HTTP, skips empty lines and lines starting with "#", joins the
     * rest, and splits it into tokens. The first four tokens fill ftp_tag, ftp_server,
     * ftp_username and ftp_password; the rest become auto_upgrade_v records. Network or URL errors
     * return with the fields unchanged.
     */
    public void get_FW (){	

		String stringText = "";
		boolean parse_string = true;
		try
		{
			URL textUrl = new URL("http://updates.example/AutoUpgrade/firmware.info");
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()));
			String line;
			while ((line = bufferReader.readLine()) != null)
			{
				// Skip empty lines and "#" comment lines
				if ((line.length() != 0) && !line.substring(0, 1).equals("#"))
					stringText = stringText + line;
			}
			bufferReader.close();
			Log.i(_TAG, "stringText length == " + stringText.length());
		}
		catch (MalformedURLException e)
		{
			parse_string = false;
			e.printStackTrace();
			Log.i(_TAG, " e stringText ==" + e.toString());
		}
		catch (IOException e)
		{
			parse_string = false;
			e.printStackTrace();
			Log.i(_TAG, " e stringText ==" + e.toString());
		}
		
		if(!parse_string)
			return;
		
		// Splits on any run of "|", CR or LF characters, so empty fields between repeated
		// separators are dropped.
		String[] upgrade_array = stringText.split("[\\|\r\n]+");
		int upgrade_file_len = upgrade_array.length;
		// At most three tokens is not enough for the four FTP fields, so nothing is set.
		if(upgrade_array == null || upgrade_file_len<=3){
		return ;
		}
		else
		{
			// Each successful parse replaces the list with a new one.
			auto_upgrade_list = new LinkedList<auto_upgrade_v>();	
			
			ftp_tag = upgrade_array[0];
			ftp_server = upgrade_array[1];
			ftp_username = upgrade_array[2];
			ftp_password = upgrade_array[3];
			
		auto_upgrade_v av;
		int i;
		for(i=4;i<upgrade_file_len;i++)
			{
				// A two-character token starting with "G" opens a five-token record: model token,
				// firmware version, firmware file, config version, config file. For example,
				// "G1|1.2|fw.bin|3|cfg.bin" gives model 23; "G2" maps to 24 and any other "G"
				// token to 25.
				if((upgrade_array[i].length()==2)&&(upgrade_array[i].substring(0,1).equals("G")))
				{
					av = new auto_upgrade_v();
					av.clientModelID = upgrade_array[i];
					if(av.clientModelID.equals("G1"))
						av.auto_upgrade_model=23;
					else if(av.clientModelID.equals("G2"))
						av.auto_upgrade_model=24;
					else
						av.auto_upgrade_model=25;
					av.FW_version = upgrade_array[i+1];
					av.FW_filename = upgrade_array[i+2];
					av.Config_version = upgrade_array[i+3];
					av.Config_filename = upgrade_array[i+4];
					auto_upgrade_list.add(av);
					// Adding 4 here plus the loop's own increment moves i past the four value
					// tokens, onto the next record.
					i+=4;
				}
			}
		Log.i(_TAG, " file Finished");
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		Log.d(_TAG, "onItemClick");
		

	}
	
	/**
	 * Filled by get_FW on the download thread, one entry per "G" record in the upgrade file.
	 */
	public static List <auto_upgrade_v> auto_upgrade_list;
	public class auto_upgrade_v
	{
		public int auto_upgrade_model;
		public String clientModelID;
		public String FW_version;
		public String FW_filename;
		public String Config_version;
		public String Config_filename;

	}
	
    @Override
    protected void  onStart()
    {
    	super.onStart();
    	Log.d(_TAG, "onStart");
    }
    
    @Override
    protected void onResume()
    {    	 
    	// Refreshing on resume picks up list changes made while another screen was in front.
    	MCamView.skip_check_network = true;
    	
    	eadapter.notifyDataSetChanged();
    	super.onResume();
    	Log.d(_TAG, "onResume");
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	Log.d(_TAG, "onDestroy");
    }
    
    @Override
    public void onLowMemory ()
    {
    	super.onLowMemory();
    	Log.d(_TAG, "onLowMemory");
    }

    @Override
    protected void onPause()
    {
    	// Pausing sets the same flag as back and row clicks.
    	end_6038_thread = true;

    	super.onPause();
    	Log.d(_TAG, "onPause");
    }
    
  
    @Override
    protected void  onRestart()
    {
    	super.onRestart();
    	Log.d(_TAG, "onRestart");
    }
    
    @Override
    protected void  onStop()
    {
    	super.onStop();
    	Log.d(_TAG, "onStop");
    }
	
    /**
     * Returns number as four big-endian bytes by filling from the last index and shifting right 8
     * bits each time. For example, 258 gives {0, 0, 1, 2}; the arithmetic shift keeps the sign, so
     * -1 gives four 0xFF bytes.
     */
    public byte[] toByteArray(int number)
	 {
	  int temp = number;
	  byte[] ba = new byte[4];
	 
	  // Integer.SIZE is in bits
	  for(int i = (Integer.SIZE / Byte.SIZE) - 1; i > -1; i--) {
	   ba[i] = new Integer(temp & 0xff).byteValue();
	   temp = temp >> 8;
	  }
	  return ba;
	 }
    
    /**
     * Sends one 22-byte datagram to local port 6037 and does not wait for a reply. It returns 0
     * whenever camid is valid, even if sending failed, and -1 when camid is null or not 9
     * characters long.
     */
    public static int sendCheckOneCamIDsOnlineStatusRequst(String camid)
	{
		DatagramSocket sock = null;
		int rval = 0;
		
		if ((null != camid) && (9 == camid.length()))
		{
			try
			{
				sock = new DatagramSocket();
				byte [] msg = new byte[22];
				
				// Pkt_tag
				msg[0] = (byte)0xAB;
				msg[1] = (byte)0xCD;
				
				// MsgLen, packet length without the first 4 bytes
				msg[2] = 0;
				// 18 is the 22-byte packet minus the 4 bytes of tag and length.
				msg[3] = (byte)18;
				
				// MsgID
				msg[4] = 0x01;
				msg[5] = (byte)0x13;
				
				//  ClientModelID
				msg[6] = 0x01;
				msg[7] = 0x01;
				msg[8] = 0x01;
				
				// ClientVersion
				msg[9] = 2;
				msg[10] = 10;
				
				// Copies the first 9 bytes of the ID's default-charset encoding into offsets 11 to
				// 19, which the length check above is meant to fill exactly.
				System.arraycopy(camid.getBytes(), 0, msg, 11, 9);
				
				msg[20] = 0x00; // pkt_flags
				msg[21] = (byte)0xFE; // tail
				
				try
				{
					// The packet goes to a listener on the same device, not to the camera.
					InetAddress peerAddr = InetAddress.getByName("127.0.0.1"); 
					DatagramPacket p = new DatagramPacket(msg, msg.length, peerAddr, 6037);

					try
					{
						sock.send(p);
						Log.i(_TAG, String.format("Get CamID %s online status request sent!", camid));
					}
					catch(IOException ie)
					{
						Log.e(_TAG, "IOException, ie = " + ie.toString());
					}
				}
				catch(UnknownHostException uhe)
				{
					Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
				}
			}
			catch(SocketException e)
			{
				Log.e(_TAG, "SocketException = " + e.toString());
			}
			finally
			{
				// Must close the socket to prevent resource leakage
				if (null != sock)
				{
					sock.close();
					sock = null;
				}
			}
		}
		else
		{
			rval = -1;
			Log.e(_TAG, "sendCheckOneCamIDsOnlineStatusRequst - camid is either null or len isn't 9");
		}
		return rval;
	}
    
	/**
	 * Builds a push-settings packet for one camera ID, sends it to local port 6037, and waits for
	 * one reply. Callers start it and do not read the returned bytes.
	 */
	private class GetPushSettingstatusTask extends AsyncTask<String, Void, byte[]> { 
		
		protected byte[]  doInBackground(String... camid){
			// Must close the socket to prevent resource leakage
			DatagramSocket sock = null;
			try
		    {
				
		    	sock = new DatagramSocket();
				// receive gives up after 10 seconds, and the timeout is caught below as
				// InterruptedIOException.
				sock.setSoTimeout(10000);
		    	String get_camid=camid[0];
		    	
		    	// The packet is built in ByteArrayList's static list, which is replaced with a new
		    	// list at the start of each run.
		    	ByteArrayList.list = new ArrayList<Byte>();
				ByteArrayList.list.add(Byte.valueOf((byte)0xAB));
				ByteArrayList.list.add(Byte.valueOf((byte)0xCD));
				// Bytes 2 and 3 are placeholders for the length and are patched once all fields
				// have been appended.
				ByteArrayList.list.add(Byte.valueOf((byte)0x00));				
				ByteArrayList.list.add(Byte.valueOf((byte)0x00));
				ByteArrayList.list.add(Byte.valueOf((byte)0x01));
				ByteArrayList.list.add(Byte.valueOf((byte)0x89));				
				// Each field is passed to ByteArrayList.add as a number followed by the value: the
				// camera ID, then the values taken from MCamView, then 0.
				ByteArrayList.add(2,get_camid);
				ByteArrayList.add(211, MCamView.app_key);
				ByteArrayList.add(212, MCamView.registrationId);
				ByteArrayList.add(213, MCamView.master_secret);
				ByteArrayList.add(210, MCamView.deviceId);
				ByteArrayList.add(166, 0);
				ByteArrayList.list.add(Byte.valueOf((byte)0xFE));				
				final int pkt_len = ByteArrayList.list.size();
				// The length excludes the 4 header bytes and is stored high byte first. For
				// example, 300 bytes in total gives 296, which is stored as 0x01 and 0x28.
				ByteArrayList.list.set(2, Byte.valueOf((byte)((pkt_len-4) >> 8)));
				ByteArrayList.list.set(3, Byte.valueOf((byte)(pkt_len-4)));
				 byte[] msg = ByteArrayList.getByteArray();
				Log.i(_TAG, "UNREGISTER =" + get_camid);
				
				try
				{
					InetAddress peerAddr = InetAddress.getByName("127.0.0.1"); 
					DatagramPacket p = new DatagramPacket(msg, pkt_len, peerAddr, 6037);

					try
					{
						sock.send(p);
						// 1514 bytes is the size of the receive buffer; a larger datagram would be
						// cut to fit.
						byte buffer [] = new byte [1514];
						DatagramPacket rxPkt = new DatagramPacket(buffer, buffer.length);
						sock.receive(rxPkt);
						// The whole buffer is returned, not only the received length, so the bytes
						// after the reply stay zero.
						return buffer;
					}
					catch(InterruptedIOException ei)
					{
						Log.i(_TAG, "sock.receive timeout!!!");
						return null;
					}
					catch(IOException ie)
					{
						Log.e(_TAG, "IOException, ie = " + ie.toString());
						return null;
					}
				}
				catch(UnknownHostException uhe)
				{
					Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
					return null;
				}
			    			      			
		    }
			catch(SocketException e)
			{
				Log.e(_TAG, "SocketException = " + e.toString());
				return null;
			}
		    finally
			{
				// The finally block closes the socket on every return path, including the early
				// nulls.
				if (sock != null)
				{
					sock.close();
					sock = null;
				}
			}
		}
	}
}
