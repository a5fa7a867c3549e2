/*
 * Changes the camera's admin password from a form. The typed admin account and password go into
 * request 0x68, which also carries the new password under tag 0xCA. An empty account, or new and
 * confirm fields that differ, stop it with a warning before anything is sent. On acceptance, an
 * entry that saves its admin account takes the new password, and the entry goes back to the
 * caller.
 */
package com.lorvitia.ISee;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.starvedia.utility.ByteArrayList;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.OtherSettingsAdminLogData;

import java.util.Map;

/**
 * The camera's admin password (request 0x68, the new password under tag 0xCA); an admin account the
 * app keeps keeps the new password.
 */
public class OtherSettings extends CameraRequestActivity {
	static final int TAG_NEW_PASSWORD = 0xCA;

	OtherSettingsAdminLogData osald = new OtherSettingsAdminLogData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_settings);
		final EditText account = (EditText) findViewById(R.id.admin_account_edit);
		final EditText password = (EditText) findViewById(R.id.admin_password_edit);
		final EditText new_password = (EditText) findViewById(R.id.new_password_edit);
		final EditText confirm = (EditText) findViewById(R.id.confirm_password_edit);
		// A saved admin account fills in the form, and the user can still change it.
		if (1 == cd.save_admin) {
			account.setText(cd.save_account);
			password.setText(cd.save_password);
		}

		findViewById(R.id.settings_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (account.getText().toString().equals("")) {
					new MsgDialog(OtherSettings.this, R.string.warning, R.string.authnotnull, false, R.string.ok, null).Show();
					return;
				}
				if (!new_password.getText().toString().equals(confirm.getText().toString())) {
					new MsgDialog(OtherSettings.this, R.string.warning, R.string.osettings_passwords_differ, false, R.string.ok, null).Show();
					return;
				}
				// buildRequest reads admin_account and admin_password for tags 14 and 15, so they
				// are set here. osald keeps the values for the reply handler.
				osald.account = admin_account = account.getText().toString();
				osald.password = admin_password = password.getText().toString();
				osald.new_password = new_password.getText().toString();
				send(buildRequest(0x68, true, new Runnable() {
					public void run() {
						ByteArrayList.add(TAG_NEW_PASSWORD, osald.new_password);
					}
				}), new ReplyListener() {
					public void onReply(Map<Integer, byte[]> reply) {
						// The new password is written back only when the entry saves its admin
						// account, so later requests from the saved entry use it.
						if (1 == cd.save_admin) {
							cd.save_account = osald.account;
							cd.save_password = osald.new_password;
						}
						finishWithCameraData(null);
					}
				});
			}
		});
		findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
