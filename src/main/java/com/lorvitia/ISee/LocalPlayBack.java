/*
 * Lists, one row per camera, the cameras that have local recordings, and lets the user open or
 * delete a camera's recordings. onCreate opens the recording database through
 * PlaybackSQLiteOpenHelper and calls loadPlayBackFromDB2Array. That method fills the static
 * playbackDataArray with every recording row, then collects each distinct camera id and name into
 * the parallel arrays G_text and C_text that ListAdapter displays. Tapping a row starts
 * LocalPlayBackFile with that camera's id and name. A long press opens a confirmation dialog that
 * deletes the camera's rows and recording files, then reloads the list. onResume reloads as well,
 * so the load runs twice when the activity first starts.
 */
package com.lorvitia.ISee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.starvedia.utility.Directory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class LocalPlayBack extends  ListActivity implements AbsListView.OnScrollListener{
	private static final String _TAG = "mCamView-LocalPlayBack";
	/**
	 * Static so that the static deleteAllFromDB can reach it; it is replaced on each onCreate and
	 * closed in onDestroy and onBackPressed.
	 */
	public static PlaybackSQLiteOpenHelper PdbHelper = null;
	private final int version = 2; //for playback data base
	static final String PDATABASE_FILE_NAME = "Recording_all_info.db";
	
	
	/**
	 * Names and types are parallel arrays, so the i-th column gets the i-th type. The cursor
	 * indexes used in loadPlayBackFromDB2Array depend on this order: 1 CamId, 2 StartTime, 3
	 * EndTime, 4 FileLen, 5 CameraName.
	 */
	private final String[][] playbackfieldNames = { { "ID", "CamId","StartTime",
	 "EndTime","FileLen", "CameraName" } };
	public static final String[][] v1_playback_fieldNames = { { "ID", "CamId","StartTime",
	 "EndTime","FileLen" } };
	public static String[] Ptables = { "Recording_info_db"};
	private final String[][] playbackfieldTypes = {{
		"INTEGER PRIMARY KEY", "TEXT", "INTEGER", "INTEGER", "INTEGER", "TEXT"}};
	
	/**
	 * Rebuilt on every load; the row click handler and the delete dialog read it afterwards.
	 */
	public static ArrayList<playbackData> playbackDataArray = null;
	playbackData pd;
	
	private static final int YES_NO_MESSAGE = 5;
	/**
	 * Written by a row's long-click handler and read by the dialog's OK button when it is pressed.
	 */
	int selete_position;
	ListView list;
	
	int lastItem, scrollState, visibleItemCount;
	int count_list;
	
	ListAdapter listAdapter = new ListAdapter();
	
	/**
	 * Once the adapter shows this many cameras or more, onScroll removes the footer view.
	 */
	int count = 40;
	/**
	 * Parallel arrays: index i holds the i-th distinct camera id and its display name. They are
	 * sized to the database row count, which is never smaller than the number of distinct ids.
	 */
	String G_text[];
	String C_text[];
	int g_count = 0;
	int c_count = 0;
	String local_ip;
	String local_id;
	//More set
	TextView footerButton;
	LinearLayout footerProgressBarLayout;
	View view ;
	
	void showToast(CharSequence msg) {
		Context context = LocalPlayBack.this;
		CharSequence text = msg;
		int duration = Toast.LENGTH_SHORT;

		// display the text Toast
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_playback_view);
		ControlProcess.getInstance().addActivity(this);
		
		//set database
		PdbHelper = new PlaybackSQLiteOpenHelper(this, PDATABASE_FILE_NAME,
				null, version, Ptables, playbackfieldNames, playbackfieldTypes);
		loadPlayBackFromDB2Array();
	
       //listview	
		view = LayoutInflater.from(this).inflate(R.layout.local_playback_more, null); 
		footerProgressBarLayout =(LinearLayout)view.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.GONE);
		
		list = getListView();
		// The footer is attached before setAdapter, which older ListView versions require.
		list.addFooterView(view);
	
	
		list.setAdapter(listAdapter);
		list.setOnScrollListener(this);
		
		listAdapter.notifyDataSetChanged();
		
		
			}
	
		/**
		 * Ids in playbackDataArray carry a "00" prefix added at load, and substring(2, 9) keeps
		 * the seven characters after it, so "00" + "1234567" matches CamId "1234567". An id
		 * shorter than nine characters throws. Returns true only if at least one row was deleted;
		 * a caught SQLException leaves -1 and gives false.
		 */
		public static boolean deleteAllFromDB(String camId) {
			boolean result = false;
			String[] whereValue = { camId.substring(2, 9) };
			int delect_result = -1;
			try {
				delect_result = PdbHelper.delete(Ptables[0],
						"CamId =?", whereValue);

			} catch (SQLException e) {
				Log.e(_TAG, e.toString());
			}

			if (0 < delect_result) {
				result = true;
			} else if (0 > delect_result) {
				result = false;
			} else {
				Log.e(_TAG, "What? No row has been deleted!");
				result = false;
			}
			return result;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.visibleItemCount = visibleItemCount;
			// Index of the last visible row, e.g. first 3 and 5 visible gives 7.
			lastItem = firstVisibleItem + visibleItemCount - 1;
			System.out.println(listAdapter.count);
			
			if (listAdapter.count >= count) {
				list.removeFooterView(view);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
		}
		
		
		/**
		 * Reallocates the list and both arrays on each call, so repeated calls never append to old
		 * results.
		 */
		private void loadPlayBackFromDB2Array() {
			//for category
			
			
			if (null != PdbHelper ) {
				playbackDataArray = new ArrayList<playbackData>();
				String[] f = { "*" };
				Cursor c = PdbHelper.select(Ptables[0], f, null, null, null, null,
						null);
				Log.i(_TAG,"Howard-initCamList db count =" + c.getCount());
				count_list =c.getCount();
				G_text = new String[c.getCount()];
				C_text = new String[c.getCount()];
				while (c.moveToNext()) {
					
					playbackData pd = new playbackData();
					
					pd.camId = "00" + c.getString(1);
					pd.startTime = c.getInt(2);
					pd.endTime = c.getInt(3);
					pd.file_len = c.getInt(4);
					
					// The stored CameraName is used if present, otherwise the prefixed id. A
					// matching entry in MCamView.camDataArray overrides either, and the last match
					// wins.
					if(null!=c.getString(5)){
						pd.camName =c.getString(5);
					}
					else{
						pd.camName =pd.camId;
					}
					
					for(int c_count = 0; c_count<MCamView.camDataArray.size() ;c_count++){
						if(pd.camId.equals(MCamView.camDataArray.get(c_count).camId)){
							pd.camName = MCamView.camDataArray.get(c_count).name;
						}
					}
					pd.total_time_len = (pd.endTime - pd.startTime);
					 
					//時間格式化
					DateFormat datePattern = new SimpleDateFormat("yyyy/MM/dd E HH:mm:ss");
					datePattern.setTimeZone(TimeZone.getDefault());
					long fn =pd.startTime;
					long fe =pd.endTime;
					// Times are stored as seconds and multiplied by 1000 for Date's milliseconds;
					// e.g. 60 becomes 60000 ms, shown in the device's default time zone.
					pd.p_start = datePattern.format(new Date(fn * 1000));
					pd.p_end = datePattern.format(new Date(fe * 1000));
					
					playbackDataArray.add(pd);
					Log.i(_TAG, String.format("pd.camName = %s ,pd.startTime %d , pd.endtime = %d , file = %d",
						pd.camName,pd.startTime,pd.endTime,pd.file_len
					));
				}
				c.close();
			} else {
				Log.e(_TAG, "initCamList, error. either dbHelper or camDataArray is null");
			}
		
			//分類
			
			int a=0;
		
			
			int p_size = playbackDataArray.size();
			for( int count =0; count < p_size; count++){
				if(a !=0){
					int unsame =0;
					for(int cc =0; cc < a; cc++){
					
					if(!G_text[cc].equals(playbackDataArray.get(count).camId)){
						unsame++; 	
					}	
					
					}
					if(unsame ==a){
						G_text[a] = playbackDataArray.get(count).camId;
						  C_text[a] =playbackDataArray.get(count).camName;
						a++;
					}
				}
				else{
					G_text[0] = playbackDataArray.get(0).camId;
					  C_text[0] =playbackDataArray.get(0).camName;
					a++;}
				
				 }
			// The list then shows one row per distinct camera, not one per recording.
			listAdapter.count=a;
		
		}
		
		@Override
	    protected void onResume() {
			MCamView.skip_check_network = true;
			// Reloading here picks up database changes made while another activity was in front.
			loadPlayBackFromDB2Array();
			listAdapter.notifyDataSetChanged();
			super.onResume();
			Log.d(_TAG,"onResume");
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			PdbHelper.close();
			Log.d(_TAG,"onDestroy");
		}

		@Override
		public void onBackPressed() {
			((MCamView) getParent()).FreeResource();
			PdbHelper.close();
			super.onBackPressed();
			Log.i(_TAG, "onBackPressed" );
		}
	
		@Override
		protected Dialog onCreateDialog(int id) {
		switch (id) {
		case YES_NO_MESSAGE:
			Dialog d1 = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.conmenu_delete)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									Log.i(_TAG,"selete camid "+ G_text[selete_position]);
									String delete_camid = G_text[selete_position];
									
									// Database rows are deleted before playbackDataArray is
									// reloaded. The loop still sees the old records, so it can
									// build each file path, e.g. filePath/00ABC/1000_Recording.db
									// for start time 1000.
									LocalPlayBack.deleteAllFromDB( G_text[selete_position]);
									for( int a = 0; a < playbackDataArray.size(); a++){
									
									if(playbackDataArray.get(a).camId.equals(G_text[selete_position])){
									
									String file_path =  MCamView.filePath + "/" +delete_camid + "/"+ String.valueOf(playbackDataArray.get(a).startTime) + "_Recording.db";
									
									Directory.remove(file_path);
									}
									
									}
									
									// The reload drops the deleted camera from the arrays and the
									// adapter count.
									loadPlayBackFromDB2Array();
									listAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog.
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			return d1;
		}
		return null;
	}

		
		
	/**
	 * count is set by loadPlayBackFromDB2Array; items and ids are just their positions.
	 */
	class ListAdapter extends BaseAdapter {
		
		int count = 0;

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			// A fresh row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(LocalPlayBack.this).inflate(
					R.layout.local_playback_item, null);
			
			
			final TextView listid = (TextView) view.findViewById(R.id.local_id);
			final TextView listname = (TextView) view.findViewById(R.id.local_name);
			
			// Positions 0 to 30 each have their case; any later position is filled in by default.
			switch(position){
			
			case 0:
				
				// Every branch, including the default one, indexes G_text and C_text by position,
				// so position must stay below count.
				listid.setText(G_text[0]);
				listname.setText(C_text[0]);
				
				
				break;
			case 1:
				
				listid.setText(G_text[1]);
				listname.setText(C_text[1]);
				
				break;
				
			case 2:
				
				listid.setText(G_text[2]);
				listname.setText(C_text[2]);
			
				break;
				
			case 3:
				
				listid.setText(G_text[3]);
				listname.setText(C_text[3]);
				
				break;
				
			case 4:
				
				listid.setText(G_text[4]);
				listname.setText(C_text[4]);
				
				break;
				
			case 5:
				
				listid.setText(G_text[5]);
				listname.setText(C_text[5]);
				
				break;
				
			case 6:
				
				listid.setText(G_text[6]);
				listname.setText(C_text[6]);
				
				break;
				
			case 7:
				
				listid.setText(G_text[7]);
				listname.setText(C_text[7]);
				
				break;
				
			case 8:
				
				listid.setText(G_text[8]);
				listname.setText(C_text[8]);
				
				break;
				
			case 9:
				
				listid.setText(G_text[9]);
				listname.setText(C_text[9]);
				
				break;
				
			case 10:
				
				listid.setText(G_text[10]);
				listname.setText(C_text[10]);
				
				break;
				
			case 11:
				
				listid.setText(G_text[11]);
				listname.setText(C_text[11]);
				
				break;
			
			case 12:
				
				listid.setText(G_text[12]);
				listname.setText(C_text[12]);
				
				break;
				
			case 13:
				
				listid.setText(G_text[13]);
				listname.setText(C_text[13]);
				
				break;
				
			case 14:
				
				listid.setText(G_text[14]);
				listname.setText(C_text[14]);
				
				break;
				
			case 15:
				
				listid.setText(G_text[15]);
				listname.setText(C_text[15]);
				
				break;
				
			case 16:
				
				listid.setText(G_text[16]);
				listname.setText(C_text[16]);
				
				break;
				
			case 17:
				
				listid.setText(G_text[17]);
				listname.setText(C_text[17]);
				
				break;
				
			case 18:
				
				listid.setText(G_text[18]);
				listname.setText(C_text[18]);
				
				break;
				
			case 19:
				
				listid.setText(G_text[19]);
				listname.setText(C_text[19]);
				
				break;
				
			case 20:
				
				listid.setText(G_text[20]);
				listname.setText(C_text[20]);
				
				break;
				
			case 21:
				
				listid.setText(G_text[21]);
				listname.setText(C_text[21]);
				
				break;
			case 22:
				
				listid.setText(G_text[22]);
				listname.setText(C_text[22]);
				
				break;
				
			case 23:
				
				listid.setText(G_text[23]);
				listname.setText(C_text[23]);
				
				break;
				
			case 24:
				
				listid.setText(G_text[24]);
				listname.setText(C_text[24]);
				
				break;
				
			case 25:
				
				listid.setText(G_text[25]);
				listname.setText(C_text[25]);
				
				break;
				
			case 26:
				
				listid.setText(G_text[26]);
				listname.setText(C_text[26]);
				
				break;
				
			case 27:
				
				listid.setText(G_text[27]);
				listname.setText(C_text[27]);
				
				break;
				
			case 28:
				
				listid.setText(G_text[28]);
				listname.setText(C_text[28]);
				
				break;
				
			case 29:
				
				listid.setText(G_text[29]);
				listname.setText(C_text[29]);
				
				break;
				
			case 30:
				
				listid.setText(G_text[30]);
				listname.setText(C_text[30]);
				
				break;
			default:
				listid.setText(G_text[position]);
				listname.setText(C_text[position]);
				break;
		
		}
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent localplayback_intent = new Intent();
					localplayback_intent.setClass(LocalPlayBack.this,
							LocalPlayBackFile.class);
					Bundle local_bundle = new Bundle();
					// The id and name are read from the row's own text views, so the next screen
					// gets exactly what the row shows. The count passed is the number of
					// recordings across all cameras.
					String put_camid = listid.getText().toString();
					String put_name = listname.getText().toString();
					local_bundle.putString("put_camid", put_camid);
					local_bundle.putString("put_name", put_name);
					local_bundle.putInt("put_LocalPlayBack_count",
							playbackDataArray.size());
					localplayback_intent.putExtras(local_bundle);
					startActivity(localplayback_intent);
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// showDialog only displays the dialog. The position is stored before the user
					// can press OK, so the dialog reads the right camera.
					showDialog(YES_NO_MESSAGE);
					selete_position =position;
					Log.v("long clicked", "pos " + position);
					return true;
				}
			});

			return view;
		}
	}
	
	
	
	}
