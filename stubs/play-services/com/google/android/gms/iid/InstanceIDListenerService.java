// Stand-in for Google Play services' InstanceIDListenerService. Token refreshes reach the real one
// from the Play services app on a device, which no registry serves. Here it is a plain Service
// that nothing binds to; a host can call onTokenRefresh() directly.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
