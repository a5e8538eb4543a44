// Stand-in for Google Play services' analytics Tracker. Real hits are dispatched by the Play
// services app on a device, which no registry serves. Here the tracker keeps a copy of each hit
// sent and sends nothing. getHits() is a read-only hook for hosts and tests: a copy of the list of
// hits, oldest first.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	public synchronized void send(Map<String, String> params) {
		mHits.add(new HashMap<String, String>(params));
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
