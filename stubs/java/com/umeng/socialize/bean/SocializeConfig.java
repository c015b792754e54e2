/*
 * Stand-in for a share and sign-in service's SDK: a share controller's configuration, which hands
 * out the sign-in handler for a platform's request code.
 */
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private Context context;

	public SocializeConfig(Context context) {
		this.context = context;
	}

	/**
	 * The handler of the platform whose sign-in uses this request code, or null when the code
	 * belongs to no platform.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		for (SHARE_MEDIA media : SHARE_MEDIA.values()) {
			if (media.getRequestCode() == requestCode) {
				return new UMSsoHandler(context, media);
			}
		}
		return null;
	}
}
