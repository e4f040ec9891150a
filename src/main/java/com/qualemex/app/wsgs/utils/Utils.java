/*
 * Static helpers for string checks, second-based timestamps, MD5 request signing and pixel sizing.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.TreeSet;

public class Utils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 当前时间，距 1970-01-01 的秒数。
     */
    public static String timestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 签名：md5(k1=v1&k2=v2&...kn=vn + key) 的小写十六进制，参数按 key 升序（String.compareTo），
     * 值不编码，null 值记为空串，UTF-8。
     */
    public static String genSign(Bundle bundle, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeSet sorts keys by String.compareTo, so uppercase letters come before lowercase.
        // For {b=2, a=1} with key K, the hashed text is "a=1&b=2K", with the key appended without
        // a separator.
        for (String k : new TreeSet<String>(bundle.keySet())) {
            Object v = bundle.get(k);
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(k).append("=").append(v == null ? "" : v);
        }
        sb.append(key);
        return md5(sb.toString());
    }

    private static String md5(String s) {
        try {
            // Each digest byte becomes two lowercase hex digits, giving 32 characters. Checked
            // exceptions are rethrown as unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds positive results: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 图片按屏幕宽度等比缩放后的宽度。
     */
    public static int getMeasuredWidth(Context context, int width, int height) {
        return getScreenWidth(context);
    }

    /**
     * 图片按屏幕宽度等比缩放后的高度。
     */
    public static int getMeasuredHeight(Context context, int width, int height) {
        // The long product avoids int overflow. A 400x300 image on a 1080-pixel screen gives 300 *
        // 1080 / 400 = 810, and a width of 0 throws ArithmeticException.
        return (int) ((long) height * getScreenWidth(context) / width);
    }
}
