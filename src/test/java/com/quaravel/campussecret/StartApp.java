/*
 * Seeds two users and four posts, signs in as the first user, opens FeedActivity and waits for it
 * to load. It then prints the action bar title with each options-menu title, and one line per feed
 * row built from the row's own views. Nothing is asserted beyond the wait for the feed.
 */
package com.quaravel.campussecret;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.quaravel.campussecret.adapters.FeedAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here (README): `mvn test -Dtest=StartApp` starts the stand-in server with a few
 * posts, launches FeedActivity in Robolectric and prints what the feed shows. Not part of the
 * test suite.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		String a = user("13900000001", "1", "12", "2022");
		String b = user("13900000002", "3", "31", "2021");
		post(a, "图书馆三楼靠窗的位置，每天都有人帮我占着", 3);
		post(b, "期末周才发现这门课从来没去过", 1);
		post(a, "食堂阿姨今天多给了我一个鸡腿", 9);
		post(b, "室友打呼噜的声音我已经录下来了", 0);
		signInApp("13900000001");
		System.out.println("stand-in server on 127.0.0.1:" + port + ", signed in as 13900000001 (北京大学)");

		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		ListView list = (ListView) feed.findViewById(R.id.feed_list);
		final FeedAdapter adapter = (FeedAdapter) list.getAdapter();
		// One more row than posts seeded is expected; rows whose view type is not GUIDANCE_NONE
		// are printed with their guidance title and content instead of the post fields.
		waitFor("the feed", () -> adapter.getCount() == 5);
		StringBuilder bar = new StringBuilder("FeedActivity, action bar: ").append(feed.getSupportActionBar().getTitle());
		Menu menu = optionsMenu(feed);
		for (int i = 0; i < menu.size(); i++)
			bar.append(" [").append(menu.getItem(i).getTitle()).append("]");
		System.out.println(bar);
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, whose text views are then
			// read.
			View row = adapter.getView(i, null, list);
			if (adapter.getItemViewType(i) == FeedAdapter.GUIDANCE_NONE)
				System.out.println(i + ": " + text(row, R.id.message_text) + "  |  " + text(row, R.id.deliveredLabelText)
						+ "  |  ♥ " + text(row, R.id.heartCountText) + "  💬 " + text(row, R.id.commentCountText));
			else
				System.out.println(i + ": [" + text(row, R.id.guidance_title) + "] " + text(row, R.id.content));
		}
	}
}
