/*
 * Drives DetailActivity under Robolectric against the server reached through the inherited
 * helpers. Users, posts, comments and likes are made first with call. The app is then signed in
 * and the detail opened, either from a feed tap or from an intent that carries only secret_id.
 * Each step acts on a comment row or its menu dialog, polls with waitFor until the list or a toast
 * shows the result, and reads the stored comments back through comments. The last test checks
 * CommentListAdapter's top floor index on its own, with Comment objects built by floor.
 */
package com.quaravel.campussecret;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quaravel.campussecret.activitys.DetailActivity;
import com.quaravel.campussecret.adapters.CommentListAdapter;
import com.quaravel.campussecret.entitys.Comment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/** A post's detail: its comments, commenting, liking, deleting and reporting comments. */
public class DetailActivityTest extends AppTest {
	/**
	 * Set by open and read by row and menu, so those need open to have run first.
	 */
	ListView list;

	/** Opens the detail; slowNetwork: the post arrives only after the screen's opening animation. */
	DetailActivity open(Intent intent, final int rows, boolean slowNetwork) throws Exception {
		// The server's private lock is reached by reflection. Holding it while the activity is set
		// up makes any server work that synchronizes on it wait until the block ends. Otherwise
		// the block locks the test object, which holds nothing back.
		Field lock = StandInServer.class.getDeclaredField("lock");
		lock.setAccessible(true);
		DetailActivity detail;
		synchronized (slowNetwork ? lock.get(server) : this) {
			detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
			if (slowNetwork) // share, tapped before the post is in, does nothing
				detail.findViewById(R.id.post_share_icon).performClick();
		}
		list = (ListView) detail.findViewById(R.id.commentList);
		// The count includes the post row at position 0, so rows is the number of comments plus
		// one; the 3 in the first test means two comments.
		waitFor("the comments", () -> list.getAdapter().getCount() == rows);
		return detail;
	}

	/** The row of a comment (position 0 is the post). */
	View row(int position) {
		// A fresh view from the adapter, not a laid-out child, so it shows the adapter's current
		// data even for a position that is off screen.
		return list.getAdapter().getView(position, null, list);
	}

	Dialog menu(int position) {
		// Clicking a comment row opens its menu as a dialog, and the dialog Robolectric recorded
		// last is taken as that menu.
		list.performItemClick(row(position), position, 0);
		return ShadowDialog.getLatestDialog();
	}

	JSONArray comments(String session, String id) throws Exception {
		// The comments as the given session sees them, so per-viewer fields such as iliked belong
		// to that session.
		return call(session, "comment/fetch/" + id).getJSONObject("results").getJSONArray("items");
	}

	@Test
	public void sameSchoolUserCommentsLikesDeletesAndReports() throws Exception {
		// All three users are at school 1, so b may comment; a wrote the post and is therefore
		// marked as the poster on floor 1.
		String a = user("13800000001", "1", "11", "2021");
		String c = user("13800000003", "1", "12", "2022");
		String b = user("13800000002", "1", "13", "2023");
		String id = post(a, "楼主的秘密", 5);
		call(a, "comment/post/" + id + "/", "content", "楼主先说", "bottom", "0");
		call(c, "comment/post/" + id + "/", "content", "路过", "bottom", "0");
		// c likes floor 1, which is why row 1 shows a count of 1 while row 2 keeps its count
		// hidden.
		call(c, "comment/like/" + id + "/" + comments(a, id).getJSONObject(0).getString("comment_id") + "?floor=1");
		signInApp("13800000002");
		DetailActivity detail = open(PostJobsTest.tapFirst(PostJobsTest.feed(1, true)), 3, false);
		assertEquals("楼主先说", text(row(1), R.id.comment));
		assertEquals("1楼 • 楼主 • 刚刚 • ", text(row(1), R.id.comment_info));
		assertEquals("1", text(row(1), R.id.comment_count));
		assertEquals("2楼 • 刚刚", text(row(2), R.id.comment_info));
		assertEquals(View.INVISIBLE, row(2).findViewById(R.id.comment_count).getVisibility());

		EditText box = (EditText) detail.findViewById(R.id.comment_content);
		box.setText("我也来说");
		detail.findViewById(R.id.comment_post_button).performClick();
		waitFor("the new comment", () -> list.getAdapter().getCount() == 4);
		assertEquals("3楼 • 刚刚", text(row(3), R.id.comment_info));
		// The post header at child 0 counts the comments, now 3 with b's own.
		assertEquals("3", text(list.getChildAt(0), R.id.commentCountText));
		assertEquals(3, comments(b, id).length());

		row(2).findViewById(R.id.like).performClick();
		waitFor("the like", () -> text(row(2), R.id.comment_count).equals("1"));
		assertEquals(1, comments(b, id).getJSONObject(1).getInt("iliked"));
		// b has liked floor 2 but did not write it, so the menu offers unliking and no delete.
		Dialog menu = menu(2);
		assertEquals("取消赞", text(menu.getWindow().getDecorView(), R.id.btn_praise));
		assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
		menu.findViewById(R.id.btn_praise).performClick();
		waitFor("the unlike", () -> row(2).findViewById(R.id.comment_count).getVisibility() == View.INVISIBLE);
		assertEquals(0, comments(b, id).getJSONObject(1).getInt("liked_count"));

		// Floor 3 is b's own comment, so its menu offers delete and no report.
		menu = menu(3);
		assertEquals(View.GONE, menu.findViewById(R.id.btn_report).getVisibility());
		menu.findViewById(R.id.btn_delete).performClick();
		waitFor("the deletion", () -> list.getAdapter().getCount() == 3);
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		// The deletion brings the list back to 3 rows and the header count back to 2.
		assertEquals("2", text(list.getChildAt(0), R.id.commentCountText));
		assertEquals(2, comments(b, id).length());

		// Report opens a second dialog of reasons; picking one sends the report.
		menu(2).findViewById(R.id.btn_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.reason_2).performClick();
		waitFor("the report", () -> "已举报".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anotherSchoolCannotCommentAndADeletedPostCloses() throws Exception {
		String a = user("13800000001", "1", "11", "2021");
		// This user is at school 2 and the poster at school 1, so the comment box below is
		// disabled.
		user("13800000002", "2", "21", "2020");
		String id = post(a, "北大的秘密", 5);
		call(a, "comment/post/" + id + "/", "content", "沙发", "bottom", "0");
		signInApp("13800000002");
		// Opened from the post id alone, with slowNetwork set, so the post comes in after the
		// screen is built.
		DetailActivity detail = open(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("secret_id", id), 2, true);
		assertEquals("北大的秘密", text(list.getChildAt(0), R.id.message_text));
		assertEquals("1楼 • 楼主 • 刚刚", text(row(1), R.id.comment_info));
		EditText box = (EditText) detail.findViewById(R.id.comment_content);
		assertFalse(box.isEnabled());
		assertEquals(detail.getString(R.string.hint_only_the_university_students_can_comment), box.getHint());
		assertEquals(View.GONE, detail.findViewById(R.id.comment_post_button).getVisibility());

		String gone = post(a, "马上删除", 6);
		// The tap intent is taken while the post still exists. The post is then deleted on the
		// server before the detail opens, so the detail finishes itself with a toast.
		Intent tap = PostJobsTest.tapFirst(PostJobsTest.feed(2, true));
		call(a, "secret/delete/" + gone);
		DetailActivity closing = Robolectric.buildActivity(DetailActivity.class, tap).setup().get();
		waitFor("closing", closing::isFinishing);
		assertEquals(detail.getString(R.string.toast_secret_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newCommentsAreAskedForAboveTheLastFloorShown() {
		CommentListAdapter comments = new CommentListAdapter(RuntimeEnvironment.getApplication());
		// With no comments the top floor is 0. It then follows the highest floor held, not the
		// count: floors 1, 2, 4 and 5 give 5, and removing position 3 (floor 5) leaves 4.
		assertEquals(0, comments.getTopFloorIndex());
		comments.setCommentList(new ArrayList<Comment>(Arrays.asList(floor(1), floor(2))));
		comments.addCommentList(Arrays.asList(floor(4), floor(5)));
		assertEquals(5, comments.getTopFloorIndex());
		comments.remove(comments.getItem(3));
		assertEquals(4, comments.getTopFloorIndex());
	}

	/**
	 * A Comment with only its floor set, which is all the adapter's floor tracking reads.
	 */
	static Comment floor(int floor) {
		Comment c = new Comment();
		c.floor = floor;
		return c;
	}
}
