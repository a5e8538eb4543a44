// Stand-in for Google Play services' PolylineOptions (maps), as android-maps-utils 0.4.3 (KML and
// GeoJSON layers) uses it. The real maps code runs inside the Play services app on a device, which
// no registry serves. Here it holds the settings GoogleMap.addPolyline is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private float mWidth = 10f;
	private int mColor = 0xff000000;
	private float mZIndex = 0f;
	private boolean mVisible = true;
	private boolean mGeodesic = false;
	private boolean mClickable = false;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		mGeodesic = geodesic;
		return this;
	}

	public PolylineOptions clickable(boolean clickable) {
		mClickable = clickable;
		return this;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}

	public float getZIndex() {
		return mZIndex;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public boolean isGeodesic() {
		return mGeodesic;
	}

	public boolean isClickable() {
		return mClickable;
	}
}
