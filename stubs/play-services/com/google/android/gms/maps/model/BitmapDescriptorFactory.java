// Stand-in for Google Play services' BitmapDescriptorFactory (maps). The real maps code runs inside
// the Play services app on a device, which no registry serves. Here each descriptor only holds
// what it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, null, 0f);
	}

	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(null, absolutePath, 0f);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(null, null, hue);
	}
}
