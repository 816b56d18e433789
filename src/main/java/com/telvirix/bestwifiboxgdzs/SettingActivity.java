/*
 * Shows a settings screen where the user picks a video format (MJPEG or YUYV) and a resolution
 * (640 x 480, 320 x 240 or 1280 x 720) and sends the choice back to the activity that started it.
 * onCreate builds the views, attaches this activity as the click listener, then pre-selects the
 * values passed in the starting intent. Each selection helper updates the code held in
 * currentFormat or currentRes together with the check marks and summary text. The Finish button
 * packs both codes into the result intent; Go Back closes without setting a result, so the caller
 * gets RESULT_CANCELED.
 */
package com.telvirix.bestwifiboxgdzs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingActivity extends Activity implements View.OnClickListener
{
	private LinearLayout llGoBack;
	private LinearLayout llFinish;
	private LinearLayout llFormatContainer;
	private LinearLayout llResContainer;
	private RelativeLayout rlFormatSetting;
	private RelativeLayout rlResolutionSetting;
	private RelativeLayout rlMjpeg;
	private RelativeLayout rlYuyv;
	private RelativeLayout rlRes0;
	private RelativeLayout rlRes1;
	private RelativeLayout rlRes2;
	private ImageView ivFormatArrow;
	private ImageView ivResArrow;
	private ImageView ivMjpegCheck;
	private ImageView ivYuyvCheck;
	private ImageView ivRes0Check;
	private ImageView ivRes1Check;
	private ImageView ivRes2Check;
	private TextView tvCurrentFormat;
	private TextView tvCurrentRes;
	
	/**
	 * Track whether each option list is open; both start false, so the first click on a header
	 * opens its list.
	 */
	private boolean bShowFormat = false;
	private boolean bShowRes = false;
	
	/**
	 * These codes are what the result intent carries; they stay "0" if the starting intent gives
	 * no usable value.
	 */
	private String currentFormat = "0";    // 0:MJPEG， 1:YUYV
	private String currentRes = "0";		// 0:640*480,  1:320*240,  2:1280*720
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//全屏，保持唤醒
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        
        initView();
        initListener();
        
        // 设置当前数据
        Intent intent = getIntent();
        
        if (intent.hasExtra("format"))
        {
        	// The incoming extra uses 2 for MJPEG and 1 for YUYV, not the "0"/"1" strings this
        	// screen returns; any other value changes nothing, leaving the layout's own check
        	// marks and text.
        	int fm = intent.getIntExtra("format", 2);
        	
        	if (fm == 2)
        	{
        		selectFormatMjpeg();
        	}
        	else if (fm == 1)
        	{
        		selectFormatYuyv();
        	}
        }
        
        if (intent.hasExtra("resolution"))
        {
        	// A null or unknown string only sets the summary text to "640 x 480" in
        	// selectResolution, leaving currentRes and the check marks as they were.
        	String res = intent.getStringExtra("resolution");
        	selectResolution(res);
        }
	}
	
	private void initView()
	{
		llGoBack = findViewById(R.id.llGoBack);
		llFinish = findViewById(R.id.llFinish);
		llFormatContainer = findViewById(R.id.llFormatContainer);
		llResContainer = findViewById(R.id.llResContainer);
		rlFormatSetting = findViewById(R.id.rlFormatSetting);
		rlResolutionSetting = findViewById(R.id.rlResolutionSetting);
		rlMjpeg = findViewById(R.id.rlMjpeg);
		rlYuyv = findViewById(R.id.rlYuyv);
		rlRes0 = findViewById(R.id.rlRes0);
		rlRes1 = findViewById(R.id.rlRes1);
		rlRes2 = findViewById(R.id.rlRes2);
		ivFormatArrow = findViewById(R.id.ivFormatArrow);
		ivResArrow = findViewById(R.id.ivResArrow);
		ivMjpegCheck = findViewById(R.id.ivMjpegCheck);
		ivYuyvCheck = findViewById(R.id.ivYuyvCheck);
		ivRes0Check = findViewById(R.id.ivRes0Check);
		ivRes1Check = findViewById(R.id.ivRes1Check);
		ivRes2Check = findViewById(R.id.ivRes2Check);
		tvCurrentFormat = findViewById(R.id.tvCurrentFormat);
		tvCurrentRes = findViewById(R.id.tvCurrentRes);
	}
	
	/**
	 * Must run after initView, since every view set here is read from the fields that initView
	 * fills.
	 */
	private void initListener()
	{
		llGoBack.setOnClickListener(this);
		llFinish.setOnClickListener(this);
		rlFormatSetting.setOnClickListener(this);
		rlResolutionSetting.setOnClickListener(this);
		rlMjpeg.setOnClickListener(this);
		rlYuyv.setOnClickListener(this);
		rlRes0.setOnClickListener(this);
		rlRes1.setOnClickListener(this);
		rlRes2.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.llGoBack:
			finish();
			break;
		case R.id.llFinish:
			setResult();
			finish();
			break;
		case R.id.rlFormatSetting:
			// Each click flips the list between shown and gone and swaps the arrow to match, so
			// the flag and the real visibility stay in step only if nothing else hides or shows
			// the container.
			if (bShowFormat)
			{
				ivFormatArrow.setImageResource(R.drawable.arrow_right);
				llFormatContainer.setVisibility(View.GONE);
			}
			else
			{
				ivFormatArrow.setImageResource(R.drawable.arrow_down);
				llFormatContainer.setVisibility(View.VISIBLE);
			}
			bShowFormat = !bShowFormat;
			break;
		case R.id.rlMjpeg:
			selectFormatMjpeg();
			break;
		case R.id.rlYuyv:
			selectFormatYuyv();
			break;
		case R.id.rlResolutionSetting:
			if (bShowRes)
			{
				ivResArrow.setImageResource(R.drawable.arrow_right);
				llResContainer.setVisibility(View.GONE);
			}
			else
			{
				ivResArrow.setImageResource(R.drawable.arrow_down);
				llResContainer.setVisibility(View.VISIBLE);
			}
			bShowRes = !bShowRes;
			break;
		case R.id.rlRes0:
			selectResolution("0");
			break;
		case R.id.rlRes1:
			selectResolution("1");
			break;
		case R.id.rlRes2:
			selectResolution("2");
			break;
		}
	}
	
	/**
	 * Exactly one of the two format check marks is visible after each call, so the screen and
	 * currentFormat always agree.
	 */
	private void selectFormatMjpeg()
	{
		currentFormat = "0";
		ivMjpegCheck.setVisibility(View.VISIBLE);
		ivYuyvCheck.setVisibility(View.GONE);
		tvCurrentFormat.setText("MJPEG");
	}
	private void selectFormatYuyv()
	{
		currentFormat = "1";
		tvCurrentFormat.setText("YUYV");
		ivMjpegCheck.setVisibility(View.GONE);
		ivYuyvCheck.setVisibility(View.VISIBLE);
	}
	private void selectResolution(String res)
	{
		// Starts from the 640 x 480 label so an unmatched code still writes that label, e.g. res
		// "5" shows "640 x 480" while currentRes keeps its old value.
		String txtRes = "640 x 480";
		if ("0".equals(res))
		{
			currentRes = "0";
			txtRes = "640 x 480";
			ivRes0Check.setVisibility(View.VISIBLE);
			ivRes1Check.setVisibility(View.GONE);
			ivRes2Check.setVisibility(View.GONE);
		}
		else if ("1".equals(res))
		{
			currentRes = "1";
			txtRes = "320 x 240";
			ivRes0Check.setVisibility(View.GONE);
			ivRes1Check.setVisibility(View.VISIBLE);
			ivRes2Check.setVisibility(View.GONE);
		}
		else if ("2".equals(res))
		{
			currentRes = "2";
			txtRes = "1280 x 720";
			ivRes0Check.setVisibility(View.GONE);
			ivRes1Check.setVisibility(View.GONE);
			ivRes2Check.setVisibility(View.VISIBLE);
		}
		tvCurrentRes.setText(txtRes);
	}
	
	/**
	 * Both extras are Strings ("0"/"1" for format, "0"/"1"/"2" for resolution), so the receiver
	 * must read them with getStringExtra.
	 */
	private void setResult()
	{
		Intent intent = new Intent();
		intent.putExtra("format", currentFormat);
		intent.putExtra("resolution", currentRes);
		setResult(Activity.RESULT_OK, intent);
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}

}
