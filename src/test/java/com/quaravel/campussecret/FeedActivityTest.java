/*
 * Starts FeedActivity under Robolectric and checks what it shows and what it starts. The first
 * test has nobody signed in: it builds the options menu and follows the publish item to
 * registration. The second seeds posts from two schools through the server, one of them on an
 * image uploaded through AQWork.doUpload. It then signs in and drives the list: the first page,
 * the next page loaded on reaching the end, and a pull-down reload after a deletion. Each step is
 * awaited by the adapter's count.
 */
package com.quaravel.campussecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import com.qiniu.auth.JSONObjectRet;
import com.quaravel.campussecret.activitys.AuthenticatorActivity;
import com.quaravel.campussecret.adapters.FeedAdapter;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.network.AQWork;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class FeedActivityTest extends AppTest {

	@Test
	public void startsWithListAndActionItemsAndSendsVisitorToRegistration() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		assertNotNull(feed.findViewById(R.id.feed_list));
		// the options menu as the window builds it for the action bar
		Menu menu = new PopupMenu(feed, feed.findViewById(R.id.feed_list)).getMenu();
		assertTrue(feed.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertNotNull(menu.findItem(R.id.action_publish));
		assertNotNull(menu.findItem(R.id.action_notices));
		assertNotNull(menu.findItem(R.id.action_settings));

		// Nobody is signed in, so publishing starts AuthenticatorActivity in registration mode.
		feed.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_publish));
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AuthenticatorActivity.TYPE_REGISTRATION, next.getIntExtra("authenticatorType", 0));
	}

	@Test
	public void feedShowsBothSchoolsPagesReloadsAndDropsDeletedPosts() throws Exception {
		String a = user("13800000001", "1", "11", "2021");
		String b = user("13800000002", "2", "21", "2020");
		// Ten posts from school 1, enough to spill past the first page.
		for (int i = 1; i <= 10; i++)
			post(a, "秘密" + i, 5);
		// another school's post on an uploaded image, sent as the app sends it
		final JSONObject token = call(b, "image/uptoken").getJSONObject("results");
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		// A one-element array lets the anonymous callback hand its result out, since a captured
		// local must be effectively final.
		final JSONObject[] uploaded = new JSONObject[1];
		AQWork.doUpload(RuntimeEnvironment.getApplication(), Uri.fromFile(image), token.getString("uptoken"),
				token.getString("key"), new JSONObjectRet() {
					@Override
					public void onSuccess(JSONObject obj) {
						uploaded[0] = obj;
					}

					@Override
					public void onFailure(Exception ex) {
						// A failed upload is raised from the callback as an AssertionError.
						throw new AssertionError(ex);
					}
				});
		waitFor("the upload", () -> uploaded[0] != null);
		call(b, "secret/post", "content", "图片秘密", "image-key", token.getString("key"));
		String newest = post(a, "秘密11", 7);
		// b likes and comments on the newest post, so its row shows 1 and 1.
		call(b, "secret/like/" + newest);
		call(b, "comment/post/" + newest + "/", "content", "我也是", "bottom", "0");
		signInApp("13800000001");

		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		ListView list = (ListView) feed.findViewById(R.id.feed_list);
		FeedAdapter adapter = (FeedAdapter) list.getAdapter();
		// 11 rows: the ten newest posts plus the question card at position 2.
		waitFor("the first page", () -> adapter.getCount() == 11);
		assertEquals("北京大学", feed.schoolName);
		View row = adapter.getView(0, null, list);
		assertEquals("秘密11", text(row, R.id.message_text));
		assertEquals("21级 信息科学技术学院", text(row, R.id.deliveredLabelText));
		assertEquals("1", text(row, R.id.heartCountText));
		assertEquals("1", text(row, R.id.commentCountText));
		row = adapter.getView(1, null, list);
		assertEquals("图片秘密", text(row, R.id.message_text));
		assertEquals("清华大学", text(row, R.id.deliveredLabelText));
		assertTrue(((Secret) adapter.getItem(1)).hasImage());
		// Position 2 has the question card's view type, one below GUIDANCE_NONE, so the tenth post
		// moves to position 3.
		assertEquals(FeedAdapter.GUIDANCE_NONE - 1, adapter.getItemViewType(2));
		row = adapter.getView(2, null, list);
		assertEquals("北京大学的同学们在讨论", text(row, R.id.guidance_title));
		assertTrue(text(row, R.id.content).length() > 2);
		assertEquals("秘密10", ((Secret) adapter.getItem(3)).content);

		// reaching the end loads the page after the last post
		list.setSelection(adapter.getCount() - 1);
		// The next page brings the last two posts: 12 posts and the card make 13.
		waitFor("the next page", () -> adapter.getCount() == 13);
		assertEquals("秘密1", ((Secret) adapter.getItem(12)).content);

		// a pull down reloads: the post deleted meanwhile is gone
		call(a, "secret/delete/" + newest);
		list.setSelection(0);
		long t = SystemClock.uptimeMillis();
		// A press near the top followed by moves 20 pixels apart, down to y 300, which the list
		// takes as a pull down.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 300; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		// Back to 11 rows: ten posts and the card, with the image post now first.
		waitFor("the reload", () -> adapter.getCount() == 11);
		assertEquals("图片秘密", ((Secret) adapter.getItem(0)).content);
	}
}
