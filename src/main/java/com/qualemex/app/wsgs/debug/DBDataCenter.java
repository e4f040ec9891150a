package com.qualemex.app.wsgs.debug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.models.DCBean;

/**
 * Every access is serialized on the Core instance, the same lock DBHelper.createTables uses. Each
 * call opens a fresh database and closes it at the end, and errors are swallowed silently.
 */
public class DBDataCenter {

	/**
	 * 向数据库添加一条数据
	 * @param bean
	 */
	public static void add(DBHelper helper,DCBean bean){
		add(helper,new DCBean[]{bean});
	}
	
	/**
	 * 向数据库添加多条数据
	 * @param beans
	 */
	public static void add(DBHelper helper,DCBean[] beans){
		// A null or empty array is a no-op; a null element inside the array throws, is caught, and
		// the whole batch is dropped.
		synchronized(Core.getInstance()){
			SQLiteDatabase db = null;
			try {
				db = helper.getDB();
				if (db == null || beans==null)
					return;
				// All rows go into one transaction, so a batch is inserted all-or-nothing and
				// commits once instead of per row.
				db.beginTransaction();
				for (DCBean bean:beans) {
					ContentValues cv = new ContentValues();
					cv.put("timestamp", bean.getTimestamp());
					cv.put("info", bean.getInfo());
					db.insert("dcbean", null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} catch (Exception e) {
				// A failed row leaves the transaction open: ending it drops the batch, and the
				// database is closed as on success.
				if (db != null && db.isOpen()) {
					if (db.inTransaction()) db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * 从数据库删除指定数据
	 * @param bean
	 */
	public static void delete(DBHelper helper,DCBean bean){
		delete(helper,new DCBean[]{bean});
	}
	
	/**
	 * 从数据库删除指定数据
	 * @param beans
	 */
	public static void delete(DBHelper helper,DCBean[] beans){
		// Rows are matched only by _id, so a bean without an id from queryRecent will not match
		// any stored row.
		synchronized(Core.getInstance()){
			SQLiteDatabase db = null;
			try {
				db = helper.getDB();
				if (db == null || beans == null)
					return;
				db.beginTransaction();
				for (DCBean bean : beans) {
					db.delete("dcbean",
							"_id=?",
							new String[] { bean.getId() + "" });
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} catch (Exception e) {
				// A failed row leaves the transaction open: ending it drops the batch, and the
				// database is closed as on success.
				if (db != null && db.isOpen()) {
					if (db.inTransaction()) db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	/**
	 * 查询最近数据
	 * @param helper
	 * @param count
	 * @return
	 */
	public static DCBean[] queryRecent(DBHelper helper,int count){

		// Returns null on any failure. An empty table gives a zero-length array, which postData
		// treats as nothing to send.
		synchronized (Core.getInstance()) {
			DCBean[] beans = null;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = helper.getDB();
				if (db != null) {
					cursor = db.query("dcbean",
							null, null, null, null, null,
							"_id asc", "0," + count);
					if (cursor != null) {
						beans = new DCBean[cursor.getCount()];
						while (cursor.getCount() >= 0 && cursor.moveToNext()) {
							DCBean bean = new DCBean();
							bean.setId(cursor.getInt(cursor
									.getColumnIndex("_id")));
							bean.setTimestamp(cursor.getLong(cursor
									.getColumnIndex("timestamp"))+"");
							bean.setInfo(cursor.getString(cursor
									.getColumnIndex("info")));
							// The cursor position runs from 0 to getCount()-1, so it matches the
							// array index exactly.
							beans[cursor.getPosition()] = bean;
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			} finally {
				if(cursor!=null)
					cursor.close();
				if (db != null)
					db.close();
			}
			return beans;
		}
	
	}
	

	
}
