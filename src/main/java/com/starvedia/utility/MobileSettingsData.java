package com.starvedia.utility;

import java.io.Serializable;

/** The camera's mobile stream settings as SetBandwidth shows them: bitrateIndex picks a row of its table. */
public class MobileSettingsData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int bitrateIndex = -1;
}
