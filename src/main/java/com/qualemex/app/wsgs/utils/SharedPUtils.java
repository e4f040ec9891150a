/*
 * Thin wrappers over one private preference file named wsgs. Every method opens it through the
 * given context, so all callers share the same keys.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用唯一的偏好文件。
 */
public class SharedPUtils {
    private static final String NAME = "wsgs";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
