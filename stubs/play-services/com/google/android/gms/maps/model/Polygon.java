// Stand-in for Google Play services' Polygon (maps), as android-maps-utils 0.4.3 (KML and GeoJSON
// layers) uses it. The real maps code runs inside the Play services app on a device, which no
// registry serves. Here a polygon is kept in its map's list of shapes (the list
// GoogleMap.addPolygon gives it) until remove() or GoogleMap.clear(); it draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

	private final List<Object> mMapShapes;
	private boolean mVisible;

	public Polygon(List<Object> mapShapes, PolygonOptions options) {
		mMapShapes = mapShapes;
		mVisible = options.isVisible();
	}

	public void remove() {
		mMapShapes.remove(this);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}
}
