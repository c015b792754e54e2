/*
 * Keeps the application context in a static field and sets up the shared image loader when the
 * process starts.
 */
package com.quaravel.campussecret;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Keeps the application context for classes that have none at hand, and sets up the image loader
 * every adapter uses.
 */
public class MainApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		initImageLoader(context);
	}

	public static Context getContext() {
		// Null until onCreate has run.
		return context;
	}

	private static void initImageLoader(Context context) {
		// Disk files are named by an MD5 of the address, the disk cache holds 50 MB, and the
		// newest requests load first (LIFO).
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}
}
