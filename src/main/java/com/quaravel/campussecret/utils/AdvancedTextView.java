package com.quaravel.campussecret.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a post, drawn over its background picture.
 */
public class AdvancedTextView extends TextView {

	public AdvancedTextView(Context context) {
		super(context);
	}

	public AdvancedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
