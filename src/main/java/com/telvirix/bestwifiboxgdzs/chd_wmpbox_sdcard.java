/*
 * Builds folder paths under an HtWifi folder on external storage, creates the root, snap and
 * record folders at most once per instance, writes bitmaps as PNG files and makes time-based
 * file-name strings. Each flag records that a folder step has run, and the path getters create
 * their folder before returning its path. All paths come from chd_get_sdcard_path, which gives
 * null while storage is not mounted.
 */
package com.telvirix.bestwifiboxgdzs;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class chd_wmpbox_sdcard
{
	private String path					= new String();
	private boolean C_DirectoryFlag 	= false;
	private boolean C_RecordFlag 		= false;
	private boolean C_SnapFlag 			= false;
	private boolean C_BatchsnapFlag 	= false;
	
	//create the app directories on the sdcard
	public void chd_wmpbox_sdcard_create_file()
	{
		__chird_dir_create();
		__snap_dir_create();
		__record_dir_create();
	}
	
	public  int __chird_dir_create()
	{	
		// The flag is set even if mkdirs fails, so creation is never retried on this instance. While
		// storage is not mounted there is no path, and nothing is made.
		if(C_DirectoryFlag == false && chd_get_sdcard_path() != null)
		{
			String RootDir 		= chd_get_sdcard_path();
			File path			= new File(RootDir);
			path.mkdirs();
			C_DirectoryFlag = true;
		}
		
		return 0;
	}
	public int __snap_dir_create()
	{
		// Setting the flag before calling create_file stops it from recursing back here without
		// end; that call makes the snap and record folders, and mkdirs creates the missing root as
		// a parent, so the block below then finds C_SnapFlag already set.
		if(C_DirectoryFlag == false)
		{
			C_DirectoryFlag = true;
			chd_wmpbox_sdcard_create_file();
		}
		if(C_SnapFlag == false && chd_get_sdcard_path() != null)
		{
			String SnapDir 			= chd_get_sdcard_path() + "snap/";
			File path				= new File(SnapDir);
			path.mkdirs();
			C_SnapFlag = true;
		}
		
		return 0;
	}
	
	public int __record_dir_create()
	{	
		if(C_DirectoryFlag == false)
		{
			C_DirectoryFlag = true;
			chd_wmpbox_sdcard_create_file();
		}
		
		if(C_RecordFlag == false && chd_get_sdcard_path() != null)
		{
			String RecordDir 	= chd_get_sdcard_path() + "record/";
			File path			= new File(RecordDir);
			path.mkdirs();
			C_RecordFlag = true;
		}
		
		return 0;
	}
	
	
	public String chd_get_snap_path()
	{
		__snap_dir_create();
		// The path is built again here, so it is returned whether or not the folder step above
		// made anything.
		return chd_get_sdcard_path() + "snap/";
	}
	
	public String chd_get_record_path()
	{
		__record_dir_create();
		return chd_get_sdcard_path() + "record/";
	}
	
	public String chd_get_sdcard_path()
	{
		String sdcardPath;
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) 
		{
			sdcardPath = null;
		}
		else 
		{
			// The path ends with a slash so callers can append "snap/" or "record/" directly.
			sdcardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+ "/HtWifi/";
		}		
		return sdcardPath;
	}

  /**
    * save bitmap to sd card as PNG
    * @param bitmapfile target file path
    * @param mBitmap bitmap to save
    * @return 0 on success, -1 on failure
    */
	public int chd_save_bitmap_to_sdcard(String bitmapfile, Bitmap mBitmap)
	{
	   int status 	= -1;
	   File file	= new File(bitmapfile);
	   
	   try
	   {
		   // createNewFile returns false without throwing when the file already exists, so an
		   // existing file is opened and overwritten below.
		   file.createNewFile();
	   }
	   catch(IOException ex)
	   {
		   return status;
	   }

	   FileOutputStream fOut = null;
	   try
	   {
		   fOut = new FileOutputStream(file);
	   }
	   catch (FileNotFoundException e)
	   {
		   e.printStackTrace();
		   return status;
	   }
		
	   // A false result from compress is kept and turned into -1 only after the stream has been
	   // flushed and closed.
	   boolean compressed = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	   try
	   {
		   fOut.flush();
	   }
	   catch (IOException e)
	   {
		   e.printStackTrace();
		   try
		   {
			   fOut.close();
		   }
		   catch (IOException e2)
		   {
			   e2.printStackTrace();
		   }
		   return status;
	   }
		
	   // Status becomes 0 only when compress succeeded and both flush and close raised nothing.
	   try
	   {
		   fOut.close();
		   if(compressed)
		   {
			   status = 0;
		   }
	   }
	   catch (IOException e)
	   {
		   e.printStackTrace();
	   }

	   return status;
	 }
	
	/**
	 * current time as a file-name-safe string (seconds precision)
	 */
	public String chd_wmpbox_sdcard_gettime()
	{
		SimpleDateFormat dateFormat24 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar date 					= Calendar.getInstance();
		// Replacing the space with "_" and each ":" with "-" keeps the result usable as a file
		// name, giving the form yyyy-MM-dd_HH-mm-ss.
		String filename 				= dateFormat24.format(date.getTime()).replace(" ", "_").replace(":", "-");
		return filename;
	}
	
	/**
	 * current time as a file-name-safe string (with milliseconds)
	 */
	public String chd_wmpbox_sdcard_gettimes()
	{
		// SS is the millisecond field padded to at least two digits, so names made in the same
		// second still differ in that last part.
		SimpleDateFormat dateFormat24 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
		Calendar date 					= Calendar.getInstance();
		String filename 				= dateFormat24.format(date.getTime()).replace(" ", "_").replace(":", "-");
		return filename;
	}
	
	
}
