/*
 * Converts between dp and pixels, reads screen size and density, and scales font sizes. Font sizes
 * are scaled against a fixed reference width of 336. translatedFontSizeInDp reads the screen width
 * in dp and an integer resource, then passes both to calcIOSFontSize, which uses MathUtils.gcd2.
 */
package com.quaravel.campussecret.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class SizeUtils {
	public static int IPHONE_PT_WIDTH = 336;

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 11dp at density
		// 1.5 is 16.5 + 0.5, which gives 17.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * originalSizeReference is an integer resource id, not a size. The result is desiredFontSize
	 * scaled by screen width over 336.
	 */
	public static float translatedFontSizeInDp(Context context,
			int originalSizeReference) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dpScreenWidth = Math.round(metrics.widthPixels / metrics.density);
		int desiredFontSize = context.getResources().getInteger(
				originalSizeReference);
		return calcIOSFontSize(desiredFontSize, dpScreenWidth);
	}

	public static float calcIOSFontSize(int desiredFontSize, int dpScreenWidth) {
		int gcd = MathUtils.gcd2(desiredFontSize, IPHONE_PT_WIDTH);
		// All integer arithmetic, so the width ratio truncates before widening to float. Example:
		// 18 at 360dp gives gcd 6, then 360/56=6, then 6*3=18.
		return dpScreenWidth / (IPHONE_PT_WIDTH / gcd) * (desiredFontSize / gcd);
	}

	public static String getScreenDensityString(Context context) {
		String dpi = "";
		int den = context.getResources().getDisplayMetrics().densityDpi;
		// Capping at 480 (DENSITY_XXHIGH) maps every denser screen to xxhdpi. Densities that match
		// no case, such as 160, return the empty string.
		if (den > 480)
			den = 480;
		switch (den) {
		case DisplayMetrics.DENSITY_HIGH:
			dpi = "hdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			dpi = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			dpi = "xxhdpi";
			break;
		}
		return dpi;
	}

	public static int getScreenHeight(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.widthPixels;
	}
}
