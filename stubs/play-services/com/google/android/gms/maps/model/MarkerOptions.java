// Stand-in for Google Play services' MarkerOptions (maps). The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it holds the settings of a marker that
// GoogleMap.addMarker is given.
package com.google.android.gms.maps.model;

/**
 * Holds a marker's settings through chained setters that each return the same object. Anchor (0.5,
 * 1), info-window anchor (0.5, 0), alpha 1, rotation 0, not draggable, not flat and visible are
 * the same defaults as the public class. The Marker constructor copies only the position, title,
 * snippet, icon and visibility.
 */
public final class MarkerOptions {

	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private float mAnchorU = 0.5f;
	private float mAnchorV = 1.0f;
	private float mInfoWindowAnchorU = 0.5f;
	private float mInfoWindowAnchorV = 0f;
	private float mAlpha = 1.0f;
	private float mRotation = 0f;
	private boolean mDraggable = false;
	private boolean mFlat = false;
	private boolean mVisible = true;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		mInfoWindowAnchorU = u;
		mInfoWindowAnchorV = v;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		mAlpha = alpha;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		mRotation = rotation;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		mFlat = flat;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public float getInfoWindowAnchorU() {
		return mInfoWindowAnchorU;
	}

	public float getInfoWindowAnchorV() {
		return mInfoWindowAnchorV;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public float getRotation() {
		return mRotation;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public boolean isFlat() {
		return mFlat;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
