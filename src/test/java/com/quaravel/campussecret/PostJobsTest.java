/*
 * Exercises what a user can do to a post in FeedActivity and DetailActivity under Robolectric,
 * against posts seeded through the server. Tests open the feed with feed or openFeed, which fill
 * the feed, list and adapter fields that row and the asserts read. They then drive views by
 * clicks, synthetic touch events or by advancing the main looper, and confirm each change both on
 * screen and again through call. The coach marks depend on two flags in SharedPrefStore. The last
 * tests check FeedAdapter, GuidanceViewHolder and PostViewHelper on their own, without the server.
 */
package com.quaravel.campussecret;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaravel.campussecret.activitys.AuthenticatorActivity;
import com.quaravel.campussecret.activitys.DetailActivity;
import com.quaravel.campussecret.adapters.FeedAdapter;
import com.quaravel.campussecret.adapters.GuidanceViewHolder;
import com.quaravel.campussecret.adapters.PostViewHelper;
import com.quaravel.campussecret.adapters.PostViewHolder;
import com.quaravel.campussecret.entitys.Question;
import com.quaravel.campussecret.entitys.Secret;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The feed's post jobs: like and unlike, the post menu, the coach marks and the question card. */
public class PostJobsTest extends AppTest {
	/**
	 * Set together by openFeed; a later openFeed replaces all three.
	 */
	FeedActivity feed;
	ListView list;
	FeedAdapter adapter;

	static SharedPrefStore prefs() {
		// Loaded anew on each call from the application.
		return SharedPrefStore.load(RuntimeEnvironment.getApplication());
	}

	/** Opens the feed and waits for its rows; coachMarksSeen: the user closed both coach marks. */
	static FeedActivity feed(final int count, boolean coachMarksSeen) throws Exception {
		if (coachMarksSeen) {
			// guidance_0 is the own-school mark and guidance_1 the other-school mark, as the
			// coach-mark test shows.
			prefs().put("guidance_0", true);
			prefs().put("guidance_1", true);
		}
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		final ListView list = (ListView) feed.findViewById(R.id.feed_list);
		// The wait also needs a laid-out child, so getChildAt(0) is usable as soon as this
		// returns.
		waitFor("the feed", () -> list.getAdapter().getCount() == count && list.getChildCount() > 0);
		return feed;
	}

	/** The intent the feed starts when its first row is tapped. */
	static Intent tapFirst(FeedActivity feed) {
		ListView list = (ListView) feed.findViewById(R.id.feed_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// getNextStartedActivity takes the intent out of the shadow's queue, so later calls see
		// later starts.
		return shadowOf(feed).getNextStartedActivity();
	}

	void openFeed(int count, boolean coachMarksSeen) throws Exception {
		feed = feed(count, coachMarksSeen);
		list = (ListView) feed.findViewById(R.id.feed_list);
		adapter = (FeedAdapter) list.getAdapter();
	}

	View row(int position) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition. It gives null for a position that is not laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static Object heartFilter(View row) {
		return ((ImageView) row.findViewById(R.id.heart_icon)).getColorFilter();
	}

	static PorterDuffColorFilter colour(int color) {
		// Tints are compared as SRC_ATOP filters, relying on PorterDuffColorFilter equality by
		// colour and mode.
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	static void idle(int millis) {
		// Advances the main looper's clock by millis and runs what falls due, such as animations
		// and scheduled coach marks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Drags a finger right across the first row, as a user likes by a swipe. */
	void swipe() {
		long t = SystemClock.uptimeMillis();
		// From x 10 to 250 at y 150 in steps of 20 over 300 ms, then a lift and 300 ms of the
		// clock.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
		for (int x = 30; x <= 250; x += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 150, 0));
		idle(300);
	}

	/** A finger's tap at the middle of the view, given to the screen's window as a user gives it. */
	static void tap(DetailActivity detail, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates, since the event goes to the activity's window rather than to the
		// view: a view at (40, 100) sized 80 by 60 is tapped at (80, 130).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the tap queued, such as the click a view posts after the up event.
		shadowOf(Looper.getMainLooper()).idle();
	}

	JSONObject secret(String session, String id) throws Exception {
		return call(session, "secret/secret/" + id).getJSONObject("results").getJSONObject("item");
	}

	@Test
	public void likeAndUnlikeByHeartInFeedAndDetailAndBySwipe() throws Exception {
		String a = user("13800000001", "1", "11", "2021");
		String id = post(a, "暗底的秘密", 5);
		signInApp("13800000001");
		openFeed(1, true);
		int red = feed.getResources().getColor(R.color.red);
		long t = SystemClock.uptimeMillis(); // a finger touches the post and lifts without a drag
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 150, 0));
		row(0).findViewById(R.id.heart_click_surface).performClick();
		waitFor("the like", () -> text(row(0), R.id.heartCountText).equals("1"));
		// A red tint marks the liked heart.
		assertEquals(colour(red), heartFilter(row(0)));
		assertEquals(1, secret(a, id).getInt("iliked"));
		swipe(); // a swipe on a liked post changes nothing
		settle();
		assertEquals(1, secret(a, id).getInt("iliked"));
		row(0).findViewById(R.id.heart_click_surface).performClick();
		waitFor("the unlike", () -> row(0).findViewById(R.id.heartCountText).getVisibility() == View.INVISIBLE);
		assertEquals(colour(0xFFFFFFFF), heartFilter(row(0)));
		assertEquals(0, secret(a, id).getInt("liked_count"));

		swipe();
		waitFor("the like by a swipe", () -> text(row(0), R.id.heartCountText).equals("1"));
		assertEquals(colour(red), heartFilter(row(0)));
		assertEquals(1, secret(a, id).getInt("liked_count"));

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, tapFirst(feed)).setup().get();
		// In the detail the post is the header at child 0 of the comment list.
		View header = ((ListView) detail.findViewById(R.id.commentList)).getChildAt(0);
		assertEquals("1", text(header, R.id.heartCountText));
		header.findViewById(R.id.heart_click_surface).performClick();
		// Unliking in the detail shows 0, where the feed row hides its count instead.
		waitFor("the unlike in the detail", () -> text(header, R.id.heartCountText).equals("0"));
		assertEquals(colour(0xFFFFFFFF), heartFilter(header));
		assertEquals(0, secret(a, id).getInt("iliked"));
	}

	@Test
	public void visitorIsSentToRegistrationByHeartAndSwipe() throws Exception {
		String id = post(user("13800000001", "1", "11", "2021"), "秘密", 5);
		// No signInApp here, so the feed runs for a visitor.
		openFeed(1, true);
		row(0).findViewById(R.id.heart_click_surface).performClick();
		Intent next = shadowOf(feed).getNextStartedActivity();
		assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AuthenticatorActivity.TYPE_REGISTRATION, next.getIntExtra("authenticatorType", 0));
		swipe();
		next = shadowOf(feed).getNextStartedActivity();
		assertEquals(AuthenticatorActivity.TYPE_REGISTRATION, next.getIntExtra("authenticatorType", 0));
		settle();
		// Neither the heart nor the swipe sent a like, checked through a null session.
		assertEquals(0, secret(null, id).getInt("liked_count"));
		assertEquals("0", text(row(0), R.id.heartCountText));
	}

	@Test
	public void postMenuSharesReportsHidesAndDeletesAfterConfirming() throws Exception {
		String a = user("13800000001", "1", "11", "2021");
		String b = user("13800000002", "2", "21", "2020");
		String own = post(a, "我的秘密", 5);
		post(b, "要隐藏的", 6);
		String reported = post(b, "要举报的", 7);
		signInApp("13800000001");
		// Three posts and the question card make four rows. The card only counts after two posts,
		// so the report leaves 2 rows and the hiding leaves 1.
		openFeed(4, true);
		// Row 0 is b's newest post, so its menu has no delete.
		row(0).findViewById(R.id.flagIcon).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
		menu.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is the post's content, a space, then a share link that ends in the post
		// id and an empty target parameter.
		assertEquals("要举报的 http://www.app-server.example/share/secret/" + reported + "?target=",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		row(0).findViewById(R.id.flagIcon).performClick();
		// The dialog caught first is clicked again after the flag is tapped anew, so the feed
		// shows the same dialog each time.
		menu.findViewById(R.id.btn_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.reason_3).performClick();
		waitFor("the report", () -> adapter.getCount() == 2);
		assertEquals("已举报", ShadowToast.getTextOfLatestToast());
		assertEquals("要隐藏的", text(row(0), R.id.message_text));

		row(0).findViewById(R.id.flagIcon).performClick();
		menu.findViewById(R.id.btn_remove).performClick();
		waitFor("the hiding", () -> adapter.getCount() == 1);
		assertEquals("我的秘密", text(row(0), R.id.message_text));
		// Hiding applies to a alone: a's latest posts no longer include it, while b's still do.
		assertFalse(call(a, "secret/latest").toString().contains("要隐藏的"));
		assertTrue(call(b, "secret/latest").toString().contains("要隐藏的"));

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, tapFirst(feed)).setup().get();
		tap(detail, detail.findViewById(R.id.post_share_icon));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
		tap(detail, ((ListView) detail.findViewById(R.id.commentList)).getChildAt(0).findViewById(R.id.flagIcon));
		// The detail builds its own menu dialog rather than the feed's.
		assertNotSame(menu, ShadowDialog.getLatestDialog());
		menu = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, menu.findViewById(R.id.btn_report).getVisibility());
		menu.findViewById(R.id.btn_delete).performClick();
		// Delete asks for confirmation; the positive button confirms, and the detail then
		// finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", detail::isFinishing);
		// The deleted post now comes back as an error code.
		assertEquals(2011, call(a, "secret/secret/" + own).getInt("errorCode"));
	}

	@Test
	public void coachMarksShowOnceForEachKindAndQuestionCardRefreshes() throws Exception {
		String a = user("13800000001", "1", "11", "2021");
		String b = user("13800000002", "2", "21", "2020");
		post(a, "本校的", 5);
		signInApp("13800000001");
		// With no flags set, the own-school mark shows on the first own-school post and closing it
		// stores guidance_0. The next open, with a post from another school, shows the other mark
		// and stores guidance_1.
		openFeed(1, false);
		closeCoachMark(R.string.guidance_own_school);
		assertTrue(prefs().getBoolean("guidance_0"));
		post(b, "外校的", 6);
		openFeed(2, false);
		closeCoachMark(R.string.guidance_other_school);
		assertTrue(prefs().getBoolean("guidance_1"));

		post(a, "本校的又一条", 7);
		openFeed(4, false);
		// Once both flags are set, new posts of either kind show no mask even after 600 ms.
		idle(600);
		assertNull(row(0).findViewById(R.id.mask_guidance));
		post(b, "外校的又一条", 8);
		openFeed(5, false);
		idle(600);
		assertNull(row(0).findViewById(R.id.mask_guidance));

		// Scrolling to position 2 lays out the question card. Its refresh button swaps the
		// question, which is checked by its text.
		list.setSelection(2);
		waitFor("the question card", () -> row(2) != null && row(2).findViewById(R.id.refreshbtn) != null);
		final String question = text(row(2), R.id.content);
		row(2).findViewById(R.id.refreshbtn).performClick();
		waitFor("another question", () -> !text(row(2), R.id.content).equals(question));
		assertTrue(text(row(2), R.id.content).length() > 2);
	}

	@Test
	public void coachMarkPointerStandsAtTheGivenLeftElseAtHalfItsWidth() {
		View mask = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.mask_guidance, null);
		GuidanceViewHolder guidance = new GuidanceViewHolder(mask);
		RelativeLayout.LayoutParams pointer = (RelativeLayout.LayoutParams) mask.findViewById(R.id.indicator)
				.getLayoutParams();
		// display is called twice with a left of 0, and the margin must still be half the
		// pointer's width; a left of 40 sets it to 40.
		guidance.display(R.string.guidance_own_school, 0, 0);
		guidance.display(R.string.guidance_own_school, 0, 0);
		assertEquals(pointer.width / 2, pointer.leftMargin);
		guidance.display(R.string.guidance_own_school, 0, 40);
		assertEquals(40, pointer.leftMargin);
	}

	void closeCoachMark(int textId) throws Exception {
		settle(); // a late page may bind the first row again and so schedule its coach mark again
		// 600 ms lets the scheduled mark appear.
		idle(600);
		View mask = row(0).findViewById(R.id.mask_guidance);
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(feed.getString(textId), text(mask, R.id.content));
		// A click on the mask's container closes it, and 600 ms lets the closing finish.
		mask.findViewById(R.id.container).performClick();
		idle(600);
		assertEquals(View.GONE, mask.getVisibility());
	}

	@Test
	public void feedCountsTheQuestionCardAtThirdPlaceOnlyAfterTwoPosts() throws Exception {
		FeedAdapter adapter = new FeedAdapter(Robolectric.buildActivity(FeedActivity.class).setup().get());
		List<Secret> items = Arrays.asList(new Secret(), new Secret(), new Secret());
		Question question = new Question();
		question.question = "周末去哪儿";
		// The question is set before any posts. With two posts the card takes no place; with three
		// it sits at position 2 and the third post moves to position 3. Clearing the question
		// moves that post back.
		adapter.setQuestion(question, false);
		adapter.update(items.subList(0, 2));
		assertEquals(2, adapter.getCount());
		assertEquals(FeedAdapter.GUIDANCE_NONE, adapter.getItemViewType(1));
		adapter.update(items);
		assertEquals(4, adapter.getCount());
		assertEquals(FeedAdapter.GUIDANCE_NONE - 1, adapter.getItemViewType(2));
		assertSame(items.get(1), adapter.getItem(1));
		assertSame(items.get(2), adapter.getItem(3));
		adapter.clearQuestion();
		assertEquals(3, adapter.getCount());
		assertEquals(FeedAdapter.GUIDANCE_NONE, adapter.getItemViewType(2));
		assertSame(items.get(2), adapter.getItem(2));
	}

	@Test
	public void heartIsRedWhenLikedElseGreyOnTheLightTemplatesAndWhiteOnOthers() {
		Context app = RuntimeEnvironment.getApplication();
		PostViewHolder holder = new PostViewHolder(LayoutInflater.from(app).inflate(R.layout.feed_post, null));
		int red = app.getResources().getColor(R.color.red), grey = app.getResources().getColor(R.color.grey);
		// Each case gives background, liked flag and expected tint. A liked heart is red on any
		// background; an unliked one is grey on backgrounds 0 and 1 and white on 7.
		int[][] cases = { { 0, 0, grey }, { 1, 0, grey }, { 1, 1, red }, { 7, 0, 0xFFFFFFFF }, { 7, 1, red } };
		for (int[] c : cases) {
			Secret post = new Secret();
			post.background = c[0];
			post.iliked = c[1];
			// One holder serves every case, so each call must overwrite the tint the previous case
			// left.
			PostViewHelper.setPostHeartIcon(holder, post, app);
			assertEquals("background " + c[0] + " liked " + c[1], colour(c[2]), holder.heartIcon.getColorFilter());
		}
	}
}
