/*
 * Supplies a dropdown that always shows exactly one row: a two-line notice which opens
 * FeedbackActivity when tapped. The filter ignores the typed prefix and reports one result, so an
 * attached autocomplete view still has a row to show.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quaravel.campussecret.activitys.FeedbackActivity;

import java.util.ArrayList;
import java.util.List;

public class NoMatchAdapter extends BaseAdapter implements Filterable {
	private Context mContext;
	private ArrayFilter mFilter;

	public NoMatchAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// The count is fixed at one, so every position maps to the same single feedback row.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is never reused; with one row this
		// costs little.
		TextView footerView = (TextView) LayoutInflater.from(mContext)
				.inflate(android.R.layout.simple_dropdown_item_1line, parent,
						false);
		footerView.setText("没有匹配结果\n点击这里 反馈问题");
		// Single-line mode is turned off so the embedded newline renders as a second line.
		footerView.setSingleLine(false);
		footerView.setPadding(10, 10, 10, 10);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,
						FeedbackActivity.class));
			}
		});

		return footerView;
	}

	@Override
	public Filter getFilter() {
		// The filter is created lazily and then shared for the adapter's lifetime.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			List<String> mUnfilteredData = new ArrayList<String>();

			mUnfilteredData.add("dddaaaa");

			results.values = mUnfilteredData;
			results.count = mUnfilteredData.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
		}

	}

}
