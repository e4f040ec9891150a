/*
 * Report whether external storage is mounted and give absolute paths to it or to the app's files
 * directory.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.os.Environment;

public class FileUtils
{	
	
	public static boolean isSDCardMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment .getExternalStorageState());
	}
	
	public static String getExternalStorageDirectory()
	{
		// Returns null unless the storage state is exactly mounted.
		if(isSDCardMounted())
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		return null;
	}
	
	public static String getPhoneFilePath(Context context)
	{
		return context.getFilesDir().getAbsolutePath();
	}
}
