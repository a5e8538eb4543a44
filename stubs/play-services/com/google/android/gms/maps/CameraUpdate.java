// Stand-in for Google Play services' CameraUpdate (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it is a camera move that
// GoogleMap.moveCamera / animateCamera applies at once: either to a target and zoom, or to fit
// bounds in the map view (Web-Mercator, as Projection).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final float MAX_ZOOM = 21f;

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (mBounds == null) {
			return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
		}
		double west = Projection.worldX(mBounds.southwest.longitude);
		double east = Projection.worldX(mBounds.northeast.longitude);
		if (east < west) {
			east += 1.0;
		}
		double north = Projection.worldY(mBounds.northeast.latitude);
		double south = Projection.worldY(mBounds.southwest.latitude);
		double zoomX = Math.log((width - 2.0 * mPadding) / (256.0 * (east - west))) / Math.log(2.0);
		double zoomY = Math.log((height - 2.0 * mPadding) / (256.0 * (south - north))) / Math.log(2.0);
		float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
		LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
		return new CameraPosition(center, zoom, 0f, 0f);
	}
}
