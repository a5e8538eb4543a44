// Stand-in for Google Play services' GcmListenerService. Push messages reach the real one from the
// Play services app on a device, which no registry serves. Here it is a plain Service that nothing
// binds to; a host delivers a push by calling onMessageReceived(from, data) directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
