// Stand-in for Google Play services' fused location provider. The real provider runs inside the
// Play services app on a device, which no registry serves. Here it hands on to Android's
// LocationManager of the client's Context: the last fix is the last known location of the GPS,
// then of the NETWORK provider; location updates come from an android.location.LocationListener
// registered on each enabled provider of these two, on the main looper, no faster than the
// request's fastest interval, which forwards each fix to the fused LocationListener. A new
// request for the same listener replaces its previous one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, android.location.LocationListener> mRegistrations = new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = locationManager(client);
		for (String provider : PROVIDERS) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		LocationManager manager = locationManager(client);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String provider : PROVIDERS) {
			if (manager.isProviderEnabled(provider)) {
				manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
			}
		}
		mRegistrations.put(listener, forwarder);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = mRegistrations.remove(listener);
		if (forwarder != null) {
			locationManager(client).removeUpdates(forwarder);
		}
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
