// Stand-in for Google Play services' CameraPosition (maps). The real maps code runs inside the
// Play services app on a device, which no registry serves. Here it is the same plain value that
// GoogleMap keeps as its camera.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
