/*
 * Shows a splash image for two seconds and then opens either the main screen or the ad screen. The
 * choice is held in the Handler as a marker message, MSG_JUMP_TO_MAIN or MSG_JUMP_TO_AD, posted
 * with an Integer.MAX_VALUE delay so it acts only as a flag for hasMessages. The config callback
 * can swap that marker for the ad one. When MSG_JUMP fires, the marker still queued picks the
 * destination. An OK result from the ad screen removes the ad marker and jumps again, which falls
 * through to the main screen.
 */
package com.qualemex.app.wsgs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.consts.Consts;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.AppConfig;
import com.qualemex.app.wsgs.models.CommonCallback;
import com.qualemex.app.wsgs.models.Result;
import com.qualemex.app.wsgs.utils.SharedPUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 欢迎界面，同时处理启动逻辑。
 *
 */
public class WelcomeActivity extends BaseActivity {

    /** 广告activity返回 */
    public static final int REQUEST_CODE_AD = 1;

    /** 跳转的延迟时间 */
    private static final long JUMP_DELAY_MILLISECOND = 2 * 1000;

    /** 通知跳转的Handler信息 */
    private static final int MSG_JUMP = 1;
    /** 通知跳转到主界面 */
    private static final int MSG_JUMP_TO_MAIN = 2;
    /** 通知跳转到广告界面 */
    private static final int MSG_JUMP_TO_AD = 3;

    /** 跳转的handle */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When a launcher intent arrives while this app's task already exists, this splash is not
        // the task root, so it closes at once instead of running startup a second time.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                // Calls super.finish() directly because mHandler is still null here and the
                // overridden finish() dereferences it.
                super.finish();
                return;
            }
        }

        setContentView(R.layout.welcome_activity);

        ImageView img = findViewById(R.id.welcome_image);
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.welcome_bg, img);

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(MSG_JUMP == msg.what){
                    // The main marker is checked first. The final else covers the case where no
                    // marker remains, for example after an OK ad result removed the ad marker, and
                    // still ends on the main screen.
                    if (mHandler.hasMessages(MSG_JUMP_TO_MAIN)) {
                        goToMainActivity();
                    } else if (mHandler.hasMessages(MSG_JUMP_TO_AD)) {
                        goToAdActivity();
                    } else {
                        goToMainActivity();
                    }
                }
            }
        };

        // 跳转主界面的标记消息，延迟设为最大值，仅用于hasMessages判断
        mHandler.sendEmptyMessageDelayed(MSG_JUMP_TO_MAIN, Integer.MAX_VALUE);

        getAppConfig();

        getAppVersion();

        // Whatever marker is queued when this fires, two seconds from now, decides the
        // destination; a config callback arriving later no longer changes this jump.
        mHandler.sendEmptyMessageDelayed(MSG_JUMP, JUMP_DELAY_MILLISECOND);

    }

    private void goToMainActivity() {

        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Goes through the overridden finish(), so the pending marker and jump messages are
        // cleared and cannot start a second screen.
        finish();

    }

    private void getAppConfig() {

        Core.getAppConfig(this, new Bundle(), new CommonCallback() {

            @Override
            public void callback(Result result) {
                if(!result.isOK()) return;

                // A new config is stored only when the server says the local one is not the
                // latest; a missing flag defaults to true and is treated as up to date. The JSON
                // and version are saved under the keys SingerApplication reads at the next launch.
                if(!result.getBundle().getBoolean("isLastest",true)){
                    AppConfig appConfig = (AppConfig)result.getBundle().getSerializable("appConfig");
                    if(appConfig!=null){
                        Var.appConfig = appConfig;
                        SharedPUtils.putString(WelcomeActivity.this, "getAppConfig", result.getBundle().getString("appConfigJson"));
                        SharedPUtils.putString(WelcomeActivity.this, Consts.App.APP_CONFIG_VERSION, appConfig.configVersion);
                    }
                }
                // This check uses Var.appConfig whether it was just replaced or loaded at startup,
                // so a cached config with images also routes to the ad screen.
                if (!Var.appConfig.isImageListEmpty()) {
                    Var.tempAppConfig = Var.appConfig;
                    mHandler.removeMessages(MSG_JUMP_TO_MAIN);
                    mHandler.sendEmptyMessageDelayed(MSG_JUMP_TO_AD, Integer.MAX_VALUE);
                }
            }
        });
    }

    private void getAppVersion() {
        Core.getAppVersion(this, new Bundle(), new CommonCallback() {
            @Override
            public void callback(Result result) {

            }
        });
    }

    public void goToAdActivity() {

        final Intent intent = new Intent(this, AdAtivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Started for a result so that onActivityResult can resume routing once the ad screen
        // closes.
        startActivityForResult(intent, REQUEST_CODE_AD);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues to the main screen; any other result sends no message.
        if (Activity.RESULT_OK == resultCode) {
            mHandler.removeMessages(MSG_JUMP_TO_AD);
            mHandler.sendEmptyMessage(MSG_JUMP);
        }

    }

    /**
     * An empty body swallows the back key, so the splash cannot be dismissed by hand.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finish(), e.g. on rotation, drops the pending jumps as well.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void finish() {

        super.finish();
        // 移除所有延迟事件
        mHandler.removeMessages(MSG_JUMP_TO_MAIN);
        mHandler.removeMessages(MSG_JUMP_TO_AD);
        mHandler.removeMessages(MSG_JUMP);
    }

}
