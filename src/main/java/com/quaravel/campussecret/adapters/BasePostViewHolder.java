/*
 * Base row holder that keeps the row's root view.
 */
package com.quaravel.campussecret.adapters;

import android.view.View;

public class BasePostViewHolder {
	public View view;
}
