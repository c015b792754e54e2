package com.quaravel.campussecret.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.quaravel.campussecret.AppTest;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.db.VCodeDao;
import com.quaravel.campussecret.network.AQWork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class WebViewActivityTest extends AppTest {

	@Test
	public void pledgeCodeFaqAndPrivacyLoadTheirPagesUnderTheirTitles() throws Exception {
		AuthenticatorActivity reg = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.class)
						.putExtra("authenticatorType", AuthenticatorActivity.TYPE_REGISTRATION)).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		reg.getWindow().getDecorView().findViewsWithText(found, reg.getString(R.string.label_protocol),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertPage(reg, "share/readme", R.string.pledge, "请遵守法律法规");

		// the phone asked for codes seven times today: the limit prompt leads to the FAQ
		for (int i = 0; i < 7; i++)
			VCodeDao.getInstance().insertData("13800000041");
		((EditText) reg.findViewById(R.id.phone_number)).setText("13800000041");
		reg.findViewById(R.id.request_verification_code).performClick();
		View limit = reg.findViewById(R.id.limitTv);
		assertEquals(View.VISIBLE, limit.getVisibility());
		limit.performClick();
		assertPage(reg, "share/verifyCodeQuestion", R.string.title_vcode_faq, "两分钟后可重新获取");

		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivityTest.click(s, "privacy_settings");
		assertPage(s, "", R.string.app_name, "发布的内容不显示你的身份");
	}

	private void assertPage(Activity from, String path, int title, String shows) throws Exception {
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		assertEquals(page.getString(title),
				text(page.getSupportActionBar().getCustomView(), R.id.title));
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(AQWork.DEFAULT_HOST + path, url);
		HttpURLConnection c = open(url);
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains(shows));
	}
}
