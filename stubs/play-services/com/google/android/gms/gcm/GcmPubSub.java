// Stand-in for Google Play services' GcmPubSub. The real topic subscriptions go through the Play
// services app on a device, which no registry serves. Here one instance per process keeps the set
// of subscribed topics: subscribe adds the topic string exactly as given, unsubscribe removes it
// exactly as given. getTopics() is a read-only hook for hosts and tests: a copy of the set.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {

	private static GcmPubSub sInstance;

	private final Set<String> mTopics = new LinkedHashSet<String>();

	private GcmPubSub() {
	}

	public static synchronized GcmPubSub getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GcmPubSub();
		}
		return sInstance;
	}

	public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		mTopics.add(topic);
	}

	public synchronized void unsubscribe(String registrationToken, String topic) throws IOException {
		mTopics.remove(topic);
	}

	public synchronized Set<String> getTopics() {
		return new LinkedHashSet<String>(mTopics);
	}
}
