/*
 * Shows toasts through the application context, so no activity is retained. Off the main thread,
 * the toast is posted to a shared main-looper Handler and appears after the call returns.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 提示，可在任意线程调用：非主线程时转到主线程显示。
 */
public class ToastUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showMessage(Context context, String message) {
        showMessage(context, message, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, final String message, final int duration) {
        final Context app = context.getApplicationContext();
        // Comparing loopers tells whether the caller is already running on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, message, duration).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, message, duration).show();
                }
            });
        }
    }
}
