// Stand-in for Google Play services' VisibleRegion (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here Projection.getVisibleRegion gives the
// bounds of the map view's area.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
