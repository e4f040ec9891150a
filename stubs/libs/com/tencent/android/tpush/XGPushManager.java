// Stand-in for the XG push SDK's XGPushManager: no push server can be had, so a registration
// is only recorded and logged.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class XGPushManager {

    private static final String TAG = "XGPushManager";

    /** Package names of the apps that registered, in order. */
    public static final List<String> registrations = new ArrayList<String>();

    public static void registerPush(Context context) {
        registrations.add(context.getPackageName());
        if (XGPushConfig.debug) {
            Log.d(TAG, "registerPush " + context.getPackageName());
        }
    }
}
