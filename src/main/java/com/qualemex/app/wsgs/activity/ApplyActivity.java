/*
 * Runs a three-page application form followed by a submitted-confirmation page. step records the
 * visible form page, and the toolbar menu's action label follows it. Pressing the action calls
 * getBundle on the current fragment, validates the matching mBundle on the server through
 * checkParam, and moves to the next page on success. On page 3 the action merges all three bundles
 * and submits them with Core.addUser. mFragmentList mirrors the shown form pages, so that back
 * returns to the previous page.
 */
package com.qualemex.app.wsgs.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.fragment.ApplyEnterFragment;
import com.qualemex.app.wsgs.fragment.ApplyStep1Fragment;
import com.qualemex.app.wsgs.fragment.ApplyStep2Fragment;
import com.qualemex.app.wsgs.fragment.ApplyStep3Fragment;
import com.qualemex.app.wsgs.fragment.ApplySubmittedFragment;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.ToastUtils;

import java.util.ArrayList;

public class ApplyActivity extends BaseActivity{
	private Toolbar mToolBar;
	private TextView mTitleView;
	private int step = 0;//0.无 1.填表1 2.填表2 3.填表3
	private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
	
	/**
	 * Per-page form data; on submit they are merged in order 1, 2, 3.
	 */
	public Bundle mBundle1 = new Bundle();
	public Bundle mBundle2 = new Bundle();
	public Bundle mBundle3 = new Bundle();
	
	public String mCountry;
	public String mguardianName;
	public String mGuardianRelation;
	public String mGuardianCardNum;
	public String mName;
	public String mBith;
	public String mSex;
	public String mCardType;
	public String mCardNum;
	public String mSchool;
	public String mCompany;
	public String mPhone;
	public String mAge;
	public String mAddress;
	public String mPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.apply_activity);
		
		mToolBar = findViewById(R.id.action_bar);
		mTitleView = findViewById(R.id.title_bar_title);
		
		mToolBar.setTitle("");
		setSupportActionBar(mToolBar);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mTitleView.setText(R.string.apply);
		
		//判断填表状态
		if(Var.stageUserInfo.isStatus("2")){
			// A user whose status is "2" goes straight to the submitted page instead of the form.
			goToApplyedFragment();
		}else{
			goToStep1Fragment();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apply, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false at step 0 hides the menu, so the submitted page has no action button.
		if(step == 0){
			return false;
		}
		if(step == 1 || step == 2){
			menu.findItem(R.id.action_right).setTitle(R.string.next_step);
		}
		if(step == 3){
			menu.findItem(R.id.action_right).setTitle(R.string.submit);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(step == 1){
			((ApplyStep1Fragment)mFragmentList.get(0)).getBundle();
			//校验参数合法性
			checkParam(mBundle1, new CommonCallback() {
				@Override
				public void callback(Result result) {
					if(result.isOK()){
						step++;
						// Caps step at 3, the last form page.
						step = (step > 3) ? 3 : step;//0.无 1.填表1 2.填表2 3.填表3
						goToStep2Fragment();
					}else{
						ToastUtils.showMessage(ApplyActivity.this, result.getMsg());
					}
				}});
		}else if(step == 2){
			((ApplyStep2Fragment)mFragmentList.get(1)).getBundle();
			checkParam(mBundle2, new CommonCallback() {
				@Override
				public void callback(Result result) {
					if(result.isOK()){
						step++;
						step = (step > 3) ? 3 : step;//0.无 1.填表1 2.填表2 3.填表3
						goToStep3Fragment();
					}else{
						ToastUtils.showMessage(ApplyActivity.this, result.getMsg());
					}
				}});
		}else if(step == 3){
			((ApplyStep3Fragment)mFragmentList.get(2)).getBundle();
			//提交申请 返回是否成功的结果
			Bundle temp = new Bundle();
			// On duplicate keys, a later bundle overwrites an earlier one.
			temp.putAll(mBundle1);
			temp.putAll(mBundle2);
			temp.putAll(mBundle3);
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle("报名信息提交中……");
			// A non-cancelable dialog blocks input until the submit callback dismisses it.
			dialog.setCancelable(false);
			dialog.show();
			Core.addUser(this, temp, new CommonCallback() {
				@Override
				public void callback(Result result) {
					dialog.dismiss();
					if(result.isOK()){
						step++;
						step = (step > 3) ? 3 : step;//0.无 1.填表1 2.填表2 3.填表3
						goToApplyedFragment();
					}else{
						ToastUtils.showMessage(ApplyActivity.this, result.getMsg());
					}
				}});
		}
		// Runs right after the request is started and before its callback, so the menu reflects
		// the step as it was when tapped.
		changeStep();
		return true;
	}
	
	private void changeStep(){
		invalidateOptionsMenu();
	}

	//校验参数
	public void checkParam(Bundle bundle, final CommonCallback callback){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle("参数校验中……");
		dialog.setCancelable(false);
		dialog.show();
		Core.checkApplyParam(this, bundle, new CommonCallback(){
			@Override
			public void callback(Result result) {
				dialog.dismiss();
				if(null != callback){
					callback.callback(result);
				}
			}});
	}

	public void goToEnterFragment(){
		//选秀活动介绍
		ApplyEnterFragment fragment = new ApplyEnterFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.body, fragment)
		.commitAllowingStateLoss();
	}
	//选手基本信息
	public void goToStep1Fragment(){
		// Starts the form from page 1.
		step = 1;
		ApplyStep1Fragment fragment = new ApplyStep1Fragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.body, fragment)
		.commitAllowingStateLoss();
		
		// Fragments are appended per page, so indexes 0, 1 and 2 match steps 1, 2 and 3. The casts
		// in onOptionsItemSelected rely on this order.
		mFragmentList.add(fragment);
		changeStep();
		hideInput();
	}
	//家长及联系人信息
	public void goToStep2Fragment(){
		ApplyStep2Fragment fragment = new ApplyStep2Fragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.body, fragment)
		.commitAllowingStateLoss();
		
		mFragmentList.add(fragment);
		hideInput();
	}
	//更多信息
	public void goToStep3Fragment(){
		ApplyStep3Fragment fragment = new ApplyStep3Fragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.body, fragment)
		.commitAllowingStateLoss();
		
		mFragmentList.add(fragment);
		changeStep();
		hideInput();
	}
	//已报名
	public void goToApplyedFragment(){
		// step 0 hides the menu, and the empty list makes back leave the activity.
		step = 0;
		mFragmentList.clear();
		ApplySubmittedFragment fragment = new ApplySubmittedFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.body, fragment)
		.commitAllowingStateLoss();
		
		changeStep();
		hideInput();
	}
	
	@Override
	public void finish() {
		super.finish();
		mFragmentList.clear();
		// Passing 0 for both animations suppresses the closing transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		hideInput();
		// With one or no tracked pages, back leaves the activity. Otherwise it shows the previous
		// page's fragment instance again, drops the last page and decrements step.
		if(mFragmentList.size() <= 1){
			super.onBackPressed();
		}else{
			step--;
			changeStep();
			Fragment fragment = mFragmentList.get(mFragmentList.size()-2);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.body, fragment)
			.commitAllowingStateLoss();
			mFragmentList.remove(mFragmentList.size()-1);
		}
	}
}
