/*
 * Reads and writes single values in one private preferences file; each put or clear writes at once
 * through commit.
 */
package com.quaravel.campussecret;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Absent keys read as "", false and 0.
 */
public class SharedPrefStore {
	private static final String PREF_NAME = "campussecret";
	private SharedPreferences prefs;

	private SharedPrefStore(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPrefStore load(Context context) {
		// Each call makes a new wrapper, and all of them share the same file.
		return new SharedPrefStore(context);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void put(String key, String value) {
		// commit writes the change before returning, so a read right after sees it.
		prefs.edit().putString(key, value).commit();
	}

	public void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void clear(String key) {
		prefs.edit().remove(key).commit();
	}
}
