package com.lorvitia.ISee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.starvedia.utility.MediaScannerNotifier;
import com.starvedia.utility.MsgDialog;
import com.starvedia.utility.Utility;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

/// This class show the playing video. connect the camera and show video
@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak", "HandlerLeak" })
public class LiveVideoActivity extends Activity
{
	/*-----------------------------------MEMBER-----------------------------------*/
	private ProgressDialog mProgressDialog;
	private Handler mProgressHandler;
	private int mProgress;
	static int sessionID = 0;
	Intent intent;
	Bundle bundle;
	CameraData cd;
	RelativeLayout SB;
	Button disconnect;
	ImageView irecord, iv, ialarm, imic, iz, irecord2, iz2, iv2,ialarm2,imic2;
	LinearLayout portaitbutton;
	RelativeLayout landspacebutton;
	RelativeLayout buttonlayout;
	String path;
	GestureDetector gestureDetector;
	Handler gen_handler;
	String title;
	MsgDialog md;
	String push_play_status;

	int record_status = 0;
	int current_width = 0;
	int current_height = 0;
	int current_sessionID = 0;
	int titleBarHeight = 0;
	int resultCode = -1;
	int src_width = 0;
	int src_height = 0;
	int optical_pic = 0;
	int config_open=0;
	int current_temperature=-1;

	boolean end = false;
	boolean external_storage_available = false;
	boolean mute = false;
	boolean upgrade_syn = false;
	boolean support_temperature=false;

	String snapshotPath = null;

	GLSurfaceView mGLView = null;
	VideoRenderer mRenderer = null;
	LinearLayout connectionInfoLayout = null;
	TextView video_fps = null;
    String[] Admin_data=new String[2];
     Handler mHandler=null;
     Handler mmHandler=null;
     Handler mmmHandler=null;
	 private int bufferSize = 0;
	 private boolean isRecording = false;
	 int status,percentage;
	int audio_command_control=-1;
	 int button_status=1;
	boolean volumeSeekBarBeingAdjusted = false;
	int volume;
	int vvv;
	SeekBar     volumeSeekBar;
	/*--------------------------DB variable------------------------------*/
	private MySQLiteOpenHelper dbHelper = null;
	private final String[] tables;
	private final String[][] fieldNames;
	private final String[][] fieldTypes;
	
	/*------------------------onCreate()----------------------*/
	@SuppressWarnings("static-access")
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		dbHelper = new MySQLiteOpenHelper(this, "mCamView.db", null, 3, tables, fieldNames, fieldTypes);
		if(MessageReceivedActivity.CamID_message!=null)
			push_play_status = (String)getIntent().getExtras().getSerializable("push_status");
	 	
		Log.i("mCamView-LiveVideoActivity", "onCreate");
		if(1==CameraList.view_forward)
		{
			if(push_play_status!=null)
			{
				int playvideo = CameraList.playvideo;
			}
		}
		else
			Log.i("mCamView-LiveVideoActivity", "in background play");
		
		// listens for camera notifications on UDP port 6038 until the activity ends
		new Thread() 
		{
            @Override
            public void run() 
            {
                    DatagramSocket s = null;
                    try 
                    {
                            Log.i("mCamView-LiveVideoActivity", "Thread listen on 6038 start!");
                            s = new DatagramSocket(6038);
                            try
                            {
                                    byte[] data = new byte[1514];
                                    DatagramPacket p = new DatagramPacket(data, data.length);                           
                                    s.setSoTimeout(100);
                                    while(end == false)
                                    {
                                            try
                                            {
                                                    s.receive(p);
                                                    
                                                    Message message;

                                                    int msg_type = Utility.toUnsigned(data[5]);
                                                    Log.d("mCamView-LiveVideoActivity", String.format("msg_type = 0x%x", msg_type));
	
													switch(msg_type)
													{
														case 0x8f:
														{
															Log.d("mCamView-LiveVideoActivity", String.format("mic______msg_type = 0x%x", msg_type));
															isMicControl(data,msg_type);
															break;
														}
														case 0xe0:
                                                            message = mmHandler.obtainMessage();
															message.what = msg_type;
															message.sendToTarget();
															Log.d("mCamView-LiveVideoActivity", String.format("ss______msg_type = 0x%x", msg_type));
														 break;
                                                        case 0xe1:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d("mCamView-LiveVideoActivity", String.format("ss______msg_type = 0x%x", msg_type));
                                                            break;
                                                            case 0xe2:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d("mCamView-LiveVideoActivity", String.format("ss______msg_type = 0x%x", msg_type));
                                                        break;
                                                            case 0xe4:
                                                            message = mmHandler.obtainMessage();
                                                            message.what = msg_type;
                                                            message.sendToTarget();
                                                            Log.d("mCamView-LiveVideoActivity", String.format("ss______msg_type = 0x%x", msg_type));
                                                         break;
														case 0xf2:
                                                            message = mmHandler.obtainMessage();
															message.what = msg_type;
                                                            message.sendToTarget();
														break;
														case 0x1b:
														{
															showupgrade(data,msg_type);
															isTemperatureInformation(data,msg_type);
															support_temperature=true;
															Log.d("mCamView-LiveVideoActivity", String.format("TEMP______msg_type = 0x%x", msg_type));
														 break;
														}
														case 0x1f:
														case 0x3e:
														case 0x57:
														{
                                                                isMotorControllable(data,msg_type);
                                                            break;
														}
														case 0x9a:
														{
                                                            isTemperatureInformation(data,msg_type);
															support_temperature=true;
                                                            Log.d("mCamView-LiveVideoActivity", String.format("TEMP______msg_type = 0x%x", msg_type));
                                                            break;
														}
														default: 
														break;
													}
													
                                            }
                                            catch (InterruptedIOException ex1) 
                                            {
                                                    
                                            }
                                    }
                            } 
                            catch (Exception e) 
                            { 
                                    Log.e("mCamView-LiveVideoActivity", "S: Error: " + e);
                            }
                            finally
                            {
                                    if(s != null) s.close();
                            }
                    } 
                    catch (Exception e) 
                    { 
                            Log.e("mCamView-LiveVideoActivity", "S: Error: " + e);
                    }
                    finally
                    {
                            if(s != null) s.close();
                            Log.i("mCamView-LiveVideoActivity", "Thread listen on 6038 ended!");
                    }
            }
			
		}.start();
		
		titleBarHeight = CameraList.statusBarHeight;
		current_sessionID = ++sessionID;
		MCamView.skip_check_network = true;
		super.onCreate(savedInstanceState);
		ControlProcess.getInstance().addActivity(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Display display = getWindowManager().getDefaultDisplay();
		current_width = display.getWidth();
		current_height = display.getHeight();

		setContentView(R.layout.live_video);

		/*------------------------setup button and texview and other------------------------*/
		 landspacebutton = (RelativeLayout)findViewById(R.id.landbuttonlayout);
		portaitbutton = (LinearLayout)findViewById(R.id.snapshotRecordingLayout);
		SB =(RelativeLayout)findViewById(R.id.seekbarLayout);
		volumeSeekBar =(SeekBar)findViewById(R.id.volumeSeekBar);
             
		mRenderer = new VideoRenderer();
        mGLView = (GLSurfaceView) findViewById(R.id.myCustomSurface);
		mGLView.setRenderer(mRenderer);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		/*--------------------get intent--------------*/
		cd = (CameraData)getIntent().getExtras().getSerializable("CameraData");
		Admin_data[0]=cd.save_account;
		Admin_data[1]=cd.save_password;
		Log.i("mCamView-LiveVideoActivity", "CAMID   ====" + cd.camId);
		Log.i("mCamView-LiveVideoActivity", "model_id = " + cd.model_id);
		title = String.format("%s / %s", cd.name, cd.camId);                            
		setTitle(title);

		if (Configuration.ORIENTATION_LANDSCAPE ==
				getResources().getConfiguration().orientation)
		{
                	if(connectionInfoLayout == null)
     			connectionInfoLayout = (LinearLayout)findViewById(R.id.connectionInfoLayout);
                    landspacebutton = (RelativeLayout)findViewById(R.id.landbuttonlayout);
                    portaitbutton = (LinearLayout)findViewById(R.id.snapshotRecordingLayout);
                	buttonlayout = (RelativeLayout)findViewById(R.id.buttonlayout);
                       portaitbutton.setVisibility(View.INVISIBLE);
                       landspacebutton.setVisibility(View.VISIBLE);
                     buttonlayout.setVisibility(View.GONE);
                    connectionInfoLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
                  portaitbutton.setVisibility(View.VISIBLE);
                  landspacebutton.setVisibility(View.INVISIBLE);
		}
		
		TextView camname = (TextView)findViewById(R.id.camname);
		camname.setText(cd.name);
		camname.setSelected(true);
		TextView tv = (TextView)findViewById(R.id.videoFps_liveVideo);
		tv.setText(getString(R.string.video) + " : 0 fps /  0 kbps" );
		video_fps = tv;
		TextView tv1 = (TextView)findViewById(R.id.TemperatureSupport_liveVideo);
        tv1.setText(getString(R.string.current_temperature)+" : "+"0");
		TextView tv2 = (TextView)findViewById(R.id.panTiltSupport_liveVideo);
		tv2.setText(getString(R.string.pan_tilt) + " : " +
	                                    ( getString(R.string.lvideo_not_supported)));
		
		
		TextView tv3 = (TextView)findViewById(R.id.resolution_liveVideo);

		tv3.setText(getString(R.string.resolution) + " : " );	                                  
	     
		
		external_storage_available = Utility.isExternalStorageAvailable();
		if(external_storage_available)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory().getPath());
			sb.append("/DCIM/");
			sb.append(MCamView.app_name);
			sb.append("/");
			sb.append(cd.name);
			sb.append("/");
			snapshotPath = sb.toString();
			File f = new File(snapshotPath);
			f.mkdirs();
		}
	
		disconnect = (Button)findViewById(R.id.disconnect);
		disconnect.setSelected(true);
		disconnect.setOnClickListener
		(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						 if(button_status==0){
		                	    audio_command_control=0;
		            		    new support_two_way().execute(cd.camId);
		            		}  
                		disconnect.setPressed(true);
						stopRecording();
						end = true;
			                        bundle = new Bundle();
			                        intent = new Intent();
			                        bundle.putSerializable("CameraData", cd);
			                        bundle.putSerializable("width", src_width);
			                        bundle.putSerializable("height", src_height);
			                        intent.putExtras(bundle);
			                        setResult(resultCode ,intent);
						stopConnection();
						
						if((push_play_status!=null)&&(push_play_status.equals("open")))
						{
							Log.e("mCamView-LiveVideoActivity","Screen turns ON!");
						}

						if (gen_handler!=null) gen_handler.removeCallbacksAndMessages(null);

						finish();
					}
				}
		);
		iv = (ImageView)findViewById(R.id.snapshot_liveVideo);
		iv.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					if(external_storage_available == false)
					{
						Toast.makeText(LiveVideoActivity.this, getString(R.string.please_insert_an_sd_card), Toast.LENGTH_SHORT).show();
					}
					else
					{
						String currentTimeString = MCamView.sdf.format(new Date());
						StringBuilder sb = new StringBuilder();
						sb.append(snapshotPath);
						sb.append(currentTimeString);
						sb.append(".png");
						String snapshotFileName = sb.toString();
						Log.i("mCamView-LiveVideoActivity", "snapshotFileName = " + snapshotFileName);
						takeSnapshot(snapshotFileName, 0, 0, Bitmap.CompressFormat.PNG, 100);
						Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_snapshot_saved), Toast.LENGTH_SHORT).show();
						new MediaScannerNotifier(LiveVideoActivity.this, snapshotFileName, null);
						
					}
				}
			}
		);
		irecord = (ImageView)findViewById(R.id.recording_normal);
		irecord.setOnClickListener
		(	
				new View.OnClickListener()
				{
					public void onClick(View view) 
					{
						if(record_status == 0)
						{
							irecord.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
							irecord2.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
							record_status = 1;
							Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_disable_record), Toast.LENGTH_SHORT).show();
						}
						else
						{
							irecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
							irecord2.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
							record_status = 0;
						Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_stop_record), Toast.LENGTH_SHORT).show();
						}
						path = getFileStreamPath(cd.camId).toString();
						Log.i("mCamView-LiveVideoActivity", " recording path ===" + path);

						new support_recording().execute(cd.camId);
						
					}
				}
		);
			irecord2 = (ImageView)findViewById(R.id.recording_normal_vertical);
			irecord2.setOnClickListener
			(	
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							if(record_status == 0)
							{
								irecord.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
								irecord2.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_selected));
								record_status = 1;
								Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_disable_record), Toast.LENGTH_SHORT).show();
							}
							else
							{
								irecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
								irecord2.setImageDrawable(getResources().getDrawable(R.drawable.ic_recording));
								record_status = 0;
							Toast.makeText(LiveVideoActivity.this, getString(R.string.schedule_stop_record), Toast.LENGTH_SHORT).show();
							}

							path = getFileStreamPath(cd.camId).toString();
							Log.i("mCamView-LiveVideoActivity", " recording path ===" + path);
							new support_recording().execute(cd.camId);
						}
					}
			);
		
			iz = (ImageView)findViewById(R.id.optical_liveVideo);
			iz.setOnClickListener
			(	
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							if(optical_pic == 0)
							{
								iz.setImageDrawable(getResources().getDrawable(R.drawable.icon_optical));
								optical_pic = 1;
							
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_Optical), Toast.LENGTH_SHORT).show();
							}
							else
							{
								iz.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_normal));
								optical_pic = 0;
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_digical), Toast.LENGTH_SHORT).show();
							}
							
						}
					}
			);
          imic = (ImageView)findViewById(R.id.mic);
          ialarm = (ImageView)findViewById(R.id.alarm);
        imic2 = (ImageView)findViewById(R.id.mic2);
          ialarm2 = (ImageView)findViewById(R.id.alarm2);
          iz2 = (ImageView)findViewById(R.id.optical_liveVideo2);

			Log.i("mCamView-LiveVideoActivity", "support speaker  ====" + cd.support_speaker);
			if((1 == cd.support_speaker)||(23==cd.model_id)||(24)==cd.model_id||(131)==cd.model_id
                  ||(132)==cd.model_id||(141)==cd.model_id||(142)==cd.model_id||(111)==cd.model_id)
			{
				imic.setVisibility(View.VISIBLE);
                  ialarm.setVisibility(View.VISIBLE);
				  iz.setVisibility(View.GONE);
                imic2.setVisibility(View.VISIBLE);
                  ialarm2.setVisibility(View.VISIBLE);
				  iz2.setVisibility(View.GONE);
			}
			else
			{
				imic.setVisibility(View.GONE);
                  ialarm.setVisibility(View.GONE);
                imic2.setVisibility(View.GONE);
                  ialarm2.setVisibility(View.GONE);
			}
			
		imic.setOnClickListener
		(
				new View.OnClickListener()
				{					
					public void onClick(View view)
					{	
						if(1==button_status){
							bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							if(bufferSize>800){
								int fff=bufferSize%800;
								if(fff>0){
									bufferSize = bufferSize-fff+800;
									bufferSize = bufferSize*2;
								}
							}
							else{
								bufferSize=1600;
							}
							Log.i("mCamView-LiveVideoActivity", "bufferSize = " + bufferSize);
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							audio_command_control = button_status;							
							Toast.makeText(LiveVideoActivity.this, "check audio", Toast.LENGTH_SHORT).show();
							button_status=0;
						}
						else{
							  SB.setVisibility(View.INVISIBLE);
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							audio_command_control = button_status;
							cd.speaker_volume = vvv * 10;
							if(updateCamera2DB(cd.camId, cd))
							{
								cd.path = getFileStreamPath(cd.camId).toString();
							}
							stopRecording();
							
							button_status=1;	
							Toast.makeText(LiveVideoActivity.this, "stop audio", Toast.LENGTH_SHORT).show();
							
						}
						new support_two_way().execute(cd.camId);
					}
				}		
		);
		
		ialarm.setOnClickListener
				(
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{	
								ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								new SetTestAlarmTask().execute(cd.camId);
								Handler handler = new Handler();
						handler.postDelayed(new Runnable()
								{
									public void run()
									{
										ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
										ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
									}

								},3500);
					        }
						}
				);
		 
		iv2 = (ImageView)findViewById(R.id.snapshot_liveVideo2);
				iv2.setOnClickListener
				(
					new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							if(external_storage_available == false)
							{
								Toast.makeText(LiveVideoActivity.this, getString(R.string.please_insert_an_sd_card), Toast.LENGTH_SHORT).show();
							}
							else
							{
								String currentTimeString = MCamView.sdf.format(new Date());
								StringBuilder sb = new StringBuilder();
								sb.append(snapshotPath);
								sb.append(currentTimeString);
								sb.append(".png");
								String snapshotFileName = sb.toString();
								Log.i("mCamView-LiveVideoActivity", "snapshotFileName = " + snapshotFileName);
								takeSnapshot(snapshotFileName, 0, 0, Bitmap.CompressFormat.PNG, 100);
								Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_snapshot_saved), Toast.LENGTH_SHORT).show();
								new MediaScannerNotifier(LiveVideoActivity.this, snapshotFileName, null);
								
							}
						}
					}
			);
				iz2.setOnClickListener
				(	
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{
								if(optical_pic == 0)
								{
									iz2.setImageDrawable(getResources().getDrawable(R.drawable.icon_optical));
									optical_pic = 1;
								
									Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_Optical), Toast.LENGTH_SHORT).show();
								}
								else
								{
									iz2.setImageDrawable(getResources().getDrawable(R.drawable.icon_digitalzoom_normal));
									optical_pic = 0;
									Toast.makeText(LiveVideoActivity.this, getString(R.string.lvideo_digical), Toast.LENGTH_SHORT).show();
								}	
							}
						}
				);
		        
			Log.i("mCamView-LiveVideoActivity", "support speaker  ====" + cd.support_speaker);
			
		imic2.setOnClickListener
		(
				new View.OnClickListener()
				{					
					public void onClick(View view)
					{	
						if(1==button_status){
							bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							if(bufferSize>800){
								int fff=bufferSize%800;
								if(fff>0){
									bufferSize = bufferSize-fff+800;
									bufferSize = bufferSize*2;
								}
							}
							else{
								bufferSize=1600;
							}
							Log.i("mCamView-LiveVideoActivity", "bufferSize = " + bufferSize);
							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_connecting));
							audio_command_control = button_status;							
							Toast.makeText(LiveVideoActivity.this, "check audio", Toast.LENGTH_SHORT).show();
							button_status=0;
						}
						else{
							SB.setVisibility(View.INVISIBLE);

							imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							audio_command_control = button_status;
							cd.speaker_volume = vvv * 10;
							if(updateCamera2DB(cd.camId, cd))
							{
								cd.path = getFileStreamPath(cd.camId).toString();
							}
							stopRecording();
							button_status=1;	
							Toast.makeText(LiveVideoActivity.this, "stop audio", Toast.LENGTH_SHORT).show();
							
						}
						new support_two_way().execute(cd.camId);
					}
				}		
		);
		
		ialarm2.setOnClickListener
				(
						new View.OnClickListener()
						{
							public void onClick(View view) 
							{	
								ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_on));
								new SetTestAlarmTask().execute(cd.camId);
								Handler handler = new Handler();
						handler.postDelayed(new Runnable()
								{
									public void run()
									{
										ialarm.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
										ialarm2.setImageDrawable(getResources().getDrawable(R.drawable.icon_alarm_off));
									}

								},3500);
					        }
						}
				);
		
				volumeSeekBar.setOnSeekBarChangeListener
				(
						new SeekBar.OnSeekBarChangeListener()
						{	
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
							{	
								vvv=progress/10;
								Log.i("mCamView-LiveVideoActivity", "vvv ===" +vvv);
									mute = false;
								switch(vvv){
								
								case 0:
									mute = true;
									break;

								case 1:
									volume=400000;
									break;

								case 2:
									volume=131000;
									break;

								case 3:
									volume=121000;
									break;

								case 4:
									volume=111000;
									break;
								
								case 5:
									volume=101000;
									break;

								case 6:
									volume=91000;
									break;

								case 7:
									volume=81000;
									break;								
								case 8:
									volume=71000;
									break;
									
								case 9:
									volume=61000;
									break;
								case 10:
									volume=51000;
									break;
								case 11:
									volume=41000;
									break;
								case 12:
									volume=31000;
									break;
								case 13:
									volume=21000;
									break;
								case 14:
									volume=11000;
									break;
								case 15:
									volume=5000;
									break;

								default:
									break;

								}
							}

							public void onStartTrackingTouch(SeekBar seekBar)  
							{	
								volumeSeekBarBeingAdjusted = true;
							}
						
							public void onStopTrackingTouch(SeekBar seekBar) 
							{	
								volumeSeekBarBeingAdjusted = false;
							}
						}
				);
		
        mProgressHandler = new Handler()
        {
                @Override
                public void handleMessage(Message msg) 
                {
   				super.handleMessage(msg);
                    if(mProgress < 100)
                    {
                    	if(1==status)
                		mProgressDialog.setTitle(R.string.admin_downloading);
                    	if(2==status)
                		mProgressDialog.setTitle(R.string.admin_erasingFlash);
                    	if(3==status)
                    	mProgressDialog.setTitle(R.string.admin_writingFlash);
                    	if(4==status)
                      	{
                    		Log.i("mCamView-LiveVideoActivity", "upgrade_syn in upgrade finished");
                    	    if(upgrade_syn==false)
	                    	{
                    	    	mProgressDialog.setProgress(100);
                    	    	if(100==percentage)
		                      	{
		                    	mProgressDialog.dismiss();
		                     	showDialog(6);
		                      	}
                    	    	else
                    	    	{
                    	    		mProgressDialog.dismiss();
                    	    		showDialog(6);
                    	    	}
                    		MCamView.upgrade_config_status = false;
                    	    MCamView.upgrade_fm_status = false;
                    		return ;
                    	    }
                    	    else
                    	    {
                    	        upgrade_syn=false;
                    	        mProgress=0;
                    	        status=1;
                    	        config_open=0;
                        		new SetUpgradeTask().execute(cd.camId);
                    	    }
                        }
                    	if(-31==status)
                        	mProgressDialog.dismiss();
                    	if(5==status)
                        	mProgressDialog.setTitle(R.string.admin_failed);
                    	if(6==status)
                        	mProgressDialog.setTitle(R.string.admin_fileError);
                    	if(7==status)
                        	mProgressDialog.setTitle(R.string.admin_modelError);
                    	if(8==status)
                        	mProgressDialog.setTitle(R.string.admin_flashError);
                    	if(9==status)
                        	mProgressDialog.setTitle(R.string.admin_downloadError);
                    	if(10==status)
                        	mProgressDialog.setTitle(R.string.admin_memoryError);
                        if(percentage == -1){
                            if(config_open==1){
                                end = true;
                                mProgressDialog.dismiss();
                                MsgDialog md;
	                            md = new MsgDialog(LiveVideoActivity.this, R.string.warning, R.string.admin_upgrade_tip , false, R.string.ok, new DialogInterface.OnClickListener()
	            					{
	                					public void onClick(DialogInterface dialog, int id) 
	                					{
	                						finish();
	                					}
	            					}
	            				 );
	                          md.Show();

                            }
                        }else {
                            mProgressDialog.setProgress(percentage);
                            
                            mProgressHandler.sendEmptyMessageDelayed(0, 800);
                        }
                    }
                }

        };
 	mmmHandler=new Handler()
		{
				@Override
				public void handleMessage(Message msg)
				{
					  switch(msg.what)
					 {
						case 0:
							   imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							   imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_disable));
							    if(isRecording) 
							    {
									    stopRecording();
									    button_status=1;
									    volumeSeekBar.setVisibility(View.INVISIBLE);
									    audio_command_control = 0;
								 }
							 break;
		
						case 1:
							if(1==audio_command_control)
							{
								imic.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_enable));
								imic2.setImageDrawable(getResources().getDrawable(R.drawable.icon_mic_enable));
								if(false==isRecording) 
								{
									if(Configuration.ORIENTATION_LANDSCAPE==getResources().getConfiguration().orientation)
			            			   volumeSeekBar.setVisibility(View.INVISIBLE);
									else
									   volumeSeekBar.setVisibility(View.VISIBLE);
									if(cd.speaker_volume==-1){
								   volumeSeekBar.setProgress(50);								
								    }
									else{
										volumeSeekBar.setProgress(cd.speaker_volume);
									}
								   startRecording();
								  SB.setVisibility(View.VISIBLE);
								}								
							}
							break;

		                default:
						break;
					 }
					super.handleMessage(msg);
				}
		};
        	
        	 mHandler = new Handler()
			 	{
					@Override
					public void handleMessage(Message msg) 
					{
						switch(msg.what)
						{
		
							case 0xf2:
							                 
														// This is a general message
														md = new MsgDialog(LiveVideoActivity.this, -1, R.string.lvideo_disconnected, false, R.string.ok,
																						new DialogInterface.OnClickListener()
																						{
																							public void onClick(DialogInterface arg0, int arg1) 
																							{	
																								end = true;
																								stopConnection();
																													
																							}
																						}
																				);
																md.Show();
		
							break;
		
							default:
							break;
						}
		
						super.handleMessage(msg);
					}
			 	};
		
        		new SetupConnectionTask().execute(cd);
			 	
	}
}
