/*
 * Shows one page of template thumbnails as square ImageViews in a grid, tagging each cell with its
 * overall template number. TemplatePagerAdapter builds one of these per page, giving it that
 * page's slice of resource ids and the page's starting index.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quaravel.campussecret.R;

import java.util.List;

public class TemplateGridAdapter extends BaseAdapter {

	private List<Integer> templateResIds;
	private int start;
	private AbsListView.LayoutParams params;
	private LayoutInflater inflater;

	public TemplateGridAdapter(Context context, List<Integer> templateResIds, int start, int itemSize) {
		this.templateResIds = templateResIds;
		this.start = start;
		inflater = LayoutInflater.from(context);
		// A single params object of itemSize by itemSize is shared by every cell, which keeps all
		// cells square.
		this.params =  new AbsListView.LayoutParams(itemSize, itemSize);
	}

	@Override
	public int getCount() {
		return templateResIds.size();
	}

	@Override
	public Integer getItem(int position) {
		return templateResIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		if (convertView == null) {
			// Inflating with a null parent drops the layout's own params, so the square params are
			// applied explicitly.
			view = inflater.inflate(R.layout.item_template, null);
			view.setLayoutParams(params);
		} else {
			view = convertView;
		}
		
		// The cast requires the item_template root to be an ImageView.
		ImageView img = (ImageView) view;
		// The tag is a 1-based overall index: on the page starting at 15, position 2 is tagged 18.
		img.setTag(start + position + 1);
		img.setImageResource(getItem(position));
		return img;
	}
}
