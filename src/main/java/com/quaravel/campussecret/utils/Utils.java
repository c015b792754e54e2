/*
 * Static helpers for the UI. They cover counters shown as "k", relative post times parsed from
 * "yyyy-MM-dd HH:mm:ss" strings, and showing or hiding the soft keyboard. They also cover toasts,
 * running a view animation and then changing visibility, red-highlighted resource text, share
 * bitmaps, stream reading and the app version. calcDisplayTime depends on StringToDate, which
 * falls back to the current time when parsing fails.
 */
package com.quaravel.campussecret.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.IBinder;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.quaravel.campussecret.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static Bitmap bitmap;

	/**
	 * Example: 1250 gives "1.2k" because the decimal truncates. 25300 gives "25k". Negative
	 * numbers and 1 to 999 are printed as they are.
	 */
	public static String getFormattedNum(int num) {
		String formatted_num;
		if (num == 0)
			formatted_num = "0";
		else if (num > 999 && num < 10000) {
			int integer_num = num / 1000;
			int dec_num = (num / 100) % 10;
			formatted_num = new StringBuilder().append(integer_num).append(".")
					.append(dec_num).append("k").toString();
		} else if (num > 9999) {
			formatted_num = new StringBuilder().append(num / 1000).append("k")
					.toString();
		} else
			formatted_num = new StringBuilder().append(num).toString();
		return formatted_num;
	}
	
	public final static long SECOND = 1000L;
	public final static long MINUTE = 60 * SECOND;
	public final static long HOUR = 60 * MINUTE;
	public final static long DAY = 24 * HOUR;
	/**
	 * A new formatter is made on each call, so no SimpleDateFormat instance is shared across
	 * threads.
	 */
	public static String formatDate(String pattern,Date date){
		SimpleDateFormat sd = new SimpleDateFormat(pattern,Locale.CHINA);
		return sd.format(date);
	}

	public static CharSequence calcDisplayTime(String date1) {
		String timeStr = "";
		// An unparseable string yields the current time, so it shows as the "just now" label.
		Date commDate = StringToDate(date1);
		long commTimeMillis = commDate.getTime();
		long currTimeMillis = System.currentTimeMillis();
		long t = currTimeMillis - commTimeMillis;
		// Future timestamps give a negative t and also fall into this first branch.
		if (t < 1 * MINUTE) {
			timeStr = "刚刚";
		} else if (t < 60 * MINUTE) {
			timeStr = new StringBuilder().append(t / MINUTE).append("分钟前")
					.toString();
		} else if (t < 24 * HOUR) {
			timeStr = new StringBuilder().append(t / HOUR).append("小时前")
					.toString();
		} else if (t < 2 * DAY) {
			timeStr = "昨天";
		} else if (t <= 30 * DAY) {
			timeStr = new StringBuilder().append(t / DAY).append("天前")
					.toString();
		} else {
			Date currDate = new Date();
			// Past 30 days, the year is shown only when the calendar year differs from the current
			// one.
			if (currDate.getYear() - commDate.getYear() > 0)
				timeStr = formatDate("yyyy-MM-dd",commDate);
			else {
				timeStr = formatDate("MM-dd",commDate);
			}
		}
		return timeStr;
	}

	/**
	 * Returns the current time, not null, when parsing fails.
	 */
	public static Date StringToDate(String date1) {
		Date time = new Date();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		try {
			time = sd.parse(date1);
		} catch (ParseException e) { 
			AQUtility.debug("输入的日期格式有误！");
			return time;
		}
		return time;
	}
	public static long StringToTimeMillis(String date1) {
		// Stays 0 when parsing fails, since the exception is swallowed.
		long time = 0;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
				,Locale.CHINA);
		try {
			time = sd.parse(date1).getTime();
		} catch (ParseException e) { 
		}
		return time;
	}
	public static void hideSoftKeyboard(InputMethodManager imm,IBinder mWindowToken){
		// Hides only when the input method manager reports it is active.
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(mWindowToken,
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
	}
	public static void hideSoftKeyboard(Context c,View v){
		InputMethodManager imm = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	public static void showSoftKeyboard(Context context,View v){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
	
	}
	public static void setVisibility(View v,int visibility){
		if(v!=null){
			v.setVisibility(visibility);
		}
	}
	public static byte[] readBytes(InputStream in) throws IOException {

		// Reads in 1024-byte chunks until read returns -1. Closing the buffered wrapper also
		// closes the given stream.
		BufferedInputStream bufin = new BufferedInputStream(in);
		int buffSize = 1024;
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffSize);

		byte[] temp = new byte[buffSize];
		int size = 0;
		while ((size = bufin.read(temp)) != -1) {
			out.write(temp, 0, size);
		}
		bufin.close();

		return out.toByteArray();
	}
	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	public static void showToast(Context context, int text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Shifts the toast 100 pixels up from its gravity position.
		toast.setGravity(Gravity.CLIP_VERTICAL, 0, -100);
		toast.show();
	}

	public static void showToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CLIP_VERTICAL, 0, -100);
		toast.show();
	}

	/**
	 * The visibility change waits until the animation ends, so the view stays visible while it
	 * animates out.
	 */
	public static void startAnimation(final View v, Animation animation,
			final int visibility) {
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(visibility);
			}
		};
		animation.setAnimationListener(listener);
		v.startAnimation(animation);
	}

	public static SpannableString getSpanString(Context c, int resId,
			int start, int n) {
		SpannableString spanString = new SpannableString(c.getResources()
				.getString(resId));
		ForegroundColorSpan span = new ForegroundColorSpan(c.getResources()
				.getColor(R.color.red));
		// Colors the characters from start up to start+n red. The range must lie within the
		// string, or setSpan throws.
		spanString.setSpan(span, start, start + n,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static Bitmap createViewBitmap(Context c, View v) {
		Bitmap base = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.share_bg_720);
		// The view must already be laid out; a width of 0 or 1 gives a zero size and createBitmap
		// throws.
		int width = v.getWidth();
		width = width / 2;
		// Keeps the background's 720:855 aspect ratio, minus 5 pixels. Example: a 720-pixel view
		// gives width 360, then 427 - 5 = 422.
		int height = (int) (width * 855 / 720f) - 5;
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		// The background is stretched to fill the bitmap before the view draws over it.
		canvas.drawBitmap(base, null, new Rect(0, 0, width, height), new Paint());
		v.draw(canvas);
		return bitmap;
	}
	public static String getVersionName(Context c) {
		// Returned when the package lookup throws NameNotFoundException.
		String version = "1.0";
		try {
			PackageInfo packageInfo = c.getPackageManager()
					.getPackageInfo(c.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
}
