/*
 * Shows the settings screen from a preference XML and routes each preference click by its key to
 * feedback, the privacy page, personal info, account binding, the share invite, the upgrade check
 * or logout. The version entry takes its summary from the package info. A static upgrade flag set
 * by checkUpgrade marks that entry as new when the screen is built. The upgrade check and logout
 * both post to the server through AQWork and act in a CallBack only when the reply's error code is
 * 0.
 */
package com.quaravel.campussecret.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.Preference;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxStatus;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.views.IconPreference;
import com.quaravel.campussecret.views.ProgressingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
	// Key in SharedPreferences
	private final static String KEY_INVITE_SETTINGS = "invite_settings";
	private final static String KEY_FEEDBACK_SETTINGS = "feedback_settings";
	private final static String KEY_PRIVACY_SETTINGS = "privacy_settings";
	private final static String KEY_LOGOUT_SETTINGS = "logout_settings";
	private final static String KEY_VERSION_SETTINGS = "version_settings";
	private final static String KEY_PERSONAL_SETTINGS = "personal_settings";
	private final static String KEY_SHARE_SETTINGS = "share_settings";

	private ActionBar actionBar;
	private ProgressingDialog progressDialog;
	private View customNav;
	private IconPreference versionPreference;
	/**
	 * Set to true by checkUpgrade when the server reports force above 0. Nothing in this class
	 * sets it back to false. Being static, it outlives the activity and is read again by
	 * updateVersionState on each onCreate.
	 */
	static boolean needUpgrade;
	private IconPreference schoolPreference;
	private IconPreference sharePreference;
	private DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use ActionBarSherlock
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		customNav = LayoutInflater.from(this).inflate(R.layout.action_bar_post, null);
		ImageView closeBtn = (ImageView) customNav.findViewById(R.id.closeBtn);
		closeBtn.setImageResource(R.drawable.arrow_left);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) customNav.findViewById(R.id.title)).setText(R.string.settings);
		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);
		displayMetrics = getResources().getDisplayMetrics();
		progressDialog = new ProgressingDialog(this);
		// Preferences must be loaded before the findPreference calls below, or each lookup returns
		// null and the listener setup throws.
		addPreferencesFromResource(R.xml.preferences);
		// 设置点击事件
		findPreference(KEY_FEEDBACK_SETTINGS).setOnPreferenceClickListener(this);
		findPreference(KEY_PRIVACY_SETTINGS).setOnPreferenceClickListener(this);
		findPreference(KEY_LOGOUT_SETTINGS).setOnPreferenceClickListener(this);
		findPreference(KEY_INVITE_SETTINGS).setOnPreferenceClickListener(this);
		versionPreference = (IconPreference) findPreference(KEY_VERSION_SETTINGS);
		versionPreference.setOnPreferenceClickListener(this);
		// The app's own package should always be found, so a NameNotFoundException is not handled
		// here and is rethrown unchecked.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionPreference.setSummary(getString(R.string.settings_version_current, packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Applies the static flag left by an earlier checkUpgrade. A check that finishes while
		// this screen is open does not call this, so the mark appears only when the screen is
		// created again.
		updateVersionState();
		schoolPreference = (IconPreference) findPreference(KEY_PERSONAL_SETTINGS);
		schoolPreference.setOnPreferenceClickListener(this);
		sharePreference = (IconPreference) findPreference(KEY_SHARE_SETTINGS);
		sharePreference.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, so the summaries reflect changes made in BindingActivity or
		// PersonalInfoActivity after returning. Zero bound platforms shows the unbound text;
		// otherwise the count is formatted into bound_count, e.g. 2 platforms fills that string
		// with 2.
		int size = OauthHelper.getAuthenticatedPlatform(this).size();
		sharePreference.setSummary(size == 0 ? getString(R.string.unbound2) : Utils.format(getString(R.string.bound_count), size));
		schoolPreference.setSummary(SecretClient.get(getApplicationContext()).getUserInfo().school);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	private void updateVersionState() {
		if (needUpgrade) {
			versionPreference.setNew();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (KEY_VERSION_SETTINGS.equals(key)) {
			checkUpgrade(this, progressDialog);
		}
		else if (KEY_PRIVACY_SETTINGS.equals(key)) {
			WebViewActivity.startFrom(this, "", 0);
		}
		else if (KEY_LOGOUT_SETTINGS.equals(key)) {
			logout();
		}
		else if (KEY_FEEDBACK_SETTINGS.equals(key)) {
			goFeedBackAct();
		}
		else if (KEY_PERSONAL_SETTINGS.equals(key)) {
			Intent i = new Intent(SettingsActivity.this, PersonalInfoActivity.class);
			startActivity(i);
		}
		else if (KEY_SHARE_SETTINGS.equals(key)) {
			Intent i = new Intent(SettingsActivity.this, BindingActivity.class);
			startActivity(i);
		}else if(KEY_INVITE_SETTINGS.equals(key)){
			SecretClient.get(getApplicationContext()).getUMSocialService(SettingsActivity.this).openShare(this, false);
		}
		return true;
	}

	private void goFeedBackAct() {
		Intent i = new Intent(this, FeedbackActivity.class);
		startActivity(i);
	}

	/**
	 * Posts the current version name to the version endpoint and reads force, where and version
	 * from the reply's results object. force 2 shows a dialog with no cancel button whose download
	 * also kills the process. force 1 shows a cancelable dialog. force 0 shows the no-new-version
	 * toast only when a progress dialog was passed, so with a null dialog an up-to-date result is
	 * silent.
	 */
	public static void checkUpgrade(final Context context, final ProgressingDialog progressDialog) {
		String url=Utils.format("http://secretapp.example/common/version/android/%s", Utils.getVersionName(context));
		AQWork aqWork=new AQWork(context);
		aqWork.postNetWork(url, new CallBack<String>() {

			@Override
			protected void callback_success(String result) {
				// A non-zero error code skips all parsing, so no dialog or toast appears and
				// needUpgrade keeps its value.
				MainEntity mentity = this.getMEntity();
				int errorCode = mentity.errorCode;
				try {
					if (errorCode == 0) {
						JSONObject object = new JSONObject(result).optJSONObject("results");
						int forceLevel = object.optInt("force", 0);
						// Missing fields inside results fall back to force 0 and empty where and
						// version, which the branches below treat as no update.
						String url = object.optString("where", "");
						String version=object.optString("version","");
						if (forceLevel==2) {
							showUpdateDialog(true, version, url);
						} else if (forceLevel == 1) {
							showUpdateDialog(false, version, url);
						} else if (forceLevel == 0 && progressDialog != null) {
							Utils.showToast(context, context.getString(R.string.update_nonewver));
						}
						// Any positive force sets the shared flag, so force 3 or above shows no
						// dialog but still marks the version entry. Negative values do nothing.
						if (forceLevel>0) {
							needUpgrade = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {

			}

			// For a forced update the cancel button is left out, and once the download link is
			// sent as a view intent the app's own process is ended.
			private void showUpdateDialog(final boolean force, String version, final String url) {
				MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(context, null);
				builder.setTitle(R.string.update_title);
				builder.setMessage(Utils.format(context.getString(R.string.update_to_version), version));
				builder.setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// where is appended to the server host, so it is expected to be a path
						// relative to that host.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://secretapp.example/" + url));
						context.startActivity(intent);
						if (force) {
							Process.killProcess(Process.myPid());
						}
					}
				});
				if (!force) {
					builder.setNegativeButton(R.string.cancel, null);
				}
				builder.show();
			}
		}, progressDialog);
	}

	private void logout() {
		MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(this, this.displayMetrics);
		builder.setMessage(R.string.logout_message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				netWorkLogout();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void netWorkLogout() {
		String url = "http://secretapp.example/user/signOut/";
		AQWork aq = new AQWork(this);
		aq.postNetWork(url, new CallBack<String>() {
			@Override
			protected void callback_success(String result) {
				MainEntity en = this.getMEntity();
				if (en.errorCode == 0) {
					// The result is set before finish so a caller that used startFrom receives
					// RESULT_OK. The stored user info and session id are cleared only after the
					// server confirms with error code 0; any other reply leaves them and keeps the
					// screen open.
					SettingsActivity.this.setResult(RESULT_OK);
					clearInfos();
					finish();
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {

			}
		}, progressDialog);
	}

	private void clearInfos() {
		SecretClient.get(getApplicationContext()).getPrefStore().clear("userinfo");
		SecretClient.get(getApplicationContext()).getPrefStore().clear("sessionid");
	}

	/**
	 * Opens the screen for a result. That result is RESULT_OK only after a confirmed logout, and
	 * the requestCode comes back unchanged in the caller's onActivityResult.
	 */
	public static void startFrom(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 将授权结果交给SSO处理器 */
		if(SecretClient.get(getApplicationContext()).getmController() !=null){
			UMSsoHandler ssoHandler = SecretClient.get(getApplicationContext()).getmController().getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

}
