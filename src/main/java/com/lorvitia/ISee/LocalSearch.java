/*
 * Searches the local network for cameras through the hub and lists what it finds. search() sends a
 * fixed request off the UI thread, and showCameras() pairs each address entry with the ID entry
 * before it. A tap hands a new CameraData with that ID to IdPasswordSettings. A returned entry
 * gets a storage directory and an online-status check, is added through CameraList, and the tab
 * host switches to tab 1.
 */
package com.lorvitia.ISee;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.starvedia.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local search tab: asks the hub for the cameras on the local network (request 0x6C, reply
 * 0x6D with an ID, tag 2, and an address, tag 0xCC, per camera); a tap adds one.
 */
public class LocalSearch extends ListActivity {
	static final int TAG_LAN_ADDRESS = 0xCC;
	static final int ADD_CAMERA = 0;

	/**
	 * Parallel to the adapter rows: position n holds the ID of row n, which onListItemClick reads
	 * back by position.
	 */
	List<String> found_ids = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_search);
		ControlProcess.getInstance().addActivity(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		search();
	}

	void search() {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.local_searching);
		new AsyncTask<Void, Void, byte[]>() {
			protected byte[] doInBackground(Void... none) {
				// Length bytes 0x00 0x06 count the six bytes after the first four, from 0x01
				// through the closing 0xFE. This is the same rule buildRequest uses.
				byte[] msg = {(byte) 0xAB, (byte) 0xCD, 0x00, 0x06, 0x01, 0x6C, 0x01, 0x01, 0x00, (byte) 0xFE};
				return CameraRequestActivity.exchange(msg, 5000);
			}

			protected void onPostExecute(byte[] reply) {
				showCameras(reply);
			}
		}.execute();
	}

	/** Lists each camera of the reply as "ID  address". */
	void showCameras(byte[] reply) {
		found_ids.clear();
		adapter.clear();
		// Only a reply of type 0x6D is read. A null reply, from a timeout or socket error, leaves
		// the list empty and shows the none-found text.
		if (reply != null && reply[5] == 0x6D) {
			int end = Math.min((Utility.toUnsigned(reply[2]) << 8) + Utility.toUnsigned(reply[3]) + 4, reply.length);
			String id = null;
			// Each entry is tag, length and value, so the step is 2 plus the length; for example,
			// a length of 3 at index 6 moves to index 11.
			for (int i = 6; i + 1 < end && reply[i] != (byte) 0xFE; i += 2 + Utility.toUnsigned(reply[i + 1])) {
				int len = Utility.toUnsigned(reply[i + 1]);
				// len - 1 leaves out the value's last byte, the string's ending 0. Math.max keeps
				// a zero-length entry from giving a negative count.
				String value = new String(reply, i + 2, Math.max(len - 1, 0));
				// id keeps the most recent ID entry, and an address entry is listed only once an
				// ID has been seen.
				if (2 == reply[i]) id = value;
				else if (TAG_LAN_ADDRESS == Utility.toUnsigned(reply[i]) && id != null) {
					found_ids.add(id);
					adapter.add(id + "  " + value);
				}
			}
		}
		((TextView) findViewById(android.R.id.empty)).setText(R.string.local_none_found);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		CameraData cd = new CameraData();
		cd.camId = found_ids.get(position);
		Intent intent = new Intent(this, IdPasswordSettings.class);
		intent.putExtra("CameraData", cd);
		startActivityForResult(intent, ADD_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ADD_CAMERA == requestCode && RESULT_OK == resultCode && data != null) {
			CameraData cd = (CameraData) data.getExtras().getSerializable("CameraData");
			// Each camera gets a directory under the app's files, named by its ID; its path is
			// stored in cd.path before the entry is added.
			File dir = getFileStreamPath(cd.camId);
			cd.path = dir.toString();
			dir.mkdir();
			CameraList.sendCheckOneCamIDsOnlineStatusRequst(cd.camId);
			CameraList.wifi_easy_setup_add_camera(this, cd);
			((TabActivity) getParent()).getTabHost().setCurrentTab(1);
		}
	}

	@Override
	protected void onResume() {
		MCamView.skip_check_network = true;
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		((MCamView) getParent()).FreeResource();
		super.onBackPressed();
	}
}
