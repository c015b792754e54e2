/*
 * One Android activity hosts three screens (login, registration and password reset) and swaps
 * between them in place: setSwitchView loads a layout and initViews re-binds the shared view
 * fields to it. A TextWatcher on the phone field validates the number as it is typed, which
 * toggles the verification-code button and the limit message. Each click handler validates its
 * input and then calls one network method; these post through AQWork and branch on the server's
 * errorCode. After a code is sent, a Timer runs CountdownTask, which counts regetTime down.
 * lastType records the screens visited, so Up and Back return to the earlier screen before they
 * close the activity.
 */
package com.quaravel.campussecret.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.JsonParser;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.db.VCodeDao;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.network.UMeng;
import com.quaravel.campussecret.network.UMeng.UMengEvent;
import com.quaravel.campussecret.utils.Constants;
import com.quaravel.campussecret.utils.Md5;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity which displays the login, registration and password reset screens to the user.
 */
public class AuthenticatorActivity extends AbstractSecretActivity {
	/**
	 * The screen type also serves as the request code in startFrom(Activity, int), so the caller's
	 * onActivityResult can tell which flow returned.
	 */
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_REGISTRATION  = 2;
	public static final int TYPE_RESETPWD = 3;
	/**
	 * The same key is used for the launch Intent extra and the saved-state Bundle, so onCreate can
	 * read the type from either one.
	 */
	private static final String EXTRA_AUTHENTICATOR_TYPE = "authenticatorType";
	private EditText phoneNumberView;
	private EditText verificationCodeView;
	private EditText passwordView;
	private EditText passwordViewRepeat;
	private int authenticatorType;
	private TextView verificationCodeBtn;
	TextView limitTv;
	TextView tipTv;
	private AQWork aqWork;
	/**
	 * Seconds left before another code may be requested. CountdownTask lowers it once per second,
	 * and it goes back to Constants.REGET_TIME when it reaches zero or when stopCountdown runs.
	 */
	public int regetTime = Constants.REGET_TIME;
	private Timer timer;
	/**
	 * Holds the distinct screen types in the order they were first shown. setSwitchView appends a
	 * type only if it is absent, and doback pops from the end.
	 */
	private List<Integer> lastType=new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// After recreation, the saved Bundle restores the screen that was last shown. On first
		// launch the type comes from the Intent extras, which startFrom always fills in.
		authenticatorType = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getInt(EXTRA_AUTHENTICATOR_TYPE);
		
		setSwitchView(authenticatorType);
		aqWork = new AQWork(this);
	}

	/**
	 * Holds the last text typed into the phone field on the login screen. initViews copies it into
	 * the reset screen, so the user does not have to type the number again.
	 */
	private String phoneNumberLogin;

	/**
	 * setContentView must come before initViews, because findViewById resolves against the layout
	 * that was just set.
	 */
	private void setSwitchView(int type) {
		authenticatorType = type;
		if(!lastType.contains(type))
			lastType.add(type);
		switch (type) {
		case TYPE_LOGIN:
			setContentView(R.layout.activity_authenticator);
			actionBar.setTitle(R.string.title_login);
			initViews(TYPE_LOGIN);
			break;

		case TYPE_REGISTRATION:
			setContentView(R.layout.activity_register);
			actionBar.setTitle(R.string.title_join);
			initViews(TYPE_REGISTRATION);
			break;

		case TYPE_RESETPWD:
			setContentView(R.layout.activity_reset_password);
			actionBar.setTitle(R.string.reset_password);
			initViews(TYPE_RESETPWD);
			break;

		default:
			break;
		}
	}

	/**
	 * Each call rebinds phoneNumberView, verificationCodeView, passwordView and
	 * verificationCodeBtn to the views of the current layout, so they stop pointing at the views
	 * of the previous screen.
	 */
	private void initViews(final int type) {
		phoneNumberView = (EditText) findViewById(R.id.phone_number);
		verificationCodeView = (EditText) findViewById(R.id.verification_code);
		passwordView = (EditText) findViewById(R.id.password);
		verificationCodeBtn = (TextView) findViewById(R.id.request_verification_code);
		phoneNumberView.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is kept in temp because afterTextChanged reads it from there and does
				// not read its Editable argument.
				temp = s;
				if (type == TYPE_LOGIN)
					phoneNumberLogin = temp.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// On the registration and reset screens, every edit first hides the limit message;
				// afterTextChanged may show it again.
				if (type != TYPE_LOGIN)
					setLimitText(0, false);

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The check runs only at exactly 11 characters. For example, a valid eleventh
				// digit on the login screen moves focus to the password field, and deleting back
				// to 10 characters disables the code button.
				if (temp.length() == 11) {
					if (!Verification.isMobileNO(temp.toString())) {
						setLimitText(R.string.prompt_wrong_phone_number, false);
					} else {
						if (type == TYPE_LOGIN) {
							setLimitText(0, true);
							passwordView.requestFocus();
						} else if (type == TYPE_RESETPWD){
							setLimitText(0, true);

							// The button is re-enabled only while it shows its idle label. During
							// a countdown the label shows the remaining seconds, so the button
							// stays disabled.
							if (verificationCodeBtn.getText().toString().trim().equals(getString(R.string.get_verification_code))) {
								verificationCodeBtn.setEnabled(true);
							}
						} else if (type == TYPE_REGISTRATION) {
							// "phone" is the number that netWorkRegister stored after the last
							// successful registration on this device.
							if (temp.toString().equals(SharedPrefStore.load(getApplicationContext()).getString("phone"))) {
								setLimitText(R.string.prompt_registered_phone_number, false);
							} else {
								if (verificationCodeBtn.getText().toString().trim().equals(getString(R.string.get_verification_code))) {
									setLimitText(0, true);
									verificationCodeBtn.setEnabled(true);
								} else {
									setLimitText(0, true);
								}
							}
						}
					}
				} else if (temp.length() < 11 && verificationCodeBtn != null) {
					verificationCodeBtn.setEnabled(false);
				}
			}
		});

		// The reset screen is prefilled from the login entry, and any countdown that is running is
		// cancelled before the new screen is used.
		if (type == TYPE_RESETPWD) {
			passwordViewRepeat = (EditText) findViewById(R.id.repeat_new_password);
			phoneNumberView.setText(phoneNumberLogin);
			phoneNumberView.requestFocus();
			stopCountdown();
			
		}else if (type == TYPE_LOGIN){
			
			// The soft keyboard for the login phone field opens 500 ms later, through a Handler on
			// the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Utils.showSoftKeyboard(AuthenticatorActivity.this, phoneNumberView);
				}
			}, 500);
		}
	}

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_AUTHENTICATOR_TYPE, authenticatorType);
	}

	/**
	 * Scans every response cookie and stores the value of PHPSESSID under "sessionid"; if the name
	 * appears more than once, the last value wins.
	 */
	private void saveCook(AjaxStatus status) {
		for (int i = 0; i < status.getCookies().size(); i++) {
			String sessionId = status.getCookies().get(i).getValue();
			if ("PHPSESSID".equals(status.getCookies().get(i).getName()))
				SharedPrefStore.load(this.getApplicationContext()).put("sessionid", sessionId);
		}
	}

	/**
	 * The button is disabled before the request, so repeated taps cannot send duplicates. Only
	 * errorCode 0 starts a countdown; 1001 and 1007 show a message in the limit text instead.
	 */
	private void fetchVerifyCode(final String phone) {
		verificationCodeBtn.setEnabled(false);
		CallBack<String> callBack = new CallBack<String>() {
			@Override
			protected void beforeCallback() {
				super.beforeCallback();

			}

			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if (mentity.errorCode == 0) {
					// Any older timer is cancelled first, so two timers cannot tick at once. The
					// new task first fires after 1 s and then every 1 s. insertData records the
					// request, and allowToGetVCode counts these records for its limits.
					stopCountdown();
					timer=new Timer();
					timer.schedule(new CountdownTask(), 1000, 1000);
					VCodeDao.getInstance().insertData(phone);
					Utils.showToast(AuthenticatorActivity.this, R.string.toast_verification_code_sended);
					Utils.showSoftKeyboard(AuthenticatorActivity.this, verificationCodeView);
				} else if (mentity.errorCode == 1001) {
					setLimitText(R.string.toast_phone_number_has_registered, false);
				}else if (mentity.errorCode == 1007) {
					setLimitText(R.string.toast_phone_number_no_registered, false);
				}

			}

			@Override
			protected void callback_error(AjaxStatus status) {
				Utils.showToast(AuthenticatorActivity.this, R.string.toast_get_verification_code_fail);
			}
		};
		// The reset flow uses the same endpoint with "/reset" appended, chosen from the screen
		// that is currently shown.
		String url="http://app.example/user/fetchVerifyCode/" + phone;
		if(authenticatorType==TYPE_RESETPWD)
		{
			url+="/reset";
		}
		aqWork.postNetWork(url, callBack, progressDialog);
	}

	/**
	 * The password leaves the device only as Md5.Md5Encode(password). This callback overrides
	 * callback itself, so a null body is handled here with the system-error toast.
	 */
	private void networkLogin(String username, String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password_hash", Md5.Md5Encode(password));
		params.put("platform", "android");
		CallBack<String> callBack = new CallBack<String>() {

			@Override
			public void callback(String url, String object, AjaxStatus status) {
				super.callback(url, object, status);
				// The session cookie is stored before the body is inspected, whatever the outcome.
				saveCook(status);
				if(object!=null)
				{
					MainEntity mentity = getMEntity();
					if (mentity.errorCode == 0) {
						if (mentity != null && mentity.results != null) {
							JsonParser mparser=new JsonParser();
							// The "results" object is parsed again from the raw response text and
							// stored as a JSON string under "userinfo" before the activity
							// finishes with RESULT_OK.
							String jsonStr=mparser.parse(object).getAsJsonObject().get("results").getAsJsonObject().toString();
							SharedPrefStore.load(getApplicationContext()).put("userinfo", jsonStr);

							setResult(RESULT_OK);
							UMeng.getInstance().SendEvent(UMeng.UMengEvent.Login_Submit);
							AuthenticatorActivity.this.finish();
						}
					}else if (mentity.errorCode == 1012)
						showTips(true);
				} else
					Utils.showToast(AuthenticatorActivity.this, R.string.system_error);
			}
		};

		aqWork.postNetWork("http://app.example/user/signIn", params, callBack, progressDialog);
	}

	private void netWorkRegister(String username, String password, String verify_code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password_hash", Md5.Md5Encode(password));
		params.put("verify-code", verify_code);
		params.put("platform", "android");
		CallBack<String> callBack = new CallBack<String>() {
			
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The session cookie is stored before the base callback handling runs.
				saveCook(status);
				super.callback(url, object, status);
			}
			
			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if (mentity.errorCode == 0) {
					Utils.showToast(AuthenticatorActivity.this, R.string.toast_register_success);
					SharedPrefStore prefStore = SharedPrefStore.load(getApplicationContext());
					prefStore.put("phone", phoneNumberView.getText().toString().trim());
					clearText();
					JsonParser mparser=new JsonParser();
					// The new user_id is passed to PersonalInfoActivity with request code 1. When
					// that screen returns RESULT_OK, onActivityResult finishes this activity with
					// RESULT_OK too.
					String userId = mparser.parse(mentity.results.toString()).getAsJsonObject().get("user_id").getAsString();
					
					Intent it=new Intent(AuthenticatorActivity.this,PersonalInfoActivity.class);
					it.putExtra("userid", userId);
					it.putExtra("noclose", true);// 注册步骤，不可以直接关闭
					startActivityForResult(it, 1);
					UMeng.getInstance().SendEvent(UMeng.UMengEvent.Reg_Submit_Profile);
				} else if (mentity.errorCode == 1001) {
					Utils.showToast(AuthenticatorActivity.this, R.string.prompt_registered_phone_number);
					showTips(false);
				} else if (mentity.errorCode == 1002) {
					Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_vcode);
				} else {
					Utils.showToast(AuthenticatorActivity.this, R.string.system_error);
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {
				Utils.showToast(AuthenticatorActivity.this, R.string.system_error);
			}
			
			private void clearText() {
				phoneNumberView.setText("");
				verificationCodeView.setText("");
				passwordView.setText("");
			}
		};
		aqWork.postNetWork("http://app.example/user/register", params, callBack, progressDialog);
	}

	/**
	 * Sends the same username, hash and verify-code fields as registration, but without
	 * "platform". On success the result code is the layout resource id
	 * R.layout.activity_reset_password, which is the value the caller receives.
	 */
	private void netWorkReset(String username, String password, String verify_code) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password_hash", Md5.Md5Encode(password));
		params.put("verify-code", verify_code);

		CallBack<String> callBack = new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if (mentity.errorCode == 0) {
					Utils.showToast(AuthenticatorActivity.this, R.string.toast_reset_password_success);
					// Stops the resend countdown before the activity finishes.
					if(timer!=null){
						timer.cancel();
					}
					setResult(R.layout.activity_reset_password);
					finish();
				} else if (mentity.errorCode ==1001){

				} else if (mentity.errorCode == 1002) {
					Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_vcode);
				} else {
					Utils.showToast(AuthenticatorActivity.this, R.string.system_error);
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {
				Utils.showToast(AuthenticatorActivity.this, R.string.system_error);
			}
		};
		aqWork.postNetWork("http://app.example/user/change/password", params, callBack, progressDialog);
	}

	/***************************************** 页面按钮点击事件 ************************************************************/
	/**
	 * 登录
	 * 
	 * @param view
	 */
	public void clickOnButtonLogin(View view) {
		// Hides the tip that an earlier failed login (errorCode 1012) may have shown.
		showTips(false);
		String phoneNumber = phoneNumberView.getText().toString();
		String password = passwordView.getText().toString().trim();
		if (!Verification.isMobileNO(phoneNumber)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_phone_number);
		} else if (!Verification.isLegalPWD(password)) {
			Utils.showToast(this, R.string.toast_pwd_empty);
		} else {
			networkLogin(phoneNumber, password);
		}
	}

	/**
	 * 注册条款
	 * 
	 * @param view
	 */
	public void clickOnProtocol(View view) {
		WebViewActivity.startFrom(this, "/share/readme", R.string.pledge);
	}

	/***
	 * 获取验证码
	 * 
	 * @param view
	 */
	public void getVerificationCode(View view) {
		String phoneNumber = phoneNumberView.getText().toString();
		AQUtility.debug(phoneNumber);
		if (!Verification.isMobileNO(phoneNumber)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_phone_number);
		} else if (allowToGetVCode(phoneNumber)) {
			fetchVerifyCode(phoneNumber);
			if (authenticatorType==TYPE_REGISTRATION)
				UMeng.getInstance().SendEvent(UMengEvent.Reg_Validate);
			else if(authenticatorType==TYPE_RESETPWD)
				UMeng.getInstance().SendEvent(UMengEvent.ResetPwd_Validate);
		}
	}

	/**
	 * The device-wide count is checked before the per-number count. For example, a device count of
	 * 11 blocks with the device message even if this number has been used once, while a count of
	 * exactly 10 passes on to the per-number check, where 7 blocks.
	 */
	private boolean allowToGetVCode(String phoneNumber) {
		boolean allowed = false;
		VCodeDao dao = VCodeDao.getInstance();
		if (dao.getTimes() > 10) {// 本机请求验证码次数大于10次，不在允许其请求验证码
			// The message is shown as clickable, with the question icon; goToFAQ is the handler
			// that opens the verification-code FAQ page.
			setLimitText(R.string.prompt_limit_vcode_device, true);
			if (verificationCodeBtn != null)
				verificationCodeBtn.setEnabled(false);
			UMeng.getInstance().SendEvent(UMengEvent.Limit_ValidationSent);
		} else if (dao.getTimes(phoneNumber) > 6) {// 当前手机请求验证码次数超过6次，不在允许其请求验证码
			setLimitText(R.string.prompt_limit_vcode, true);
			if (verificationCodeBtn != null)
				verificationCodeBtn.setEnabled(false);
			UMeng.getInstance().SendEvent(UMengEvent.Limit_ValidationSent);
		} else
			allowed = true;
		return allowed;
	}

	/**
	 * A resId of 0 or less hides the message. The view is looked up on every call because the
	 * layout may have been switched, and a layout without limitTv makes the call do nothing.
	 */
	private void setLimitText(int resId, boolean clickable) {
		limitTv = (TextView) findViewById(R.id.limitTv);
		if (limitTv != null){
			if(resId>0){
				limitTv.setVisibility(View.VISIBLE);
				limitTv.setText(resId);
				limitTv.setClickable(clickable);
				limitTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, clickable?R.drawable.icon_question:0, 0);
			}else{
				limitTv.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Unlike setLimitText, this assumes the current layout contains limitTv2.
	 */
	private void showTips(boolean show){
		tipTv = (TextView) findViewById(R.id.limitTv2);
		tipTv.setVisibility(show?View.VISIBLE:View.GONE);
	}

	/**
	 * Runs on the Timer thread and posts each tick to the UI thread, so regetTime and the button
	 * are changed only there. With a REGET_TIME of N, the first tick shows N-1, and the Nth tick
	 * restores the label, re-enables the button and cancels both the task and the timer.
	 */
	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (verificationCodeBtn != null) {
						
						regetTime--;
						verificationCodeBtn.setText(Utils.format(getString(R.string.verification_code_text ), regetTime));
						if (regetTime == 0) {
							verificationCodeBtn.setEnabled(true);
							verificationCodeBtn.setText(R.string.get_verification_code);
							cancel();
							timer.cancel();
							regetTime = Constants.REGET_TIME;
							UMeng.getInstance().SendEvent(UMengEvent.Limit_ValidationExpired);
						}
					}
				}
			});
		}
	}

	/**
	 * Switches screens within this activity; no new activity is started.
	 */
	public void clickOnGoLogin(View view) {
		setSwitchView(TYPE_LOGIN);
		UMeng.getInstance().SendEvent(UMengEvent.Reg_Login);
	}

	public void clickOnForgotPassword(View view) {
		setSwitchView(TYPE_RESETPWD);
		UMeng.getInstance().SendEvent(UMengEvent.Login_ResetPwd);
	}

	public void clickOnButtonRegister(View view) {
		String phoneNumber = phoneNumberView.getText().toString();
		String password = passwordView.getText().toString().trim();
		String verify_code = verificationCodeView.getText().toString().trim();
		if (!Verification.isMobileNO(phoneNumber)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_phone_number);
		} else if (!Verification.isLegalVerificationCode(verify_code)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_vcode);
		} else if (!Verification.isLegalPWD(password)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.toast_pwd_empty);
		} else {
			netWorkRegister(phoneNumber, password, verify_code);
		}
	}

	public void clickOnButtonResetPWD(View view) {
		String phoneNumber = phoneNumberView.getText().toString();
		String password = passwordView.getText().toString().trim();
		String password1 = passwordViewRepeat.getText().toString().trim();
		String verify_code = verificationCodeView.getText().toString().trim();
		if (!Verification.isMobileNO(phoneNumber)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_phone_number);
		} else if (!Verification.isLegalVerificationCode(verify_code)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.prompt_wrong_vcode);
		} else if (!Verification.isLegalPWD(password)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.toast_pwd_empty);
		} else if (!Verification.isLegalPWD(password1)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.toast_pwd_empty);
		} else if (!password.equals(password1)) {
			Utils.showToast(AuthenticatorActivity.this, R.string.toast_passwords_not_match);
		} else {
			netWorkReset(phoneNumber, password, verify_code);
			UMeng.getInstance().SendEvent(UMengEvent.RegsetPwd_Submit);
		}
	}

	/**
	 * Request code 1 is the PersonalInfoActivity launched after registration. Its success closes
	 * this activity with RESULT_OK as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
		}
	}

	public void goToFAQ(View v){
		WebViewActivity.startFrom(this, "/share/verifyCodeQuestion", R.string.title_vcode_faq);
	}
	
	/**
	 * Launches for a result, using the screen type as the request code.
	 */
	public static void startFrom(Activity context, int authenticatorType) {
		Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(EXTRA_AUTHENTICATOR_TYPE, authenticatorType);
		context.startActivityForResult(intent, authenticatorType);
	}

	/**
	 * The Context version cannot receive a result, so it uses plain startActivity.
	 */
	public static void startFrom(Context context, int authenticatorType) {
		Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(EXTRA_AUTHENTICATOR_TYPE, authenticatorType);
		context.startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		switch (item.getItemId()) {
		// Up behaves like Back: it returns to the earlier screen if there is one, and otherwise it
		// falls through to the default handling.
		case android.R.id.home:
			if(!doback())
				result=super.onOptionsItemSelected(item);
			break;
		default:
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * Example: start on login, giving [1]; open reset, giving [1,3]. Back removes 3 because it is
	 * the current screen, switches to 1 and removes it, leaving [] and returning true. A further
	 * Back finds the list empty and returns false, so the activity closes.
	 */
	private boolean doback(){
		boolean result=false;
		if(lastType.size()>0){
			int type=lastType.get(lastType.size()-1);
			if(type==authenticatorType){
				lastType.remove(lastType.size()-1);
			}
			if(lastType.size()>0){
				type=lastType.get(lastType.size()-1);
				setSwitchView(type);
				lastType.remove(lastType.size()-1);
				result=true;
			}
		}
		return result;
	}
	/** Stops a running countdown and sets it back to its full length. */
	private void stopCountdown() {
		if (timer != null) {
			timer.cancel();
			regetTime = Constants.REGET_TIME;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so that no further ticks are posted to a destroyed activity.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Leaves the activity only when there is no earlier screen to return to.
		if(!doback())
			super.onBackPressed();
	};
}
