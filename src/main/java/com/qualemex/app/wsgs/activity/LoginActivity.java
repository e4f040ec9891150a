/*
 * Logs a user in by three routes: phone number plus SMS code, QQ, or WeChat. Each route builds a
 * Bundle with "type", "user" and "captcha" and passes it to Core.login with the shared
 * logincallback. On success, logincallback stores the returned User in Var.user, saves its token
 * and uid to shared preferences and leaves the screen. The SMS route first asks Core.getSmsCode
 * for a code, then runs a 60-second countdown on the request button through mCountDownHandler. QQ
 * results come back through onActivityResult, and onResp takes a WeChat authorization response;
 * the static instance and api fields expose this screen and the WeChat API object to other
 * classes.
 */
package com.qualemex.app.wsgs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.models.User;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.qualemex.app.wsgs.utils.ToastUtils;
import com.qualemex.app.wsgs.utils.Utils;
import com.qualemex.app.wsgs.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Set to the most recently created LoginActivity in onCreate and never cleared here.
	 */
	public static LoginActivity instance;

	/**
	 * String.matches needs the whole input to match: exactly 11 digits with a leading 1, so
	 * "12345678901" passes, while a 10-digit number or one starting with 2 fails.
	 */
	private static final String VAILD_PHONE_REGEX = "[1][0-9]{10}";
	/**
	 * Used both as the message code and as the lowest count still shown, because the handler
	 * compares arg1 >= COUNT_DOWN_MSG.
	 */
	private static final int COUNT_DOWN_MSG = 1;
	private static final int COUNT_DOWN_TIME = 60;

	private EditText phoneEditText;
	private EditText codeEditText;
	private Button getCodeBtn;
	private Button loginBtn;
	private ProgressBar mProgressBar;
	private Toolbar mToolBar;
	private TextView mTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.login_activity);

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
		mTitleView.setText(R.string.login);

		phoneEditText = findViewById(R.id.phone);
		codeEditText = findViewById(R.id.code);
		getCodeBtn = findViewById(R.id.obtain_ver_code_btn);
		mProgressBar = findViewById(R.id.obtain_ver_code_progress);
		loginBtn = findViewById(R.id.login_btn);

		// Each message carrying n >= 1 shows n on the disabled button and posts n - 1 one second
		// later; at 0 the button is enabled again with the resend text. Starting from 60, the
		// button shows 60 down to 1 over about a minute. The no-argument Handler binds to the
		// looper of the thread that creates it, here the main thread.
		mCountDownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (COUNT_DOWN_MSG == msg.what) {
					if (msg.arg1 >= COUNT_DOWN_MSG) {
						getCodeBtn.setEnabled(false);
						getCodeBtn.setText(msg.arg1 + "");
						// A new Message is built because the one being handled is still being
						// dispatched and cannot be sent again.
						Message msgChange = new Message();
						msgChange.what = COUNT_DOWN_MSG;
						msgChange.arg1 = msg.arg1 - 1;
						mCountDownHandler.sendMessageDelayed(msgChange, 1000);
					} else {
						getCodeBtn.setEnabled(true);
						getCodeBtn.setText(R.string.resend_sms_code);
					}
				}
			}
		};

		getCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPhoneVaild()) {
					ToastUtils.showMessage(LoginActivity.this,
							getString(R.string.invalid_phone));
					return;
				}
				codeEditText.requestFocus();
				// The button is disabled and the spinner shown while the request is pending, so a
				// second tap cannot send another request.
				getCodeBtn.setEnabled(false);
				getCodeBtn.setText("");
				mProgressBar.setVisibility(View.VISIBLE);
				Bundle bundle = new Bundle();
				bundle.putString("mobile", phoneEditText.getText().toString());
				Core.getSmsCode(LoginActivity.this, bundle, new CommonCallback() {
					@Override
					public void callback(Result result) {
						// The button is restored whatever the result. After a successful send, the
						// countdown message disables it again and counts down from 60.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCodeBtn.setText(getString(R.string.resend_sms_code));
								getCodeBtn.setEnabled(true);
								mProgressBar.setVisibility(View.GONE);
							}
						});
						if (result.isOK()) {
							ToastUtils.showMessage(LoginActivity.this,
									getString(R.string.send_sms_code_success));
							Message msg = new Message();
							msg.what = COUNT_DOWN_MSG;
							msg.arg1 = COUNT_DOWN_TIME;
							// sendMessage queues the message on the handler's looper, so the
							// countdown updates the views on the main thread whichever thread runs
							// this callback.
							mCountDownHandler.sendMessage(msg);
						} else {
							ToastUtils.showMessage(LoginActivity.this, result.getMsg());
						}
					}
				});
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPhoneVaild()) {
					ToastUtils.showMessage(LoginActivity.this,
							getString(R.string.invalid_phone));
					return;
				}
				if (!isVerCodeVaild()) {
					ToastUtils.showMessage(LoginActivity.this,
							getString(R.string.invalid_sms_code));
					return;
				}

				Bundle bundle = new Bundle();
				// For the "mobile" type the phone number is the user and the SMS code is the
				// captcha; the QQ and WeChat routes reuse these keys.
				bundle.putString("type", "mobile");
				bundle.putString("user", phoneEditText.getText().toString());
				bundle.putString("captcha", codeEditText.getText().toString());
				Core.login(LoginActivity.this, bundle, logincallback);
			}
		});
		// The Tencent instance must exist before qqLogin or onActivityResult use it.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		qqBtn = findViewById(R.id.qq);
		wechatBtn = findViewById(R.id.weixin);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qqLogin();
			}
		});
		wechatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatLogin();
			}
		});
	}

	private boolean isPhoneVaild() {
		String phone = phoneEditText.getText().toString();
		return !Utils.isNullOrEmpty(phone) && phone.matches(VAILD_PHONE_REGEX);
	}

	private boolean isVerCodeVaild() {
		String verCode = codeEditText.getText().toString();
		return !Utils.isNullOrEmpty(verCode);
	}

	/**************************************
	 * qq登录
	 **************************************/
	private Tencent mTencent;
	private View qqBtn;
	private View wechatBtn;
	/**
	 * Kept as a field because onActivityResult must pass the same listener to handleLoginData that
	 * qqLogin gave to mTencent.login.
	 */
	private IUiListener mLoginListener;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// QQ 登录请求码
		if (requestCode == 11101) {
			// The Tencent SDK reads the returned data and calls the onComplete, onError or
			// onCancel method of mLoginListener; super still runs for every request code.
			mTencent.handleLoginData(data, mLoginListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler mCountDownHandler;

	public void qqLogin() {
		mLoginListener = new IUiListener() {
			@Override
			public void onError(UiError error) {
				ToastUtils.showMessage(LoginActivity.this, "登录失败：" + error.errorMessage);
			}

			@Override
			public void onComplete(Object response) {
				// The response is cast to JSONObject; the openid becomes "user" and the
				// access_token becomes "captcha". getString throws JSONException when a key is
				// missing, so a missing openid, access_token or expires_in ends the attempt with
				// only a stack trace.
				JSONObject object = (JSONObject) response;
				try {
					String openid = object.getString("openid");
					String accessToken = object.getString("access_token");
					object.getString("expires_in");

					ToastUtils.showMessage(LoginActivity.this, "登录中……");
					Bundle bundle = new Bundle();
					bundle.putString("type", "qq");
					bundle.putString("user", openid);
					bundle.putString("captcha", accessToken);
					Core.login(LoginActivity.this, bundle, logincallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onCancel() {
				ToastUtils.showMessage(LoginActivity.this, "取消登录");
			}
		};
		// Starts QQ authorization with the "get_user_info" scope; the result returns through
		// onActivityResult.
		mTencent.login(this, "get_user_info", mLoginListener);
	}

	/*******************************
	 * 微信登录
	 *******************************/
	public static IWXAPI api;

	public void wechatLogin() {
		// The API object is kept in the static api field, where other classes can reach it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "none";
		api.sendReq(req);
	}

	public void onResp(WXEntryActivity wxEntryActivity, BaseResp resp) {
		// Only ERR_OK continues. Any other error code ends silently, and the WeChat authorization
		// code is sent as both user and captcha.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "wechat");
			bundle.putString("captcha", ((SendAuth.Resp) resp).code);
			bundle.putString("user", ((SendAuth.Resp) resp).code);
			Core.login(this, bundle, logincallback);
		}
	}

	/**
	 * Shared by all three login routes, so every successful login stores the user and returns the
	 * same way.
	 */
	private CommonCallback logincallback = new CommonCallback() {

		@Override
		public void callback(Result result) {
			if (result.isOK()) {
				// The result bundle must hold a Serializable User under "user"; its token and uid
				// are persisted so they can be read back from shared preferences.
				Var.user = (User) result.getBundle().getSerializable("user");
				SharedPUtils.putString(LoginActivity.this, "token",
						Var.user.getToken());
				SharedPUtils.putString(LoginActivity.this, "uid",
						Var.user.getUid());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showMessage(LoginActivity.this, "登录成功");
						// Running on the UI thread, this closes the login screen after the success
						// toast.
						onBackPressed();
					}
				});
			} else {
				ToastUtils.showMessage(LoginActivity.this, "登录失败");
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes reach the activity, so tapping an empty area hides
		// the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideInput();
		}
		return super.onTouchEvent(event);
	}
}
