package com.quaravel.campussecret.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import com.quaravel.campussecret.AppTest;
import com.quaravel.campussecret.FeedActivity;
import com.quaravel.campussecret.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

	@Before
	@After
	public void latestVersionAgain() {
		SettingsActivity.needUpgrade = false;
		System.clearProperty("standin.latestVersion");
		System.clearProperty("standin.force");
	}

	@Test
	public void versionRowChecksServerAfterFeedMarkedItAndRowsOpenProfileAndInvite() throws Exception {
		user("13800000021", "1", "11", "2021");
		signInApp("13800000021");
		System.setProperty("standin.latestVersion", "1.1");
		Robolectric.buildActivity(FeedActivity.class).setup();
		AlertDialog offer = waitForDialog(null);
		final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View row = s.findPreference("version_settings").getView(null, s.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_marker).getVisibility());

		System.setProperty("standin.latestVersion", "1.0");
		click(s, "version_settings");
		waitFor("no news", () -> s.getString(R.string.update_nonewver).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("standin.latestVersion", "1.1");
		click(s, "version_settings");
		offer = waitForDialog(offer);
		assertEquals("可以更新到 1.1 版本", shadowOf(offer).getMessage().toString());
		assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		System.setProperty("standin.force", "2");
		click(s, "version_settings");
		offer = waitForDialog(offer);
		assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		click(s, "personal_settings");
		assertEquals(PersonalInfoActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, "invite_settings");
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("校园秘密 http://app-server.example/", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bindingsToggleAndSettingsCountTheBoundOnes() throws Exception {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertEquals("未绑定", c.get().findPreference("share_settings").getSummary());
		click(c.get(), "share_settings");
		BindingActivity b = Robolectric.buildActivity(BindingActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) b.findViewById(R.id.binding_list);
		for (int position : new int[] { 0, 2, 1, 2 })
			list.performItemClick(null, position, position);
		String[] states = new String[3];
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			states[i] = text(row, R.id.platform_name) + " " + text(row, R.id.binding_state);
		}
		assertEquals("新浪微博 已绑定,微信 已绑定,QQ空间 未绑定", String.join(",", states));
		c.pause().resume();
		assertEquals("已绑定2个", c.get().findPreference("share_settings").getSummary());
	}

	/** Taps a row of a settings screen. */
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		fail("no row " + key);
	}

	private static AlertDialog waitForDialog(final AlertDialog previous) throws Exception {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
