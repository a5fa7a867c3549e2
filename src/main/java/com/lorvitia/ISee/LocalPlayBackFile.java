/*
 * Shows one camera's local recordings as an expandable list grouped by recording date, and lets
 * the user play or delete them. onCreate reads the camera id, name and an entry count from the
 * launching intent. pass_data_list then counts the date groups in the shared
 * LocalPlayBack.playbackDataArray. pass_year_list fills the group labels, the child rows and the
 * per-group last-child indexes that MyExpandableListAdapter reads. A child click turns the row
 * text back into epoch seconds and a duration and starts LocalPlayVideoActivity. A long-press
 * delete removes the database row, the recording file and the list entries, then rebuilds the
 * list, and the activity finishes once no entry matches the camera.
 */
package com.lorvitia.ISee;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.starvedia.utility.Directory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LocalPlayBackFile extends ExpandableListActivity implements
		View.OnClickListener {
	private static final String _TAG = "mCamView-LocalPlayBackFile";
	Bundle bundle;
	Bundle bundle_return;
	Intent intent;
	boolean end = false;
	/**
	 * Group labels, one per date group, each holding the first two space-separated parts of
	 * p_start plus a trailing space. Appending a child row to a label gives a string whose first
	 * three parts form the full play time.
	 */
	String[] G_text;
	/**
	 * Number of date groups counted by pass_data_list; pass_year_list sizes G_text, play_back_data
	 * and roid from it without recounting.
	 */
	int G_count;
	int ymd_size = 0;
	/**
	 * Child rows per group, each in the form "time [mm:ss] NKB". The second dimension is
	 * playback_array_count wide, but only indexes 0 to roid[g] of each group are filled.
	 */
	String[][] play_back_data;
	String selete_camid;
	String selete_name;
	/**
	 * How many leading entries of LocalPlayBack.playbackDataArray the list builders scan; it
	 * starts from the intent value and is lowered as entries are deleted.
	 */
	int playback_array_count;
	int selete_position;
	playbackData pd;
	String pd_date_str;
	String pd_date_ymd;
	Context mContext;
	/**
	 * Index of the last filled child in each group, so a group's child count is roid[g] + 1.
	 */
	int[] roid;
	Handler mHandler = null;
	ExpandableListAdapter mAdapter;
	/**
	 * Number of groups pass_year_list actually filled; the adapter reports this as its group
	 * count.
	 */
	int run_g_size;
	int file_end = -1;
	String check_time;
	int ymd_sd_size;
	int c_size = 0;
	int file;
	long play_time_epoch = 0;
	long total_time = 0;

	@Override
	public void onClick(View v) {
	}

	/*
	 * Groups are recording dates, children are the recordings of that date
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		// children[i] contains the children (String[]) for groups[i].
		private String[] groups = G_text;
		/**
		 * Both array references are copied when the adapter is constructed, so after
		 * pass_year_list replaces the outer arrays only a newly built adapter shows them.
		 */
		private String[][] children = play_back_data;

		/**
		 * Stores the context in the outer activity's mContext, which the view builders below use
		 * to inflate and create views.
		 */
		public MyExpandableListAdapter(Context context) {
			mContext = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			int child_size = roid[groupPosition] + 1; // 0~在所以要+1
			Log.i(_TAG, String.format("child size = %d", child_size));
			return child_size;
		}

		/**
		 * Builds a 64-pixel-high row with the calendar icon followed by a text view holding the
		 * given string.
		 */
		public LinearLayout getGenericView(String string) {

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 64);
			LinearLayout ll = new LinearLayout(mContext);
			ImageView icon = new ImageView(mContext);
			icon.setImageResource(R.drawable.bt_playback_calander);
			ll.addView(icon);
			TextView textView = new TextView(mContext);
			ll.setLayoutParams(lp);
			ll.addView(textView);
			textView.setText(string);

			return ll;
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 64);
			TextView textView = new TextView(LocalPlayBackFile.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(60, 0, 0, 0);
			textView.setTextSize(24);
			return textView;
		}

		/**
		 * A new row is inflated on every call rather than reusing convertView; the child string is
		 * shown in black at size 16, indented by 60.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.localplayback_listtestchild,
					null);
			TextView tt = (TextView) v.findViewById(R.id.listtx);

			String myText = getChild(groupPosition, childPosition).toString();
			tt.setTextColor(getResources().getColor(R.color.black));
			tt.setTextSize(16);
			tt.setText(myText);
			v.setPadding(60, 0, 0, 0);

			return v;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			int g_size = run_g_size;
			Log.i(_TAG, "groups.length = " + g_size);
			return g_size;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Group rows reuse the child layout, hide its listim image and show the date label in the
		 * bluesky colour next to the calendar icon.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.localplayback_listtestchild,
					null);
			TextView tt = (TextView) v.findViewById(R.id.listtx);
			tt.setTextSize(24);
			String myText = getGroup(groupPosition).toString();
			tt.setTextColor(getResources().getColor(R.color.bluesky));
			tt.setText(myText);
			ImageView listImage = (ImageView) v.findViewById(R.id.listim);
			listImage.setVisibility(View.INVISIBLE);
			ImageView calendarIcon = (ImageView) v.findViewById(R.id.imageView1);

			calendarIcon.setImageResource(R.drawable.bt_playback_calander);
			return v;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Add a ContextMenu and show it on long-click.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// The same single Delete item, id 8, is offered for group and child rows;
		// onContextItemSelected decides what it removes.
		menu.add(0, 8, 0, R.string.delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
			// Any chosen item is handled as a delete. The packed position tells whether one
			// recording (a child) or every recording of a date (a group) is removed.
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();

			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int group_position = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child_position = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// 刪除

			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				String time_for_videoID = "";
				String g_conact = "";
				// Label plus row gives "yyyy/MM/dd E HH:mm:ss [mm:ss] NKB", so splitting on spaces
				// puts the date, weekday and time at indexes 0 to 2.
				g_conact = G_text[group_position] + play_back_data[group_position][child_position].toString();
				String[] show_time_now = g_conact.split(" ");
				time_for_videoID = show_time_now[0] + " " + show_time_now[1] + " " + show_time_now[2];
				Log.i(_TAG, "get_time_to_play ===" + time_for_videoID);
				Log.i(_TAG, "play_back_data ===" + play_back_data.length);

				Date date = null;
				SimpleDateFormat date_time = new SimpleDateFormat("yyyy/MM/dd E HH:mm:ss");
				date_time.setTimeZone(TimeZone.getDefault());

				try {
					date = date_time.parse(time_for_videoID);
				} catch (ParseException e) {e.printStackTrace();	}

				// Milliseconds divided by 1000 give whole epoch seconds, the value matched against
				// the StartTime column, used in the file name and compared with
				// playbackData.startTime.
				long delete_time_epoch = date.getTime() / 1000;
				long delete_time_microseconds = TimeUnit.MILLISECONDS.toMicros(delete_time_epoch);
				Log.i(_TAG, "delete_one == " + delete_time_epoch);
				// The boolean result is not checked, so the file and the list entries are removed
				// whether or not a row matched.
				deleteAllFromDB(selete_camid, delete_time_epoch);

				/*
				 * 刪除 指定 DB 中的 timelines
				 */
				String file_pass = MCamView.filePath + "/" + selete_camid + "/" + delete_time_epoch + "_Recording.db";
				// The recording file sits in a folder named after the camera id under
				// MCamView.filePath, named by the start second followed by _Recording.db.
				Directory.remove(file_pass);
				// The count is lowered with each removed list entry, because pass_year_list
				// scans LocalPlayBack.playbackDataArray only up to this count.
				for (int c = 0; c < LocalPlayBack.playbackDataArray.size(); c++) {
					if (LocalPlayBack.playbackDataArray.get(c).startTime == delete_time_epoch && selete_camid.equals(LocalPlayBack.playbackDataArray.get(c).camId)) {
						// Stepping c back after a removal makes the loop recheck the index that
						// the next element shifted into, so adjacent matches are not skipped.
						LocalPlayBack.playbackDataArray.remove(c--);
						playback_array_count--;
					}
				}
			}
			else {
				// A group delete repeats the single-row delete for every child from 0 to
				// roid[group_position]. The rows are read from play_back_data, which is not
				// rebuilt until after the loop, so list removals do not shift them.
				for (int b = 0; b < roid[group_position] + 1; b++) {
					String time_for_videoID = "";
					String g_conact = "";
					g_conact = G_text[group_position] + play_back_data[group_position][b].toString();
					String[] show_time_now = g_conact.split(" ");
					time_for_videoID = show_time_now[0] + " " + show_time_now[1] + " " + show_time_now[2];
					Date date = null;
					SimpleDateFormat date_time = new SimpleDateFormat("yyyy/MM/dd E HH:mm:ss");
					date_time.setTimeZone(TimeZone.getDefault());

					try {
						date = date_time.parse(time_for_videoID);
					} catch (ParseException e) { e.printStackTrace(); }
					

					// 获得时间戳(秒)
					long delete_time_epoch = date.getTime() / 1000;
					long delete_time_microseconds = TimeUnit.MILLISECONDS.toMicros(delete_time_epoch);
					Log.i(_TAG, "delete_time_epoch == " + delete_time_epoch);
					deleteAllFromDB(selete_camid, delete_time_epoch);
					/*
					 * 刪除 指定 DB 中的 timelines
					 */
					String file_pass = MCamView.filePath + "/" + selete_camid + "/" + delete_time_epoch + "_Recording.db";
					Directory.remove(file_pass);
					// The count drops with each removed list entry.
					for (int c = 0; c < LocalPlayBack.playbackDataArray.size(); c++) {
						if (LocalPlayBack.playbackDataArray.get(c).startTime == delete_time_epoch && selete_camid.equals(LocalPlayBack.playbackDataArray.get(c).camId)) {
							LocalPlayBack.playbackDataArray.remove(c--);
							playback_array_count--;
						}
					}
				} // end of for
				
				Log.i(_TAG, "playback_array_count=" + playback_array_count+ "ha=" + roid.length);
				Log.i(_TAG,"play_back_data ===" + play_back_data.length);

			}
			// Rebuilds the arrays from the reduced list; if no entry for this camera remains,
			// pass_year_list finishes the activity, otherwise a new adapter shows what is left.
			pass_year_list();
			return super.onContextItemSelected(item);
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_back_list);
		
		ControlProcess.getInstance().addActivity(LocalPlayBackFile.this);
		intent = this.getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			selete_camid = bundle.getString("put_camid");
			selete_name = bundle.getString("put_name");
			playback_array_count = bundle.getInt("put_LocalPlayBack_count");

			Log.i(_TAG, "selete_camid =" + selete_camid);
		}

		Button back = (Button) findViewById(R.id.back);
		back.setSelected(true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// pass_data_list must run before pass_year_list, because pass_year_list sizes its arrays
		// from the G_count computed here.
		pass_data_list();

	}

	/*
	 * 用 CAMID 分類 RX 資料
	 */
	public void pass_data_list() {
		// A new group is counted whenever the first 10 characters of p_start differ from those of
		// the previous matching entry, so only changes between consecutive entries count. For
		// example, matching entries dated A, A, B, A give G_count 3.
		G_count = 0;
		c_size = 0;
		for (int i = 0; i < playback_array_count; i++) {
			if (selete_camid.equals(LocalPlayBack.playbackDataArray.get(i).camId)) {
				c_size++;
				pd_date_str = LocalPlayBack.playbackDataArray.get(i).p_start;
				String pd_year = pd_date_str.substring(0, 10);
				if (G_count == 0) {
					pd_year = pd_date_str.substring(0, 10);
					pd_date_ymd = pd_year;
					G_count++;
				} else {
					if (pd_year.equals(pd_date_ymd))
						continue;
					else {
						pd_year = pd_date_str.substring(0, 10);
						pd_date_ymd = pd_year;
						G_count++;
					}
				}
			}
		}
		pass_year_list();
	}

	/*
	 * 用年月日 分類log 資料
	 */

	public void pass_year_list() {
		// Recordings of one date must be consecutive in the shared list. An entry whose date part
		// equals the previous one is appended to the last group; any other entry starts a new
		// group with c_position reset to 0.
		int c_position = 0;
		int g_position = 0;
		G_text = new String[G_count];
		String[][] play_back_data = new String[G_count][playback_array_count];
		this.play_back_data = play_back_data;
		roid = new int[G_count];
		String pass = null;
		for (int i = 0; i < playback_array_count; i++) {

			if (selete_camid.equals(LocalPlayBack.playbackDataArray.get(i).camId)) {
				pd_date_str = LocalPlayBack.playbackDataArray.get(i).p_start;
				file = LocalPlayBack.playbackDataArray.get(i).file_len;
				total_time = LocalPlayBack.playbackDataArray.get(i).total_time_len;

				// 轉換時間戳
				// total_time is in seconds, formatted as minutes and seconds, for example 205
				// becomes "03:25" and 3725 "62:05".
				String pd_mm_ss = String.format("%02d:%02d", total_time / 60, total_time % 60);
				Log.i(_TAG, "pd_mm_ss =" + pd_mm_ss);

				String pd_year = "";
				String[] time_splite = pd_date_str.split(" ");
				// The group key is the first two space-separated parts of p_start plus a space;
				// the third part, the time, starts the child row.
				pd_year = time_splite[0] + " " + time_splite[1] + " ";

				if (g_position == 0) {
					pd_date_ymd = pd_year;
					G_text[g_position] = pd_date_ymd;
					play_back_data[g_position][c_position] = time_splite[2] + " "
							+ "[" + pd_mm_ss + "]" + " " + file + "KB";
					// For a group started in the else branch, roid keeps its zero default, which
					// is right until a second child of that group updates it.
					roid[g_position] = c_position;
					c_position++;
					g_position++;
				} else {
					// Example with three entries dated A, A, B. The first fills group 0, row 0.
					// The second fills group 0, row 1 and sets roid[0] = 1. The third resets
					// c_position and fills group 1, row 0, so run_g_size ends at 2.
					if (pd_year.equals(pd_date_ymd)) {
						play_back_data[g_position - 1][c_position] = time_splite[2]
								+ " "
								+ "["
								+ pd_mm_ss
								+ "]"
								+ " "
								+ file
								+ "KB";
						roid[g_position - 1] = c_position;
						c_position++;

					} else {
						c_position = 0;
						pd_year = time_splite[0] + " " + time_splite[1] + " ";
						pd_date_ymd = pd_year;
						G_text[g_position] = pd_date_ymd;
						play_back_data[g_position][c_position] = time_splite[2]
								+ " "
								+ "["
								+ pd_mm_ss
								+ "]"
								+ " "
								+ file
								+ "KB";
						c_position++;
						g_position++;

					}
				}
				pass = "pass";
				// Updated for every matching entry, so after the loop it equals the number of
				// groups filled.
				run_g_size = g_position;
				Log.i(_TAG, String.format("file = %s ", file));
				Log.i(_TAG, String.format("G[%d] = %s ", g_position, pd_date_ymd));
				Log.i(_TAG,
						String.format("play_back_data[%d][%d] ", g_position,
								c_position));
				Log.i(_TAG, String.format("pd_date_str = %s ", time_splite[1]));

			}

		}
		// pass stays null when no scanned entry belongs to the camera, including after its last
		// recording was deleted.
		if (pass == null) {
			finish();
		} else
			run_adapter();
	}

	public void run_adapter() {
		// A fresh adapter is built on every rebuild so that it picks up the new arrays; the list
		// is registered for the context menu again each time.
		mAdapter = new MyExpandableListAdapter(this);
		setListAdapter(mAdapter);
		registerForContextMenu(getExpandableListView());
	}

	@Override
	protected void onPause() {
		Log.i(_TAG, "onPause");
		end = true;
		super.onPause();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The tapped row is turned back into the start time in epoch seconds and the duration in
		// seconds. LocalPlayVideoActivity receives these under play_time_epoch and
		// total_time_epoch, along with the camera id and name.
		String time_for_videoID = "";
		String g_conact = "";
		int cpos = childPosition;
		int gpos = groupPosition;
		g_conact = G_text[gpos] + play_back_data[gpos][cpos].toString();
		String[] show_time_now = g_conact.split(" ");
		// After this split, index 3 holds the bracketed duration and index 4 the size in KB.
		time_for_videoID = show_time_now[0] + " " + show_time_now[1] + " " + show_time_now[2];
		// This takes the "mm:ss" inside the brackets. For "[03:25]" the result is 3*60+25 = 205
		// seconds.
		String total_time = show_time_now[3].substring(1, show_time_now[3].length() - 1);
		String tt[] = total_time.split(":");
		int min = Integer.parseInt(tt[0]);
		int sec = Integer.parseInt(tt[1]);
		long total_time_epoch = (min * 60) + sec;
		Log.i(_TAG, "total_time ===" + total_time_epoch);
		Date date = null;
		SimpleDateFormat date_time = new SimpleDateFormat("yyyy/MM/dd E HH:mm:ss");
		date_time.setTimeZone(TimeZone.getDefault());

		try { date = date_time.parse(time_for_videoID); } 
		catch (ParseException e) { e.printStackTrace(); }

		// Same seconds conversion as the delete path, so playback and deletion key a recording by
		// the same start second.
		play_time_epoch = date.getTime() / 1000;
		long PlayTime_micro_second = TimeUnit.MILLISECONDS.toMicros(play_time_epoch);
		Log.i(_TAG, "play_time_epoch == " + play_time_epoch);

		Intent _intent = new Intent();
		Bundle _bundle = new Bundle();
		_bundle.putLong("play_time_epoch", play_time_epoch);
		_bundle.putLong("total_time_epoch", total_time_epoch);
		_bundle.putString("selete_camid", selete_camid);
		_bundle.putString("selete_camname", selete_name);
		_intent.putExtras(_bundle);
		_intent.setClass(LocalPlayBackFile.this, LocalPlayVideoActivity.class);
		LocalPlayBackFile.this.startActivity(_intent);
		
		return true;
	}

	public static String getTag() {
		return _TAG;
	}

	public static class GroupHolder {

		TextView title;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(_TAG, "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(_TAG, "onDestroy");
	}

	/**
	 * Deletes rows in the first LocalPlayBack.Ptables table whose CamId equals characters 2
	 * through 8 of camId and whose StartTime equals playTime; camId must be at least 9 characters
	 * long. It returns false with row_affected still -1 when the delete throws SQLException, and
	 * false with a log and toast when no row matched. It returns true when one or more rows were
	 * removed.
	 */
	private boolean deleteAllFromDB(String camId , long playTime) {
		int row_affected = -1;
		String whereValue[] = {camId.substring(2 , 9) , String.valueOf(playTime)};

		try { row_affected = LocalPlayBack.PdbHelper.delete(LocalPlayBack.Ptables[0], "CamId = ? AND StartTime = ?", whereValue); } 
		catch (SQLException e) { Log.e(_TAG, e.toString()); }

		if (1 > row_affected) {
			if (row_affected < 0)
				return false; // DB Backend problem(SQL Exception)
			else {
				Log.e(_TAG, "What? No row has been deleted!");
				Toast.makeText(this, "What? No row has been deleted!" , Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

}
