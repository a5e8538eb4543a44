// Stand-in for Google Play services' Projection (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it is a Web-Mercator projection of the
// camera at the time GoogleMap.getProjection was called onto the map view's size: the world is
// 256 * 2^zoom pixels wide, the camera target is at the centre of the view, and screen points are
// in the map view's own coordinates (origin at its top-left corner). The camera's bearing and tilt
// are not taken into account.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final LatLng mTarget;
	private final double mScale;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height) {
		mTarget = camera.target;
		mScale = 256.0 * Math.pow(2.0, camera.zoom);
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - worldX(mTarget.longitude);
		// The nearer copy of the world, across the antimeridian if need be.
		if (dx > 0.5) {
			dx -= 1.0;
		} else if (dx < -0.5) {
			dx += 1.0;
		}
		double dy = worldY(location.latitude) - worldY(mTarget.latitude);
		return new Point((int) Math.round(mWidth / 2.0 + dx * mScale), (int) Math.round(mHeight / 2.0 + dy * mScale));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(mTarget.longitude) + (point.x - mWidth / 2.0) / mScale;
		double y = worldY(mTarget.latitude) + (point.y - mHeight / 2.0) / mScale;
		return new LatLng(latitude(y), longitude(x));
	}

	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreenLocation(new Point(0, mHeight));
		LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
		if (mWidth >= mScale) {
			// The view is wider than the world: every longitude is visible.
			southwest = new LatLng(southwest.latitude, -180.0);
			northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
		}
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	/** Web-Mercator x of a longitude, 0..1 across the world from -180 degrees. */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Web-Mercator y of a latitude, 0 at the top of the world and 1 at its bottom. */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static double longitude(double worldX) {
		return worldX * 360.0 - 180.0;
	}

	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
	}
}
