// Stand-in for Google Play services' GoogleAnalytics. Real hits are dispatched by the Play
// services app on a device, which no registry serves. Here one instance per process makes the
// trackers, which keep their hits and send nothing; activity start/stop reports do nothing.
// getTrackers() is a read-only hook for hosts and tests: a copy of the trackers made so far.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final List<Tracker> mTrackers = new ArrayList<Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker newTracker(int configResId) {
		Tracker tracker = new Tracker();
		mTrackers.add(tracker);
		return tracker;
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}

	public synchronized List<Tracker> getTrackers() {
		return new ArrayList<Tracker>(mTrackers);
	}
}
