/*
 * Settings screen with two actions: opening the profile editor, which requires Var.profile to be
 * set, and logging out, which clears the stored session and returns to the main screen.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;

public class OptionActivity extends BaseActivity {

	private Toolbar mToolBar;
	private TextView mTitleView;
	
	private RelativeLayout mEditInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_activity);

		mToolBar = findViewById(R.id.action_bar);
		mToolBar.setTitle("");
		setSupportActionBar(mToolBar);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleView = findViewById(R.id.title_bar_title);
		mTitleView.setText(R.string.option);

		mEditInfo = findViewById(R.id.option_editinfo_cell);
		mEditInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-out user or a null Var.profile is treated as not logged in, so the editor
				// is not opened and a login prompt is shown instead.
				if (Var.isLogin() && null != Var.profile) {
					Intent intent = new Intent(OptionActivity.this,
							UpdateUserinfoActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(OptionActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.option_logout_cell).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Logout removes the saved token and uid, replaces the shared
								// Var.user and Var.profile with new objects, and starts MainActivity with
								// FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an
								// existing MainActivity in the task.
								SharedPUtils.remove(OptionActivity.this, "token");
								SharedPUtils.remove(OptionActivity.this, "uid");
								ToastUtils.showMessage(OptionActivity.this,"退出登录成功");
								Var.user = new User();
								Var.profile = new User.Profile();
								Intent intent = new Intent(OptionActivity.this,
										MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});

	}

}
