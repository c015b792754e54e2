/*
 * Catches the Back key before the input method handles it. On release it tells a hosting
 * FeedActivity that the keyboard was dismissed. The stored Context is used only for that check.
 * All other key events, including the Back press-down, go through normal key dispatch.
 */
package com.quaravel.campussecret.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quaravel.campussecret.FeedActivity;

public class AdvancedEditText extends EditText {

	/**
	 * Kept from the constructor so onKeyPreIme can test whether the host is a FeedActivity.
	 */
	Context mContext;

	public AdvancedEditText(Context context) {
		super(context);
		mContext = context;
	}

	public AdvancedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AdvancedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false; 
		// For Back release, handled stays false, so the event still reaches the input method and
		// the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			//处理事件
			if (mContext instanceof FeedActivity) {
				((FeedActivity)mContext).onKeyboardDismissed();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
}
