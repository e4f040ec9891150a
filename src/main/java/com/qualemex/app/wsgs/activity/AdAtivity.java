/*
 * Shows a timed slideshow of the images in Var.tempAppConfig.imageList, then returns RESULT_OK and
 * closes. A Handler drives the sequence: each MSG_SHOW_IMG displays the image at mCurIndex,
 * advances the index and schedules the next show. After the last image it schedules MSG_HIDE_IMG
 * instead, which calls goBackToWelcome. Tapping the image opens the link of the image on screen,
 * either in an in-app web page or in an external viewer, depending on its openModel.
 */
package com.qualemex.app.wsgs.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdAtivity extends BaseActivity{
	private Handler mHandler;
	/**
	 * Index of the next image to show; after a show it points one past the visible image, so
	 * mCurIndex-1 is the one on screen.
	 */
	private int mCurIndex = 0;
	private ArrayList<AppConfig.ImageInfo> mList;
	
	private ImageView mImageView;
	
	private static final int MSG_SHOW_IMG = 1;
	private static final int MSG_HIDE_IMG = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad_activity);
		
		mImageView = findViewById(R.id.ad_image);
		mList = Var.tempAppConfig.imageList;
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(MSG_SHOW_IMG == msg.what){
					ImageLoader.getInstance().displayImage(mList.get(mCurIndex).openUrl, mImageView, SingerApplication.getSimpleOptions(0));
					mCurIndex++;
					if(mCurIndex >= mList.size()){
						// Each image stays for its showTimes in seconds, converted to
						// milliseconds; e.g. showTimes 3 waits 3000 ms before closing.
						mHandler.sendEmptyMessageDelayed(MSG_HIDE_IMG, mList.get(mCurIndex-1).showTimes*1000L);
					}else{
						mHandler.sendEmptyMessageDelayed(MSG_SHOW_IMG, mList.get(mCurIndex-1).showTimes*1000L);
					}
				}else if(MSG_HIDE_IMG == msg.what){
					goBackToWelcome();
				}
			}
		};
		
		// Shows the first image at once; the rest follow by delayed messages.
		mHandler.sendEmptyMessage(MSG_SHOW_IMG);
		
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler increments after displaying, so mCurIndex-1 is the image currently
				// shown.
				AppConfig.ImageInfo info = mList.get(mCurIndex-1);
				// An image without a link url ignores taps.
				if(null == info || Utils.isNullOrEmpty(info.linkUrl)){
					
				}else if(AppConfig.ImageInfo.APP.equals(info.openModel)){
					// APP mode opens the link inside CommonWebActivity, passed as the "url" extra.
					Intent intent = new Intent(AdAtivity.this, CommonWebActivity.class);
					intent.putExtra("url", info.linkUrl);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(AppConfig.ImageInfo.WEB.equals(info.openModel)){
					// WEB mode hands the link to whichever app handles ACTION_VIEW for that URI.
					Intent intent = new Intent();        
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(info.linkUrl));
					startActivity(intent);	
				}
			}
		});
	}
	
	/**
	 * Reports RESULT_OK to the caller, then closes.
	 */
	public void goBackToWelcome(){
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Back presses are ignored, so the slideshow ends only through its timer.
	 */
	@Override
	public void onBackPressed() {
		
	}
}
