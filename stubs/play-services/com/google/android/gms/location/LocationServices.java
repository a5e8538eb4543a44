// Stand-in for Google Play services' LocationServices. The real fused location provider runs
// inside the Play services app on a device, which no registry serves. Here FusedLocationApi hands
// on to Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
