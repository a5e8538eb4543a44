// Stand-in for Google Play services' BitmapDescriptor (maps). The real maps code runs inside the
// Play services app on a device, which no registry serves. Here it holds what
// BitmapDescriptorFactory was given: a Bitmap, a file path, or the hue of a default marker.
// getBitmap() is a read-only hook for hosts and tests (null unless made from a Bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final String mPath;
	private final float mHue;

	BitmapDescriptor(Bitmap bitmap, String path, float hue) {
		mBitmap = bitmap;
		mPath = path;
		mHue = hue;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
