package com.quaravel.campussecret;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.umeng.socialize.controller.UMSocialService;
import com.quaravel.campussecret.entitys.LoginEntity;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;

/**
 * The signed-in user (kept as JSON under "userinfo") and the share controllers.
 */
public class SecretClient {
	private static SecretClient instance;
	private Context context;
	private SharedPrefStore prefStore;
	private UMSocialService mController;

	private SecretClient(Context context) {
		this.context = context;
		prefStore = SharedPrefStore.load(context);
	}

	/**
	 * One instance for the application context; a new application context (a new process)
	 * gets a new one.
	 */
	public static synchronized SecretClient get(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new SecretClient(appContext);
		}
		return instance;
	}

	public SharedPrefStore getPrefStore() {
		return prefStore;
	}

	/**
	 * The stored user; an empty LoginEntity when none is stored or it cannot be read.
	 */
	public LoginEntity getUserInfo() {
		String json = prefStore.getString("userinfo");
		LoginEntity entity = null;
		if (!Verification.isBlank(json)) {
			try {
				entity = new Gson().fromJson(json, LoginEntity.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
		}
		return entity == null ? new LoginEntity() : entity;
	}

	/**
	 * True when a user is stored, that is after sign-in or registration.
	 */
	public boolean isLogin() {
		return !Verification.isBlank(getUserInfo().user_id);
	}

	/**
	 * Share of one post: its text, a picture of its view and its page.
	 */
	public UMSocialService getUMSocialService(Activity activity, View view, String content, String secretId) {
		mController = new UMSocialService(activity);
		mController.setShareContent(content);
		// A view not laid out yet has no size to draw.
		if (view != null && view.getWidth() > 0) {
			mController.setShareImage(Utils.createViewBitmap(activity, view));
		}
		mController.setShareUrl(String.format(AQWork.SHARE_URL, secretId, ""));
		return mController;
	}

	/**
	 * Invitation: the app's name and its site.
	 */
	public UMSocialService getUMSocialService(Activity activity) {
		mController = new UMSocialService(activity);
		mController.setShareContent(activity.getString(R.string.app_name));
		mController.setShareUrl(AQWork.DEFAULT_HOST);
		return mController;
	}

	/** The share controller made last, or null. */
	public UMSocialService getmController() {
		return mController;
	}
}
