// Stand-in for Google Play services' GooglePlayServicesUtil. The real code runs inside the Play
// services app on a device, which no registry serves. Here Play services are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
