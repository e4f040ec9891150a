/*
 * Wraps each android.util.Log level in a method that forwards only while a shared static switch is
 * on; enAbleLog and disAbleLog flip that switch for every caller at once.
 */
package com.qualemex.app.wsgs.utils;

import android.util.Log;

public class LogUtils
{
	/**
	 * Starts true, so messages are logged until disAbleLog is called; each call checks the flag at
	 * the moment it runs.
	 */
	private static boolean	mEnableLog	= true;
	
	public static void enAbleLog()
	{
		mEnableLog = true;
	}
	
	public static void disAbleLog()
	{
		mEnableLog = false;
	}
	
	public static void v(String tag, String msg)
	{
		if (mEnableLog)
			Log.v(tag, msg);
	}
	
	public static void v(String tag, String msg, Throwable tr)
	{
		if (mEnableLog)
			Log.v(tag, msg, tr);
	}
	
	public static void d(String tag, String msg)
	{
		if (mEnableLog)
			Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, Throwable tr)
	{
		if (mEnableLog)
			Log.d(tag, msg, tr);
	}
	
	public static void i(String tag, String msg)
	{
		if (mEnableLog)
			Log.i(tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable tr)
	{
		if (mEnableLog)
			Log.i(tag, msg, tr);
	}
	
	public static void w(String tag, String msg)
	{
		if (mEnableLog)
			Log.w(tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable tr)
	{
		if (mEnableLog)
			Log.w(tag, msg, tr);
	}
	
	public static void e(String tag, String msg)
	{
		if (mEnableLog)
			Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr)
	{
		if (mEnableLog)
			Log.e(tag, msg, tr);
	}
	
}
