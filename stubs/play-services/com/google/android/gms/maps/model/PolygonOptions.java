// Stand-in for Google Play services' PolygonOptions (maps), as android-maps-utils 0.4.3 (KML and
// GeoJSON layers) uses it. The real maps code runs inside the Play services app on a device, which
// no registry serves. Here it holds the settings GoogleMap.addPolygon is given.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private final List<List<LatLng>> mHoles = new ArrayList<List<LatLng>>();
	private float mStrokeWidth = 10f;
	private int mStrokeColor = 0xff000000;
	private int mFillColor = 0x00000000;
	private float mZIndex = 0f;
	private boolean mVisible = true;
	private boolean mGeodesic = false;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> points) {
		List<LatLng> hole = new ArrayList<LatLng>();
		for (LatLng point : points) {
			hole.add(point);
		}
		mHoles.add(hole);
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public PolygonOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public PolygonOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		mGeodesic = geodesic;
		return this;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public int getFillColor() {
		return mFillColor;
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
}
