package com.quaravel.campussecret.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The app's alert dialog. Given the screen's metrics, the shown dialog takes a fixed share of the
 * screen's width; without them it keeps the system's width.
 */
public class MessageAlertDialogBuilder extends AlertDialog.Builder {
	private static final float WIDTH_RATIO = 0.85f;
	private DisplayMetrics displayMetrics;

	public MessageAlertDialogBuilder(Context context, DisplayMetrics displayMetrics) {
		super(context);
		this.displayMetrics = displayMetrics;
	}

	@Override
	public AlertDialog show() {
		AlertDialog dialog = super.show();
		if (displayMetrics != null) {
			dialog.getWindow().setLayout(Math.round(displayMetrics.widthPixels * WIDTH_RATIO),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}
}
