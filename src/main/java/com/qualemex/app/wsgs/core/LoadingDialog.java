/*
 * A ProgressDialog preset with a loading message that back press cannot dismiss. createDialog only
 * configures it, so callers must show and dismiss it themselves.
 */
package com.qualemex.app.wsgs.core;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 不可取消的“加载中”进度框。
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static LoadingDialog createDialog(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage("加载中……");
        dialog.setCancelable(false);
        return dialog;
    }
}
