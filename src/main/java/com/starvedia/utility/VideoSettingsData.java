package com.starvedia.utility;

import java.io.Serializable;

/** The camera's video settings as SetBandwidth shows them: bitrateIndex picks a row of its table. */
public class VideoSettingsData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int bitrateIndex = -1;
}
