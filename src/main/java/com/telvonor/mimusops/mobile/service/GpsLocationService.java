/*
 * Bound Android service that tracks the device position through the fused location API of Google
 * Play services and keeps the latest fix in a static field shared across instances. onCreate
 * checks the location providers and Play services, builds and connects the API client, and binds
 * an HTTP service on a side thread. onConnected then reads the last known location and requests
 * periodic updates. Each update is stored and, while the service is paused, turned into a scan
 * request that is sent as a local broadcast. Latitude and longitude are persisted to the session
 * through a single-thread executor.
 */
package com.telvonor.mimusops.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.simple.JSONObject;

public class GpsLocationService extends Service implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Google API client
	private GoogleApiClient mGoogleApiClient;

	private HttpService network;

	private static final String TAG = ImsToolKit.getTagClass(GpsLocationService.class);

	/**
	 * Application context assigned in onCreate. set_inPaused, savePosition, onLocationChanged and
	 * the Play services check all read it, so they depend on onCreate having run first.
	 */
	private static Context _context = null;

	// flag for location availability
	private static boolean _canGetLocation = false;

	// flag for GPS status
	private boolean _isGPSEnabled = false;

	// flag for network status
	private boolean _isNetworkEnabled = false;

	// The minimum distance to change Updates in meters
	private static final long DISTANCE_CHANGE_FOR_UPDATES = 0;

	// The minimum distance to change Updates in meters on pause
	private static final long DISTANCE_CHANGE_FOR_UPDATES_ON_PAUSE = 0;

	/**
	 * Latest fix, shared by all instances. onConnected and onLocationChanged write it and the
	 * getters read it.
	 */
	private static Location _userLocation;

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10;

	// The minimum time between updates in milliseconds on pause
	private static final long MIN_TIME_BW_UPDATES_ON_PAUSE = 1000 * 60 * 1;

	// Declaring a Location Manager
	protected LocationManager _userLocationManager;

	/**
	 * Created once per process in onCreate and reused by later service instances. set_inPaused
	 * starts or stops its user notification.
	 */
	private static NotificationService _notifService = null;

	// CONSTANT

	public static String BROADCAST_MESSAGING_GET_NOTIFICATION = "fsldkhfnerekfegt";

	public static String EXTRA_KEY = "fsdf415eef";

	/**
	 * Sent together with SCAN_REQUEST_FILTER in every scan request built while paused.
	 */
	private final double SCAN_REQUEST_RANGE = 200;

	private final String SCAN_REQUEST_FILTER = "0|1|1|0|0|0";

	/**
	 * Built in onCreate as a fixed pool of _maxGPSSaveThread threads. With the value 1, position
	 * saves run one at a time in the order they were submitted.
	 */
	private Executor _executor;

	private int _maxGPSSaveThread = 1;

	/**
	 * True selects paused mode: the slower location request, plus a scan broadcast on every
	 * update.
	 */
	private boolean _inPaused = false;

	/**
	 * Returned on every bind. A client casts it to ImsBinder and calls getService to reach this
	 * instance.
	 */
	private IBinder _binder = new MyBinder();

	private int checkPermissionLocation;

	public GpsLocationService() {

	}

	/**
	 * Persists the flag under "gps_state_paused". It then replaces the API client with a fresh,
	 * connected one, so that onConnected requests updates with the interval of the new mode.
	 * Entering paused mode starts the user notification and leaving it stops it.
	 */
	public void set_inPaused(boolean _inPaused) {
		this._inPaused = _inPaused;

		ImsSession.get_instance(_context).saveBooleanParameter("gps_state_paused", _inPaused);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		mGoogleApiClient.connect();
		if (_inPaused) {
			if (_notifService != null) {
				_notifService.startNotifyUser();
			}
		} else {
			if (_notifService != null) {
				_notifService.stopNotifyUser();
			}
		}
		Log.i(TAG, "Change paused state : " + _inPaused);

	}

	/**
	 * Function to check if the device location and Google Play services are available
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		// Set only in onCreate, from the provider check and the Play services check, and not
		// refreshed afterwards.
		return _canGetLocation;
	}

	/**
	 * Stops the location updates of the user GPS position.
	 */
	public void stopTrackingUserLocation() {
		// Requires a connected client, which is why onDestroy checks isConnected before calling
		// this.
		LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
		Log.i(TAG, "Stop tracking user GPS location");
	}

	/**
	 * Function to get current user IMS position
	 * 
	 * @return the current IMS position
	 * */
	public synchronized Location getUserImsPosition() {

		// return user IMS position
		if (_canGetLocation && _userLocation != null) {
			// Null is returned both when location is unavailable and when no fix has arrived yet,
			// so callers cannot tell the two apart.
			return _userLocation;
		} else {
			if (!_canGetLocation) {

				// return null for GPS or Network not enabled

				return null;
			} else {
				// return null for never update
				return null;
			}
		}

	}

	/**
	 * Function to get current user IMS position in {@link LatLng} formation
	 * 
	 * @return {@link com.google.android.gms.maps.model.LatLng}
	 * */
	public synchronized LatLng getUserLatLng() {
		// return user IMS position
		if (_canGetLocation) {

			if (_userLocation == null) { // user location still null
				// _updateUserLocation returns as soon as it has started its thread, so the check
				// below sees whatever fix is stored at that moment.
				_updateUserLocation();
			}

			if (_userLocation != null) {
				LatLng lng = new LatLng(_userLocation
						.getLatitude(), _userLocation
						.getLongitude());
				// Each successful call also queues a save to the session. For example, two reads
				// in a row queue two saves.
				savePosition();
				return lng;
			}
		}

		return null;
	}

	/**
	 * The task reads _userLocation when it runs, not when it is queued, so it saves the newest
	 * fix. The null check is needed because onConnected can store a null last location.
	 */
	private void savePosition() {
		try {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					if (_userLocation != null) {
						ImsSession.get_instance(_context).saveDoubleParameter(
								"current_user_lat",
								_userLocation.getLatitude());
						ImsSession.get_instance(_context).saveDoubleParameter(
								"current_user_long",
								_userLocation.getLongitude());
					}
				}
			});
		} catch (RejectedExecutionException e1) {
			// The save is dropped and only logged.
			Log.i(TAG, "already someone saving data");
		}
	}

	/**
	 * Builds the client without connecting it; connect must be called before any location call.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	/**
	 * Stores both provider flags and returns true if either provider is on. For example, GPS off
	 * and network on gives true.
	 */
	public boolean isDeviceLocationEnabled(){
		_userLocationManager = (LocationManager) getApplication()
				.getSystemService(LOCATION_SERVICE);

		// getting GPS status
		_isGPSEnabled = _userLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		_isNetworkEnabled = _userLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return _isGPSEnabled || _isNetworkEnabled;
	}

	@Override
	public void onLocationChanged(Location location) {

		// The fix is stored before the paused check, so the getters see every update even when the
		// service is not paused.
		_userLocation = location;

		Log.i(TAG, "Update user location to LAT:"
				+ _userLocation.getLatitude() + " - LONG:"
				+ _userLocation.getLongitude());

		// An update becomes a scan request only while paused, and only once onCreate has set
		// _context.
		if (_inPaused && _context != null) {
			// Make a new request with the new position
			JSONObject userPosJson = JsonTools.makeScanRequestJson(_context,
					_userLocation, SCAN_REQUEST_FILTER,
					SCAN_REQUEST_RANGE);

			if (userPosJson != null) {

				new Message(MessageType.TYPE_GET_NOTIFICATION,
						userPosJson.toJSONString());

				Log.i("notif" + TAG, " push the ananas");
				// Receivers registered with LocalBroadcastManager for this action get the request
				// JSON under EXTRA_KEY. The broadcast stays inside this app's process.
				Intent readyToGetNotification = new Intent(
						BROADCAST_MESSAGING_GET_NOTIFICATION);

				readyToGetNotification.putExtra(EXTRA_KEY,
						userPosJson.toJSONString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						readyToGetNotification);
			} else {
				// When no request JSON could be built, a failure toast is shown instead of a
				// broadcast.
				ImsToolKit.showToast(
                        _context.getApplicationContext(),
						_context
								.getString(R.string.scan_map_sphere_refresh_send_failed));
			}
		}
	}

	/**
	 * Shows a toast when Play services are missing. It needs _context, which onCreate assigns
	 * before calling this.
	 */
	private boolean isGooglePlayServicesAvailable() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(_context.getApplicationContext());
		// Any other code, such as one asking for a Play services update, makes this return false.
		if (resultCode == ConnectionResult.SUCCESS) {
			Log.d("Location Updates", "Google Play services is available.");
			return true;
		} else {
			ImsToolKit.showToast(_context.getApplicationContext(),
					_context.getString(R.string.GooglePlayService_failed));
			return false;
		}
	}

	/**
	 * Waits in the background until the API client is connected, then saves the user position.
	 * */
	private void _updateUserLocation(){
		try {
			// The thread polls until the client reports connected, then queues a save of whatever
			// fix is stored at that point.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					while (!mGoogleApiClient.isConnected()){
						try {
							// wait must hold the monitor of the object it is called on. Here that
							// object is the Runnable, which nothing notifies, so each wait simply
							// times out after 15 ms.
							synchronized (this){
								this.wait(15);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					savePosition();
				}
			});
			t.start();
		} catch (Exception e) {
			Log.e(TAG, "get_userLocation - Failed by exception : ", e);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Received bind: " + intent);
		return _binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Create a new service of GPS location, " + startId);
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "Received create "+this);

		// Must be assigned first, because the checks below and the other methods use this static
		// context.
		_context = this.getApplicationContext();

		// Create the notification service
		if (_notifService == null) {
			_notifService = new NotificationService(_context);
		}

		// Check if location is enabled into the device
		_canGetLocation = isDeviceLocationEnabled() && isGooglePlayServicesAvailable();

		_executor = Executors.newFixedThreadPool(_maxGPSSaveThread);

        Log.i(TAG, "_canGetLocation : " + _canGetLocation
                + ", is paused  :" + _inPaused);

		// Connecting here leads to onConnected, which starts the location updates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		if(mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}else {
			Log.i("google api client","null");
		}

		// Binding runs on a named side thread. Any Throwable is only logged, and network then
		// stays unset.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					network = ServiceProvider.bindAndGetService(HttpService.class, getApplicationContext());
				} catch (Throwable t) {
					Log.e(TAG, t.getMessage());
				}
			}
		},"Service binder gps").start();

	}

	@Override
	public void onDestroy() {
		// Ends the updates that onConnected requested and the client's connection.
		if (mGoogleApiClient.isConnected()) {
			stopTrackingUserLocation();
		}
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {

        Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!YEAH!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Null when the device has no last known location; the save below is then skipped.
		_userLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if(mGoogleApiClient.isConnected()) {
			// The interval depends on _inPaused at the moment of connecting, which is why
			// set_inPaused reconnects a fresh client.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, getLocationRequest(_inPaused), this);
		}
		Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!YEAH FINISH !!!!!!!!!!!!!!!!!!!!!!!!!!");

		if (_userLocation != null) {
			savePosition();
		}

		if (_canGetLocation) {
			_updateUserLocation();
		}

		return;
	}

	/**
	 * The values are chosen by the _inPaused field. Paused: an update every 60 s, and no faster
	 * than every 10 s. Active: every 10 s, and no faster than every 1666 ms. Both use zero minimum
	 * displacement and balanced power accuracy.
	 */
	private LocationRequest getLocationRequest(boolean isPaused) {
		LocationRequest mLocationRequest = new LocationRequest();
		if (_inPaused) {
			mLocationRequest.setInterval(MIN_TIME_BW_UPDATES_ON_PAUSE);
			mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
			mLocationRequest.setSmallestDisplacement(DISTANCE_CHANGE_FOR_UPDATES_ON_PAUSE);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		} else {
			mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
			mLocationRequest.setFastestInterval(1666L);
			mLocationRequest.setSmallestDisplacement(DISTANCE_CHANGE_FOR_UPDATES);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		}
		return mLocationRequest;
	}

	/**
	 * Gives bound clients the enclosing service instance directly, within the same process.
	 */
	private class MyBinder extends ImsBinder {

		@Override
		public Service getService() {
			return GpsLocationService.this;
		}
	}

}
