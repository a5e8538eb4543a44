// Stand-in for Google Play services' Marker (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here a marker is kept in its map's list of
// markers (the list GoogleMap.addMarker gives it) until remove() or GoogleMap.clear(); it draws
// nothing. getIcon() is a read-only hook for hosts and tests: the descriptor last given to the
// marker, so that one can see which picto a marker got.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mMapMarkers;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mVisible;

	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		mMapMarkers = mapMarkers;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mVisible = options.isVisible();
	}

	public void remove() {
		mMapMarkers.remove(this);
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}
}
