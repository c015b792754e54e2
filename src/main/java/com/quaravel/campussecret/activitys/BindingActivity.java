/*
 * Lists each share platform with its bound state and flips that state when its row is tapped.
 */
package com.quaravel.campussecret.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;

/**
 * The share platforms, each bound or not; a tap binds an unbound one and unbinds a bound one.
 */
public class BindingActivity extends AbstractSecretActivity {
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding);
		setActionBarTitle(R.string.binding_title);

		// One row per SHARE_MEDIA constant, in declaration order.
		final SHARE_MEDIA[] platforms = SHARE_MEDIA.values();
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return platforms.length;
			}

			@Override
			public Object getItem(int position) {
				return platforms[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated once and then reused for other platforms.
					convertView = getLayoutInflater().inflate(R.layout.binding_item, parent, false);
				}
				// The bound state is asked of OauthHelper on each bind rather than kept in the
				// adapter, so the row always shows the current state.
				SHARE_MEDIA platform = platforms[position];
				((TextView) convertView.findViewById(R.id.platform_name)).setText(platform.getDisplayName());
				((TextView) convertView.findViewById(R.id.binding_state)).setText(OauthHelper.isAuthenticated(
						BindingActivity.this, platform) ? R.string.binding_bound : R.string.binding_unbound);
				return convertView;
			}
		};
		ListView listView = (ListView) findViewById(R.id.binding_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SHARE_MEDIA platform = platforms[position];
				// Flips the stored state: a bound platform becomes unbound and an unbound one
				// becomes bound.
				OauthHelper.setAuthenticated(BindingActivity.this, platform,
						!OauthHelper.isAuthenticated(BindingActivity.this, platform));
				// Redraws the rows so the tapped one shows its new state.
				adapter.notifyDataSetChanged();
			}
		});
	}
}
