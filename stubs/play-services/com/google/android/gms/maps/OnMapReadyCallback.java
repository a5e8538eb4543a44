// Stand-in for Google Play services' OnMapReadyCallback (maps). The real maps code runs inside the
// Play services app on a device, which no registry serves. Here SupportMapFragment.getMapAsync
// calls it with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
