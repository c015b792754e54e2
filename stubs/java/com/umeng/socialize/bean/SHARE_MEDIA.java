/*
 * Stand-in for a share and sign-in service's SDK: the platforms a user can share to and bind.
 * Nothing here talks to those platforms; see UMSocialService and OauthHelper.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA("新浪微博", 5650),
	WEIXIN("微信", 5651),
	QZONE("QQ空间", 5652);

	private final String displayName;
	private final int requestCode;

	SHARE_MEDIA(String displayName, int requestCode) {
		this.displayName = displayName;
		this.requestCode = requestCode;
	}

	/** The platform's name as the user sees it. */
	public String getDisplayName() {
		return displayName;
	}

	/** The request code a sign-in for this platform comes back with in onActivityResult. */
	public int getRequestCode() {
		return requestCode;
	}
}
