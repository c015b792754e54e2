/*
 * Stand-in for a UI widget not served with this method (the served build has no
 * setActionBarHeight): a ListView whose header, added by addParallaxedHeaderView, moves at half
 * the rate of the list as the list scrolls.
 */
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;

public class ParallaxListView extends ListView implements AbsListView.OnScrollListener {
	private static final float PARALLAX_FACTOR = 0.5f;
	private View parallaxedHeader;
	private int actionBarHeight;

	public ParallaxListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	/** Adds v as the list's header; it then trails the scroll at half rate. */
	public void addParallaxedHeaderView(View v) {
		addHeaderView(v);
		parallaxedHeader = v;
	}

	/**
	 * Height of the bar over the list: the header stops moving once only this much of it is left
	 * on screen.
	 */
	public void setActionBarHeight(int actionBarHeight) {
		this.actionBarHeight = actionBarHeight;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (parallaxedHeader == null || firstVisibleItem != 0 || getChildCount() == 0
				|| getChildAt(0) != parallaxedHeader) {
			return;
		}
		int scrolled = -parallaxedHeader.getTop();
		int limit = parallaxedHeader.getHeight() - actionBarHeight;
		scrolled = Math.max(0, Math.min(scrolled, limit));
		ViewHelper.setTranslationY(parallaxedHeader, scrolled * PARALLAX_FACTOR);
	}
}
