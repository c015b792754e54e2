/*
 * A preference whose widget area holds a marker, shown once setNew has been called.
 */
package com.quaravel.campussecret.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.quaravel.campussecret.R;

/**
 * A preference that can show a "new" marker at its right (setNew).
 */
public class IconPreference extends Preference {
	private boolean isNew;

	public IconPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.preference_icon_widget);
	}

	/**
	 * One way: the marker cannot be turned off again, and the list is told only on the first call.
	 */
	public void setNew() {
		if (!isNew) {
			isNew = true;
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Runs on every bind, so a reused row shows or hides the marker by this preference's flag.
		view.findViewById(R.id.new_marker).setVisibility(isNew ? View.VISIBLE : View.GONE);
	}
}
