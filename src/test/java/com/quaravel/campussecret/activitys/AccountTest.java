/*
 * Exercises the account screens as real activities in Robolectric against the test server from
 * AppTest: registration with its phone and code-request limits, first profile setup, the single
 * allowed profile edit, sign-in, password reset and sign-out. Users and posts are seeded through
 * the server API; views are driven by id or by the text they show; outcomes are checked in the
 * app's stored preferences and by calling the server directly. Results between activities are
 * handed over with receiveResult, so a feed left open sees a child screen's change only after that
 * call.
 */
package com.quaravel.campussecret.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravel.campussecret.AppTest;
import com.quaravel.campussecret.FeedActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.adapters.NoMatchAdapter;
import com.quaravel.campussecret.db.VCodeDao;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.utils.Md5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/** Register, profile, log in, reset password and log out, driven through their screens. */
public class AccountTest extends AppTest {
	/**
	 * The grade picker lists YEAR, YEAR-1 and so on to YEAR-7 (8 items), so picking index 1 stores
	 * YEAR-1, as the profile test asserts.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Test
	public void registerChecksPhoneLimitsCodeRequestsAndOpensProfile() throws Exception {
		// An existing user, so asking for a code on this number gives the already-registered tip.
		user("13900000009", "1", "11", "2020");
		final AuthenticatorActivity a = auth(AuthenticatorActivity.TYPE_REGISTRATION);
		final TextView get = (TextView) a.findViewById(R.id.request_verification_code);
		// Not accepted as a phone number: the wrong-number prompt shows and code requests are
		// disabled.
		type(a, R.id.phone_number, "12345678901");
		assertEquals(a.getString(R.string.prompt_wrong_phone_number), limit(a));
		assertFalse(get.isEnabled());
		type(a, R.id.phone_number, "13900000009");
		get.performClick();
		// The registered check needs a server reply, hence the wait.
		waitFor("the registered tip", () -> a.getString(R.string.toast_phone_number_has_registered).equals(limit(a)));

		String phone = "13800000001";
		type(a, R.id.phone_number, phone);
		assertEquals(null, limit(a));
		VCodeDao dao = VCodeDao.getInstance();
		for (int i = 0; i < 6; i++)
			dao.insertData(phone); // 6 today still allows one more
		// A short countdown, so the button shows the value 1 during it and becomes usable again
		// quickly.
		a.regetTime = 2;
		get.performClick();
		waitFor("the countdown", () -> a.getString(R.string.verification_code_text, 1).equals(get.getText().toString()));
		// Six stored plus this request makes 7, the number that is refused on the next click.
		assertEquals(7, dao.getTimes(phone)); // the request counts once
		assertFalse(get.isEnabled());
		assertEquals(a.getString(R.string.toast_verification_code_sended), ShadowToast.getTextOfLatestToast());
		// Reads the code the server sent to this number.
		String code = sms(phone);
		waitFor("the countdown's end", () -> get.isEnabled());
		assertEquals(a.getString(R.string.get_verification_code), get.getText().toString());
		get.performClick();
		assertEquals(a.getString(R.string.prompt_limit_vcode), limit(a));
		assertFalse(get.isEnabled());
		// Fills the device-wide count past 10 with another number, so even a fresh number is
		// refused with the device prompt.
		while (dao.getTimes() <= 10)
			dao.insertData("13600000006");
		type(a, R.id.phone_number, "13700000007");
		get.performClick();
		assertEquals(a.getString(R.string.prompt_limit_vcode_device), limit(a));

		type(a, R.id.phone_number, phone);
		type(a, R.id.verification_code, code);
		type(a, R.id.password, PASSWORD);
		click(a, R.string.title_join);
		waitFor("the profile screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
		// noclose is set and userid carries the new account's id, as the server reports it on
		// sign-in.
		assertTrue(next.getBooleanExtra("noclose", false));
		assertEquals(signIn(phone, PASSWORD).getJSONObject("results").getString("user_id"),
				next.getStringExtra("userid"));
		// errorCode 0 shows that the session saved by registration is live on the server.
		assertEquals(0, call(prefs().getString("sessionid"), "notice/query/").getInt("errorCode"));
		type(a, R.id.phone_number, phone);
		// Once registered, the same number shows the registered prompt.
		assertEquals(a.getString(R.string.prompt_registered_phone_number), limit(a));
		// Only the profile screen's result finishes the registration screen with RESULT_OK.
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, null); // the profile is saved
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void profileOfNewUserFindsSchoolPicksAcademyAndGradeAndFeedShowsIt() throws Exception {
		String b = user("13800000002", "2", "21", "2020");
		// A post from another user, so the feed has a row to wait for.
		post(b, "秘密", 3);
		String phone = "13800000001";
		// Registers through the API rather than the screen, so the new user has no profile yet.
		call(null, "user/fetchVerifyCode/" + phone);
		JSONObject reg = call(null, "user/register", "username", phone, "password_hash", Md5.Md5Encode(PASSWORD),
				"verify-code", sms(phone), "platform", "android");
		prefs().put("sessionid", reg.getString("session"));
		ActivityController<FeedActivity> fc = feed();
		FeedActivity feed = fc.get();
		// Paused so the later resume is what reloads the school name into the feed.
		fc.pause();

		String id = reg.getJSONObject("results").getString("user_id");
		Intent i = new Intent(feed, PersonalInfoActivity.class).putExtra("userid", id).putExtra("noclose", true);
		final PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class, i).setup().get();
		waitFor("the school table", () -> p.isInited());
		AutoCompleteTextView school = (AutoCompleteTextView) p.findViewById(R.id.edit_collage);
		// An unknown school swaps in NoMatchAdapter, whose first row offers feedback instead of a
		// match.
		school.setText("东京");
		assertTrue(school.getAdapter() instanceof NoMatchAdapter);
		assertTrue(((TextView) school.getAdapter().getView(0, null, null)).getText().toString().contains("反馈"));
		pick(p, "北京", 0, 1, "北京大学", "信息科学技术学院");
		save(p, "北京大学");
		JSONObject me = signIn(phone, PASSWORD).getJSONObject("results");
		assertEquals("11", me.getString("academy_id"));
		assertEquals(String.valueOf(YEAR - 1), me.getString("grade"));
		assertEquals("北京大学", SecretClient.get(p).getUserInfo().school);
		// The first profile setup does not count as an edit: the counter stays at 0.
		assertEquals(0, prefs().getInt("modified" + id));
		fc.resume();
		assertEquals("北京大学", feed.schoolName);
	}

	@Test
	public void profileEditAfterWarningSendsChangeInfoOnce() throws Exception {
		user("13800000001", "1", "11", "2021");
		String id = signInApp("13800000001").getString("user_id");
		// Cleared so the final check shows that saving the edit set it.
		FeedActivity.needFresh = false;
		final PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		waitFor("the school table", () -> p.isInited());
		View school = p.findViewById(R.id.edit_collage);
		// An existing user's profile starts locked.
		assertFalse(school.isEnabled());
		p.findViewById(R.id.submitBtn).performClick();
		// The negative button of the warning unlocks editing.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(school.isEnabled());
		pick(p, "清华", 0, 0, "清华大学", "计算机学院");
		save(p, "唯一一次修改");
		assertEquals("21", signIn("13800000001", PASSWORD).getJSONObject("results").getString("academy_id"));
		// One edit is recorded for this user, and the test then checks that no second one is
		// offered.
		assertEquals(1, prefs().getInt("modified" + id));
		assertTrue(FeedActivity.needFresh);
		// a second edit is not offered
		PersonalInfoActivity again = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.submitBtn).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.tip).getVisibility());
	}

	@Test
	public void logInRefusesWrongPasswordKeepsSessionAndFeedReloads() throws Exception {
		String s = user("13800000001", "2", "21", "2020");
		post(s, "秘密", 3);
		// Opened as a visitor; choosing publish sends the user to sign in first.
		FeedActivity feed = feed().get();
		feed.onOptionsItemSelected(R.id.action_publish);
		Intent start = shadowOf(feed).getNextStartedActivity();
		final AuthenticatorActivity a = Robolectric.buildActivity(AuthenticatorActivity.class, start).setup().get();
		click(a, R.string.label_go_login);
		type(a, R.id.phone_number, "13800000001");
		type(a, R.id.password, "wrong123");
		click(a, R.string.title_login);
		// A wrong password shows limitTv2 and keeps the screen open.
		waitFor("the tip", () -> a.findViewById(R.id.limitTv2).getVisibility() == View.VISIBLE);
		type(a, R.id.password, PASSWORD);
		click(a, R.string.title_login);
		waitFor("the sign-in", () -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0, call(prefs().getString("sessionid"), "notice/query/").getInt("errorCode"));
		assertEquals("21", SecretClient.get(a).getUserInfo().academy_id);
		// The feed updates its school name as soon as it gets the result, before the reload
		// finishes.
		shadowOf(feed).receiveResult(start, Activity.RESULT_OK, null);
		assertEquals("清华大学", feed.schoolName);
		final ListView list = (ListView) feed.findViewById(R.id.feed_list);
		// The reload with the session marks the first row with secret_owner 1.
		waitFor("the user's feed", () -> ((Secret) list.getAdapter().getItem(0)).secret_owner == 1);
	}

	@Test
	public void resetPasswordNeedsMatchingPasswordsThenNewOneSignsIn() throws Exception {
		String phone = "13800000001";
		user(phone, "1", "11", "2021");
		final AuthenticatorActivity a = auth(AuthenticatorActivity.TYPE_LOGIN);
		type(a, R.id.phone_number, phone);
		click(a, R.string.label_forgot_password);
		// Switching to the forgot-password form keeps the typed phone number.
		assertEquals(phone, ((EditText) a.findViewById(R.id.phone_number)).getText().toString());
		a.findViewById(R.id.request_verification_code).performClick();
		waitFor("the code", () -> a.getString(R.string.toast_verification_code_sended)
				.equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.verification_code, sms(phone));
		type(a, R.id.password, "newpass1");
		type(a, R.id.repeat_new_password, "newpass2");
		click(a, R.string.reset_password);
		// Mismatched passwords are refused by the screen before any request is sent.
		assertEquals(a.getString(R.string.toast_passwords_not_match), ShadowToast.getTextOfLatestToast());
		type(a, R.id.repeat_new_password, "newpass1");
		click(a, R.string.reset_password);
		waitFor("the reset", () -> a.isFinishing());
		// The old password now gets error code 1012 instead of 0, and the new one is accepted.
		assertEquals(1012, signIn(phone, PASSWORD).getInt("errorCode"));
		assertEquals(0, signIn(phone, "newpass1").getInt("errorCode"));
	}

	@Test
	public void logOutClearsSessionAndFeedIsVisitors() throws Exception {
		post(user("13800000001", "1", "11", "2021"), "秘密", 3);
		signInApp("13800000001");
		String session = prefs().getString("sessionid");
		FeedActivity feed = feed().get();
		assertEquals("北京大学", feed.schoolName);
		feed.onOptionsItemSelected(R.id.action_settings);
		Intent start = shadowOf(feed).getNextStartedActivity();
		final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
		Preference logout = s.findPreference("logout_settings");
		// The preference's click listener is called directly, and the confirmation dialog it opens
		// is accepted.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the sign-out", () -> s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Joined, so a single check shows that both the stored user info and the session are
		// empty.
		assertEquals("", prefs().getString("userinfo") + prefs().getString("sessionid"));
		// The server no longer accepts the old session.
		assertFalse(call(session, "notice/query/").getInt("errorCode") == 0);
		shadowOf(feed).receiveResult(start, Activity.RESULT_OK, null);
		assertEquals("", feed.schoolName);
		assertFalse(feed.client.isLogin());
	}

	/** Types part of a school's name, picks the first match, then an academy and a grade. */
	private void pick(final PersonalInfoActivity p, String part, int academy, int grade, String school,
			String academyName) throws Exception {
		AutoCompleteTextView view = (AutoCompleteTextView) p.findViewById(R.id.edit_collage);
		view.setText(part);
		// The dropdown is shown and pending work is run so the matching rows exist before one is
		// clicked.
		view.showDropDown();
		settle();
		// the user taps the first row of the list under the field
		Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListView list = ((ListPopupWindow) f.get(view)).getListView();
		// performItemClick runs the item listener as a tap would, filling the field and opening
		// the academy dialog.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(school, view.getText().toString());
		waitFor("the academies", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(academyName, shadowOf(d).getItems()[academy]);
		shadowOf(d).clickOnItem(academy);
		// Picking an academy replaces it with the grade dialog, which is now the latest.
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(8, shadowOf(d).getItems().length);
		assertEquals(String.valueOf(YEAR - 7), shadowOf(d).getItems()[7]);
		shadowOf(d).clickOnItem(grade);
	}

	/** Saves the profile and confirms the dialog that shows these words. */
	private void save(final PersonalInfoActivity p, String words) throws Exception {
		p.findViewById(R.id.submitBtn).performClick();
		AlertDialog d = dialog();
		// The confirmation message must contain the expected words before it is accepted.
		assertTrue(shadowOf(d).getMessage().toString().contains(words));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the save", () -> p.isFinishing());
	}

	/** The feed, once its first page is in. */
	private static ActivityController<FeedActivity> feed() throws Exception {
		final ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class).setup();
		// Returns only after the first page is loaded, so callers can read the feed's state at
		// once.
		waitFor("the feed", () -> ((ListView) c.get().findViewById(R.id.feed_list)).getCount() > 0);
		return c;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AuthenticatorActivity auth(int type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class);
		// authenticatorType selects which form the screen opens with.
		return Robolectric.buildActivity(AuthenticatorActivity.class, i.putExtra("authenticatorType", type)).setup()
				.get();
	}

	private JSONObject signIn(String phone, String password) throws Exception {
		// Signs in through the API without a session, hashing the password as the app does;
		// returns the whole reply with errorCode.
		return call(null, "user/signIn", "username", phone, "password_hash", Md5.Md5Encode(password), "platform",
				"android");
	}

	private static SharedPrefStore prefs() {
		return SharedPrefStore.load(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** limitTv's text while it shows, else null. */
	private static String limit(Activity a) {
		TextView v = (TextView) a.findViewById(R.id.limitTv);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	/** Clicks the button or link that shows this text (its android:onClick names the method). */
	private static void click(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the given words, ignoring case; the
		// first Button or clickable match is clicked, and no match fails the test.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button || v.isClickable()) {
				v.performClick();
				return;
			}
		throw new AssertionError("no view shows " + a.getString(text));
	}
}
