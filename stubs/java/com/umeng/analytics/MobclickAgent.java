/*
 * Stand-in for an analytics service's client: instead of reporting to a remote service, it keeps
 * the pages and events it is told about in memory.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	private static final List<String> events = new ArrayList<String>();
	private static final List<String> flushedEvents = new ArrayList<String>();
	private static String resumedPage;

	/** Marks the page of this context as the one on screen. */
	public static synchronized void onResume(Context context) {
		resumedPage = context.getClass().getName();
	}

	/** The page of this context leaves the screen. */
	public static synchronized void onPause(Context context) {
		if (context.getClass().getName().equals(resumedPage)) {
			resumedPage = null;
		}
	}

	/** Records one event; it stays pending until flush. */
	public static synchronized void onEvent(Context context, String eventId) {
		events.add(eventId);
	}

	/** "Sends" every pending event: they move to the flushed list. */
	public static synchronized void flush(Context context) {
		flushedEvents.addAll(events.subList(flushedEvents.size(), events.size()));
	}
}
