/*
 * Holds the server endpoint URLs and sends requests to them through AQuery, handing each String
 * response to a CallBack. Every postNetWork overload first calls setCookie, which attaches the
 * stored session id as the PHPSESSID cookie plus the system proxy, and then starts the request,
 * optionally tied to a progress view or dialog. Overloads given a params map pass it to AQuery,
 * which sends them as a POST, and overloads without one issue a GET. Static helpers check for an
 * available network and upload a file with the Qiniu SDK.
 */
package com.quaravel.campussecret.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.utils.Verification;

import java.util.HashMap;
import java.util.Map;

public class AQWork {
	/**
	 * Either supplied by the caller or built from the context; all requests and progress-view
	 * lookups go through it.
	 */
	private AQuery aq;
	/**
	 * 验证码一次性
	 */
	public static final String FETCH_VERIFYCODE = "http://app-server.example/user/fetchVerifyCode/";
	/**
	 * 默认服务器地址
	 */
	public static final String DEFAULT_HOST = "http://app-server.example/";

	/**
	 * Endpoints containing %s are templates for String.format; COMMENT_LIKE, for example, takes
	 * three values, and the last becomes the floor query parameter.
	 */
	public static final String SIGNIN = DEFAULT_HOST + "user/signIn";
	/** 注册 */
	public static final String REGISTER = DEFAULT_HOST + "user/register";
	/** 重设密码 */
	public static final String RESETPWD = DEFAULT_HOST + "user/change/password";
	/** 修改个人资料（学码，姓名，学院） */
	public static final String MODIFY_COLLAGE_INFO = DEFAULT_HOST + "user/changeInfo/";
	/** 保存个人资料（学码，姓名，学院） */
	public static final String SAVE_COLLAGE_INFO = DEFAULT_HOST + "user/finishRegister/";

	public static final String SIGNOUT = DEFAULT_HOST + "user/signOut/";
	/** 检查升级 */
	public static final String CHECK_UPDATE = DEFAULT_HOST + "common/version/android/%s";
	/** 热门学校列表 */
	public static final String HOT_SCHOOLS = DEFAULT_HOST + "school/hot";
	/** 学校下的学院列表 */
	public static final String ACADEMY_LIST = DEFAULT_HOST + "school/academy/%s/";
	/** 初次加载时的新鲜事 */
	public static final String FEED_NEW = DEFAULT_HOST + "secret/latest";
	/** 请求更多新鲜事 */
	public static final String FEED_POS = DEFAULT_HOST + "secret/past/";
	/** 发布一条新鲜事 */
	public static final String SECRET_POST = DEFAULT_HOST + "secret/post";
	/** 删除一条新鲜事 */
	public static final String SECRET_DELETE = DEFAULT_HOST + "secret/delete/%s";
	/** 隐藏一条新鲜事 */
	public static final String SECRET_REMOVE = DEFAULT_HOST + "secret/remove/%s";
	/** 新鲜事顶 */
	public static final String SECRET_LIKE = DEFAULT_HOST + "secret/like/%s";
	/** 新鲜事取消顶 */
	public static final String SECRET_UNLIKE = DEFAULT_HOST + "secret/cancelLike/%s";
	/** 举报一条新鲜事 */
	public static final String SECRET_REPORT = DEFAULT_HOST + "secret/report/%s";
	/** 对一条新鲜事发起抢答 */
	public static final String FEED_QUESTION = DEFAULT_HOST + "secret/question/";
	/** 请求一个新鲜事的评论列表 */
	public static final String COMMENT_LIST = DEFAULT_HOST + "comment/fetch/";
	/** 对一条新鲜事发布评论 */
	public static final String COMMENT_POST = DEFAULT_HOST + "comment/post/%s/";
	/** 删除一条新鲜事的评论 */
	public static final String COMMENT_DELETE = DEFAULT_HOST + "comment/delete/%s/%s/";
	/** 对一条新鲜事的评论发布举报 */
	public static final String COMMENT_REPORT = DEFAULT_HOST + "comment/report/%s/%s/";
	/** 对评论顶 */
	public static final String COMMENT_LIKE = DEFAULT_HOST + "comment/like/%s/%s?floor=%s";
	/** 对评论取消顶 */
	public static final String COMMENT_UNLIKE = DEFAULT_HOST + "comment/cancellike/%s/%s";
	/** 消息通知 */
	public static final String NOTICE = DEFAULT_HOST + "notice/fetch/";
	/** 查询未读的通知数量 */
	public static final String NOTICE_QUERY = DEFAULT_HOST + "notice/query/";
	/** 获得全部通知消息 */
	public static final String NOTICE_ALL = DEFAULT_HOST + "notice/fetch/all";
	/** 发送反馈信息 */
	public static final String FEED_BACK = DEFAULT_HOST + "feedback/post/";
	/** 获得访客时候的新鲜事新数据 */
	public static final String VISITOR_FEED_NEW = DEFAULT_HOST + "share/latest/%s";
	/** 获得访客时候的新鲜事旧数据 */
	public static final String VISITOR_FEED_POS = DEFAULT_HOST + "share/past/%s/%s";
	/** 获得一条新鲜事的详细 */
	public static final String FEED_DETAIL = DEFAULT_HOST + "secret/secret/%s";
	/** 七牛的uptoken获取 */
	public static final String UPTOKEN = DEFAULT_HOST + "image/uptoken";
	/** 头像图片地址 */
	public static final String AVATAR = DEFAULT_HOST + "media/avatar/%s";
	/** 分享地址（秘密ID，分享目标） */
	public static final String SHARE_URL = "http://www.app-server.example/share/secret/%s?target=%s";

	/** 得到头像图片地址 */
	public static String getAvatarUrl(String id) {
		// Gives the same address as formatting AVATAR; for id "42" the result is DEFAULT_HOST
		// followed by media/avatar/42.
		return String.format(DEFAULT_HOST + "media/avatar/%s", id);
	}

	/**
	 * Used by setCookie to load the session id from SharedPrefStore.
	 */
	public Context context;

	public AQWork(Context context, AQuery aq) {
		this.context = context;
		this.aq = aq;
	}

	public AQWork(Context context) {
		this.context = context;
		// Builds its own AQuery from the context for callers that have none.
		this.aq = new AQuery(context);
	}

	@SuppressWarnings("unused")
	public AQWork(FragmentActivity activity, View v) {
		this.context = activity;
		// Roots AQuery at the given view, so id lookups such as R.id.progress search inside it.
		this.aq = new AQuery(activity, v);
	}

	/**
	 * Must run before the ajax call, because AQuery reads the cookie and proxy from the callback
	 * when it starts the request. A session id that Verification.isBlank rejects adds no cookie,
	 * so the request goes out without a session.
	 */
	private <K> void setCookie(CallBack<K> callBack) {
		String s = SharedPrefStore.load(context).getString("sessionid");
		if (!Verification.isBlank(s)) {
			callBack.cookie("PHPSESSID", s);
		}
		// every request goes through the HTTP proxy that the system names, when one is set
		String proxyHost = android.net.Proxy.getDefaultHost();
		if (proxyHost != null)
			callBack.proxy(proxyHost, android.net.Proxy.getDefaultPort());

	}

	/**
	 * Sends params as a POST body; with isProgress, the view whose id is R.id.progress in AQuery's
	 * root is shown while loading and hidden when done.
	 */
	public void postNetWork(String url, Map<String, Object> params, CallBack<String> callBack,
			boolean isProgress) {
		setCookie(callBack);

		if (isProgress)
			aq.progress(R.id.progress).ajax(url, params, String.class, callBack);
		else
			aq.ajax(url, params, String.class, callBack);
	}

	@SuppressWarnings("unused")
	public void postNetWork(String url, Map<String, Object> params, CallBack<String> callBack,
			Dialog progress) {
		setCookie(callBack);

		if (progress != null)
			aq.progress(progress).ajax(url, params, String.class, callBack);
		else
			aq.ajax(url, params, String.class, callBack);
	}

	/**
	 * No params, so AQuery issues a GET to url.
	 */
	public void postNetWork(String url, CallBack<String> callBack, boolean isProgress) {
		setCookie(callBack);

		if (isProgress)
			aq.progress(R.id.progress).ajax(url, String.class, callBack);
		else
			aq.ajax(url, String.class, callBack);
	}

	@SuppressWarnings("unused")
	public void postNetWork(String url, CallBack<String> callBack, Dialog progress) {
		setCookie(callBack);

		if (progress != null)
			aq.progress(progress).ajax(url, String.class, callBack);
		else
			aq.ajax(url, String.class, callBack);
	}

	/**
	 * Same GET as above but with a progress view supplied by the caller; null means no indicator.
	 */
	public void postNetWork(String url, CallBack<String> callBack, View progress) {
		setCookie(callBack);
		if (progress != null)
			aq.progress(progress).ajax(url, String.class, callBack);
		else
			aq.ajax(url, String.class, callBack);
	}

	/**
	 * True only when the connectivity service exists and reports an active network that is
	 * available; a missing service or no active network gives false.
	 */
	public static boolean detect(Activity act) {
		boolean hasConnectedNetwork = false;
		ConnectivityManager cm = (ConnectivityManager) act.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				hasConnectedNetwork = true;

			}
		}
		return hasConnectedNetwork;
	}

	/**
	 * Starts an asynchronous upload of the content at uri to Qiniu, authorised by uptoken, with
	 * the outcome delivered to callback; key and a fixed x:a value travel as extra params.
	 */
	public static void doUpload(Context context, Uri uri, String uptoken, String key,
			JSONObjectRet callback) {
		PutExtra extra = new PutExtra();
		extra.params = new HashMap<String, String>();
		extra.params.put("x:a", "测试中文信息");
		extra.params.put("key", key);
		IO.putFile(context, uptoken, IO.UNDEFINED_KEY, uri, extra, callback);
	}

}
