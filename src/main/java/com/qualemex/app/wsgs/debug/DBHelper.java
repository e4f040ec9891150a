/*
 * Opens the app's wsgs.db SQLite database and makes sure its dcbean table, which holds queued log
 * rows, exists. The table is created from the constructor rather than onCreate, with IF NOT EXISTS
 * so repeat creation does nothing. getDB() closes any connection it holds before opening a new
 * one, trying writable first and then readable, and returns null if both fail. DBDataCenter gets a
 * fresh connection this way for each operation and closes it afterwards.
 */
package com.qualemex.app.wsgs.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualemex.app.wsgs.core.Core;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "wsgs.db";
	private static final int DATABASE_VERSION = 1;
	public static DBHelper mInstance = null;

	SQLiteDatabase mDataBase = null;

	static Context mContext = null;

	public DBHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
		getDB();
		createTables(mDataBase);
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 创建需要存储的数据表
	 * @param db
	 */
	public void createTables(SQLiteDatabase db) {
		synchronized(Core.getInstance()){
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS dcbean(_id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp LONG,info TEXT)");
			} catch (Exception e) {
			}
		}

	}

	private void openDataBase() {
		try {
			mDataBase = getWritableDatabase();
		} catch (Exception e) {
			try {
				mDataBase = getReadableDatabase();
			} catch (Exception e1) {
				mDataBase = null;
			}
		}
	}

	public synchronized static DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		return mInstance;
	}

	synchronized public SQLiteDatabase getDB() {
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
		}
		openDataBase();
		return mDataBase;
	}

}
