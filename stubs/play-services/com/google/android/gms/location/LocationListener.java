// Stand-in for Google Play services' fused location LocationListener. The real fused provider runs
// inside the Play services app on a device, which no registry serves. Here
// LocationServices.FusedLocationApi calls it with the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
