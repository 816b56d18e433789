/*
 * Finds video boxes on the network, lists them, connects to the one the user taps, and drives its
 * stream: snapshot, recording, format and resolution settings, and decoding frames into a bitmap.
 * onCreate wires the views, creates the AudioTrack and starts a scan whose timer refreshes the
 * device list every 3 s. The poll thread is built in onCreate but only started on the first
 * successful connection. The connection handle m_handle is shared by the UI thread and the poll
 * thread, and m_HandleLock lets a device switch disconnect only between two poll passes. Settings
 * go out to SettingActivity and are applied to the current handle when onActivityResult gets them
 * back.
 */
package com.telvirix.bestwifiboxgdzs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import chird.chd_Return;
import chird.chd_wmp_apis;
import chird.st_AudioFrame;
import chird.st_SearchInfo;
import chird.st_VideoFrame;
import chird.st_VideoParamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Activity {
    
	private ImageButton m_DevScanBtn;
	private ImageButton m_SettingBtn;
	private ImageButton m_PhotoBtn;
	private ImageButton m_RecordBtn;
	private ImageButton m_FolderBtn;
	private LinearLayout m_ControlBtnLayout;
	private ListView m_DevScanListView;
	private LinearLayout m_DevScanLayout;
	
	/**
	 * 8 kHz stereo 16-bit PCM is the format the AudioTrack plays, and the poll thread writes raw
	 * audio bytes to it in this format.
	 */
	static final int frequency = 8000;
	static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public AudioTrack m_AudioTrack;

	/**
	 * Menu ids passed to chd_wmpbox_menu_select; CHD_MENU_NONE highlights no button and hides the
	 * scan list.
	 */
	public static final int CHD_MENU_NONE = 0;
	public static final int CHD_MENU_DEVSCAN = 1;
	public static final int CHD_MENU_SETTING = 2;
	public static final int CHD_MENU_RECORD = 3;
	
	private chd_wmp_apis chd_wmp= new chd_wmp_apis();
	private chd_Return chd_ret = new chd_Return();
	private chd_wmpbox_sdcard sdcard= new chd_wmpbox_sdcard();
	/**
	 * Volatile because the poll thread reads it while the UI thread replaces it; the poll thread
	 * treats any value >= 0 as a live connection, and -1 marks a dropped or failed one.
	 */
	private volatile long m_handle = 0;
	// Held by the poll thread while it uses m_handle and by a switch while it disconnects it; fair,
	// so a switch waits for one poll at most.
	private final ReentrantLock m_HandleLock = new ReentrantLock(true);
	/**
	 * Cleared in onDestroy so the poll loop ends after its current pass.
	 */
	private volatile boolean m_ThreadRunFlag = false;
	private boolean m_ConnectFlag = false;
	/**
	 * IP address per scan-list row, indexed by row position; rows past the found devices hold ""
	 * and are ignored when clicked.
	 */
	private String m_ipaddr[] = new String[50];		
	/**
	 * IP of the connected device, or "" when none; a click on the same IP is skipped instead of
	 * reconnecting.
	 */
	private String m_ConnectIp = new String();
	public boolean m_DevScanFlag = false;
	private boolean m_SettingFlag = false;
	private boolean m_RecordFlag = false;
	private boolean m_VideoRunFlag = false;
	private Handler m_DevScanTimerHandler;
	private Timer m_DevScanTimer;
	private chd_wmpbox_poll_thread m_Thread;
	
	private wmpbox_video m_wmpbox_video;
	
	private Bitmap m_Bitmap = null; 
	private boolean m_ControlViewFlag = true;
	private boolean m_AudioFlag = false;
	
	/**
	 * Last values returned by SettingActivity, kept as the strings "0", "1" or "2".
	 */
	private String format="0";
	private String resolution="0";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.chd_video);
		// Must run first, because the menu select, the scan and the click listeners below all use
		// the view fields it fills.
		chd_wmpbox_get_viewid();		
		sdcard.chd_wmpbox_sdcard_create_file();
		m_wmpbox_video = new wmpbox_video(chd_wmp,sdcard,this);
		//获取控件连表
		m_wmpbox_video.WmpBox_Video_GetViewId();
		
		m_wmpbox_video.WmpBox_Video_Record_Timer_Handler_Init();
		//开始扫描设备
		chd_wmpbox_device_scan();	
		chd_wmpbox_btn_clicklistern();		
		// The flag is set before the thread exists so its loop runs once started;
		// chd_wmpbox_connect starts it, not this method.
		m_ThreadRunFlag= true;
		m_Thread = new chd_wmpbox_poll_thread();		
	}
	
//可作设置页面返回
public static final int REQ_SETTING = 10;
@Override 
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only RESULT_OK is handled, so a cancelled settings screen leaves the device unchanged; each
	// extra is applied on its own if present.
	if(resultCode== Activity.RESULT_OK) {
		switch (requestCode) {
		case REQ_SETTING:
			if (data != null) {
				if (data.hasExtra("format")) {
					format = data.getStringExtra("format");
					setVideoFormat(format);
				}
				if (data.hasExtra("resolution")) {
					resolution = data.getStringExtra("resolution");
					setVideoResolution(resolution);
				}
			}
			break;

		default:
			break;
		}
	}
}
/**
 * "0" maps to format code 2, which the poll thread decodes as MJPEG and the only code recording
 * accepts; any other string, null included, maps to 1.
 */
private void setVideoFormat(String f) {
	int fmt = 0;
	if ("0".equals(f)) {
		fmt = 2;
	} else {
		fmt = 1;
	}
	chd_wmp.CHD_WMP_Video_SetFormat(m_handle, fmt);
}

/**
 * "0" gives 640x480, "1" gives 320x240, "2" gives 1280x720; any other string keeps the 640x480
 * defaults.
 */
private void setVideoResolution(String res) {
	int w = 640;
	int h = 480;
	if ("0".equals(res)) {
		w = 640;
		h = 480;
	} else if ("1".equals(res)) {
		w = 320;
		h = 240;
	} else if ("2".equals(res)) {
		w = 1280;
		h = 720;
	}
	chd_wmp.CHD_WMP_Video_SetResolu(m_handle, w, h);
}

/**
 * Opens the settings screen only if the current parameters can be read (ret 0); otherwise the
 * click does nothing. For example, a device reporting "320x240" opens the screen with resolution
 * "1", and an unknown size falls back to "0".
 */
private void goToSetting() {
	st_VideoParamInfo param = new st_VideoParamInfo();
	int ret = chd_wmp.CHD_WMP_Video_GetParam(m_handle, param);
	if (ret == 0) {
		String fmt = param.GetFormatString();
		String res = param.GetResoluString();
		int f = 2;
		if ("JPEG".equalsIgnoreCase(fmt)) {
			f = 2;
		} else if ("YUYV".equalsIgnoreCase(fmt)) {
			f = 1;
		}
		String r = "0";
		if ("640x480".equalsIgnoreCase(res)) {
			r = "0";
		} else if ("320x240".equalsIgnoreCase(res)) {
			r = "1";
		} else if ("1280x720".equalsIgnoreCase(res)) {
			r = "2";
		}

		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("format", f);
		intent.putExtra("resolution", r);
		startActivityForResult(intent, REQ_SETTING);
	}
	
}

//通过点击进行隐藏菜单
@Override  
    public boolean onTouchEvent(MotionEvent event) {  
		// The touch is consumed only when connected and not recording; each finger lift toggles
		// the control bar, and hiding it also clears the scan and setting flags so the next
		// scan-button click reopens the list.
		boolean ret = false;
		if(m_ConnectFlag && (m_RecordFlag == false)) {  //未连接与录像画面不进行隐藏菜单
    		if (MotionEvent.ACTION_UP == event.getAction()) {	
    			m_ControlViewFlag = !m_ControlViewFlag;
    			if (m_ControlViewFlag) {
    				m_ControlBtnLayout.setVisibility(View.VISIBLE);
    			} else {
    				m_SettingFlag = false;
    				m_DevScanFlag = false;
    				m_ControlBtnLayout.setVisibility(View.GONE);   				
    				chd_wmpbox_menu_select(CHD_MENU_NONE);//隐藏	
    				//隐藏滤镜控件
    				m_wmpbox_video.WmpBox_View_Gone();
    			}    	        
    		}
    		ret = true;
    	}
		return ret;
    }

	private void chd_wmpbox_get_viewid() {
		m_ControlBtnLayout = findViewById(R.id.ControlBtnLayout);	
		m_ControlBtnLayout.setVisibility(View.VISIBLE);	
		
		m_DevScanBtn = findViewById(R.id.DevScanBtn);	
		m_SettingBtn = findViewById(R.id.SettingBtn);
		m_PhotoBtn = findViewById(R.id.PhotoBtn);
		m_RecordBtn = findViewById(R.id.RecordBtn);
		m_FolderBtn = findViewById(R.id.FolderBtn);
		
		m_DevScanListView = findViewById(R.id.DevScanListView);
		m_DevScanLayout = findViewById(R.id.DevScanLayout);
		
		// The screen opens with the scan list showing, matching the scan that onCreate starts.
		chd_wmpbox_menu_select(CHD_MENU_DEVSCAN);

		/*AudioTrack*/
		int plyBufSize =2*AudioTrack.getMinBufferSize(frequency, 
				channelConfiguration,
				audioEncoding); 
		// The buffer is twice the minimum size for 8 kHz stereo 16-bit PCM.
		m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				frequency, 
				channelConfiguration, 
				audioEncoding, 
				plyBufSize, 
				AudioTrack.MODE_STREAM); 
	}
	
	
	
	/**
	 * Every call first resets all three buttons to their off image and hides the list, so at most
	 * one button ends up highlighted.
	 */
	private void chd_wmpbox_menu_select(int menu) {
		m_DevScanBtn.setBackgroundResource(R.drawable.devicescan_false);
		m_SettingBtn.setBackgroundResource(R.drawable.setting_false);
		m_RecordBtn.setBackgroundResource(R.drawable.record_false);
		m_DevScanLayout.setVisibility(View.GONE);	
		m_DevScanListView.setVisibility(View.GONE);
		switch (menu) {
		case CHD_MENU_SETTING:
			m_SettingBtn.setBackgroundResource(R.drawable.setting_true);
			break;
		case CHD_MENU_RECORD:
			m_RecordBtn.setBackgroundResource(R.drawable.record_true);
			break;
		case CHD_MENU_DEVSCAN:
			m_DevScanLayout.setVisibility(View.VISIBLE);	
			m_DevScanListView.setVisibility(View.VISIBLE);	
			m_DevScanBtn.setBackgroundResource(R.drawable.devicescan_true);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Rebuilds the adapter with num device rows and then blank rows up to 8, blanking the matching
	 * m_ipaddr slots too. With num 3, rows 0-2 are real and 3-7 blank; with dev null and num 0
	 * only the blank loop runs, so dev is never read. Always returns 0.
	 */
	private int chd_wmpbox_devscan_list_fill(st_SearchInfo dev, int num) {
		int i, j;
		ArrayList<HashMap<String, String>>  listItem = new ArrayList<HashMap<String, String>>();  
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
				listItem,  
                R.layout.dev_scan_list,            
                new String[] {"Id","Alias","IpAddress" },              
                new int[] { R.id.IdTextView,R.id.AliasTextView,R.id.IpAddrTextView  
                }  
            );       
		for(i=0; i<num; i++) {
			HashMap<String, String> _map = new HashMap<String, String>();  
			_map.put("Id",String.valueOf(dev.id[i]));  
            _map.put("Alias",dev.alias[i]);
            _map.put("IpAddress",dev.ipaddr[i]);     
			listItem.add(_map);
			m_ipaddr[i]=dev.ipaddr[i];
		}

		for(j=i; j<8; j++) {
			HashMap<String, String> _map = new HashMap<String, String>();  
			_map.put("Id","");  
            _map.put("Alias","");
            _map.put("IpAddress","");     
			listItem.add(_map);
			m_ipaddr[j]="";
		}
		
		m_DevScanListView.setAdapter(listItemAdapter); 
		listItemAdapter.notifyDataSetChanged(); 
		return 0;
	}
	
	/**
	 * The TimerTask runs on a timer thread, so it only posts a message, and the list refresh
	 * happens in the handler on the main thread. The first tick comes after 3 s, then one every 3
	 * s.
	 */
	private void chd_wmpbox_devscan_timer_start() {
		m_DevScanTimer = new Timer();
		m_DevScanTimer.schedule(new TimerTask() {
    	    @Override
    	    public void run() {
    	    	//和主线程相关联的handler
    	    	m_DevScanTimerHandler.sendMessage(new Message());
    	    }
    	}, 3000, 3000);	
	}
	
	private void chd_wmpbox_devscan_timer_stop() {
		m_DevScanTimer.cancel();
		m_DevScanTimer = null;
	}
	
	private void chd_wmpbox_device_scan() {
		// Starts from an empty list of 8 blank rows until the first tick.
		chd_wmpbox_devscan_list_fill(null,0);//超时3s后重刷新一次设备列表
		chd_wmpbox_devscan_timer_start();		
		chd_wmp.CHD_WMP_ScanDevice_Init(3);
		// The handler is assigned after the timer starts; this works because the first tick fires
		// 3 s later, by which time the field is set.
		m_DevScanTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				st_SearchInfo dev = new st_SearchInfo();
				// num is the count of filled entries in dev, passed on as the number of real rows.
				int num = chd_wmp.CHD_WMP_Scan_GetDeviceInfo(dev);
							
				chd_wmpbox_devscan_list_fill(dev,num);									 
			}
		};
		
		m_DevScanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {					
				int  ret;
				if(m_ipaddr[position].equals("")) {
					return ;//当前选择是空内容显示
				}
				if(m_ConnectIp.equals(m_ipaddr[position])) {
					return ;//正在连接的IP，不需要重新连接
				}
				ret =  chd_wmpbox_connect(m_ipaddr[position]);
				if(ret != 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							m_ipaddr[position] + getApplicationContext().getResources().getString(R.string.connect_fail), 
							Toast.LENGTH_SHORT);
		        	toast.show();
				} else {
					chd_wmpbox_menu_select(CHD_MENU_NONE);
				}
					
			}

		});		
	}
	
	/**
	 * To switch devices it first stops the video, then disconnects the old handle under the lock
	 * and marks it -1. Only then does it connect to the new IP. Returns 0 on success and -1 when
	 * the new handle is negative.
	 */
	private int chd_wmpbox_connect(String ipaddr) {
		int ret;
		if(m_ConnectFlag) {
			m_wmpbox_video.WmpBox_Video_End();
			// Blocks until the poll thread ends its current pass, so the disconnect never overlaps
			// a poll or decode on the same handle.
			m_HandleLock.lock();
			chd_wmp.CHD_WMP_Disconnect(m_handle);
			m_handle = -1;		
			m_HandleLock.unlock();
			m_ConnectFlag = false;
			m_ConnectIp = "";
		} 
		// Assigned outside the lock; the volatile field makes the new handle visible to the poll
		// thread on its next pass.
		m_handle=chd_wmp.CHD_WMP_ConnectDevice(ipaddr);
		
		if(m_handle >= 0) {
			m_ConnectFlag = true;
			m_wmpbox_video.WmpBox_Video_Start(m_handle);
			//轮询线程只启动一次，切换设备时继续使用
			if(m_Thread.getState() == Thread.State.NEW) {
				m_Thread.start();
			}
			m_ConnectIp = ipaddr;
			ret = 0;
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), 
					getApplicationContext().getResources().getString(R.string.connect_fail), Toast.LENGTH_SHORT);
        	toast.show();
			ret = -1; 				
		}
	return ret;
	}
	
	private void chd_wmpbox_btn_clicklistern() {
		m_DevScanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click toggles the scan list; opening it also hides the filter and brush
				// views.
				m_DevScanFlag = !m_DevScanFlag;
				if(m_DevScanFlag) {
					chd_wmpbox_menu_select(CHD_MENU_DEVSCAN);
					m_wmpbox_video.WmpBox_View_Gone();	//隐藏滤镜与画笔控件
				} else {
					chd_wmpbox_menu_select(CHD_MENU_NONE);
				}

			}
		});
		
		m_SettingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!m_ConnectFlag) {
					Toast toast = Toast.makeText(getApplicationContext(), 
							getApplicationContext().getResources().getString(R.string.dev_not_connected),Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				if(m_ConnectFlag) {
					goToSetting();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), 
							getApplicationContext().getResources().getString(R.string.dev_not_connected), Toast.LENGTH_SHORT);
					toast.show();
				}
					
			}
		});
		
		m_PhotoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				if(!m_ConnectFlag) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getApplicationContext().getResources().getString(R.string.dev_not_connected),Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Takes a snapshot on the device, then plays the shutter sound.
					chd_wmp.CHD_WMP_Video_SnapShot(m_handle);
					chd_wmpbox_playmusic();
				}
			}
		});
		
		m_RecordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				if(!m_ConnectFlag) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getApplicationContext().getResources().getString(R.string.dev_not_connected),Toast.LENGTH_SHORT);
					toast.show();
				}else {
					st_VideoParamInfo vparam=new st_VideoParamInfo();
					chd_wmp.CHD_WMP_Video_GetParam(m_handle,vparam);	
					
					// Recording is allowed only for format code 2; each accepted click toggles
					// between starting an .avi named from the record path plus the current time
					// and ending it.
					if(st_VideoParamInfo.format!=2){
						Toast toast = Toast.makeText(getApplicationContext(),
								getApplicationContext().getResources().getString(R.string.record_hint),Toast.LENGTH_SHORT);
						toast.show();
					} else {
						
					m_RecordFlag= ! m_RecordFlag;				
					Log.v("test","Record Flag:" + m_RecordFlag);
					if(m_RecordFlag) {
						String filename = sdcard.chd_get_record_path()+ sdcard.chd_wmpbox_sdcard_gettime() +".avi";								
						m_wmpbox_video.WmpBox_Video_Record_Start(filename);
						chd_wmpbox_menu_select(CHD_MENU_RECORD);
					} else {
						chd_wmpbox_menu_select(CHD_MENU_NONE);
						m_wmpbox_video.WmpBox_Video_Record_End();										
					    }
						}
					}
			}

		});	
		
		m_FolderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The folder screen is refused while a recording runs.
				if(m_RecordFlag) {				
					Toast toast = Toast.makeText(getApplicationContext(),
							getApplicationContext().getResources().getString(R.string.is_record_now), Toast.LENGTH_SHORT);
	    	        toast.show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("filepath",sdcard.chd_get_sdcard_path());
					intent.setClass(MainActivity.this, FolderActivity.class);
					MainActivity.this.startActivity(intent);
				}	
			}
 		});
	}
	
	/**
	 * Plays the shutter sound and releases the player when it completes. It then blocks the
	 * calling thread for one second.
	 */
	private void chd_wmpbox_playmusic() {
		MediaPlayer music = MediaPlayer.create(this, R.drawable.kaca);  
		music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		music.start();
		     try {   
		    	 Thread.sleep(1000);  
		     } catch (InterruptedException e) {  
		    	 e.printStackTrace();  
		      }   
	}
		
	@Override 
	protected void onDestroy() { 
	super.onDestroy();
	// Clearing the flag ends the poll loop after its current pass; the 2 s sleep gives that pass
	// time to finish before the AudioTrack it writes to is released.
	m_ThreadRunFlag = false;			
	chd_wmpbox_devscan_timer_stop();
	if(m_ConnectFlag) {
		m_wmpbox_video.WmpBox_Video_End();
	}
	try {
		Thread.sleep(2000); 
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	m_AudioTrack.release();
	} 
	
	/**
	 * Each pass takes the lock and polls the current handle. A result of 2 reads audio into the
	 * shared 3 MiB buffer and plays it, but only when m_AudioFlag is set; a result of 1 reads a
	 * video frame and decodes it into m_Bitmap. width and height remember the bitmap's size, so it
	 * is reallocated only when the frame size changes.
	 */
	class chd_wmpbox_poll_thread extends Thread {
		int ret;
		int lasttime = 0;
		int width=0,height=0;
		int num = 0;
		int type =0;
		byte[] buffer = new byte[3*1024*1024];
		@Override
		public void run() {
			st_VideoFrame vframe=new st_VideoFrame();
			st_AudioFrame aframe=new st_AudioFrame();
			
			while(m_ThreadRunFlag) {
				m_HandleLock.lock();
				try {
				if(m_handle>=0) {
					ret =chd_wmp.CHD_WMP_Poll(m_handle,2,0);
					if(ret >= 0) {
						if((ret==2)&&(m_AudioFlag==true)){
							ret=chd_wmp.CHD_WMP_Audio_RequestData(m_handle,aframe,buffer);										
							if(ret==0){								
								m_AudioTrack.write(buffer, 0,st_AudioFrame.datalen);
							}
						} else if(ret==1) {
							ret=chd_wmp.CHD_WMP_Video_RequestPicData(m_handle,vframe,buffer);
							
				 			// Failed requests and frames wider than 4096 are skipped; continue
				 			// still passes through the finally block, so the lock is released.
				 			if((ret<0)||(st_VideoFrame.width>4096)) {
			 					continue;
			 				}
			 				
			 				// For example, going from 640x480 to 1280x720 allocates a new bitmap.
			 				// If that runs out of memory, width and height stay unchanged, so the
			 				// next frame tries again.
			 				if((st_VideoFrame.width!=width)||(st_VideoFrame.height!=height)){	
			 					//分辨率变化时重新分配位图
			 					try {
			 						m_Bitmap= Bitmap.createBitmap(st_VideoFrame.width,st_VideoFrame.height, Bitmap.Config.ARGB_8888);	
				 				} catch (OutOfMemoryError e) {	
				 					runOnUiThread(new Runnable() {
				 						public void run() {
				 							Toast toast = Toast.makeText(getApplicationContext(),
				 									getApplicationContext().getResources().getString(R.string.memory_exception), Toast.LENGTH_SHORT);
				 							toast.show();
				 						}
				 					});
					        	    	continue;
				 				}
			 					width=st_VideoFrame.width;
			 					height=st_VideoFrame.height;
			 				}
			 				
			 				// MJPEG (format 2) decoding needs the compressed length datalen; YUYV
			 				// (format 1) is decoded from width and height alone.
			 				if(st_VideoFrame.format == 2) {
			 					ret =chd_wmp.CHD_WMP_Decode_MjpegToBitmap(m_handle,st_VideoFrame.width,st_VideoFrame.height,st_VideoFrame.datalen,m_Bitmap,buffer);									 								
			 				} else if(st_VideoFrame.format == 1){
			 					ret = chd_wmp.CHD_WMP_Decode_YuyvToBitmap(m_handle, st_VideoFrame.width, st_VideoFrame.height, m_Bitmap, buffer);
			 				}
			 				// After a successful decode the bitmap is written as a .jpg named from
			 				// the snap path plus the time. Failure toasts are posted with
			 				// runOnUiThread because this thread has no looper for a Toast.
			 				if(ret==0){																	
			 					String filename = sdcard.chd_get_snap_path() + sdcard.chd_wmpbox_sdcard_gettimes() + ".jpg";
			 					Log.v("test1", "filename:" + filename);
			 					ret = sdcard.chd_save_bitmap_to_sdcard(filename,m_Bitmap);
			 					if(ret != 0) {
			 						runOnUiThread(new Runnable() {
			 							public void run() {
			 								Toast toast = Toast.makeText(getApplicationContext(), 
			 										getApplicationContext().getResources().getString(R.string.save_img_fail), Toast.LENGTH_SHORT);
			 								toast.show();
			 							}
			 						});
			 					}
			 				}		 											
						}  // end video
					}   // end ret >= 0
				}//end handle >= 0
				} finally {
					// Unlocking in finally releases the lock on every way out of a pass, including
					// both continue statements.
					m_HandleLock.unlock();
				}
			}// end while
		}// end run
	}

}
