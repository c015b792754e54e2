/*
 * Adds a row per call holding a phone number and the current day as yyyyMMdd text, then counts
 * today's rows for one number or for all numbers; one lazily created shared instance uses a single
 * DBHelper.
 */
package com.quaravel.campussecret.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaravel.campussecret.MainApplication;
import com.quaravel.campussecret.utils.Utils;

import java.util.Date;

public class VCodeDao {

	private DBHelper helper;
	/**
	 * Both writes and queries format the current date with this pattern, so a count covers only
	 * rows added on the same calendar day.
	 */
	private final String datePattern = "yyyyMMdd";
	private static volatile VCodeDao instance = null;

	private VCodeDao() {
		helper = new DBHelper(MainApplication.getContext());
	}

	public static VCodeDao getInstance() {
		if (instance == null) {
			synchronized (VCodeDao.class) {
				if (instance == null) {
					instance = new VCodeDao();
				}
			}
		}
		return instance;
	}

	/**
	 * Each call adds a new row, even for a number already logged today; getTimes counts these
	 * duplicates.
	 */
	public void insertData(String phone) {
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		cv.put("mdate", Utils.formatDate(datePattern, new Date()));
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(DBInfo.VCODE.TB_NAME, null, cv);
	}

	public int getTimes(String phone) {
		SQLiteDatabase db = helper.getReadableDatabase();

		String selection = "select count(" + "phone" + ") from " + DBInfo.VCODE.TB_NAME + " where phone =? and mdate=?";

		return count(db.rawQuery(selection, new String[] { phone, Utils.formatDate(datePattern, new Date()) }));
	}

	public int getTimes() {
		SQLiteDatabase db = helper.getReadableDatabase();

		String selection = "select count(" + "phone" + ") from " + DBInfo.VCODE.TB_NAME + " where  mdate=?";

		// Same count as above without the phone filter, so every number's rows from today are
		// included.
		return count(db.rawQuery(selection, new String[] { Utils.formatDate(datePattern, new Date()) }));
	}

	/**
	 * The first column of the first row, 0 when there is none; the cursor is closed.
	 */
	private static int count(Cursor cursor) {
		// The finally block closes the cursor on both return paths and also when getInt throws.
		try {
			boolean ret = cursor.moveToNext();
			if (ret) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}

}
