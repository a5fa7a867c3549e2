package com.starvedia.utility;

/** What OtherSettings sends to the camera: the admin account, its current and its new password. */
public class OtherSettingsAdminLogData {
	public String account;
	public String password;
	public String new_password;
}
