// Stand-in for Google Play services' MapsInitializer. The real maps code runs inside the Play
// services app on a device, which no registry serves. Here there is nothing to initialize, and
// it answers success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
