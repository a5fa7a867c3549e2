package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.starvedia.GSSc.NativeGSSc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.util.EncodingUtils;

public class LocalPlayVideoActivity extends Activity {
	static final String _TAG = "mCamView-LocalPlayVideoActivity";
	/**
	 * Static counter shared by all instances; each onCreate increments it and keeps its own value
	 * in current_sessionID.
	 */
	static int sessionID = 0;
	/**
	 * Filled by loadPlayBackFromDB2Array. Index i matches seek-bar progress i, since the renderer
	 * moves the bar by one for each frame drawn.
	 */
	public static ArrayList<playbackfileData> playbackfileDataArray = null;
	String selete_camid;
	Intent intent;
	Bundle bundle;
	int rendered_pics = 0;
	int current_width = 0, current_height = 0;
	int current_sessionID = 0;
	int prev_rendered_pics = 0;
	int titleBarHeight = 0;
	int src_width = 0;
	int src_height = 0;
	int isVideo_count = 0;
	/**
	 * Recording start in epoch seconds from the intent; it is used for the on-screen date, the DB
	 * file name and the time labels.
	 */
	long play_time_epoch;
	/**
	 * Recording length in seconds, stored one larger than the intent value; timer_counter counts
	 * it down to produce the remaining-time labels.
	 */
	long total_time_epoch;
	int isKeyFrame = 0;
	int keyframeNO = 0;
	/**
	 * Zero until the audio thread builds its AudioTrack from the first packet; it then becomes 1,
	 * so the track is built only once per activity.
	 */
	int first = 0;
	float rendered_width = 0.0f, rendered_height = 0.0f;
	float x_shift = 0.0f, y_shift = 0.0f;
	float swipe_x_min_distance = 0.0f;
	float swipe_y_min_distance = 0.0f;
	boolean start_rendering = false;
	/**
	 * Set by back, disconnect and onDestroy; the audio thread checks it after each 20 ms receive
	 * timeout and leaves its loop when it is true.
	 */
	boolean thread_8888_end = false;
	boolean landscape = false;
	ImageView play_pause;
	boolean play_pause_status = false;
	static String PlayBack_FILE_NAME = null;
	public static PlaybackFileSQLiteOpenHelper pbFileHelper = null;
	public static final String[][] PlayBack_FieldNames = {{"ID", "IsVideo", "PtsTimeMs","data","isKeyFrame","DataLen","FrameNo",
		}};

	/**
	 * True once the seek bar is at or past its last labelled position; the audio thread then drops
	 * incoming packets instead of writing them.
	 */
	boolean audio_end=false;

	SeekBar ProgressBar;
	
	GLSurfaceView mGLView = null;
	VideoRenderer mRenderer = null;
	
	/* file root */
	String file_root = MCamView.filePath.toString();
	
	/**
	 * Presentation time in seconds of the first key frame, subtracted in timer_counter so that
	 * labels start from play_time_epoch.
	 */
	long first_pts = 0;
	/**
	 * Seek bar maximum, set by timer_counter to the frame index where the remaining time reaches
	 * 00:00, or to isVideo_count+1 if it never does.
	 */
	int bar_size;
	
	String selete_name;
	String date_time;
	String title;
	String time;
	/**
	 * Per-frame label arrays of size isVideo_count+1. Each entry holds mm:ss text, holds "no" for
	 * a frame inside an already labelled second, or stays null after the point where timer_counter
	 * stopped.
	 */
	String [] start_time_show;
	String [] end_time_show;
	
	/**
	 * Taken from AudioTrack.getMinBufferSize for the chosen sample rate. The track buffer is four
	 * times this, and playback starts once this many bytes have been written.
	 */
	int minBufferSize = 0;
	AudioTrack audioPlayback = null;
	boolean audioPlaybackStarted = false;
	/**
	 * True until the first key-frame row is met while loading, so rows before it are dropped.
	 */
	boolean first_one=true;

	TextView date_txt = null;
	TextView now_time_txt = null ;
	TextView start_time_txt = null ;
	TextView end_time_txt = null ;
	
	boolean volumeSeekBarBeingAdjusted = false;
	Button disconnect ;
	
	private final int version = 1;
	/**
	 * Table and column layout handed to PlaybackFileSQLiteOpenHelper. The loader reads columns by
	 * position (0 ID, 1 IsVideo, 2 PtsTimeMs, 4 isKeyFrame, 5 DataLen, 6 FrameNo) and never reads
	 * the data blob in column 3.
	 */
	private final String[] PBtables = { "Recording" };
	private final String[][] PlayBackfieldNames = {{"ID", "IsVideo", "PtsTimeMs","data","isKeyFrame","DataLen","FrameNo",
		}};
	private final String[][] PlayBackfieldTypes = {{ "INTEGER PRIMARY KEY","INTEGER",  "INTEGER", "Blob","INTEGER","INTEGER","INTEGER",}};
	int lastAudioSupportedState = -1;

	  /**
	   * Builds playbackfileDataArray from the Recording table. Rows before the first key frame are
	   * skipped. That key frame is kept whatever its IsVideo value and sets first_pts; later rows
	   * are kept only when IsVideo is 1. Example: rows (video key frame at pts 5000, audio row,
	   * video row) give two entries and first_pts 5.
	   */
	  private void loadPlayBackFromDB2Array() {
		    if (pbFileHelper != null) {
		    	playbackfileDataArray = new ArrayList<playbackfileData>();
		        playbackfileData pdf = null;
		        String[] f = { "*" };
		        // No selection or ordering is passed, so the list follows the cursor's row order.
		        Cursor c = pbFileHelper.select(PBtables[0], f, null, null,null, null, null);
		        Log.i(_TAG, "Avery" + "-initCamList db count =" + c.getCount());
		        while (c.moveToNext()) {
		        	pdf = new playbackfileData();
	                pdf.ID = c.getInt(0);
	                pdf.isVideo = c.getInt(1);
	                pdf.PtsTimeMs = c.getLong(2);
	                pdf.isKeyFrame =  c.getInt(4);
	                pdf.DataLen =  c.getInt(5);
	                pdf.FrameNo =  c.getInt(6);
	                if( pdf.isKeyFrame == 1 && first_one == true )
	                {
	                	// Converts milliseconds to whole seconds, matching the second-based
	                	// arithmetic in timer_counter.
	                	first_pts = pdf.PtsTimeMs /1000;
	                	playbackfileDataArray.add(pdf);
	                	first_one=false;
	                }
	                else if( first_one == false && pdf.isVideo == 1)
	                {
	                	playbackfileDataArray.add(pdf);
	                }
		        		                
		        }
		        c.close();
		    }
		    else 
		    {
		    	Log.e(_TAG, "initCamList, error. either dbHelper or camDataArray is null");
		    }
		    
		    // Number of kept frames; the renderer compares rendered_pics with it to detect the end
		    // of playback.
		    isVideo_count = playbackfileDataArray.size(); 
		  }	

	/**
	 * Stops the audio thread, tells the local service to stop and closes the LocalPlayBack helper
	 * before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		thread_8888_end = true;
		Send_playback_stop();
		LocalPlayBack.PdbHelper.close();
		super.onBackPressed();
		Log.i(_TAG, "onBackPressed");
		// called when "back" button/key is pressed.
	}

	/**
	 * Order matters here. Frames must be loaded before timer_counter runs, and timer_counter must
	 * run before the seek bar takes its maximum from bar_size. The DB helper is closed as soon as
	 * the metadata is in memory, and playback is requested only after the views exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		titleBarHeight = CameraList.statusBarHeight;

		current_sessionID = ++sessionID; // store session
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			
			selete_camid = bundle.getString("selete_camid");
			selete_name = bundle.getString("selete_camname");
			play_time_epoch = bundle.getLong("play_time_epoch");
			total_time_epoch = bundle.getLong("total_time_epoch")+1;
			Log.i( _TAG, "selete_camid =" + selete_camid );
			Log.i( _TAG, "play_time_epoch =" + play_time_epoch );
			Log.i( _TAG, "total_time_epoch =" + total_time_epoch );
		}
		  	// This is the same path that Send_playback_Data sends to the local service, so both
		  	// sides open one recording file.
		  	PlayBack_FILE_NAME  = "/"+selete_camid + "/"+String.valueOf(play_time_epoch)+"_Recording.db";	
			pbFileHelper = new PlaybackFileSQLiteOpenHelper(this , file_root + PlayBack_FILE_NAME , null,
					version, PBtables, PlayBackfieldNames, PlayBackfieldTypes);
		
			loadPlayBackFromDB2Array();
			Log.i( _TAG, "isVideo_count = " + isVideo_count );
			timer_counter();
			pbFileHelper.close();
		Display display = getWindowManager().getDefaultDisplay();

			current_width = display.getWidth();
			current_height = display.getHeight();

		setContentView(R.layout.local_playback_live_video);
		ControlProcess.getInstance().addActivity(this);

		ProgressBar = (SeekBar)findViewById(R.id.songProgressBar);
		mRenderer = new VideoRenderer();
		mGLView = (GLSurfaceView) findViewById(R.id.myCustomSurface);
		mGLView.setRenderer(mRenderer);
		date_txt= (TextView)findViewById(R.id.play_date);


		start_time_txt = (TextView)findViewById(R.id.star_time);
		end_time_txt = (TextView)findViewById(R.id.end_time);
		setTitle(title);
		super.onCreate(savedInstanceState);

		DateFormat dateymd = new SimpleDateFormat("yyyy/MM/dd");
		dateymd.setTimeZone(TimeZone.getDefault());
		// play_time_epoch is in seconds, while Date expects milliseconds.
		date_time = dateymd.format(new Date(play_time_epoch*1000));
		date_txt.setText(date_time);
		TextView camname = (TextView)findViewById(R.id.camname);
		camname.setText(selete_camid);


		// Sends the recording path and sets start_rendering, so onDrawFrame begins polling the
		// native renderer.
		Send_playback_Data();
		disconnect = (Button)findViewById(R.id.disconnect);
		disconnect.setSelected(true);
		// Runs the same shutdown steps as back, then finishes the activity.
		disconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disconnect.setPressed(true);
				thread_8888_end = true;
				Send_playback_stop();
				LocalPlayBack.PdbHelper.close();
				finish();
			}
		});
		play_pause = (ImageView)findViewById(R.id.play_pause_imageview);
		// Switches between paused (rendering off, audio paused, play icon) and playing (rendering
		// on, audio resumed, pause icon). play_pause_status true means paused.
		play_pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( play_pause_status == false )
				{
					play_pause.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
					start_rendering = false;
					play_pause_status = true;
					if(audioPlayback!=null)
					audioPlayback.pause();
					
				}
				else
				{
					play_pause.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));	
					start_rendering = true;
					play_pause_status = false;
					if(audioPlayback!=null)
					audioPlayback.play();
					
				}
			}
		});
		 Log.i( _TAG, "pro bar size " + bar_size );
		 // One bar step per rendered frame; see onDrawFrame.
		 ProgressBar.setMax(bar_size);
		ProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	           // progressing holds the bar position when the drag began; onStopTrackingTouch
	           // compares the new position with it to choose the seek direction.
	           int progressing;
	           boolean progress_touch = false;
	           int bar_position = 0 , run_num = 0 ;
			String start_time;
			String end_time;

	           @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {

	        	// Labels follow the frame index. A "no" entry keeps the labels of the last
	        	// labelled second, or the current text if none has been seen yet. A null entry, or
	        	// reaching bar_size, shows the first frame's remaining-time text as elapsed with
	        	// 00:00 remaining and sets audio_end. Any labelled position clears audio_end
	        	// again.
	        	if(progress < bar_size )
	        	{
	        		audio_end=false;
				if(start_time_show[progress] != null )
				{

					if(! start_time_show[progress].equals("no"))
					{					
						start_time = start_time_show[progress];
						 end_time = end_time_show[progress];
					}
					else if( start_time == null )
					{
						 start_time = start_time_txt.getText().toString();
						 end_time = end_time_txt.getText().toString();
					}

					start_time_txt.setText(start_time);
					end_time_txt.setText("-"+end_time);

					
				}
				else
				{
					start_time_txt.setText(end_time_show[0]);
					end_time_txt.setText("-"+"00:00");
					audio_end=true;
					
				}
	        	}
				if(progress == bar_size )
				{
					start_time_txt.setText(end_time_show[0]);
					end_time_txt.setText("-"+"00:00");
					audio_end=true;
					
				}
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        	   progressing = seekBar.getProgress(); 
	     		   volumeSeekBarBeingAdjusted = true;
	        	   progress_touch = true;
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	         	boolean one = false;
	         	int progress = seekBar.getProgress();
	         	 run_num =0;
	               // look for a key frame to restart playback from
	               if(progress != progressing)
	                {
	                	// Backward drag: scans from the new position (capped at the last frame)
	                	// down to 0 and takes the first key frame it meets, which is the nearest
	                	// one at or before that position. Example: key frames at 0 and 30, drop at
	                	// 45, gives entry 30's FrameNo.
	                	if(progress < progressing)
				   		 {
				   	      for( int i=Math.min(progress, isVideo_count-1);i >= 0 ;i--)
				   	      		{
						   			isKeyFrame = playbackfileDataArray.get(i).isKeyFrame;
						   			if( isKeyFrame== 1 && one !=true)	
						   			{
						   				keyframeNO = playbackfileDataArray.get(i).FrameNo;
						   				Log.i( _TAG, "-----keyframeNO = "+keyframeNO);
						   				one = true;
						   				bar_position =i;
						   			}
				   	      		}
				   	      		
				   		 }
				   		 else
				   		 {

				   	      		// Forward drag: the loop reads entry i-1, so it scans from
				   	      		// progress-1 upward and takes the first key frame at or after that
				   	      		// index. Example: key frames at 30 and 60, drop at 45, gives entry
				   	      		// 60's FrameNo. If no key frame is found, keyframeNO keeps its
				   	      		// previous value.
				   	      		for( int i=progress;i < bar_size;i++)
				   	      		{
							   		isKeyFrame = playbackfileDataArray.get(i-1).isKeyFrame;
						   			if( isKeyFrame== 1 && one !=true )	
						   			{
						   				keyframeNO = playbackfileDataArray.get(i-1).FrameNo;
						   				one = true;
						   				bar_position =i;
						   			}
				   	      		}
				   		 }
	               }

	     		   volumeSeekBarBeingAdjusted = false;
	     			// Sends keyframeNO in every case, so a drag that ends where it started resends
	     			// the last seek target.
	     			Send_playback_play_position();
	        }
	        });

		
	}
	/**
	 * Starts the audio receiver thread. It binds UDP port 8888, sizes the AudioTrack from the
	 * first packet, writes each packet while audio_end is false, and releases the track and socket
	 * when it exits.
	 */
	private void startAudioPlay(){
	   Thread thread_audio = new Thread() {
	  	    public void run() {
		  	  int audio_total_recv = 0 ;

		  	  	byte[] inputbuf_recv_audio = null ;
		  		int recv_port =  8888;
		  	 		DatagramPacket recv_dp = null;
					// A datagram longer than this 2400-byte buffer is truncated to it.
					inputbuf_recv_audio = new byte[2400];
					recv_dp = new DatagramPacket(inputbuf_recv_audio, inputbuf_recv_audio.length);
					DatagramSocket Udp_audio_socket = null;

					try {
			            Log.i(_TAG,"Thread listen on "+recv_port + " start!");
			            Udp_audio_socket = new DatagramSocket(recv_port);

						// The short timeout makes receive return often, so the loop can see
						// thread_8888_end.
						Udp_audio_socket.setSoTimeout(20);

						while (thread_8888_end == false ) {
							try {

								Udp_audio_socket.receive(recv_dp);
								int AudioLen = 0;
								AudioLen = recv_dp.getLength();
								Log.i(_TAG,"recv " + AudioLen + " Bytes of audio data");

								// The first packet's length picks the sample rate. A 1600-byte
								// packet gives 8000 Hz and any other length gives 32000 Hz, both
								// 16-bit mono with four times the minimum buffer. Later packets
								// never change this, because first becomes 1.
								if( AudioLen == 1600  &&  first ==0)
								{
									minBufferSize = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT );
									audioPlayback =	new AudioTrack(AudioManager.STREAM_MUSIC,
									8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									minBufferSize << 2,
									AudioTrack.MODE_STREAM);
									first++;
								}
								else if( AudioLen != 1600  &&  first ==0)
								{
									minBufferSize = AudioTrack.getMinBufferSize(32000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT );
									audioPlayback =	new AudioTrack(AudioManager.STREAM_MUSIC,
									32000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									minBufferSize << 2,
									AudioTrack.MODE_STREAM);
									first++;
								}
								// Zero-length packets, and packets that arrive after the bar end,
								// are skipped.
								if (AudioLen > 0 && audio_end == false )
								{
									audioPlayback.write(inputbuf_recv_audio, 0, AudioLen);
									// play() is held back until at least minBufferSize bytes have
									// been written, so the track starts with data queued. Example:
									// if minBufferSize were 1280, play() would follow the first
									// 1600-byte packet.
									if(audioPlaybackStarted == false ){
				                        audio_total_recv += AudioLen;
				                        
				                        if (audio_total_recv >= minBufferSize)
				                        {
				                            audioPlaybackStarted = true;
				                            audioPlayback.play();
				                            Log.i(_TAG, "play");
				                        }
				                    }	                                    
								}

							} catch (InterruptedIOException iioe) {
								// receive timed out; check the stop flag again
							}

						}

						// A normal exit releases the track here. The finally block repeats this
						// for the exception path and also closes the socket; the null checks stop
						// a second release.
						if (audioPlayback != null) {
							audioPlayback.flush();
							audioPlayback.stop();
							audioPlayback.release();
							audioPlayback = null;
							
						}

					} catch (Exception e) {
						Log.e(_TAG,"S audio: Error: " + e);
					} finally {
						if (audioPlayback != null) {
							audioPlayback.flush();
							audioPlayback.stop();
							audioPlayback.release();
							audioPlayback = null;

						}
						if (Udp_audio_socket != null) {
							Udp_audio_socket.close();
						}
						Log.i(_TAG,"Thread listen on "+recv_port + " ended!");
					}
		          
		  		}
		  	};
		  	thread_audio.start();
	  }
	/**
	 * Precomputes elapsed and remaining mm:ss labels for each frame and sets bar_size. Each
	 * frame's second is its pts shifted so the first key frame falls at play_time_epoch. Only the
	 * first frame of each new second gets labels; the others get "no". Example: total_time_epoch
	 * 11 gives 00:01/00:09, 00:02/00:08 and so on up to 00:10/00:00, where bar_size becomes that
	 * frame's index and labelling stops.
	 */
	public void timer_counter() {

		start_time_show = new String[isVideo_count+1];
		end_time_show = new String[isVideo_count+1];
		long count_up = 1;
		String  old_time = "";
        String new_time;
        // Uses the local time zone, but only to detect when the second changes.
        DateFormat datePattern = new SimpleDateFormat("HH:mm:ss");
        datePattern.setTimeZone(TimeZone.getDefault());    
        for( int i = 0; i < isVideo_count; i++ )
        {
        	long timer = playbackfileDataArray.get(i).PtsTimeMs / 1000 + play_time_epoch-first_pts;
        	new_time = datePattern.format(new Date(timer*1000));
        	if( old_time.equals(new_time) != true )
        	{
        		old_time = new_time;
				 DateFormat Sdatemmss = new SimpleDateFormat("mm:ss");
			     // GMT makes a count of seconds format as plain mm:ss with no zone offset; only
			     // minutes and seconds are shown.
			     Sdatemmss.setTimeZone(TimeZone.getTimeZone("GMT"));
			     String Spd_mm_ss = Sdatemmss.format(new Date(count_up*1000));
			     DateFormat Edatemmss = new SimpleDateFormat("mm:ss");
			     Edatemmss.setTimeZone(TimeZone.getTimeZone("GMT"));
			     count_up += 1 ;
			     String Epd_mm_ss = Edatemmss.format(new Date((total_time_epoch - count_up)*1000));
			     start_time_show[i] =  Spd_mm_ss;
			     end_time_show[i] =  Epd_mm_ss; 
			    if(Epd_mm_ss.equals("00:00"))
				{
					bar_size = i;
			    	return;
				}
        	}
			 else {
				 start_time_show[i] =  "no";
			     end_time_show[i] =  "no"; 
			}
				 Log.i(_TAG, "progress start time -----"+start_time_show[i]);
				 Log.i(_TAG, "progress start time -----"+end_time_show[i]);
				 Log.i(_TAG, "progress i time -----"+i);
                 
        }
		// If the remaining time never reached 00:00, the bar covers the whole array, which is
		// isVideo_count+1 positions.
		if( bar_size ==0 )
		{
			bar_size = start_time_show.length; 
		}
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* This method is called when screen rotation happens. */
		Log.i(_TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		thread_8888_end = true;
		Send_playback_stop();
		LocalPlayBack.PdbHelper.close();
		Log.i(_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(_TAG, "onPause");
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(_TAG, "onResume");
		mGLView.onResume();
		super.onResume();
	}
	private void Send_playback_Data()
	{
		DatagramSocket send_playback_sock = null;
		int serverPort = 7000;
		String playbackname  = file_root+"/"+selete_camid + "/"+String.valueOf(play_time_epoch)+"_Recording.db";
		byte[] playbackname_array = EncodingUtils.getAsciiBytes(playbackname);
		int playbackname_array_len = playbackname_array.length;
		int pkt_len = playbackname_array_len + 1;
		byte[] msg = new byte[pkt_len];
		
		int i = 0;
		// i and j advance together, so msg is a byte-for-byte copy and i ends on the NUL slot.
		for (int j = 0; j < playbackname_array_len ; i++ )
		{
			msg[i] = playbackname_array[j];
			Log.i(_TAG, String.format("j = %d , [%c ]", i, msg[j]));
			j++;
		}
		msg[i] = 0;	//add ending char
		
		try {
			send_playback_sock = new DatagramSocket();
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		}
		
		if (send_playback_sock == null) {
			Log.e(_TAG, "send_audio_sock error");
		} else {
			InetAddress local = null;
			try {
				local = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			}
			
			DatagramPacket p = new DatagramPacket(msg, pkt_len, local,
					serverPort);
			
			try {
				send_playback_sock.send(p);
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}
			send_playback_sock.close();
			start_rendering = true;
		}
	}
	/**
	 * Turns rendering off first so onDrawFrame stops polling, then sends "stop" plus NUL to the
	 * same port.
	 */
	private void Send_playback_stop()
	{
		start_rendering = false;
		DatagramSocket send_stop_sock = null;
		int serverPort = 7000;
		String stop_cmd  ="stop";
		byte[] stop_array = EncodingUtils.getAsciiBytes(stop_cmd);
		int stop_array_len = stop_array.length;
		int pkt_len = stop_array_len + 1;
		byte[] msg = new byte[pkt_len];
		
		int i = 0;
		for (int j = 0; j < stop_array_len ; i++ )
		{
			msg[i] = stop_array[j];
			Log.i(_TAG, String.format("j = %d , [%c ]", i, msg[j]));
			j++;
		}
		msg[i] = 0;	//add ending char
		
		try {
			send_stop_sock = new DatagramSocket();
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		}
		
		if (send_stop_sock == null) {
			Log.e(_TAG, "send_stop_sock error");
		} else {
			InetAddress local = null;
			try {
				local = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			}
			
			DatagramPacket p = new DatagramPacket(msg, pkt_len, local,
					serverPort);
			
			try {
				send_stop_sock.send(p);
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}
			send_stop_sock.close();
		}
	}
	/**
	 * Sends keyframeNO as decimal ASCII digits plus NUL and turns rendering back on. Example: 120
	 * is sent as the bytes '1','2','0',0.
	 */
	private void Send_playback_play_position()
	{
		DatagramSocket send_stop_sock = null;
		int serverPort = 7000;
		String sendkeyframeNO  = String.valueOf(keyframeNO);
		byte[] key_array = EncodingUtils.getAsciiBytes(sendkeyframeNO);
		int key_array_len = key_array.length;
		int pkt_len = key_array_len + 1;
		byte[] msg = new byte[pkt_len];
		
		int i = 0;
		for (int j = 0; j < key_array_len ; i++ )
		{
			msg[i] = key_array[j];
			Log.i(_TAG, String.format("j = %d , [%c ]", i, msg[j]));
			j++;
		}
		msg[i] = 0;	//add ending char
		
		try {
			send_stop_sock = new DatagramSocket();
		} catch (SocketException se) {
			Log.e(_TAG, "SocketException = " + se.toString());
		}
		
		if (send_stop_sock == null) {
			Log.e(_TAG, "send_stop_sock error");
		} else {
			InetAddress local = null;
			try {
				local = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException uhe) {
				Log.e(_TAG, "UnknownHostException, uhe = " + uhe.toString());
			}
			
			DatagramPacket p = new DatagramPacket(msg, pkt_len, local,
					serverPort);
			
			try {
				send_stop_sock.send(p);
			} catch (IOException ie) {
				Log.e(_TAG, "IOException, ie = " + ie.toString());
			}
			send_stop_sock.close();
			start_rendering = true;
		}
	}
	/**
	 * Splits an int into big-endian bytes, with the lowest byte placed last. Example: 258 gives
	 * {0,0,1,2} and -1 gives four 0xFF bytes.
	 */
	public byte[] toByteArray(int number) {
		byte[] byteArray = new byte[4];
		int temp = number;
		for (int i = byteArray.length - 1; i > -1; i--) {
			Integer wrapper = new Integer(temp & 0xFF);
			byteArray[i] = wrapper.byteValue();
			temp = temp >> 8;
		}
		return byteArray;
	}
	/**
	 * Metadata for one kept frame row; the frame data itself is not loaded.
	 */
	public class playbackfileData implements Serializable {
		private static final long serialVersionUID = 1L;
		 
		public int ID;
		public int isVideo;
		public Long PtsTimeMs;
		public int isKeyFrame;
		public int DataLen;
		public int FrameNo;

	}
	/**
	 * These GL callbacks run on the GLSurfaceView thread and read and write the activity's fields
	 * directly.
	 */
	class VideoRenderer implements GLSurfaceView.Renderer {
		static final String _TAG = "mCamView-VideoRenderer";

		long current_time = 0, pass_time = 0, block_time = 0;
		boolean render_first_image = true;
		boolean time_sleep = false;

		public void onSurfaceCreated(GL10 unused, EGLConfig config) {

			// ---------------------
			// OpenGL init settings
			// ---------------------

			NativeGSSc.native_gl_create();
			NativeGSSc.native_gl_reInit();
			// Resets the frame counter used for end detection each time a surface is created.
			rendered_pics = 0; // reset

		}
		/**
		 * Reads the native horizontal and vertical shifts, splits the horizontal one evenly
		 * between both sides, and derives the drawn area and one-fifth swipe thresholds. Example:
		 * w 1280, h 720 and shifts 160 and 40 give x_shift 80, a drawn area of 1120×680 and swipe
		 * distances of 224 and 136.
		 */
		private void updateLiveVideoVariables(int w, int h) {
			current_width = w;
			current_height = h;
			float tmp_x_shift = NativeGSSc.native_get_x_shift();
			x_shift = tmp_x_shift / 2;
			y_shift = NativeGSSc.native_get_y_shift();
			rendered_width = w - tmp_x_shift;
			rendered_height = h - y_shift;
			swipe_x_min_distance = rendered_width / 5;
			swipe_y_min_distance = rendered_height / 5;

			Log.i(_TAG, String.format(
					"shift x = %f, y = %f, rendered w = %f, h = %f", x_shift,
					y_shift, rendered_width, rendered_height));
		}

		public void onSurfaceChanged(GL10 unused, int w, int h) {

			// Switches the native renderer to local playback mode before resizing.
			NativeGSSc.native_gl_set_local_playback(1);
			NativeGSSc.native_gl_resize(w, h);
			updateLiveVideoVariables(w,h); 
			
		}

		/**
		 * Nothing is drawn while start_rendering is false.
		 */
		public void onDrawFrame(GL10 unused) {
			if( LocalPlayVideoActivity.this.start_rendering == true)
			{
			int rendered = NativeGSSc.native_gl_local_playback_render();
			// A positive result means a frame was drawn. Audio paused by the play/pause button
			// resumes, the frame counter and the bar each advance by one, and the first frame also
			// starts the audio thread, so audio waits for the first video frame.
			if (rendered > 0) {
				if((audioPlayback != null)&&(audioPlayback.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) audioPlayback.play();
				rendered_pics++;
				ProgressBar.incrementProgressBy(1);
					
				/* update liveRendererView */
				 if (render_first_image == true) {
					render_first_image = false;
					updateLiveVideoVariables(current_width, current_height);
					startAudioPlay();
					Log.i(_TAG, "first render ~~~~~~~");
				 }
			}else if (-2==rendered){
		
				// A result of -2 seeks back, through the local service, to the first kept frame's
				// FrameNo.
				keyframeNO = playbackfileDataArray.get(0).FrameNo;
				Send_playback_play_position();
			}else {
				// For any other result, polling continues until rendered_pics equals
				// isVideo_count; then rendering stops and audio is paused.
				if( rendered_pics != isVideo_count )
				{
					start_rendering = true;
				}
				else
				{
					start_rendering = false;
					if(audioPlayback!=null)
					audioPlayback.pause();
					
					Log.i(_TAG, "local play back end ");
				}
			}
			
				}
		
		}

	}

}
