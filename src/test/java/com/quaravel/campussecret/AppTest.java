package com.quaravel.campussecret;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.quaravel.campussecret.utils.Md5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Test helper: starts a fresh stand-in server for each test, points the system's HTTP proxy at it,
 * and talks to it as other users do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PASSWORD = "secret123";
	protected StandInServer server;
	protected int port;

	@Before
	public void startServer() throws Exception {
		for (String[] singleton : new String[][] { { "com.quaravel.campussecret.SecretClient", "instance" },
				{ "com.quaravel.campussecret.db.NoticeDao", "instance" },
				{ "com.quaravel.campussecret.db.VCodeDao", "instance" } }) {
			Field f = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		server = new StandInServer(new File("stubs/server"));
		port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		// requests left from this test must not hold the next test's network threads or connections
		AjaxCallback.cancel();
		AjaxCallback.setReuseHttpClient(true);
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the main looper until the condition holds (network answers arrive from other threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets pending answers arrive for a while, for checks that something did not happen. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A request to the stand-in server as another client; form pairs make it a POST. */
	protected JSONObject call(String session, String path, String... form) throws Exception {
		HttpURLConnection c = open("http://app.example/" + path);
		if (session != null)
			c.setRequestProperty("Cookie", "PHPSESSID=" + session);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		JSONObject json = new JSONObject(body(c));
		String cookie = c.getHeaderField("Set-Cookie");
		if (cookie != null)
			json.put("session", cookie.substring("PHPSESSID=".length(), cookie.indexOf(';')));
		return json;
	}

	/** A connection to this address through the stand-in server, as the app's requests go. */
	protected HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url)
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
	}

	protected static String body(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	/** The text a TextView inside this view shows. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The code the stand-in server "texted" to a phone. */
	protected String sms(String phone) throws Exception {
		return call(null, "sms/" + phone).getJSONObject("results").getString("code");
	}

	/** Registers a user with a finished profile through the server; returns the session. */
	protected String user(String phone, String schoolId, String academyId, String grade) throws Exception {
		call(null, "user/fetchVerifyCode/" + phone);
		String session = call(null, "user/register", "username", phone, "password_hash", Md5.Md5Encode(PASSWORD),
				"verify-code", sms(phone), "platform", "android").getString("session");
		call(session, "user/finishRegister/", "school_id", schoolId, "academy_id", academyId, "grade", grade);
		return session;
	}

	/** Signs the app in as this user, as AuthenticatorActivity keeps it; returns the user's info. */
	protected JSONObject signInApp(String phone) throws Exception {
		JSONObject reply = call(null, "user/signIn", "username", phone, "password_hash", Md5.Md5Encode(PASSWORD),
				"platform", "android");
		SharedPrefStore store = SharedPrefStore.load(RuntimeEnvironment.getApplication());
		store.put("sessionid", reply.getString("session"));
		store.put("userinfo", reply.getJSONObject("results").toString());
		return reply.getJSONObject("results");
	}

	/** Posts a secret on a template background as this user; returns its id. */
	protected String post(String session, String content, int background) throws Exception {
		call(session, "secret/post", "content", content, "background-index", String.valueOf(background));
		JSONObject latest = call(session, "secret/latest").getJSONObject("results");
		return latest.getJSONArray("items").getJSONObject(0).getString("secret_id");
	}

	/** The feed's options menu as the window builds and prepares it. */
	static Menu optionsMenu(FeedActivity feed) {
		Menu menu = new PopupMenu(feed, feed.findViewById(R.id.feed_list)).getMenu();
		feed.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		feed.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}
}
