/*
 * Base for the app's screens. hideInput closes the soft keyboard of the focused view, and every
 * resume and pause is forwarded to the DataCenter singleton after the framework call.
 */
package com.qualemex.app.wsgs.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.qualemex.app.wsgs.debug.DataCenter;

/**
 * 所有界面的基类：隐藏软键盘，并把界面的显示/隐藏记入使用日志。
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 隐藏当前焦点视图的软键盘。
     */
    public void hideInput() {
        // No focused view means there is no window token to close, so nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 由子类在需要时自行调用，用数据刷新界面；基类不调用。
     */
    public void initViews() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataCenter.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataCenter.getInstance().onPause();
    }
}
