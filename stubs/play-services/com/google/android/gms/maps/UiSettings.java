// Stand-in for Google Play services' UiSettings (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it only holds the settings its callers
// set; the map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mRotateGesturesEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
