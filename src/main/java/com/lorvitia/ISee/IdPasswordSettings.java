/*
 * Provides the form used to add or edit a camera's name, 9-character id, password and options, and
 * returns a CameraData to the activity that started it through setResult. When the launch intent
 * carries a "CameraData" extra, the form is prefilled and switches to edit mode, carrying over the
 * model, push event, SD-card support and stored admin credentials. On OK the input is checked, a
 * fresh CameraData is built, the streaming type is chosen by model, and a per-camera directory
 * under the app's files dir is created or replaced. Cancel returns RESULT_CANCELED.
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.starvedia.utility.Directory;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.OtherSettingsAdminLogData;

import java.io.File;

public class IdPasswordSettings extends Activity {

	private static final String _TAG = "mCamView-IdPasswordSettings";
	/**
	 * Set only when a CameraData extra was supplied; the OK handler uses it to choose between edit
	 * and add behaviour.
	 */
	boolean edit_entry = false;
	/**
	 * Compared with the entered id on OK, to detect an id change that needs the old directory
	 * removed.
	 */
	String old_camid = null;

	/**
	 * Stays -1 for new cameras; in edit mode it is copied from the incoming camera into the
	 * result.
	 */
	int suport_SD = -1;
	CameraData cd;
	Intent intent;
	Bundle bundle;
	ToggleButton dynamicIconUpdate_btn;
	ToggleButton streamingType_btn;
	OtherSettingsAdminLogData osald;
	String cam_save_account;
	String cam_save_pw;
	String c2dm_registerid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MCamView.skip_check_network = true;

		ControlProcess.getInstance().addActivity(this);
		setContentView(R.layout.id_password_settings);

		EditText nameET = (EditText) findViewById(R.id.cameraName_editText);
		nameET.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Shows the keyboard whenever the name field gains focus; the requestFocus
					// call below triggers this as soon as the screen opens.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		nameET.requestFocus();

		intent = getIntent();
		bundle = intent.getExtras();

		ToggleButton save_account_tb = (ToggleButton) findViewById(R.id.sava_admin_account_tb);
        ToggleButton streamingType_btn = (ToggleButton) findViewById(R.id.streamingTypeBtn_idPasswd);
        ToggleButton dynamicIconUpdate_btn = (ToggleButton) findViewById(R.id.dynamicIconUpdateBtn_idPasswd);
        TextView stream = (TextView)findViewById(R.id.streamingType_idPasswd);
        stream.setSelected(true);
		((TextView) findViewById(R.id.sava_admin_account)).setSelected(true);
        ((TextView) findViewById(R.id.dynamicIconUpdate_idPasswd)).setSelected(true);
		if (bundle != null) {

			cd = (CameraData) bundle.getSerializable("CameraData");
			if (cd != null) {
				suport_SD = cd.support_sdCard;
				// keep the stored admin account so it survives the edit
				cam_save_account = cd.save_account;
				cam_save_pw = cd.save_password;
				Log.i(_TAG, "get save account ===" + cd.save_account);

				((TextView) findViewById(R.id.textView1))
						.setText(R.string.conmenu_edit_camid_password);

				nameET.setText(cd.name);

				EditText ed = (EditText) findViewById(R.id.camId_editText);
				old_camid = cd.camId;
				ed.setText(old_camid);

				EditText ed1 = (EditText) findViewById(R.id.password_editText);
				ed1.setText(cd.password);

				Log.d("ippassword == ", "ippassword ==%d " + cd.model_id);
				// For the listed model ids, the streaming toggle and its label are hidden. For
				// other models, a checked toggle means streamingType 0.
				if(( cd.model_id == 101) || (cd.model_id == 102) || (cd.model_id == 111) || (cd.model_id == 141) || (cd.model_id==142) || (cd.model_id==26) || (cd.model_id==131) || (cd.model_id==132) || (cd.model_id==23) || (cd.model_id==24) || (cd.model_id==25) || (cd.model_id==26))
				{
					streamingType_btn.setVisibility(View.GONE);
					stream.setVisibility(View.GONE);
				}
				else
				{
				streamingType_btn.setChecked((cd.streamingType == 0) ? true
						: false);
				}

				if (1 == cd.updateIcon) {
					dynamicIconUpdate_btn.setChecked(true);
				} else {
					dynamicIconUpdate_btn.setChecked(false);
				}

				if (1 == cd.save_admin)
				{
					save_account_tb.setChecked(true );
				} else {
					save_account_tb.setChecked(false);
				}

				// Reached only when the extra held a non-null CameraData.
				edit_entry = true;
			}

		}

		Button ok_btn = (Button) findViewById(R.id.ok_idPasswd);
		ok_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean createNewDirectory = false;

				EditText camName_et = (EditText) findViewById(R.id.cameraName_editText);
				if (0 >= camName_et.getText().length()) {
					MsgDialog md = new MsgDialog(IdPasswordSettings.this,
							R.string.cameraName_cannot_be_null);
					md.Show();
					return;
				}

				EditText camID_et = (EditText) findViewById(R.id.camId_editText);
				// The id must be exactly 9 characters long; this check looks only at the length.
				if (9 != camID_et.getText().length()) {
					MsgDialog md = new MsgDialog(IdPasswordSettings.this,
							R.string.camId_must_be_9_digits_long_numeric_value);
					md.Show();
					return;
				}

				EditText camPasswd_et = (EditText) findViewById(R.id.password_editText);
				if (0 >= camPasswd_et.getText().length()) {
					MsgDialog md = new MsgDialog(IdPasswordSettings.this,
							R.string.password_cannot_be_null);
					md.Show();
					return;
				}

				// A new object is built on every OK, so any field not copied below keeps
				// CameraData's own default rather than the edited camera's value.
				CameraData cd = new CameraData();
				cd.name = camName_et.getText().toString();
				cd.camId = camID_et.getText().toString();
				cd.password = camPasswd_et.getText().toString();

                // Set by GexinSdkMsgReceiver when it receives action 10002; if no id has arrived
                // yet, registerId is left unset.
                c2dm_registerid = MCamView.registrationId;
                if(c2dm_registerid!=null)
                {
					cd.registerId = c2dm_registerid;
					Log.i(_TAG, "id add_ c2dm_registerid ==" + c2dm_registerid);
                }
                else
                {
                    Log.i(_TAG, "registerid is null");
                }

				// Logged before the edit-mode copy below, so this shows the new object's value.
				Log.i(_TAG, "get push_event ===" + cd.push_event);
				// the edited camera's model decides whether its streaming toggle was shown
				if (edit_entry) cd.model_id = IdPasswordSettings.this.cd.model_id;

				// The hidden toggle is not read for these models, so their type is forced to 0.
				// Otherwise checked gives 0 and unchecked gives 1.
				if(( cd.model_id == 101) || (cd.model_id == 102) || (cd.model_id == 111) || (cd.model_id == 141) || (cd.model_id==142 || cd.model_id==26) || (cd.model_id==26 ) || (cd.model_id==131) || (cd.model_id==132) || (cd.model_id==23) || (cd.model_id==24) || (cd.model_id==25) || (cd.model_id==26))
				{
				cd.streamingType = 0;
				}
				else
				{
				cd.streamingType = (streamingType_btn.isChecked() == true) ? 0
						: 1;
				}

				// Stored as 1 when checked and 0 when not, the same encoding onCreate reads back.
				cd.updateIcon = dynamicIconUpdate_btn.isChecked() == true ?  1 : 0;

				cd.support_sdCard = suport_SD;
				if (edit_entry) cd.push_event = IdPasswordSettings.this.cd.push_event;

				// Keeps only the credentials carried over from the edited camera. When adding a
				// camera, those fields are null, so save_admin can be 1 with a null account.
				if(save_account_tb.isChecked()){
					cd.save_admin = 1;
					cd.save_account = cam_save_account;
					cd.save_password = cam_save_pw;
					Log.i(_TAG, "cd.save_admin === " + cd.save_admin);
					Log.i(_TAG, "cd.save_account === " + cd.save_account);
				}
				else{
					cd.save_admin = 0;
					cd.save_account = null;
					cd.save_password = null;
				}


				// When editing with an unchanged id, no directory is removed or created.
				if (edit_entry) {
					if (!old_camid.equals(cd.camId)) {
						// The old directory is found by the old id under the app's private files
						// dir, as getFileStreamPath resolves a plain name there.
						Directory.remove(getFileStreamPath(old_camid));
						createNewDirectory = true;
					}
				} else {
					createNewDirectory = true;
				}

				if (createNewDirectory) {
					// The directory is named by the camera id. The mkdir result is ignored, so an
					// existing directory is simply reused.
					File dir = getFileStreamPath(cd.camId);
					cd.path = dir.toString();
					dir.mkdir();
				}

				// The original launch intent is returned; putExtras merges, so its other extras go
				// back to the caller along with the new CameraData.
				bundle = new Bundle();
				bundle.putSerializable("CameraData", cd);

				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button cancel_btn = (Button) findViewById(R.id.cancel_idPasswd);
		cancel_btn.setSelected(true);
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The launch intent is returned unchanged, together with the cancel result.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both branches make the button row visible, so it shows in either orientation.
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);

			buttonlayout.setVisibility(LinearLayout.VISIBLE);

		} else {
			LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);

			buttonlayout.setVisibility(LinearLayout.VISIBLE);
		}
	}

}
