/*
 * Opens the app's SQLite database and creates the school, notice and vcode tables from the DBInfo
 * statements; on an upgrade it drops all three tables and recreates them empty, so stored rows are
 * lost.
 */
package com.quaravel.campussecret.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, DBInfo.DB.DB_NAME, null, DBInfo.DB.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DBInfo.SCHOOL.CREATE);
		db.execSQL(DBInfo.NOTICE.CREATE);
		db.execSQL(DBInfo.VCODE.CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DBInfo.SCHOOL.DROP);
		db.execSQL(DBInfo.NOTICE.DROP);
		db.execSQL(DBInfo.VCODE.DROP);
		onCreate(db);
	}
}
