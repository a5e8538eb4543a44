// Stand-in for Google Play services' GroundOverlayOptions (maps), as android-maps-utils 0.4.3 (KML
// layer) uses it. The real maps code runs inside the Play services app on a device, which no
// registry serves. Here it holds the settings GoogleMap.addGroundOverlay is given.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

	private BitmapDescriptor mImage;
	private LatLngBounds mBounds;
	private float mBearing = 0f;
	private float mZIndex = 0f;
	private boolean mVisible = true;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		mImage = image;
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		mBounds = bounds;
		return this;
	}

	public GroundOverlayOptions bearing(float bearing) {
		mBearing = bearing;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public GroundOverlayOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
