/*
 * Binds one guidance card, meaning a text plus an indicator image, and positions the indicator by
 * changing its layout margins in the enclosing RelativeLayout. The constructor looks up the three
 * child views once, and each display call then reuses them.
 */
package com.quaravel.campussecret.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravel.campussecret.R;

public class GuidanceViewHolder {

	private View container;
	private TextView contentView;
	private ImageView indicatorView;

	public GuidanceViewHolder(View guidanceView) {
		// The container is kept only so that setTag can attach an id to it.
		container = guidanceView.findViewById(R.id.container);
		contentView = (TextView) guidanceView.findViewById(R.id.content);
		indicatorView = (ImageView) guidanceView.findViewById(R.id.indicator);
	}
	
	/**
	 * display the indicator view horizontal center by default
	 */
	public void display(int contentResId, int indicatorResId, int indicatorLeftPx) {
		contentView.setText(contentResId);
		
		// Zero or a negative id keeps whatever image the indicator already shows.
		if(indicatorResId > 0) {
			indicatorView.setImageResource(indicatorResId);
		}

		// The cast requires the indicator's parent to be a RelativeLayout; the margin is changed
		// on the existing params object in place.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
		
		// centered
		params.leftMargin = indicatorLeftPx > 0 ? indicatorLeftPx : params.width / 2;
	}
	
	public void display(int contentResId, int indicatorResId, int indicatorLeftPx, int indicatorBottomPx) {
		contentView.setText(contentResId);
		
		if(indicatorResId > 0) {
			indicatorView.setImageResource(indicatorResId);
		}

		// Same steps as the three-argument overload, and it also sets the bottom margin; a leftPx
		// of zero or less falls back to half the indicator's layout width.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
		if (indicatorLeftPx > 0) {
			params.leftMargin = indicatorLeftPx;
		} else {
			// centered
			params.leftMargin = params.width / 2;
		}
		params.bottomMargin = indicatorBottomPx;
	}
	
	public void setTag(int tag) {
		// The tag is boxed as an Integer, so readers must unbox it rather than compare it to an
		// int reference.
		container.setTag(Integer.valueOf(tag));
	}
}
