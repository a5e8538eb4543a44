// Stand-in for Google Play services' LocationRequest. The real fused provider runs inside the Play
// services app on a device, which no registry serves. Here it holds the settings that
// LocationServices.FusedLocationApi hands on to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval = 60 * 60 * 1000L;
	private long mFastestInterval = mInterval / 6;
	private float mSmallestDisplacement = 0f;
	private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		mSmallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}

	public float getSmallestDisplacement() {
		return mSmallestDisplacement;
	}
}
