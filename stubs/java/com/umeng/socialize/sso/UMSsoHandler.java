/*
 * Stand-in for a share and sign-in service's SDK: takes the result of a platform's sign-in; a
 * successful one binds the platform on this device (OauthHelper).
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;

public class UMSsoHandler {
	private Context context;
	private SHARE_MEDIA platform;

	public UMSsoHandler(Context context, SHARE_MEDIA platform) {
		this.context = context;
		this.platform = platform;
	}

	/** A RESULT_OK for this platform's request code binds the platform. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode == platform.getRequestCode() && resultCode == Activity.RESULT_OK) {
			OauthHelper.setAuthenticated(context, platform, true);
		}
	}
}
