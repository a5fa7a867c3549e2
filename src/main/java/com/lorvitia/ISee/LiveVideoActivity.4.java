package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.starvedia.GSSc.NativeGSSc;
import com.starvedia.utility.WrapMotionEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.util.EncodingUtils;

@SuppressLint("HandlerLeak")
public class LiveVideoActivity extends Activity {
    static AudioTrack audioPlayer = null;   
    static int audio_recvdBytes = 0;
    boolean end = false;
	private Runnable mUpdateConnectionInfoTask;
	CameraData cd;
	RelativeLayout SB;
	SeekBar volumeSeekBar;
	ImageView iz,iz2,ialarm,ialarm2,imic,imic2;
	LinearLayout portaitbutton;
	RelativeLayout buttonlayout, landspacebutton;
	GLSurfaceView mGLView = null;
	LinearLayout connectionInfoLayout = null;	
	int vvv;
	int audio_supported_state = -1;
	Handler mHandler = null;
	int audio_command_control = -1;
	int f_size;
	int modelID = -1;
	boolean checkPtzStatusAgagin = false;
	boolean audioPlayStarted = false;

	private float spacing(WrapMotionEvent motionEvent) {
		float x = 0.0f, y = 0.0f;
		try {
			if (2 == motionEvent.getPointerCount()) {
				x = motionEvent.getX(0) - motionEvent.getX(1);
				y = motionEvent.getY(0) - motionEvent.getY(1);
			} else {
				x = motionEvent.getX(0);
				y = motionEvent.getY(0);
			}
		} catch (ClassCastException e) {
			Log.e("mCamView-LiveVideoActivity", "motion event error!!!");
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("mCamView-LiveVideoActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		if( connectionInfoLayout == null ) {
			connectionInfoLayout = (LinearLayout)findViewById (R.id.connectionInfoLayout);
		}
		
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			connectionInfoLayout.setVisibility (View.INVISIBLE);
			buttonlayout = (RelativeLayout) this.findViewById(R.id.buttonlayout);
			buttonlayout.setVisibility(View.GONE);			
			SB.setVisibility(View.INVISIBLE);
			portaitbutton.setVisibility(View.INVISIBLE);
			landspacebutton.setVisibility(View.VISIBLE);
		} else {
			connectionInfoLayout.setVisibility (View.VISIBLE);
			if (audio_command_control != 1) 
				SB.setVisibility(View.INVISIBLE);
			else
			{
				SB.setVisibility(View.VISIBLE);			
				volumeSeekBar.setProgress(vvv*10);
			}
			volumeSeekBar.setVisibility(View.VISIBLE);
			RelativeLayout buttonlayout = (RelativeLayout) this
					.findViewById(R.id.buttonlayout);
			buttonlayout.setVisibility(View.VISIBLE);
			portaitbutton.setVisibility(View.VISIBLE);	
			landspacebutton.setVisibility(View.INVISIBLE);
		}
	}    
    
	Button disconnect;
	private void stopConnection()
	{		
		Log.i("mCamView-LiveVideoActivity", "stopConnection");
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateConnectionInfoTask);
		
    	DatagramSocket sock = null;
		try {
			sock = new DatagramSocket();
		} catch (SocketException e2) {
			Log.e("mCamView-LiveVideoActivity", "SocketException = " + e2.toString());
			return;
		}

		int message_length = 0x19;
		try {
			byte[] camid = EncodingUtils.getAsciiBytes(cd.camId);
			byte[] bytes = new byte[message_length];

			// header: magic, length of the rest, version, message type
			bytes[0] = (byte) 0xAB;
			bytes[1] = (byte) 0xCD;
			bytes[2] = (byte) ((message_length - 4) >> 8);
			bytes[3] = (byte) (message_length - 4);
			bytes[4] = 0x01;
			bytes[5] = (byte) 0x09;

			bytes[6] = 0x01;
			bytes[7] = 0x01;
			bytes[8] = 0x00;

			bytes[9] = 0x02;
			bytes[10] = 0x0A;

			bytes[11] = camid[0];
			bytes[12] = camid[1];
			bytes[13] = camid[2];
			bytes[14] = camid[3];
			bytes[15] = camid[4];
			bytes[16] = camid[5];
			bytes[17] = camid[6];
			bytes[18] = camid[7];
			bytes[19] = camid[8];
			
	    	bytes[20] = 0;
	    	bytes[21] = 3;
	    	bytes[22] = 1;
	    	bytes[23] = 0;
	    	bytes[24] = -2;

			InetAddress serverAddr = InetAddress.getByName("127.0.0.1");
			int server_port = 6037;
			
			DatagramPacket outbound = new DatagramPacket(bytes, message_length, serverAddr, server_port);
			sock.send(outbound);
			sock.close();
			sock = null;
			Log.i("mCamView-LiveVideoActivity", "Stop request sent!");
			NativeGSSc.native_end();
		} catch (UnknownHostException uhe) {
			Log.e("mCamView-LiveVideoActivity", "UnknownHostException, uhe = " + uhe.toString());
		} catch (IOException ie) {
			Log.e("mCamView-LiveVideoActivity", "IOException, ie = " + ie.toString());
		} finally{
			if( sock != null )
				sock.close();
		}
	}    

	@Override
	protected void onDestroy() {
		end = true;	
		Log.i("mCamView-LiveVideoActivity", "onDestroy");
		super.onDestroy();
	}

	static int minBufferSize = 0;

	public static void create_audio() {
		if(audio_recvdBytes == 1600)
		{
	        minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        audioPlayer = new AudioTrack (AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize<<2, AudioTrack.MODE_STREAM);	
		}
		else
		{
	        minBufferSize = AudioTrack.getMinBufferSize(32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        audioPlayer = new AudioTrack (AudioManager.STREAM_MUSIC, 32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize<<2, AudioTrack.MODE_STREAM);			
		}
	}
	
	private void startAudioPlayback() 
	{	 	
		Log.i("mCamView-LiveVideoActivity", "audio model_id = "+cd.model_id);
		if(imic.getVisibility() != View.VISIBLE && (cd.support_speaker == 1 || cd.model_id == 23 ||
				cd.model_id == 24 || cd.model_id == 131 || cd.model_id == 132 || modelID == 141 || 
				cd.model_id == 142 || cd.model_id == 111)) {
			imic.setVisibility(View.VISIBLE);
			ialarm.setVisibility(View.VISIBLE);
			iz.setVisibility(View.GONE);
			imic2.setVisibility(View.VISIBLE);
			ialarm2.setVisibility(View.VISIBLE);
			iz2.setVisibility(View.GONE);
		}				        
		Thread listen = new Thread() {	
			@Override
			public void run() {
				boolean create_audio_first = true;			
            	DatagramSocket audiosock = null;
                int audio_len = 0;
                try {
                    	int minSize=0;
                    	Log.i("mCamView-LiveVideoActivity", "Thread listen on 6666 start!");
                		audiosock = new DatagramSocket(6666);
                		byte[] buf = new byte[2400];
                		DatagramPacket audioPacket = new DatagramPacket(buf, buf.length);
                		audiosock.setSoTimeout(300);
                        while (!end) {
                        	try {
                        		audiosock.receive(audioPacket);
                        		audio_recvdBytes = audioPacket.getLength();
                        		if(create_audio_first == true) {
                        			create_audio();
                        			create_audio_first = false;
                        		}
                        		if(audio_recvdBytes > 0) 
                        		{                                                		                
	                        		if(audio_recvdBytes == 1600)	audio_len = 800;
	                        		else if(audio_recvdBytes == 2304)	audio_len = 288;	                        		
	                        		f_size+=audio_len;                        			
	                        		if(audio_command_control != 1)
	                        		{		
	                        			audioPlayer.write(buf, 0, audio_recvdBytes);	
	                        			if(audioPlayStarted == false)
	                        			{
	                        				minSize += audio_recvdBytes;
	                        				if(minSize  >= minBufferSize)
	                        				{
	    			    		                audioPlayStarted = true;
	                        					audioPlayer.play();
	                        					audio_supported_state = 1;
	                        				}
	                        			}
	                        		}		                        			                            	                           			                        		                        	
                        		}  
                        	}
                        	catch(InterruptedIOException ie) {}
                        }
                    
                	audioPlayer.flush();
    				audioPlayer.stop();
    				audioPlayer.release();
    				audioPlayer = null;
                } catch (Exception e) {
                        Log.e("mCamView-LiveVideoActivity", "S audio: Error: " + e);
                }finally {
        				if(audioPlayer != null)
        				{
        					audioPlayer.flush();
        					audioPlayer.stop();   
        					audioPlayer.release();
        					audioPlayer = null;
        				}    			
                	if( audiosock != null ) {
                		audiosock.close();
                	}
                	Log.i("mCamView-LiveVideoActivity", "Thread listen on 6666 ended!");
                }
        	}
		};
        listen.start();
	}

	@Override	
	protected void onPause() {
		Log.i("mCamView-LiveVideoActivity", "onPause");
		if(disconnect.isClickable()) 
			disconnect.setPressed(true);
		super.onPause();
	}

	@Override
	protected void onStop() {
		isApplicationSentToBackground(this);
		Log.i("mCamView-LiveVideoActivity", "onStop");
		super.onStop();
	}

	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				Log.i("mCamView-LiveVideoActivity", "true");
				ControlProcess.getInstance().exit();
				return true;
			}
		} Log.i("mCamView-LiveVideoActivity", "false");
		return false;
	}

	@Override
	protected void onResume() {
		Log.i("mCamView-LiveVideoActivity", "onResume");	
		mHandler.removeCallbacks(mUpdateConnectionInfoTask);
		mHandler.postDelayed(mUpdateConnectionInfoTask, 1000);
		mGLView.onResume();
		super.onResume();		
	}
	
	int parsePlayReply(byte[] msg) {
		if( msg == null || msg.length < 6 ) {
			Log.e("mCamView-LiveVideoActivity", "reply too short");
			return -1;
		}
		if( msg[0] != (byte)0xab || msg[1] != (byte)0xcd ) {
			Log.e("mCamView-LiveVideoActivity", String.format("magic id incorrect, pkt[0] = 0x%x, pkt[1] = 0x%x", msg[0], msg[1]));
			return -1;
		}
		if( 1 != msg[4] ) {
			Log.e("mCamView-LiveVideoActivity", String.format("message format version %d incorrect", msg[4]));
			return -2;
		}		
		if( 4 != msg[5] ) {
			Log.e("mCamView-LiveVideoActivity", String.format("message type %d isn't GSS_MSG_PLAY_REP(%d)", msg[5], 4));
			return -3;
		}
		
		byte responseCode = 1;		
		byte failedReason = 1;
		int model_id = -1;
		int len = ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);	
		int end = Math.min(len, msg.length);
		for (int i = 6; i + 1 < end;) {
			int fieldLen = msg[i+1] & 0xff;
			if (i + 2 >= msg.length || i + 2 + fieldLen > msg.length) {
				Log.e("mCamView-LiveVideoActivity", String.format("variable 0x%x exceeds reply length", msg[i]));
				break;
			}
			if(msg[i] == 1) {
				// variable 1 is skipped
			}
			else if(msg[i] == 9)
				responseCode = msg[i+2];
			else if(msg[i] == 10)
				failedReason = msg[i+2];
			else if(msg[i] == 40)
				model_id = msg[i+2];
			else
				Log.e("mCamView-LiveVideoActivity", String.format("unknown variable 0x%x", msg[i]));
			i += fieldLen+2;
		}
    	Log.d("mCamView-LiveVideoActivity", "Parse done!");
    	if(responseCode == 0) {	
    		if(model_id >  0){
    			modelID = model_id;
    			if(PTZSupportedLevel() > 0)	
    				checkPtzStatusAgagin = true;    			
    		}
			Log.i("mCamView-LiveVideoActivity", String.format("Play success! model_id = %d", modelID));    			
 			return 0;
    	} else {
    		Log.e("mCamView-LiveVideoActivity", String.format("responseCode = %d, failedReason = %d", responseCode, failedReason));
    		return failedReason;
    	}
	}
	
	int PTZSupportedLevel()
	{
		int level = 0;
		switch(modelID)
		{
			case -1:
				level = -1;
				break ; 
			case 7:
			case 10:
			case 11:
			case 12:	
				level = 2;
				break ; 		
			case 5:
			case 6:
			case 25:
			case 26:
			case 131:
			case 132:
				level = 1;
				break ;
			default:
				level = 0;
				break ;
		}
		return level;
	}
}
