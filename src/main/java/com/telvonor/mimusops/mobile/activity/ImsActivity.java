/*
 * Base activity that, in onCreate, starts and binds the HTTP service and, when fine location is
 * already granted, the GPS service on a background "Service binder" thread. The protected fields
 * hs and gpsService stay null until ServiceProvider.bindAndGetService returns on that thread, so
 * getNetworkService and getGpsService poll until they are set. onRequestPermissionsResult drives
 * the rest of the flow. A location grant binds the GPS service on a new thread, and a storage
 * grant asks for the camera next. A camera grant opens the photo dialog through static fields of
 * the post or profile fragment, and every denial shows an ImsDialogBox.
 */
package com.telvonor.mimusops.mobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.fragment.PostFragment;
import com.telvonor.mimusops.mobile.fragment.ProfileFragment;
import com.telvonor.mimusops.mobile.service.GpsLocationService;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;

/**
 * class ImsActivity Tous les activités héritent de ImsActivity qui hérite lui
 * mêmes de ImsActivityInterface Il masse un service a chaque activité Gestion
 * des services de l'application
 */
public abstract class ImsActivity extends ImsActivityInterface {

	/** Manage gps location */
	protected GpsLocationService gpsService;

	/** Manage http connection */
	protected HttpService hs;

	/**
	 * Result of the location check taken in onCreate; the binder thread reads it to choose between
	 * requesting the permission and starting the GPS service.
	 */
	private int checkPermissionLocation;

	/**
	 * Holds the most recent denial dialog built in onRequestPermissionsResult.
	 */
	private ImsDialogBox _mybox;

	/** Permissions codes */
	public static final int REQUEST_LOCATION = 0;
	/**
	 * Request codes are matched in onRequestPermissionsResult, where a granted storage request (2
	 * or 3) leads to a camera request (1 or 4 respectively).
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_STORAGE = 2;
	public static final int REQUEST_PROFILE_STORAGE = 3;
	public static final int REQUEST_PROFILE_CAMERA = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checked on the UI thread before the binder thread starts, so that thread only reads a
		// stored int.
		this.checkPermissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		Thread binderThread = new Thread(new Runnable() {
			@Override
			public void run() {

				Log.i("Service binder", "Launch Service 0%");

				Intent service = new Intent(getApplicationContext(), HttpService.class);

				// The service is started as well as bound, so it runs until stopped explicitly;
				// MainActivityImsMobile stops it in onDestroy.
				getApplicationContext().startService(service);
				hs = ServiceProvider.bindAndGetService(HttpService.class, getApplicationContext());

				Log.i("Service binder", "Launch Service 25%");
				// When the permission is missing, gpsService stays null here and is set only by
				// the REQUEST_LOCATION branch below after a grant.
				if (checkPermissionLocation != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(
							ImsActivity.this,
							new String[] {Manifest.permission.ACCESS_FINE_LOCATION} ,
							REQUEST_LOCATION
							);
				} else {
					Intent service2 = new Intent(getApplicationContext(), GpsLocationService.class);
					getApplicationContext().startService(service2);

					Log.i("Service binder", "Launch Service 50%");
					gpsService = ServiceProvider.bindAndGetService(GpsLocationService.class, getApplicationContext());
				}
				Log.i("Service binder", "Finish Launch Service");

			}
		}, "Service binder");
		binderThread.start();
	}

	@Override
	public void	onRequestPermissionsResult(int 	requestCode, String[] 	permissions, int[] 	grantResults) {
		Log.i("permission", "ims activity");
		// In every branch an empty grantResults, as from a cancelled request, takes the denial
		// path.
		switch(requestCode) {

		case REQUEST_LOCATION :
			Log.i("passage", "je passe ici");

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Mirrors the granted path of onCreate, again off the main thread, so
				// getGpsService callers stop waiting once binding returns.
				Thread binderThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Intent service2 = new Intent(getApplicationContext(), GpsLocationService.class);
						getApplicationContext().startService(service2);

						Log.i("Service binder", "Launch Service 50%");
						gpsService = ServiceProvider.bindAndGetService(GpsLocationService.class, getApplicationContext());
					}
				});
				binderThread.start();
				
			} else {
				_mybox = new ImsDialogBox(ImsActivity.this, 17, R.string.request_location_denied);
				_mybox.showUp();
			}
			break;
			
		case REQUEST_CAMERA :
			Log.i("request", "camera");
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The key returned by the photo dialog is kept in PostFragment's static mediaKey,
				// for its current fragment.
				PostFragment.mediaKey = ImsToolKit.showDialogPhotov4(PostFragment.currentFragment, this, 0);
			} else {
				_mybox = new ImsDialogBox(ImsActivity.this, 18, R.string.request_camera_storage_denied);
				_mybox.showUp();
			}
			break;
		
		case REQUEST_STORAGE :
			Log.i("request", "storage");
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Storage granted: the camera permission is requested next, and the REQUEST_CAMERA
				// branch handles that answer.
				ActivityCompat.requestPermissions(
						ImsActivity.this,
						new String[] {Manifest.permission.CAMERA},
						REQUEST_CAMERA
						);
			} else {
				_mybox = new ImsDialogBox(ImsActivity.this, 18, R.string.request_camera_storage_denied);
				_mybox.showUp();
			}
			break;
		case REQUEST_PROFILE_STORAGE :
			Log.i("request", "profile");
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						ImsActivity.this,
						new String[] {Manifest.permission.CAMERA},
						REQUEST_PROFILE_CAMERA
						);
			} else {
				_mybox = new ImsDialogBox(ImsActivity.this, 18, R.string.request_camera_storage_denied);
				_mybox.showUp();
			}
			break;
		case REQUEST_PROFILE_CAMERA :
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The static AVATAR_EDITING flag picks the target field: avatarKey when true,
				// bannerKey otherwise.
				if(NewProfileFragment.AVATAR_EDITING == true) {
					NewProfileFragment.avatarKey = ImsToolKit.showDialogPhotov4(NewProfileFragment.currentFragment, this, 1);
				} else {
					NewProfileFragment.bannerKey = ImsToolKit.showDialogPhotov4(NewProfileFragment.currentFragment, this, 0);
				}
			} else {
				_mybox = new ImsDialogBox(ImsActivity.this, 18, R.string.request_camera_storage_denied);
				_mybox.showUp();
			}
			break;
		}
	}

	@Override
	public HttpService getNetworkService() {
		// Polls every 15 ms until the binder thread sets hs; a caller on the main thread is
		// blocked for that time.
		while(hs == null) {
			synchronized(this) {
				try {
					wait(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return hs;
	}

	@Override
	public GpsLocationService getGpsService() {
		// Returns only once gpsService is set, which needs the location permission to have been
		// granted.
		while(gpsService == null) {
			synchronized(this) {
				try {
					wait(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return gpsService;
	}

	/**
	 * nonblockingGetter
	 */
	public GpsLocationService getGpsServiceNonBlocking() {
		// Can return null before binding finishes or while location permission is missing.
		return gpsService;
	}

	public void hideActionBar() {
		// The current layout must contain action_menu_bar_container, since findViewById returns
		// null when it does not.
		findViewById(R.id.action_menu_bar_container).setVisibility(RelativeLayout.INVISIBLE);
	}

	public void showActionBar() {
		findViewById(R.id.action_menu_bar_container).setVisibility(RelativeLayout.VISIBLE);
	}

	@Override
	public View getTab() {
		// The default returns null, meaning no tab view.
		return null;
	}



}
