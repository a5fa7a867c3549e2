package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.Utility;
import com.starvedia.utility.WrapMotionEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class LiveVideoActivity extends Activity{
	static final float[] zoomValue = new float[]{ 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 5.5f, 6.0f };
	
	Intent intent;
	Bundle bundle;
	CameraData cd;
	Button disconnect;		// Finish Activity
	GestureDetector gestureDetector;
	
	int record_status = 0;
	
	//
	// zoom related.
	int current_zoom_index = 0;
	
	// Motor support
	int modelID = -1;
	int ptz_controllable = -1;			// -1 unknown, 0: not controllable, 1: controllable
	int ptz_supported_level = 0;
	int rs485_enabled;
	
	int titleBarHeight = 0;
    int resultCode = -1;
    int src_width = 0;
    int src_height = 0;
    // 0: digital pic  1:optical pic
    int optical_pic = 0;
    
    //
    // Temperature.
    int current_temperature = -1;
    int temperature_type = -1;
    int temperature_alarm = 0;
    
    // Indicate the rendered region is a portion of entire view. 
    float rendered_width = 0;
	float rendered_height = 0;
	float x_shift = 0;
    
	float swipe_x_min_distance = 0;
	float swipe_y_min_distance = 0;
	
	// zoom related.
	boolean update_ptz_info = false;
	boolean video_digital_scaled = false;
	
	// Impact of first pinch-and-zoom event is a unknown until it finish. Postpone all zoom out
	// event until the second zoom out event occurs. Otherwise, zooming out will interfere the
	// previous zoom-in event. The following 2 variables are used to achieve the goal.
	boolean previous_zoom_state_in = true;
	boolean skip_zoom_out_once = false;
	
	//audio record 
    private AudioRecord recorder = null;
    private int bufferSize = 0;
    
    private Thread recordingThread = null;
    private boolean isRecording = false;
    
    String path;
    int volume;
    boolean mute = false;

    private void startRecording() {
        
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                 AudioFormat.CHANNEL_CONFIGURATION_MONO,
                 AudioFormat.ENCODING_PCM_16BIT, bufferSize);
 
        recorder.startRecording();
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioData();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    private void writeAudioData(){
    	// Each read is 1600 bytes, which is 800 16-bit mono samples at 8000 Hz, so one packet
    	// carries 100 ms of audio.
    	byte[] data = new byte[1600];
        byte[] u_data = new byte[800];
        
        DatagramSocket send_audio_sock = null;
        int serverPort = 6037;
        
        InetAddress local = null;
        // The packet is 813 bytes (indices 0..812): 11 header bytes, the u-law payload copied to
        // 11..810, and the 0xFE trailer in the last slot, 812.
        int pkt_len = 62+1+750;		// 11 header bytes, 800 u-law encoded bytes (one per 16-bit PCM sample) and the trailer byte.
        byte head[] = new byte[pkt_len];
                
        head[0] = (byte)0xAB;
        head[1] = (byte)0xCD;
        head[2] = (byte)0x00;
        head[3] = (byte)(pkt_len - 4);		// Except header[0:1], length.
        head[4] = (byte)0x01;
        head[5] = (byte)0x90;
        head[6] = (byte)0x01;
        head[7] = (byte)0x01;
        head[8] = (byte)0x00;
        head[9] = (byte)0xB2;
        head[10] = (byte)0x00;
            
        head[812] = (byte)0xFE;
        
        try {
        	send_audio_sock = new DatagramSocket();
		} catch (SocketException se) {
        	Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
		}

        if(send_audio_sock != null)
        {
	        try {
				local = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException uhe) {
				Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
			}
				
			// The loop runs until stopRecording() clears isRecording; the socket is closed only
			// after the loop ends.
			while(isRecording){
	    		// data should be big enough to hold given length bytes.
	    		int read = recorder.read(data, 0, 1600);		// 1600.
	    		if(AudioRecord.ERROR_INVALID_OPERATION != read) {
    	            // When muted, a zero-filled payload is still sent, so packets keep arriving at
    	            // the same rate.
    	            if(mute){
    	            	Arrays.fill(u_data, (byte)0);
    	            }else{
    	            	// Packs 1600 PCM bytes into 800 u-law bytes (one per sample), scaled by
    	            	// volume.
    	            	UlawEncoderInputStream.encode(data, 0, u_data, 0, 1600, volume);
    	            }
    	            
    	            // The whole 800-byte payload is copied and sent every time, whatever count
    	            // read returned.
    	            System.arraycopy(u_data, 0, head, 11, 800);
    	            
    	            // Send audio via UDP port 6037.
    	    		DatagramPacket p = new DatagramPacket(head, pkt_len, local, serverPort);

                    try {
						send_audio_sock.send(p);		// IOException
					} catch (IOException ie) {
						Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
					}
	    		}
	        }
			
			send_audio_sock.close();
        }else{
			Log.e("mCamView-LiveVideoActivity", "send_audio_sock error");
        }
	}
    
    private void stopRecording() {
        // A pending recording (status 1) is handed to support_recording under this camera's id,
        // and the status is reset so this runs only once.
        if(record_status == 1){
            record_status = 0;
            path = getFileStreamPath(cd.camId).toString();
            new support_recording().execute(cd.camId);
        }
        
        // stop recording
        if (recorder != null) {
            // The flag is cleared before stop() so the sender loop can end.
            isRecording = false;
            recorder.stop();
            recorder.release();

            recorder = null;
            recordingThread = null;
        }
    }
    
	/**
	 * Parses the motor related options of a stream info packet.
	 * @return the parsed controllable value, or 0 for message type 87
	 */
	int isMotorControllable(byte[] option, int msg_type){
		// Options are tag/length/value entries starting at offset 6; the end offset comes from
		// bytes 2 and 3.
		int ind = 6, len;
		
		int controllable = -1, model_id = -1, moving_speed = 0;
		// Reset on every call, so a packet without tag 72 reads as "not enabled" below.
		rs485_enabled = -1;
		
		len = (((int)option[2] << 8) + (int)option[3]);
		while(ind < len)
		{
			// Stops before reading a value byte that would fall past the end of the array.
			if(ind + 2 >= option.length)
				break;
			
			switch(option[ind])
			{
			case 43:		// Controllable
				controllable = (int)option[ind+2];		// int(3)
				break;
				
			case 40:		// Camera model ID
				model_id = Utility.toUnsigned(option[ind+2]);
				break;
				
			case 42:		// Moving speed
				moving_speed = (int)option[ind+2];
				break;
				
			case 72:	// 1 means RS485 enabled
				rs485_enabled = (int)option[ind+2];
				break;
				
			case 1:
				break;

			default:
                Log.e("mCamView-LiveVideoActivity", String.format("unknown variable 0x%x", option[ind]));
				break;
			}
			
			// Skips the 2-byte tag/length pair plus the value length, e.g. a length of 1 moves ind
			// forward by 3.
			ind += (2 + Utility.toUnsigned(option[ind+1]));
		}
		
        if(87 == msg_type){
            // Type 87 encodes controllable shifted up by one (0 means absent), e.g. 2 is stored as
            // 1. Only the first known value is kept.
            if((ptz_controllable < 0) && (0 < controllable)){
            	ptz_controllable = (controllable - 1);
            	ptz_supported_level = PTZSupportedLevel();
            	update_ptz_info = true;
            }    
        }else{
            Log.d("mCamView-LiveVideoActivity", String.format("isMotorControllable Parse done. controllable = %d, model_id = %d, moving_speed = %d", controllable, model_id, moving_speed));
            
            // A model id is adopted only while none is known yet, but the supported level is
            // recomputed on every packet that has one.
            if(0 < model_id){
            	if(0 >= modelID)
            		modelID = model_id;
            	
            	ptz_supported_level = PTZSupportedLevel();
            	if(2 == ptz_supported_level){
            		// At level 2, a camera without RS485 is reported as not controllable.
            		if(0 >= rs485_enabled)
            			controllable = 0;		// use pixel percentage
            		
            		update_ptz_info = true;
            	}
            }
                        
            // ptz_controllable latches the first value seen, 0 or 1; later packets never change
            // it.
            if((ptz_controllable < 0) && (0 <= controllable)){
            	ptz_controllable = controllable;
            	update_ptz_info = true;
            }
            
            return controllable;
        }
        
        return 0;
	}
	
	/**
	 * Parses the temperature options of a stream info packet.
	 * @return the offset where parsing stopped
	 */
	int isTemperatureInformation(byte[] option, int msg_type){
		int ind = 6, len;
		len = (((int)option[2] << 8) + (int)option[3]);
		while(ind < len){
			if(ind + 2 >= option.length)
				break;
			
			switch(option[ind]){
			// Java bytes are signed, so these tags are 0xAD, 0xAF and 0xAA as unsigned values.
			case -83:		// Temperature type
				temperature_type = (int)option[ind+2]; 
                Log.i("mCamView-LiveVideoActivity", "temperature_type ====== " + temperature_type);
				break;
				
			case -81:		// Temperature alarm status
				temperature_alarm = (int)option[ind+2]; 
                Log.i("mCamView-LiveVideoActivity", "temperature_alarm ====== " + temperature_alarm);
				break;
				
			case -86:		// Current temperature
				current_temperature = (int)option[ind+2]; 
                Log.i("mCamView-LiveVideoActivity", "current_temperature ====== " + current_temperature);
				break;
				
			case 1:
				break;
				
			default:
                Log.e("mCamView-LiveVideoActivity", String.format("unknown variable 0x%x", option[ind]));
                break;
			}
			
			ind += (2 + Utility.toUnsigned(option[ind+1]));
		}
		
		return ind;
	}
	
	void panTiltZoomCamear(int OpticalZoom)
	{
		DatagramSocket sock = null;
		int serverPort = 6037;
		InetAddress local;
		
		try {
			sock = new DatagramSocket();
			
			byte[] msg = new byte[16];
			
			msg[0] = (byte)0xAB;
			msg[1] = (byte)0xCD;
			msg[2] = (byte)0x00;
			// 16 - 4 = 12 bytes follow the length field.
			msg[3] = (byte)(msg.length - 4);		// Except header[0:1], length.
			msg[4] = (byte)0x01;	// control
			msg[5] = (byte)0x21;	// 33
			msg[6] = (byte)0x01;	// localId
			msg[7] = (byte)0x01;	// cameraId
			msg[8] = (byte)0x00;
			msg[9] = (byte)0x32;
			msg[10] = (byte)0x01;
			msg[11] = (byte)0x09;
			msg[12] = (byte)0x52;
                
			msg[13] = (byte)0x01;
			msg[14] = (byte)OpticalZoom;	// 1: zoom in, 0: zoom out
			msg[15] = (byte)0xFE;
			
			local = InetAddress.getByName("127.0.0.1");
			DatagramPacket p = new DatagramPacket(msg, msg.length, local, serverPort);
			
            try {
    			// Close the socket once the packet is sent.
    			sock.send(p);
    			// Closed and nulled here so the finally block does not close it a second time. If
    			// send throws, finally does the closing.
    			sock.close();
            	sock = null;
            	
			} catch (IOException ie) {
				Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
			}
			
		} catch (UnknownHostException uhe) {
			Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
		} catch (SocketException se) {
			Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
		} finally {
			if (null != sock)
			    sock.close();
		} 
	}
	
	void panTiltCamear(int direction, int speed)
	{
		DatagramSocket sock = null;
		int serverPort = 6037;
		InetAddress local;
		
		try {
			sock = new DatagramSocket();
			
			byte[] msg = new byte[16];
			
			msg[0] = (byte)0xAB;
			msg[1] = (byte)0xCD;
			msg[2] = (byte)0x00;
			msg[3] = (byte)(msg.length - 4);		// Except header[0:1], length.
			msg[4] = (byte)0x01;	// control
			msg[5] = (byte)0x20;	// 32
			msg[6] = (byte)0x01;	// localId
			msg[7] = (byte)0x01;	// cameraId
			msg[8] = (byte)0x00;
			msg[9] = (byte)0x29;
			msg[10] = (byte)0x01;
			// Direction codes match onTouchEvent: 5 is the default, 6/7 are vertical and 8/9 are
			// horizontal.
			msg[11] = (byte)direction;	// direction	5, 6, 7, 8, 9
			msg[12] = (byte)0x2A;
			msg[13] = (byte)0x01;
			msg[14] = (byte)speed;	// speed
			msg[15] = (byte)0xFE;
		
			local = InetAddress.getByName("127.0.0.1");
			DatagramPacket p = new DatagramPacket(msg, msg.length, local, serverPort);
		
            try {
    			// Close the socket once the packet is sent.
    			sock.send(p);
    			sock.close();
            	sock = null;
    			
    			Log.i("mCamView-LiveVideoActivity", String.format("Moving motor request sent! direction = %d, speed = %d", direction, speed));
            	
			} catch (IOException ie) {
				Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
			}
					
		} catch (UnknownHostException uhe) {
			Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
		} catch (SocketException se) {
			Log.e("mCamView-LiveVideoActivity", "SocketException = " + se.toString());
		} finally {
			if (null != sock)
			    sock.close();
		} 
	}	
	
	float oldDist;
	float e1_x;
	float e1_y;
	float e2_x;
	float e2_y;
	float x_delta;
	float y_delta;
	float x_delta_abs;
	float y_delta_abs;
	int mode;				// 1: one finger dragging, 2: two fingers pressed on touch screen, 0: none.
	int direction;
	int OpticalZoom;
	int speed;
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		WrapMotionEvent WrapEvent = WrapMotionEvent.wrap(event);
	    switch (WrapEvent.getAction() & MotionEvent.ACTION_MASK)
	    {	           
         case MotionEvent.ACTION_DOWN:
        	 e1_x = WrapEvent.getX();
        	 e1_y = WrapEvent.getY();
        	 
        	 //back
        	 if(e1_x < 190 && e1_y< 80){
        		 
        		 if(disconnect.isClickable() == true)
        		 {
        			 disconnect.setPressed(true);
        		 }
  
        		 bundle = new Bundle();
                 intent = new Intent();
                 bundle.putSerializable("CameraData",cd);
                 bundle.putSerializable("width",src_width);
                 bundle.putSerializable("height",src_height);
                 intent.putExtras(bundle);
                 setResult(resultCode,intent);
                 stopConnection();
        	 }

        	 mode = 1;        	 
        	 Log.e("mCamView-LiveVideoActivity", String.format("ACTION_DOWN-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	 break;
        	 
         case MotionEvent.ACTION_UP:
        	 if(true == video_digital_scaled){
        		 // The digital-scale flag is dropped only once zoom is back at the first level.
        		 if(0 >= current_zoom_index)
        			 video_digital_scaled = false;
        	 }

        	 mode = 0;
        	 Log.e("mCamView-LiveVideoActivity", String.format("ACTION_UP-- e1 = (%f, %f); e2 = (%f, %f), onFling()", e1_x, e1_y, e2_x, e2_y));
        	break;
        	
         case MotionEvent.ACTION_POINTER_DOWN:
        	try{
        		// If spacing throws, oldDist keeps its earlier value.
        		oldDist = spacing(WrapEvent);
            	}catch(ClassCastException e)
            	{
                	Log.e("mCamView-LiveVideoActivity", "motion event error!!!");
            	}

        	 // Pinch mode starts only when the two fingers are more than 10 px apart.
        	 if (oldDist > 10f)
        	 {
        		 mode = 2;
        		 video_digital_scaled = true;
        	 }
        		 
        	 Log.e("mCamView-LiveVideoActivity", String.format("ACTION_POINTER_DOWN-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	 break;
	                
         case MotionEvent.ACTION_POINTER_UP:
        	 mode = 0;
        	 Log.e("mCamView-LiveVideoActivity", String.format("ACTION_POINTER_UP-- e1 = (%f, %f), onFling()", e1_x, e1_y));
        	break;
	               
	           
         case MotionEvent.ACTION_OUTSIDE:
        	 Log.e("mCamView-LiveVideoActivity", "out side===");
        	break;
	               
	           
	           case MotionEvent.ACTION_MOVE:
	        	   float newDist = 0;
	        	   try{
	        	   		newDist = spacing(WrapEvent);         		
	        	   	}catch(ClassCastException e)
	        	   	{
	        	   		Log.e("mCamView-LiveVideoActivity", "motion event error!!!");
	        	   	}
	        	   
	        	   // Dragging pans the picture only while it is digitally scaled. Otherwise the
	        	   // event goes to the gesture detector below.
	        	   if((mode == 1) && (true == video_digital_scaled))
	        	   {
	        		   Log.e("mCamView-LiveVideoActivity", "titleBarHeight = " + titleBarHeight); 
		        	       
		    		   // Ignore drags that start outside the rendered video region.
		    		   if(e1_y < titleBarHeight)
		    		   {
		    			   Log.e("mCamView-LiveVideoActivity", String.format("e1_y %f < titleBarHeight %d, ignore!", e1_y, titleBarHeight));
		    			   // An early return here also skips the gesture detector.
		    			   return false;
		    		   }
		    		   else if(e1_y > (titleBarHeight + rendered_height))
		    		   {
		    			   Log.e("mCamView-LiveVideoActivity", String.format("e1_y %f > titleBarHeight %d + rendered_height %f, ignore!", e1_y, titleBarHeight, rendered_height));
		    			   return false;
		    		   }
		    		   else if(e1_x < x_shift)
		    		   {
		    			   Log.e("mCamView-LiveVideoActivity", String.format("e1_x %f < x_shift %f, ignore", e1_x, x_shift));
		    			   return false;
		    		   }
		    		   else if(e1_x > (x_shift + rendered_width))
		    		   {
		    			   Log.e("mCamView-LiveVideoActivity", String.format("e1_x %f > x_shift %f + rendered_width %f, ignore", e1_x, x_shift, rendered_width));
		    			   return false;
		    		   }
		    	        
		    		   e2_x = WrapEvent.getX();
		    		   e2_y = WrapEvent.getY();
		
		    		   x_delta = e2_x - e1_x;
		    		   y_delta = e2_y - e1_y;
		    	        
		    		   x_delta_abs = Math.abs(x_delta);
		    		   y_delta_abs = Math.abs(y_delta);
		    	        
		    		   // Ignore movements that are too small in both directions.
		    		   if((x_delta_abs < swipe_x_min_distance) && (y_delta_abs < swipe_y_min_distance)){
		    	            Log.e("mCamView-LiveVideoActivity", "moved distance too small, ignore!");
		    	            return false;
		    		   }
		    			    		   
		    		   direction = 5;
		    		   speed = 1;
		    		   
		    		   // The larger axis wins, and a tie counts as horizontal.
		    		   if(x_delta_abs >= y_delta_abs){
		    	            // The shift is divided by the zoom factor, e.g. a 60 px drag at index
		    	            // 2 (2.0x) moves the picture by 30.
		    	            float x_delta_div = x_delta_abs/zoomValue[current_zoom_index];
		    	            		
		    	            if(0 < x_delta){
		    	                direction = 8;
		    	                NativeGSSc.native_gl_move(-x_delta_div, 0);		// direction 8
		    	            }else{
		    	                direction = 9;		    	        	 
		    	                NativeGSSc.native_gl_move(x_delta_div, 0);		// direction 9		    	        	
		    	            }
		    		   }else{
		    	           float y_delta_div = y_delta_abs/zoomValue[current_zoom_index];
		    	            		
		    	           if(0 < y_delta){
		    	               direction = 6;		        	 
		    	               NativeGSSc.native_gl_move(0, -y_delta_div);		// direction 6
		    	           }else{
		    	               direction = 7;
		    	               NativeGSSc.native_gl_move(0, y_delta_div);		// direction 7
		    	           }
		    		   }
		    		   
		    		   // The start point moves to the current point, so each move event pans only
		    		   // by its own increment.
		    		   e1_x = e2_x;
		    		   e1_y = e2_y;
	        	   }else if(mode == 2){
					if (newDist >= oldDist) {
						// Optical zoom sends a command on every move event, with no distance
						// threshold.
						if (1 == optical_pic)
						{
							OpticalZoom = 1;
							panTiltZoomCamear(OpticalZoom);
							Log.i("mCamView-LiveVideoActivity", "zoom in");
						}
						else if (newDist - oldDist > 30f) {
							current_zoom_index++;
							previous_zoom_state_in = true;
							skip_zoom_out_once = false;
							if (current_zoom_index > (zoomValue.length - 1))
								current_zoom_index = 8;
							video_digital_scaled = true;

							oldDist = newDist;
						}

					} else {
						if (1 == optical_pic) {
							OpticalZoom = 0;
							panTiltZoomCamear(OpticalZoom);
							Log.i("mCamView-LiveVideoActivity", "zoom out");
						} else if ((oldDist - newDist) > 30f) {
							current_zoom_index--;
							skip_zoom_out_once = false;

							// The first zoom-out right after a zoom-in only sets
							// skip_zoom_out_once, and the scale is not applied. A second zoom-out
							// in a row clears it.
							if (previous_zoom_state_in == true)
								skip_zoom_out_once = true;
							previous_zoom_state_in = false;

							if (current_zoom_index < 0)
								current_zoom_index = 0;
							oldDist = newDist;
						}
					}
						
					// This runs on every pinch move, including in optical mode, where the index
					// does not change.
					if(skip_zoom_out_once != true)
						NativeGSSc.native_gl_scale(zoomValue[current_zoom_index]);
				} else {
					e2_x = WrapEvent.getX();
					e2_y = WrapEvent.getY();
				}
				 
				Log.e("mCamView-LiveVideoActivity", String.format("ACTION_MOVE-- e1 = (%f, %f); e2 = (%f, %f), onFling()", e1_x, e1_y, e2_x, e2_y));
				break;
		}
	        
		// While digitally scaled, every touch is consumed here and never reaches the gesture
		// detector.
		if (video_digital_scaled != true)
		{
			if (gestureDetector.onTouchEvent(event))
			    return true;		        
		}
		else
			return true;
			
    	return false;
	}

}
