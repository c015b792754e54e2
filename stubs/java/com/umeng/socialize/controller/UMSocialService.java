/*
 * Stand-in for a share and sign-in service's SDK: a share controller. It holds one share (text,
 * image, link) and opens Android's own share chooser with the text and the link.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
	private SocializeConfig config;
	private String shareContent = "";
	private Bitmap shareImage;
	private String shareUrl = "";

	public UMSocialService(Context context) {
		config = new SocializeConfig(context.getApplicationContext());
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content == null ? "" : content;
	}

	public void setShareImage(Bitmap image) {
		shareImage = image;
	}

	public void setShareUrl(String url) {
		shareUrl = url == null ? "" : url;
	}

	/** The text handed to the chooser: the content, then the link. */
	public String getShareText() {
		if (shareUrl.length() == 0) {
			return shareContent;
		}
		return shareContent.length() == 0 ? shareUrl : shareContent + " " + shareUrl;
	}

	/**
	 * Opens the system share chooser with ACTION_SEND text/plain. forceSso asks the real service
	 * to sign in through the platform's app; the chooser hands the text to the app the user picks,
	 * so there is no sign-in step to force.
	 */
	public void openShare(Activity activity, boolean forceSso) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getShareText());
		activity.startActivity(Intent.createChooser(send, "分享到"));
	}
}
