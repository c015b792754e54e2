/*
 * Shows the feed of secrets and loads it in pages. loadFeed fetches the first page and loadMore
 * fetches the page after the last shown secret; both share the loading flag, so only one request
 * runs at a time. FeedCallBack merges each reply into items and hands the list to the adapter.
 * queryNotice runs on each resume and sets newNotice, which onPrepareOptionsMenu turns into the
 * notices icon. Publishing or settings returning RESULT_OK, or needFresh set by another screen,
 * reload the feed from its first page.
 */
package com.quaravel.campussecret;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.MyListView;
import com.quaravel.campussecret.activitys.AuthenticatorActivity;
import com.quaravel.campussecret.activitys.DetailActivity;
import com.quaravel.campussecret.activitys.NotificationActivity;
import com.quaravel.campussecret.activitys.PublishSecretActivity;
import com.quaravel.campussecret.activitys.SettingsActivity;
import com.quaravel.campussecret.adapters.FeedAdapter;
import com.quaravel.campussecret.adapters.GuidanceViewHolder;
import com.quaravel.campussecret.adapters.PostViewHolder;
import com.quaravel.campussecret.entitys.NoticeQuery;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.entitys.SecretList;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the feed of secrets, newest first, with the question card, paging at the end of
 * the list, reload on a pull down, and the action bar's publish, notices and settings items.
 */
public class FeedActivity extends AbstractSecretActivity {
	/**
	 * onActivityResult does not check these codes, so a RESULT_OK from either screen reloads the
	 * feed.
	 */
	private static final int REQUEST_PUBLISH = 10;
	private static final int REQUEST_SETTINGS = 11;
	/** set by the profile screen: the feed reloads on resume */
	public static boolean needFresh;
	/** the action bar's height in pixels */
	public static int ACTIONBAR_HEIGHT;
	public String schoolName;
	private MyListView listView;
	private FeedAdapter adapter;
	private List<Secret> items = new ArrayList<Secret>();
	/**
	 * True while a feed request is out; loadFeed and loadMore return early while it is set, and
	 * both callback paths clear it.
	 */
	private boolean loading;
	/**
	 * Turns false once a page comes back empty, which stops loadMore until a later reply brings
	 * items again.
	 */
	private boolean hasMore = true;
	private boolean newNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		TypedValue tv = new TypedValue();
		// If the theme cannot resolve the attribute, ACTIONBAR_HEIGHT keeps its earlier value, 0
		// on first use.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			ACTIONBAR_HEIGHT = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		client = SecretClient.get(getApplicationContext());
		adapter = new FeedAdapter(this);
		listView = (MyListView) findViewById(R.id.feed_list);
		listView.setAdapter(adapter);
		listView.setOnSlidingFinishedListener(new MyListView.SlidingListener() {
			@Override
			public void onSlidingFinished(PostViewHolder holder) {
				// A finished swipe on a post toggles its like only for a signed-in user; anyone
				// else is sent to registration instead.
				if (client.isLogin())
					adapter.toggleLike(holder);
				else
					AuthenticatorActivity.startFrom(FeedActivity.this, AuthenticatorActivity.TYPE_REGISTRATION);
			}

			@Override
			public void onScrollToTop() {
				loadFeed();
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Asks for more once the last row is on screen, for example first 3 + visible 5 >=
				// total 8; the totalItemCount check skips the empty list.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					loadMore();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of type GUIDANCE_NONE open the detail screen; taps on rows of any
				// other view type do nothing.
				if (adapter.getItemViewType(position) == FeedAdapter.GUIDANCE_NONE) {
					Intent intent = new Intent(FeedActivity.this, DetailActivity.class);
					intent.putExtra("secret", (Secret) adapter.getItem(position));
					startActivity(intent);
				}
			}
		});
		loadFeed();
		SettingsActivity.checkUpgrade(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before loading, so one request from another screen gives exactly one
		// reload.
		if (needFresh) {
			needFresh = false;
			loadFeed();
		}
		// Runs on every resume, not only the first, so the notices icon reflects the server each
		// time the feed comes back into view.
		queryNotice();
	}

	private void loadFeed() {
		// A reload asked for while any request is out, even a next-page one, is dropped rather
		// than queued.
		if (loading)
			return;
		loading = true;
		// The user's school is read again at each reload, so a changed profile shows on the next
		// one.
		schoolName = client.getUserInfo().school;
		new AQWork(this).postNetWork(AQWork.FEED_NEW, new FeedCallBack(true), false);
	}

	private void loadMore() {
		// Without items there is no last secret_id to page from, so paging waits for the first
		// load.
		if (loading || !hasMore || items.isEmpty())
			return;
		loading = true;
		// The next page is keyed by the secret_id of the last item shown, so the request asks for
		// what comes after it.
		new AQWork(this).postNetWork(AQWork.FEED_POS + items.get(items.size() - 1).secret_id,
				new FeedCallBack(false), false);
	}

	private class FeedCallBack extends CallBack<String> {
		private boolean reload;

		FeedCallBack(boolean reload) {
			this.reload = reload;
		}

		@Override
		protected void callback_success(String object) {
			// Cleared before the reply is checked, so an unreadable or failed reply still lets the
			// next load start.
			loading = false;
			SecretList entity = (SecretList) getEntity(SecretList.class);
			if (entity == null || entity.errorCode != 0 || entity.results == null)
				return;
			// A reload starts a new list and resets the question card from the reply; a next page
			// only appends.
			if (reload) {
				items = new ArrayList<Secret>();
				adapter.clearQuestion();
				adapter.setQuestion(entity.results.question, false);
			}
			items.addAll(entity.results.items);
			// An empty page means the end of the feed; a non-empty one, reload or not, allows
			// paging again.
			hasMore = !entity.results.items.isEmpty();
			adapter.update(items);
		}

		@Override
		protected void callback_error(AjaxStatus status) {
			loading = false;
		}
	}

	private void queryNotice() {
		if (!client.isLogin())
			return;
		new AQWork(this).postNetWork(AQWork.NOTICE_QUERY, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				NoticeQuery entity = (NoticeQuery) getEntity(NoticeQuery.class);
				if (entity != null && entity.errorCode == 0 && entity.results != null) {
					// New comments or new likes light the icon; supportInvalidateOptionsMenu then
					// reruns onPrepareOptionsMenu to swap it.
					newNotice = entity.results.new_comments > 0 || entity.results.isNewLiked();
					supportInvalidateOptionsMenu();
				}
			}
		}, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feed, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem notices = menu.findItem(R.id.action_notices);
		// The item can be absent when the menu is prepared before R.menu.feed has been inflated
		// into it.
		if (notices != null)
			notices.setIcon(newNotice ? R.drawable.ic_menu_notice_new : R.drawable.ic_menu_notice);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOptionsItemSelected(int itemId) {
		// Without a signed-in user every item, settings included, leads to registration instead.
		if (!client.isLogin()) {
			AuthenticatorActivity.startFrom(this, AuthenticatorActivity.TYPE_REGISTRATION);
		} else if (itemId == R.id.action_publish) {
			startActivityForResult(new Intent(this, PublishSecretActivity.class), REQUEST_PUBLISH);
		} else if (itemId == R.id.action_notices) {
			// The marker is cleared and the menu redrawn before the notices screen opens, so the
			// feed shows the plain icon on return.
			newNotice = false;
			supportInvalidateOptionsMenu();
			startActivity(new Intent(this, NotificationActivity.class));
		} else if (itemId == R.id.action_settings) {
			SettingsActivity.startFrom(this, REQUEST_SETTINGS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, reloads the feed from its first page.
		if (resultCode == RESULT_OK)
			loadFeed();
	}

	/**
	 * Removes the post shown at this list position (which counts the question card).
	 */
	public void deleteCell(View v, int position) {
		// The row's holder, when it has one, is flagged with needInflate before the list changes.
		PostViewHolder holder = (PostViewHolder) v.getTag(R.layout.feed_post);
		if (holder != null)
			holder.needInflate = true;
		// The item is looked up through the adapter because position counts the question card, so
		// it is not an index into items.
		items.remove(adapter.getItem(position));
		adapter.update(items);
	}

	/**
	 * Shows the first post's coach mark: type 0 for a post of the user's school, 1 for another
	 * school's.
	 */
	public void displayMaskGuidance(PostViewHolder holder, int type) {
		// A coach mark is not shown over a screen that is closing.
		if (isFinishing())
			return;
		View guidanceView = holder.getGuidanceView();
		GuidanceViewHolder guidanceViewHolder = (GuidanceViewHolder) guidanceView.getTag();
		guidanceViewHolder.setTag(type);
		// The last argument is the heart's distance from the row's bottom: a row 600 high with the
		// heart's top at 520 gives 80.
		guidanceViewHolder.display(type == 0 ? R.string.guidance_own_school : R.string.guidance_other_school,
				0, holder.heartIconParent.getLeft(), holder.view.getHeight() - holder.heartIconParent.getTop());
		Utils.startAnimation(guidanceView, AnimationUtils.loadAnimation(this, R.anim.fade_in), View.VISIBLE);
	}

	public void clickOnCloseGuidance(View view) {
		// Only a view carrying a tag closes a coach mark; an untagged one does nothing.
		if (view.getTag() != null) {
			Utils.startAnimation((View) view.getParent(), AnimationUtils.loadAnimation(this, R.anim.fade_out),
					View.GONE);
			// The close is remembered per tag, for example tag 0 stores "guidance_0" as true.
			prefStore.put("guidance_" + view.getTag(), true);
		}
	}

	public void clickOnRefreshGuidance(View view) {
		adapter.refreshGuidance();
	}

	public void onKeyboardDismissed() {
		// Clearing the focused view takes the cursor out of the field once the keyboard is gone.
		View focus = getCurrentFocus();
		if (focus != null)
			focus.clearFocus();
	}
}
