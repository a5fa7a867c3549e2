/*
 * Holds one playback item's camera name and ID, start and end times and lengths; Serializable, so
 * it can travel as one object.
 */
package com.lorvitia.ISee;

import java.io.Serializable;

public class playbackData implements Serializable{
	private static final long serialVersionUID = 1L;
	public int endTime;
	public int startTime;
	public String ID = null; 
	public String camName = null;
	public String camId = null;
	public String p_start = null;
	public String p_end = null;
	public long total_time_len = 0;
	public int file_len;
			
}
