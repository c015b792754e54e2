/*
 * Loads remote images into views through AQuery, either as a plain load, with a fallback drawable,
 * with the view's background cleared afterwards, or through ImageOptions. Two lazily built
 * ImageOptions objects live in static fields and are handed to every caller, so changing a field
 * on a returned object changes all later loads that use it. Each helper picks its target by view
 * id or by ImageView and returns at once, while the image arrives asynchronously.
 */
package com.quaravel.campussecret.network;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.quaravel.campussecret.R;

public class AQImgLoader {
	/**
	 * Shared by the whole process; each stays null until its accessor first runs.
	 */
	static ImageOptions options, options2;

	public static ImageOptions options() {
		if (options == null) {

			options = new ImageOptions();
			// Corner radius 10 here; options2() has the same fallback and fade but no rounding.
			options.round = 10;
			options.fallback = R.drawable.icon;
			options.animation = AQuery.FADE_IN_NETWORK;
		}
		return options;
	}

	public static ImageOptions options2() {
		if (options2 == null) {
			options2 = new ImageOptions();
			options2.fallback = R.drawable.icon;
			options2.animation = AQuery.FADE_IN_NETWORK;
		}
		return options2;
	}

	public static void image(AQuery aq, String url, int resId, int default_image) {
		// A positive default_image selects the overload with memory and file caching on, target
		// width 0, and default_image shown if the fetch fails; zero or negative means a bare load
		// with AQuery's defaults.
		if (default_image > 0) {
			aq.id(resId).image(url, true, true, 0, default_image);
		} else {
			aq.id(resId).image(url);
		}
	}

	public static void imageAndCleanBg(AQuery aq, String url, int resId, int default_image) {
		if (default_image > 0) {
			aq.id(resId).image(url, true, true, 0, default_image, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					super.callback(url, iv, bm, status);
					// Runs after the default callback has handled the bitmap, so the background is
					// cleared only once a result has been processed.
					iv.setBackgroundDrawable(null);
				}
			});
		} else {
			aq.id(resId).image(url);
		}
	}

	public static void image(AQuery aq, String url, ImageView imageView, int default_image) {
		if (default_image > 0) {
			aq.id(imageView).image(url, true, true, 0, default_image);
		} else {
			aq.id(imageView).image(url);
		}
	}

	public static void imageAndCleanBg(AQuery aq, String url, ImageView imageView, int default_image) {
		if (default_image > 0) {
			aq.id(imageView).image(url, true, true, 0, default_image, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					super.callback(url, iv, bm, status);
					iv.setBackgroundDrawable(null);
				}
			});
		} else {
			aq.id(imageView).image(url);
		}
	}

	public static void image(AQuery aq, String url, ImageView imageView, View progress) {
		if (progress != null) {
			aq.id(imageView).progress(progress).image(url, options2());
		} else {
			aq.id(imageView).image(url, options2());
		}
	}

	public static void image_options2(AQuery aq, String url, int resId, int progress) {
		if (progress != 0) {
			aq.id(resId).progress(progress).image(url, options2());
		} else {
			aq.id(resId).image(url, options2());
		}
	}

	public static void image_rounded_corner(AQuery aq, String url, int resId, View progress) {
		ImageOptions options = new ImageOptions();
		// Radius 10000 against the 10 in options(), on a fresh ImageOptions per call so the shared
		// objects stay untouched.
		options.round = 10000;
		options.memCache = true;
		options.fileCache = true;

		if (progress != null) {
			aq.id(resId).progress(progress).image(url, options);
		} else {
			aq.id(resId).image(url, options);
		}

	}

	public static void image_rounded_corner(AQuery aq, String url, ImageView imageView) {
		ImageOptions options = new ImageOptions();
		options.round = 10000;
		options.memCache = true;
		options.fileCache = true;

		aq.id(imageView).image(url, options);
	}
}
