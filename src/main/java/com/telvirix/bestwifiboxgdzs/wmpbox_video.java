/*
 * Runs live video from the native chd_wmp_apis handle on a background thread, showing decoded
 * frames in a StreamView and optionally writing MJPEG frames into an AVI recording with an
 * on-screen elapsed-time counter. WmpBox_Video_GetViewId and the timer-handler init must run
 * before recording, since both read the view and handler fields they fill. WmpBox_Video_Start
 * stores the handle and starts the loop; WmpBox_Video_End stops it and waits. Recording start, end
 * and the per-frame write all synchronize on this object, so the loop never writes into a file
 * that Record_End has closed.
 */
package com.telvirix.bestwifiboxgdzs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import chird.StreamView;
import chird.chd_wmp_apis;
import chird.st_VideoFrame;

import java.util.Timer;
import java.util.TimerTask;

public class wmpbox_video 
{	
	private TextView m_RecordTextView 		= null;
	private long m_handle 					= 0;
	public StreamView m_StreamView;
	public boolean m_FullScreenFlag 		= true;
	private Bitmap m_Bitmap;
	/**
	 * Volatile so the stop request written by WmpBox_Video_End is seen by the loop thread, which
	 * reads it on each pass.
	 */
	private volatile boolean m_threadrun 	= false;
	private video_process_thread m_VideoThread;
	private boolean m_RecordFlag 			= false;
	private Timer m_RecordTimer;
	private Handler m_RecordTimerHandler;
	private int m_RecordTimerCnt 			= 0;
	private int m_RecordWidth				= 0;
	private int m_RecordHeight				= 0;
	private int m_RecordFps					= 0;
	
	private boolean m_VideoFlag				= false;
	private chd_wmp_apis chd_wmp;
	private MainActivity m_activity;
	private chd_wmpbox_sdcard m_sdcard;
	public wmpbox_video(chd_wmp_apis chd_wmp_init, chd_wmpbox_sdcard chd_sdcard_init,MainActivity Activity_init)
	{
		chd_wmp 		= chd_wmp_init;
		m_activity 		= Activity_init;
		m_sdcard        = chd_sdcard_init;
	}
	
	//获取view
	public void WmpBox_Video_GetViewId()
	{
		// The screen size is passed to the StreamView so it can lay out frames for full-screen
		// display.
		int width 							= m_activity.getWindowManager().getDefaultDisplay().getWidth();
		int height 							= m_activity.getWindowManager().getDefaultDisplay().getHeight();
		m_StreamView 						= m_activity.findViewById(R.id.Video_StreamView);
		m_StreamView.SetActivity(width,height);
		m_RecordTextView 					= m_activity.findViewById(R.id.RecordTextView);
		m_RecordTextView.setVisibility(View.GONE);
	}
	
	public void WmpBox_Video_Record_Timer_Handler_Init()
	{
	    // A Handler made with no looper argument runs on the creating thread's looper, so this
	    // must be called on the UI thread for setText to be allowed.
	    m_RecordTimerHandler 				= new Handler()
		{
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	m_RecordTimerCnt = m_RecordTimerCnt + 1;
			    // Formats elapsed seconds as h:m:s without zero padding, e.g. 3725 gives 3725/3600
			    // = 1, (3725/60)%60 = 2 and 3725%60 = 5, shown as "1:2:5".
			    String tmp = String.valueOf(m_RecordTimerCnt/3600)+":"+String.valueOf((m_RecordTimerCnt/60)%60)+":"+String.valueOf(m_RecordTimerCnt%60);
			    m_RecordTextView.setText(tmp);
	        }
		};
	}
	
	public void WmpBox_View_Gone()
	{
		m_RecordTextView.setVisibility(View.GONE);
	}
	 
	public void WmpBox_Video_Start(long handle)
	{
		m_handle = handle;	
		int ret =  chd_wmp.CHD_WMP_Video_Begin(m_handle);
		// A failed begin only shows a toast; the loop thread is still started and asks the handle
		// for frames.
		if(ret != 0)
		{
			Toast toast = Toast.makeText(m_activity.getApplicationContext(), m_activity.getApplicationContext().getResources().getString(R.string.open_vdo_fail),Toast.LENGTH_SHORT);
			toast.show();
		}
		
		m_VideoFlag = true;
		m_threadrun = true;
		m_VideoThread = new video_process_thread();
		m_VideoThread.start();		
	}
	public void WmpBox_Video_End()
	{
		// Clears the flag and waits for the loop, which ends after its current request returns and
		// then closes any open recording, so the handle is no longer used once this returns.
		m_threadrun = false;
		try
		{
			m_VideoThread.join();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}
    
	public synchronized void WmpBox_Video_Record_Start(String record_filename)
	{
		// Size and fps are cleared so the values written at Record_End come only from frames of
		// this recording.
		m_RecordWidth		= 0;
		m_RecordHeight		= 0;
		m_RecordFps			= 0;		
		m_RecordTimerCnt = 0;	

		int ret = chd_wmp.CHD_WMP_Mjpeg2Avi_Begin(m_handle,record_filename);
		// A failed AVI begin only shows a toast; the timer, counter and record flag are still set
		// as for a good start.
		if(ret != 0)
		{
			Toast toast = Toast.makeText(m_activity.getApplicationContext(), m_activity.getApplicationContext().getResources().getString(R.string.save_record_fail),Toast.LENGTH_SHORT);
			toast.show();
		}
		chd_wmpbox_record_timer_start();
		String tmp = String.valueOf(m_RecordTimerCnt/3600)+":"+String.valueOf((m_RecordTimerCnt/60)%60)+":"+String.valueOf(m_RecordTimerCnt%60);
		m_RecordTextView.setText(tmp);
		m_RecordTextView.setVisibility(View.VISIBLE);
		m_RecordFlag = true;		
	}
	
	public synchronized void WmpBox_Video_Record_End()
	{
		m_RecordFlag = false;
		chd_wmpbox_record_timer_stop();
		m_RecordTimerCnt = 0;
		m_RecordTextView.setVisibility(View.GONE);
		// The stream parameters are written before End, using the size of the last recorded frame
		// and the running fps average.
		chd_wmp.CHD_WMP_Mjpeg2Avi_SetParam(m_handle, m_RecordWidth, m_RecordHeight, m_RecordFps);
	    chd_wmp.CHD_WMP_Mjpeg2Avi_End(m_handle);			
	}
	
    private void chd_wmpbox_record_timer_start()
	{
		// First tick after one second, then every second; each tick only posts a message, and the
		// handler on the UI thread does the counting and text update.
		m_RecordTimer = new Timer();
		m_RecordTimer.schedule(new TimerTask() 
		{
	        @Override
	        public void run()
	        {
	        	m_RecordTimerHandler.sendMessage(new Message());
	        }
	    }, 1000, 1000);
	}
    
	private void chd_wmpbox_record_timer_stop() 
	{
		// Needs a timer from chd_wmpbox_record_timer_start, since it dereferences m_RecordTimer
		// without checking it.
		m_RecordTimer.cancel();
		m_RecordTimer = null;
	}
		
	class video_process_thread extends Thread
	{
		int lasttime 			= 0;
		int width 				= 0;
		int height 				= 0;
		int num 				= 0;		
		int ret;
		/**
		 * One reusable 3072 x 1024 byte (3,145,728 bytes) buffer receives each frame's raw data
		 * for recording and decoding.
		 */
		byte [] buffer 			= new byte[3072 * 1024];	
		st_VideoFrame vframe 	= new st_VideoFrame();
		@Override 
	    public void run() 
		{
			while(m_threadrun)
			{
				ret = chd_wmp.CHD_WMP_Video_RequestVideoData(m_handle,vframe,buffer);
				// Negative returns and frames wider than 4096 are skipped without any display or
				// recording work.
				if(ret >= 0)
				{
					if(vframe.width <= 4096)
					{					
						if((vframe.width != width) || (vframe.height != height))
						{
							try
	                		{
								// A new bitmap is made only when the frame size changes; if
								// allocation fails, width and height keep their old values so the
								// next frame retries the allocation.
								m_Bitmap = Bitmap.createBitmap(vframe.width, vframe.height, Bitmap.Config.ARGB_8888);
	                		}
	                		catch(OutOfMemoryError e)
	                		{
				    	        m_activity.runOnUiThread(new Runnable()
				    	        {
				    	        	public void run()
				    	        	{
				    	        		Toast toast = Toast.makeText(m_activity.getApplicationContext(), m_activity.getApplicationContext().getResources().getString(R.string.memory_exception),Toast.LENGTH_SHORT);
				    	        		toast.show();
				    	        	}
				    	        });
				    	        continue;
							}
							width = vframe.width;
							height = vframe.height;
						}
																	
						// Only format 2 frames are recorded, the ones decoded as MJPEG below. This
						// runs before the display throttle, so frames skipped for display are
						// still written. Record_End waits for the lock, so no frame is put after it.
						synchronized(wmpbox_video.this)
						{
						if(m_RecordFlag && (vframe.format == 2))
						{
							m_RecordWidth 	= vframe.width;
							m_RecordHeight 	= vframe.height;
							// Running average weighted toward recent frames, e.g. starting at 0
							// with 30 fps frames gives 15, then 22, then 26 with integer division.
							m_RecordFps 	= (m_RecordFps + vframe.fps)/2;
							chd_wmp.CHD_WMP_Mjpeg2Avi_PutData(m_handle, buffer, vframe.datalen);
						}
						}

							
						if(m_FullScreenFlag == true)
						{
							m_StreamView.ShowFullScreen();
						}
						else
						{
							m_StreamView.ShowSetResolu(vframe.width,vframe.height);
						}
											
						// minimum timestamp gap between decoded frames, larger for wider frames
						int spacetime = 45;
						// Widths of 1920 and above get 130, 1360 to 1919 get 110, 801 to 1359 get 90,
						// and all others get 45.
						if(vframe.width >= 1920)
						{
							spacetime = 130;								
						}
						else if((vframe.width >= 1360)&&(vframe.width < 1920))
						{
							spacetime = 110;
						}
						else if((vframe.width > 800)&&(vframe.width < 1360))
						{
							spacetime = 90;
						}
												
						// The gap is compared in both directions, so a timestamp that jumps
						// backward by more than spacetime is also decoded; e.g. width 1280 gives
						// 90, and frames 50 apart are skipped.
						if(((vframe.timestamp - lasttime) > spacetime) || ((lasttime - vframe.timestamp) > spacetime))
						{		
							// lasttime moves before decoding, so a frame that fails to decode
							// still starts a new gap.
							lasttime = vframe.timestamp;
							if(vframe.format == 2)
							{
								ret = chd_wmp.CHD_WMP_Decode_MjpegToBitmap(m_handle,vframe.width,vframe.height,vframe.datalen,m_Bitmap,buffer);
							}
							else if(vframe.format == 1)
							{
								ret = chd_wmp.CHD_WMP_Decode_YuyvToBitmap(m_handle,vframe.width,vframe.height,m_Bitmap,buffer);
							}
							else
							{
								ret = -1;
							}
							// Only a frame that decoded with 0 is handed to the view; other
							// results leave the last shown picture in place.
							if(ret == 0)
							{
								m_StreamView.ShowBitmapFrame(m_Bitmap);
							}
						}
					}
				}
			}
				
			// Closes a recording still open when the loop stops, so the file is ended even without
			// Record_End, and stops its timer.
			synchronized(wmpbox_video.this)
			{
			if(m_RecordFlag)
			{
				m_RecordFlag = false;
				m_RecordTimer.cancel();
				chd_wmp.CHD_WMP_Mjpeg2Avi_SetParam(m_handle, m_RecordWidth, m_RecordHeight, m_RecordFps);
				chd_wmp.CHD_WMP_Mjpeg2Avi_End(m_handle);	
			}
			}			
		}
	}
}
