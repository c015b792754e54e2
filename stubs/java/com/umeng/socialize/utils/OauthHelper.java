/*
 * Stand-in for a share and sign-in service's SDK: which platforms the user has bound, kept on the
 * device in SharedPreferences (one boolean per platform).
 */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class OauthHelper {
	private static final String PREF_NAME = "socialize_oauth";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** The bound platforms, in SHARE_MEDIA order. */
	public static List<SHARE_MEDIA> getAuthenticatedPlatform(Context context) {
		List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA media : SHARE_MEDIA.values()) {
			if (isAuthenticated(context, media)) {
				list.add(media);
			}
		}
		return list;
	}

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return prefs(context).getBoolean(platform.name(), false);
	}

	/** Binds (true) or unbinds (false) a platform. */
	public static void setAuthenticated(Context context, SHARE_MEDIA platform, boolean authenticated) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (authenticated) {
			editor.putBoolean(platform.name(), true);
		} else {
			editor.remove(platform.name());
		}
		editor.commit();
	}
}
