/*
 * Stores notices in the notice table and scopes them to the signed-in account through the userId
 * field, which is taken from SecretClient when the instance is built and refreshed in
 * updateOrinsert and getAll. One lazily created shared instance serves all callers with a single
 * DBHelper. Writes replace rows by secret_id. Reads return this user's notices with those that
 * have unread activity first. The delete and read calls remove rows or reset counters only where
 * user_id matches the current userId.
 */
package com.quaravel.campussecret.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.androidquery.util.AQUtility;
import com.quaravel.campussecret.MainApplication;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.entitys.Notice;

import java.util.ArrayList;
import java.util.List;

public class NoticeDao {

	private DBHelper helper;
	/**
	 * delete, deleteAll, read, readAll and insertData use whatever value this holds at the time,
	 * so it is only as current as the last refresh.
	 */
	String userId = "";
	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile NoticeDao instance = null;

	private NoticeDao() {
		helper = new DBHelper(MainApplication.getContext());
		userId = SecretClient.get(MainApplication.getContext()).getUserInfo().user_id;
		AQUtility.debug("userId:" + userId);
	}

	public static NoticeDao getInstance() {
		if (instance == null) {
			synchronized (NoticeDao.class) {
				// Checked again inside the lock so two threads that both passed the first check
				// still create only one instance.
				if (instance == null) {
					instance = new NoticeDao();
				}
			}
		}
		return instance;
	}

	public void updateOrinsert(List<Notice> list) {

		// Refreshed first so both the reset and the inserted rows use the account that is signed
		// in now.
		userId = SecretClient.get(MainApplication.getContext()).getUserInfo().user_id;
		SQLiteDatabase db = helper.getWritableDatabase();
		// Zeroes the unread counters on all of this user's stored notices, so afterwards only
		// notices in the incoming list can hold non-zero counts; an empty list leaves just this
		// reset.
		readAll();
		for (Notice notice : list) {
			insertData(db, notice);
		}

	}

	public void delete(List<String> list) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < list.size(); i++) {
			// Each id is removed only when its row belongs to userId; an id with no matching row
			// deletes nothing.
			db.delete(DBInfo.NOTICE.TB_NAME, "secret_id=? and user_id=?", new String[] { list.get(i), userId });
		}
	}

	public void delete(String id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(DBInfo.NOTICE.TB_NAME, "secret_id=? and user_id=?", new String[] { id, userId });

	}

	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();

		// Only the current user's rows go; rows tagged with other user ids stay.
		db.delete(DBInfo.NOTICE.TB_NAME, "user_id=?", new String[] { userId });

	}

	public void insertData(SQLiteDatabase db, Notice notice) {
		ContentValues cv = new ContentValues();
		cv.put("academy", notice.academy);
		cv.put("academy_id", notice.academy_id);
		cv.put("background_image", notice.background_image);
		cv.put("content", notice.content);
		cv.put("grade", notice.grade);
		cv.put("school_id", notice.school_id);
		cv.put("school", notice.school);
		cv.put("secret_id", notice.secret_id);
		cv.put("time", notice.time);
		cv.put("background", notice.background);
		cv.put("comment_count", notice.comment_count);
		cv.put("liked_count", notice.liked_count);
		cv.put("secret_owner", notice.secret_owner);
		cv.put("last_access", notice.last_access);
		cv.put("iliked", notice.iliked);
		cv.put("others_liked", notice.others_liked);
		cv.put("others_unread", notice.others_unread);
		// The row is tagged with the DAO's userId rather than with any field of the notice.
		cv.put("user_id", userId);
		// replace removes any row with the same secret_id before inserting, so a known notice is
		// overwritten whole and an unknown one is added.
		db.replace(DBInfo.NOTICE.TB_NAME, null, cv);
	}

	public void read(String secret_id) {
		SQLiteDatabase db = helper.getWritableDatabase();

		String sql = "update  notice   set others_liked=0,others_unread=0 where secret_id=?"
				+ " and user_id=?";

		// Clears both counters for one notice of this user and leaves its other columns as they
		// are.
		db.execSQL(sql, new Object[] { secret_id, userId });
	}

	public void readAll() {
		SQLiteDatabase db = helper.getWritableDatabase();

		String sql = "update  notice   set others_liked=0,others_unread=0 where user_id=?";

		db.execSQL(sql, new Object[] { userId });
	}

	public List<Notice> getAll() {
		userId = SecretClient.get(MainApplication.getContext()).getUserInfo().user_id;
		SQLiteDatabase db = helper.getReadableDatabase();

		// Newest last_access comes first, and this order is kept within each of the two groups
		// built below.
		String sql = "select * from notice where user_id=? order by last_access desc";
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		List<Notice> list = new ArrayList<Notice>();
		List<Notice> unreadList = new ArrayList<Notice>();
		while (cursor.moveToNext()) {
			Notice notice = new Notice();
			String secret_id = cursor.getString(cursor.getColumnIndex("secret_id"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String school_id = cursor.getString(cursor.getColumnIndex("school_id"));
			String school = cursor.getString(cursor.getColumnIndex("school"));
			String academy_id = cursor.getString(cursor.getColumnIndex("academy_id"));
			String academy = cursor.getString(cursor.getColumnIndex("academy"));
			String grade = cursor.getString(cursor.getColumnIndex("grade"));
			String background_image = cursor.getString(cursor.getColumnIndex("background_image"));
			int background = cursor.getInt(cursor.getColumnIndex("background"));

			int liked_count = cursor.getInt(cursor.getColumnIndex("liked_count"));
			int comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));
			int secret_owner = cursor.getInt(cursor.getColumnIndex("secret_owner"));

			int iliked = cursor.getInt(cursor.getColumnIndex("iliked"));
			int others_liked = cursor.getInt(cursor.getColumnIndex("others_liked"));
			int others_unread = cursor.getInt(cursor.getColumnIndex("others_unread"));

			long last_access = cursor.getLong(cursor.getColumnIndex("last_access"));

			notice.secret_id = secret_id;
			notice.content = content;
			notice.time = time;
			notice.school = school;
			notice.school_id = school_id;
			notice.academy_id = academy_id;
			notice.academy = academy;
			notice.grade = grade;
			notice.background = background;
			notice.background_image = background_image;
			notice.liked_count = liked_count;
			notice.comment_count = comment_count;
			notice.secret_owner = secret_owner;
			notice.last_access = last_access;
			notice.iliked = iliked;
			notice.others_liked = others_liked;
			notice.others_unread = others_unread;

			// notices with unread activity go first
			if (notice.others_liked + notice.others_unread != 0)
				unreadList.add(notice);
			else
				list.add(notice);
		}
		cursor.close();
		// Later calls reopen the database through the helper.
		db.close();
		// Prepends the unread group: stored order A, B, C with only C unread gives C, A, B.
		list.addAll(0, unreadList);
		return list;
	}

	public boolean hasData() {
		SQLiteDatabase db = helper.getReadableDatabase();

		// Counts rows of every user, not only userId, so any stored notice makes the result true.
		String sql = "select count(secret_id) from notice";
		Cursor cursor = db.rawQuery(sql, null);
		// A count query returns one row, so the result comes from the count; false is kept only if
		// no row comes back.
		boolean ret = cursor.moveToNext();
		if (ret) {
			if (cursor.getInt(0) > 0)
				ret = true;
			else
				ret = false;
		}
		cursor.close();

		return ret;
	}
}
