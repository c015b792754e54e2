/*
 * Pages all template resource ids into grids of 15, five columns by three rows, for a ViewPager
 * with an icon indicator. The constructor reads the ids once from a resource array, and
 * instantiateItem builds a GridView per page fed by a TemplateGridAdapter over that page's
 * sub-list. The column width and the pager height are both derived from the screen width, so the
 * grid and its container agree in size.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.viewpagerindicator.IconPagerAdapter;
import com.quaravel.campussecret.R;

import java.util.ArrayList;
import java.util.List;

public class TemplatePagerAdapter extends PagerAdapter implements IconPagerAdapter {
	
	private List<Integer> templateResIds;
	private Context context;
	private int screenWidth;

	public TemplatePagerAdapter(Context context, int screenWidth) {
		this.context = context;
		this.screenWidth = screenWidth;

		templateResIds = new ArrayList<Integer>();

		TypedArray templates = context.getResources().obtainTypedArray(
				R.array.templates_s);
		int length = templates.length();
		for (int i = 0; i < length; i++) {
			// A missing resource at an index is stored as 0.
			templateResIds.add(templates.getResourceId(i, 0));
		}
		// The TypedArray must be recycled once the ids are copied out, and no reads may follow.
		templates.recycle();
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.indicator;
	}

	@Override
	public int getCount() {
		// Pages round up: 32 templates give ceil(32 / 15.0) = 3 pages, the last holding two.
		return (int) Math.ceil(templateResIds.size() / 15.0);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView gv = new GridView(context);
		gv.setGravity(Gravity.CENTER_VERTICAL);
		gv.setNumColumns(5);
		gv.setPadding(0, 10, 0, 10);
		gv.setColumnWidth(getColumnWidth(screenWidth));
		gv.setAdapter(new TemplateGridAdapter(context, getTemplates(position), getItemStartIndex(position), getColumnWidth(screenWidth)));
		
		// The grid is added to the container and also returned as the page key, which
		// isViewFromObject compares by identity.
		container.addView(gv);
		
		return gv;
	}
	
	private List<Integer> getTemplates(int pagerPosition) {
		int start = getItemStartIndex(pagerPosition);
		int end = start + 15;
		// The end is clamped so the last page can be short, for example subList(30, 32); the
		// result is a view over the shared list.
		return templateResIds.subList(start, Math.min(end, templateResIds.size()));
	}
	
	private int getItemStartIndex(int pagerPosition) {
		return pagerPosition * 15;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	private static int getColumnWidth(int screenWidth) {
		return screenWidth / 5;
	}
	
	public static int getPagerHeight(int screenWidth) {
		// Three rows of square cells plus 20 px, matching the grid's 10 px top and bottom padding:
		// a 720 px screen gives 144 * 3 + 20 = 452.
		return getColumnWidth(screenWidth) * 3 + 20;
	}
}
