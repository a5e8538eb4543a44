// Stand-in for Google Play services' LatLngBounds (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it is the same plain value: a
// south-west and a north-east corner; the bounds cross the antimeridian when the south-west
// longitude is east of the north-east one.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
		}
		return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
	}
}
