// Stand-in for Google Play services' GoogleMap. The real maps code runs inside the Play services
// app on a device, which no registry serves. Here the map draws nothing: it keeps its markers
// (until Marker.remove() or clear()), its camera, its UI settings and its listeners. moveCamera / animateCamera set the camera at once and then call the
// OnCameraChangeListener with the new position. getProjection is a Web-Mercator projection of the
// camera onto the map view's size (1080x1920 while the view has none). A tap on the map view
// (SupportMapFragment's view, in its own coordinates) goes to the visible marker whose projected
// position is nearest within 48 dp: OnMarkerClickListener.onMarkerClick, and nothing more;
// without such a marker, OnMapClickListener.onMapClick with the tapped position. A press held for
// the long-press timeout goes to OnMapLongClickListener.onMapLongClick instead.
// getMarkers() is a read-only hook for hosts and tests: a copy of the current markers.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final int DEFAULT_WIDTH = 1080;
	private static final int DEFAULT_HEIGHT = 1920;
	private static final float TAP_RADIUS_DP = 48f;

	/** The map view, set by SupportMapFragment when it creates it. */
	View mView;

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0.0, 0.0), 2f, 0f, 0f);
	private boolean mMyLocationEnabled = false;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mMarkers, options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera, width(), height());
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(mCamera, width(), height());
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	/** A tap (or a long press) at (x, y) of the map view. */
	void onTap(float x, float y, boolean longPress) {
		Projection projection = getProjection();
		LatLng point = projection.fromScreenLocation(new Point(Math.round(x), Math.round(y)));
		if (longPress) {
			if (mOnMapLongClickListener != null) {
				mOnMapLongClickListener.onMapLongClick(point);
			}
			return;
		}
		Marker nearest = null;
		double nearestDistance = TAP_RADIUS_DP * mView.getResources().getDisplayMetrics().density;
		for (Marker marker : mMarkers) {
			if (!marker.isVisible()) {
				continue;
			}
			Point screen = projection.toScreenLocation(marker.getPosition());
			double distance = Math.hypot(screen.x - x, screen.y - y);
			if (distance <= nearestDistance) {
				nearest = marker;
				nearestDistance = distance;
			}
		}
		if (nearest != null) {
			if (mOnMarkerClickListener != null) {
				mOnMarkerClickListener.onMarkerClick(nearest);
			}
		} else if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	private int width() {
		return (mView != null && mView.getWidth() > 0) ? mView.getWidth() : DEFAULT_WIDTH;
	}

	private int height() {
		return (mView != null && mView.getHeight() > 0) ? mView.getHeight() : DEFAULT_HEIGHT;
	}
}
