package com.quaravel.campussecret.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.adapters.NotificationAdapter;
import com.quaravel.campussecret.db.NoticeDao;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.entitys.Notice;
import com.quaravel.campussecret.entitys.NoticeList;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;

/**
 * The user's posts that others liked or commented on. Shows the stored notices, then fetches the
 * new ones (all of them when nothing is stored or RELOAD is set) and shows the list again.
 */
public class NotificationActivity extends AbstractSecretActivity {
	/** Set when the stored notices are stale (the profile changed): the next visit refetches all. */
	public static boolean RELOAD;
	private NotificationAdapter adapter;
	private NoticeDao noticeDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		setActionBarTitle(R.string.notification_title);

		noticeDao = NoticeDao.getInstance();
		adapter = new NotificationAdapter(this);
		ListView listView = (ListView) findViewById(R.id.notification_list);
		listView.setEmptyView(findViewById(R.id.notification_empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Notice notice = (Notice) parent.getAdapter().getItem(position);
				noticeDao.read(notice.secret_id);
				Intent intent = new Intent(NotificationActivity.this, DetailActivity.class);
				intent.putExtra("secret", notice);
				startActivity(intent);
			}
		});
		fetch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

	private void reload() {
		adapter.update(noticeDao.getAll());
	}

	private void fetch() {
		String url;
		if (RELOAD || !noticeDao.hasData()) {
			if (RELOAD) {
				noticeDao.deleteAll();
				RELOAD = false;
			}
			url = AQWork.NOTICE_ALL;
		} else {
			url = AQWork.NOTICE;
		}
		new AQWork(this).postNetWork(url, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if (mentity.errorCode == 0) {
					NoticeList noticeList = (NoticeList) getEntity(NoticeList.class);
					if (noticeList.results != null) {
						// Gson leaves a list the reply does not carry null.
						if (noticeList.results.items != null) {
							noticeDao.updateOrinsert(noticeList.results.items);
						}
						if (noticeList.results.deleted != null) {
							noticeDao.delete(noticeList.results.deleted);
						}
					}
					reload();
				}
			}
		}, progressDialog);
	}
}
