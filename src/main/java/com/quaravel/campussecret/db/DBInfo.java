/*
 * Holds the database name and schema version, and for each table its name and the SQL that
 * DBHelper runs to create or drop it.
 */
package com.quaravel.campussecret.db;

public class DBInfo {
	public static class DB {
		public static final String DB_NAME = "xymm";
		/**
		 * Raising this number makes DBHelper drop and recreate every table on the next open.
		 */
		public static final int VERSION = 18;
	}

	public static class SCHOOL {
		public static final String TB_NAME = "school";
		public static final String CREATE = "CREATE TABLE IF NOT EXISTS  "
				+ TB_NAME
				+ " ( _id INTEGER PRIMARY KEY autoincrement, id varchar(4),a varchar(20),n varchar(50),p varchar(20))";
		public static final String DROP = "DROP TABLE IF EXISTS " + TB_NAME;
	}

	public static class NOTICE {
		public static final String TB_NAME = "notice";
		/**
		 * secret_id is the primary key, so NoticeDao's replace overwrites a row with the same
		 * secret_id; user_id records which account stored the row.
		 */
		public static final String CREATE = "CREATE TABLE IF NOT EXISTS  "
				+ TB_NAME
				+ " (secret_id varchar(10) PRIMARY KEY,content varchar(500),time varchar(20),school_id varchar(4),school varchar(40),academy_id varchar(4),user_id varchar(10),background_image varchar(40),grade varchar(4),academy varchar(20),background INTEGER,liked_count INTEGER,comment_count INTEGER ,secret_owner INTEGER,iliked INTEGER,others_liked INTEGER,others_unread INTEGER,last_access Long)";

		public static final String DROP = "DROP TABLE IF EXISTS " + TB_NAME;
	}

	public static class VCODE {
		public static final String TB_NAME = "vcode";
		/**
		 * mdate is filled by VCodeDao with the current day in yyyyMMdd form and matched by
		 * equality when counting.
		 */
		public static final String CREATE = "CREATE TABLE IF NOT EXISTS  "
				+ TB_NAME
				+ " (_id INTEGER PRIMARY KEY autoincrement,phone varchar(11),mdate varchar(8))";

		public static final String DROP = "DROP TABLE IF EXISTS " + TB_NAME;
	}
}
