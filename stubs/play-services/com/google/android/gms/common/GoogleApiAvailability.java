// Stand-in for Google Play services' GoogleApiAvailability. The real code runs inside the Play
// services app on a device, which no registry serves. Here Play services are always available,
// so no error is user-resolvable and there is no error dialog (null, as for any error that cannot
// be resolved).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return null;
	}
}
