/*
 * Lets the user browse two subfolders, snap/ and record/, under a root path passed in the
 * launching intent, and open a chosen file in another app. onCreate binds the views, lists both
 * folders once into name arrays, and wires the buttons. The shared field m_menu records which
 * screen is showing: 0 is the two folder buttons, 1 the snap list and 2 the record list.
 * folder_select_menu switches screens, and the list click handler uses m_menu to pick which array
 * and folder a row position refers to.
 */
package com.telvirix.bestwifiboxgdzs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderActivity extends Activity {
	
	private ImageButton m_SnapImageButton,m_RecordImageButton;
	private LinearLayout m_ImageButtonLayout,m_fileLayout;
	private ListView m_VideoListView;
	private ArrayAdapter<String> m_VideoAdapter;
	private List<String> m_VideoList = new ArrayList<String>();
	private TextView m_filepath;
	private Button m_BackBtn;
	/**
	 * The snap and record name arrays are in the same order as the rows built from them, so a row
	 * position indexes them directly.
	 */
	public String[] m_video, m_SnapFilename, m_RecordFilename, m_BatchSnapFilename;
	/**
	 * Each count equals the length of its name array; m_menu starts at the button screen.
	 */
	public int m_SnapNum, m_RecordNum, m_BatchSnapNum, m_menu=0; // 文件的数量
	public String m_RootPath = new String();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		super.onCreate(savedInstanceState);
		// This must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 不自动锁屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.folder);
		
		Intent intent = getIntent();
		// The extra is joined directly with "snap/" and "record/", so it must end with a
		// separator; for example "/sdcard/box/" gives "/sdcard/box/snap/".
		m_RootPath = intent.getStringExtra("filepath");
		// Views are bound before the listeners are attached, because the listener setup
		// dereferences them.
		folder_get_viewid();
		// Each folder is listed only once here, so files added later appear only after the
		// activity is recreated.
		folder_get_snap_file(m_RootPath+"snap/");
		folder_get_record_file(m_RootPath+"record/");
		folder_button_click_listern();
	}
	
	private void folder_select_menu(int menu) {
		// The adapter wraps this same list, so clearing and refilling it changes what the list
		// view shows.
		m_VideoList.clear();
		switch(menu) {
			case 0:
				m_fileLayout.setVisibility(View.GONE);
				m_VideoListView.setVisibility(View.GONE);
				m_ImageButtonLayout.setVisibility(View.VISIBLE);
				break;
			case 1:
				m_filepath.setText(m_RootPath+"snap/");
				for(int i=0;i<m_SnapNum;i++)
					m_VideoList.add(m_SnapFilename[i]);
				break;
			case 2:
				m_filepath.setText(m_RootPath+"record/");
				for(int i=0;i<m_RecordNum;i++) 
					m_VideoList.add(m_RecordFilename[i]);
					break;
			default: break;	
		}
		// Setting the adapter again makes the view redraw from the refilled list.
		m_VideoListView.setAdapter(m_VideoAdapter);
		if(menu!=0) {
			m_fileLayout.setVisibility(View.VISIBLE);
			m_VideoListView.setVisibility(View.VISIBLE);
			m_ImageButtonLayout.setVisibility(View.GONE);
		}	
	}
	
	public void folder_get_viewid() {
		m_ImageButtonLayout = findViewById(R.id.ImageButtonLayout);
		m_SnapImageButton = findViewById(R.id.SnapImageButton);
		m_RecordImageButton = findViewById(R.id.RecordImageButton);
		m_fileLayout = findViewById(R.id.FileMemuLayout);
		m_filepath = findViewById(R.id.filepath);
		m_BackBtn = findViewById(R.id.BackBtn);
		m_VideoListView = findViewById(R.id.VideoListView);
		m_VideoAdapter = new ArrayAdapter<String>(this,
	                android.R.layout.simple_spinner_item, m_VideoList);
		// The activity starts on the button screen.
		m_fileLayout.setVisibility(View.GONE);
		m_VideoListView.setVisibility(View.GONE);
	}
	
	private void folder_get_snap_file(String path) {
		File mfile = new File(path);
		File[] files = mfile.listFiles();
		// 目录不存在时按空目录处理
		if (files == null)
			files = new File[0];
		// A missing or unreadable directory gives a count of zero and an empty array.
		m_SnapNum = files.length;
	
		m_SnapFilename = new String[files.length];
		
		int iCnt = 0;
		for (File file : files) {
			// This strips the directory prefix: with path "/r/snap/" (8 chars) and getPath
			// "/r/snap/a.jpg", substring(8) gives "a.jpg".
			String name = file.getPath().substring(path.length(), file.getPath().length());// getPath则为完整路径
			m_SnapFilename[iCnt++] = name;
		}		
	}
	
	/**
	 * Mirrors the snap listing for the record folder, filling m_RecordFilename and m_RecordNum.
	 */
	private void folder_get_record_file(String path) {
		File mfile = new File(path);
		File[] files = mfile.listFiles();
		// 目录不存在时按空目录处理
		if (files == null)
			files = new File[0];
		m_RecordNum = files.length;
	
		m_RecordFilename = new String[files.length];
		
		int iCnt = 0;
		for (File file : files) {
			String name = file.getPath().substring(path.length(), file.getPath().length());// getPath则为完整路径
			m_RecordFilename[iCnt++] = name;
		}		
	}
	
	/**
	 * 初始化事件
	 */
	public void folder_button_click_listern() {
		m_BackBtn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back returns to the button screen and empties the list.
				m_menu = 0;
				folder_select_menu(m_menu);
			}
		});
		
		m_SnapImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_menu = 1;
				folder_select_menu(m_menu);
			}
		});

		m_RecordImageButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_menu = 2;
				folder_select_menu(m_menu);
			}
		});
		
		m_VideoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						String filename = new String();
						
						// The current screen decides which folder and array the row position
						// belongs to.
						switch(m_menu){
							case 1:filename = m_RootPath+"snap/"+m_SnapFilename[position];
									break;
							case 2:filename = m_RootPath+"record/"+m_RecordFilename[position];
									break;
							default: break;
						}
						
						Uri uri = Uri.fromFile(new File(filename));
						if(filename.substring(filename.length()-3, filename.length()).equals("avi"))
						intent.setDataAndType(uri, "video/*");
						else
						intent.setDataAndType(uri, "image/*");
						
						startActivity(intent);
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
}
