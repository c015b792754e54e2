/*
 * Checks the notices end to end: the feed's notices icon, how NotificationActivity lists, orders,
 * opens and drops notices, how NotificationAdapter fills a reused row, and how NoticeDao keeps
 * each user's stored notices apart. The first test has another user like and comment on the
 * signed-in user's posts, so the feed marks new notices. It opens the list from the menu and
 * reopens it after server changes, the last time with NotificationActivity.RELOAD set. Rows are
 * compared as short strings built by shown, so one assertion covers content, unread count, like
 * mark and dimming.
 */
package com.quaravel.campussecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravel.campussecret.activitys.DetailActivity;
import com.quaravel.campussecret.activitys.NotificationActivity;
import com.quaravel.campussecret.adapters.NotificationAdapter;
import com.quaravel.campussecret.db.NoticeDao;
import com.quaravel.campussecret.entitys.Notice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class NotificationActivityTest extends AppTest {

	@Test
	public void noticesMarkFeedListUnreadFirstOpenPostsDropDeletedAndReloadAll() throws Exception {
		String a = user("13800000011", "1", "11", "2021");
		String b = user("13800000012", "2", "21", "2020");
		String p3 = post(a, "第三", 3), p1 = post(a, "第一", 4), p2 = post(a, "第二", 5);
		// b likes p3 and p1 and comments twice on p2, giving three notices; p2's two comments show
		// as +2.
		call(b, "secret/like/" + p3);
		call(b, "secret/like/" + p1);
		call(b, "comment/post/" + p2 + "/", "content", "一", "bottom", "0");
		call(b, "comment/post/" + p2 + "/", "content", "二", "bottom", "0");
		signInApp("13800000011");
		// RELOAD is static, so it is cleared here in case an earlier test left it set.
		NotificationActivity.RELOAD = false;

		final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		// the window rebuilds the options menu when the feed invalidates it: each check builds it anew
		waitFor("the notice mark", () -> noticesIcon(feed) == R.drawable.ic_menu_notice_new);
		Menu menu = optionsMenu(feed);
		feed.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_notices));
		Intent open = shadowOf(feed).getNextStartedActivity();
		// Opening the notices takes the new mark off the icon at once.
		assertEquals(R.drawable.ic_menu_notice, noticesIcon(feed));

		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class, open)
				.setup();
		ListView list = (ListView) c.get().findViewById(R.id.notification_list);
		waitFor("the notices", () -> list.getAdapter().getCount() == 3);
		assertRows(list, "第二 +2", "第一 like", "第三 like");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(p2, ((Notice) detail.getSerializableExtra("secret")).secret_id);
		// Pausing and resuming refreshes the list: p2, now read, goes to the bottom and is dimmed.
		c.pause().resume();
		assertRows(list, "第一 like", "第三 like", "第二 read");

		// the next fetch drops the post deleted on the server and clears the marks it did not bring
		call(a, "secret/delete/" + p1);
		assertRows(showNotices(open, 2), "第二 read", "第三 read");

		// after a profile change the stored notices go and all come again from the server
		call(b, "secret/cancelLike/" + p3);
		NotificationActivity.RELOAD = true;
		// With RELOAD set only p2 comes back, since b cancelled the like on p3 and p1 is deleted.
		assertRows(showNotices(open, 1), "第二 read");
	}

	private ListView showNotices(Intent open, final int count) throws Exception {
		// A new activity from the same intent each time, waited on until exactly count rows are
		// listed.
		final NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		final ListView list = (ListView) n.findViewById(R.id.notification_list);
		waitFor("the fetch", () -> list.getAdapter().getCount() == count);
		return list;
	}

	private static void assertRows(ListView list, String... rows) {
		// Each row is built fresh from the adapter rather than read from laid-out children, so
		// rows off screen are compared too.
		String[] shown = new String[list.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = shown(list.getAdapter().getView(i, null, list));
		assertEquals(Arrays.asList(rows), Arrays.asList(shown));
	}

	/** A row as "content +N" (unread comments), "content like" (liked) or "content read" (dimmed). */
	private static String shown(View row) {
		return text(row, R.id.secret_content_text)
				+ (row.findViewById(R.id.comment).getVisibility() == View.VISIBLE
						? " " + text(row, R.id.comment) : "")
				+ (row.findViewById(R.id.like).getVisibility() == View.VISIBLE ? " like" : "")
				+ (row.findViewById(R.id.cover).getVisibility() == View.VISIBLE ? " read" : "");
	}

	@Test
	public void aRecycledRowShowsOnlyItsNewNoticeInItsColours() {
		Context app = RuntimeEnvironment.getApplication();
		// light has background 0, three unread comments and a like from others; dark has
		// background 7 and nothing unread, so it shows dimmed.
		Notice light = notice("1", 3, 1), dark = notice("2", 0, 2);
		light.others_liked = 1;
		light.background = 0;
		dark.background = 7;
		NotificationAdapter adapter = new NotificationAdapter(app);
		adapter.update(Arrays.asList(light, dark));
		ListView list = new ListView(app);
		View row = adapter.getView(0, null, list);
		assertEquals("n1 +3 like", shown(row));
		TextView content = (TextView) row.findViewById(R.id.secret_content_text);
		assertEquals(app.getResources().getColor(R.color.grey), content.getCurrentTextColor());
		// The row built for light is reused for dark. The +3 and like marks must go and the grey
		// text must turn white.
		assertSame(row, adapter.getView(1, row, list));
		assertEquals("n2 read", shown(row));
		assertEquals(app.getResources().getColor(R.color.white), content.getCurrentTextColor());
	}

	@Test
	public void storedNoticesBelongToTheirUserAndKeepTimeOrderWithinEachGroup() throws Exception {
		user("13800000013", "1", "12", "2022");
		user("13800000014", "3", "31", "2022");
		signInApp("13800000013");
		NoticeDao dao = NoticeDao.getInstance();
		// Unread notices come first and each group runs from the latest last_access: 4 then 2 are
		// unread, then 3 then 1.
		dao.updateOrinsert(Arrays.asList(notice("1", 0, 5), notice("2", 1, 2), notice("3", 0, 9), notice("4", 2, 7)));
		assertEquals("4 2 3 1", ids(dao.getAll()));
		dao.read("4");
		// Id 9 was never stored, so only 3 goes. 4, now read, joins 1 in the second group ahead of
		// it.
		dao.delete(Arrays.asList("3", "9"));
		assertEquals("2 4 1", ids(dao.getAll()));

		signInApp("13800000014");
		// Another user sees none of these. Their read, delete and even deleteAll leave the first
		// user's notices as they were.
		assertEquals("", ids(dao.getAll()));
		dao.read("2");
		dao.delete(Arrays.asList("1"));
		dao.deleteAll();
		signInApp("13800000013");
		assertEquals("2 4 1", ids(dao.getAll()));
	}

	private static Notice notice(String id, int unread, long lastAccess) {
		Notice n = new Notice();
		n.secret_id = id;
		n.content = "n" + id;
		n.others_unread = unread;
		n.last_access = lastAccess;
		return n;
	}

	private static String ids(List<Notice> notices) {
		StringBuilder s = new StringBuilder();
		for (Notice n : notices)
			s.append(s.length() == 0 ? "" : " ").append(n.secret_id);
		return s.toString();
	}

	static int noticesIcon(FeedActivity feed) {
		// The icon is identified by the drawable resource that built it, so the check names a
		// resource rather than comparing pixels.
		return shadowOf(optionsMenu(feed).findItem(R.id.action_notices).getIcon()).getCreatedFromResId();
	}
}
