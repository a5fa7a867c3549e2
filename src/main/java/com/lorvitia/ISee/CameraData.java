package com.lorvitia.ISee;

import java.io.Serializable;

/**
 * One camera entry: the columns of the camList table plus what the camera reports about itself
 * (its status report, see CamIDOnlineStatusData). Passed between screens as the "CameraData" extra.
 */
public class CameraData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String camId = null;
	public String name = null;
	public String password = null;
	public int streamingType = 0;
	// The table's default: the list icon follows the last live view.
	public int updateIcon = 1;
	public int save_admin = 0;
	public String save_account = null;
	public String save_password = null;
	public String registerId = null;
	public int push_event = 0;
	// -1 until known from the camera's model.
	public int support_sdCard = -1;
	public int support_speaker = -1;
	public int support_night_mode = -1;
	public int speaker_volume = -1;
	public String path = null;
	public String admin_account = null;

	/* reported by the camera */
	public int model_id = 0;
	public byte[] function_bits = null;
	public int function_version = 0;
	public int function_usage = 0;
	public byte camColor = 0;
	public int firmware_version = 0;
	public int config_version = 0;
	public String clientModelID = null;
}
