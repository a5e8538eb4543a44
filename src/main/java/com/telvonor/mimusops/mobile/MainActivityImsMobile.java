package com.telvonor.mimusops.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.LoginActivityImsMobile;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.gcm.QuickstartPreferences;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.GpsLocationService;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

/**
 * CLass MainActivityImsMobile
 * Démarrage de l'application avec le main activity
 */
public class MainActivityImsMobile extends ImsActivity {

	/**
	 * Log TAG
	 */
	private static final String TAG = ImsToolKit.getTagClass(MainActivityImsMobile.class);

	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private static final String GCM_TAG = "ImsGCMMainActivityImsMobile";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int WAIT_TIME = 500;
	private static final int REQUEST_LOCATION = 0;


	/**
	 * Custom ui box for application errors
	 */
	private ImsDialogBox _myBox;

	private Thread mainThread;
	private Thread secondThread;
	private int checkPermissionLocation;


	/**
	 * onCreate
	 * 
	 * @param savedInstanceState
	 * @return void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if Activity is root and if it's launch from launcher
		if (!isTaskRoot()) {
			// When a launcher MAIN intent reaches an instance that is not the task root, the scan
			// screen is opened and this instance finishes. The return skips the layout, the crash
			// handler, the receiver and the GCM registration for this instance.
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching."); 
				// If so launch ScanMapActivity instead
				Intent myScan = new Intent(this, ScanMapActivityImsMobile.class);
				startActivity(myScan);
				finish();
				return;
			}
		}

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Set animation on action Bar
		getWindow().getAttributes().windowAnimations = R.style.transition_fade_in_out;

		// Set Application uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(this));

		// Load main layout (depending on device kind smartphone or tablet)
		if(ImsToolKit.isTablet(getApplicationContext())) {
			setContentView(R.layout.activity_main_activity_ims_tablet);
		} else {
			setContentView(R.layout.activity_main_activity_ims_mobile);
		}

		/*
		 * If the device os is too old push custom dialog box for system error
		 */
		if (ImsToolKit.isOsDeviceUnder(3)) {
			_myBox = new ImsDialogBox(this, 5, R.string.device_os_older);
			_myBox.showUp();
		}


		// The receiver is registered in onResume and unregistered in onPause for the
		// "registrationComplete" local broadcast.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PreferenceManager.getDefaultSharedPreferences(context).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
			}
		};

		// The registration service is started only when Play Services reports SUCCESS.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
			Log.i(GCM_TAG, "go start goo!!");
		}
	}
	
	/**
	 * Schedules the package launch intent and then kills the process. A delay of 0 becomes 1 ms,
	 * so restart(ctx, 0) fires 1 ms after now.
	 */
	public static void restart(Context context, int delay) {
	    if (delay == 0) {
	        delay = 1;
	    }
	    Log.i("passage", "restarting app");
	    Intent restartIntent = context.getPackageManager()
	            .getLaunchIntentForPackage(context.getPackageName() );
	    // A pending intent with request code 0 is replaced.
	    PendingIntent intent = PendingIntent.getActivity(
	            context, 0,
	            restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // RTC uses wall-clock time and does not wake a sleeping device.
	    manager.set(AlarmManager.RTC, System.currentTimeMillis()+delay, intent);
	    // The alarm must be set before exiting, or nothing relaunches the app.
	    System.exit(2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This is the same launcher guard as in onCreate; returning here skips the receiver
		// registration and the startup checks.
		if(!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				Intent myScan = new Intent(this, ScanMapActivityImsMobile.class);
				startActivity(myScan);
				return;
			}
		}
		
		Log.i(GCM_TAG, "onResume _ REGISTRATION_COMPLETE registerReceiver .....");
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));


		Log.i(TAG, "--------- compilation finish --------------");
		Log.i(TAG, "--------- ################# --------------");
		Log.i(TAG, "Resume main");
		// Each resume clears the paused flag for GPS.
		ImsSession.get_instance(this).saveBooleanParameter("gps_state_paused", false);
		
		/*
		 * Check GPS and network state once the services are bound
		 */

		if(!ImsToolKit.isOsDeviceUnder(3)) {

			Thread startingCheck = new Thread(new Runnable() {
				@Override
				public void run() {
					// hs and gpsService are assigned by the ImsActivity binder thread. gpsService
					// stays null until location permission is granted, so this loop waits until
					// then.
					while(hs == null || gpsService == null) {
						try {
							synchronized(this) {
								// This waits on the Runnable's own monitor, which nothing
								// notifies, so it acts as a 10 ms sleep.
								wait(10);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A Looper lets dialogs be built on this worker thread. It is quit before
					// Looper.loop(), so the loop returns once its queue is empty and the thread ends.
					Looper.prepare(); 
					// The network is checked before GPS, and auto-login starts only when both
					// checks pass.
					if(!hs.isDeviceOnline()) {
						_myBox = new ImsDialogBox(MainActivityImsMobile.this, 4, R.string.socket_server_error);
						_myBox.showUp();
					} else if(!gpsService.isDeviceLocationEnabled()){
						_myBox = new ImsDialogBox(MainActivityImsMobile.this, 3, R.string.gps_location_error);
						_myBox.showUp();
					} else {
						_applyDeviceStart();
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}, "starting_check");
			startingCheck.start();
		} 

	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "Destroy main");
		// An instance finished by the launcher guard in onCreate (it set no receiver) leaves the
		// session and the services to the task's root instance.
		if (mRegistrationBroadcastReceiver == null) {
			super.onDestroy();
			return;
		}
		ImsSession.get_instance(this).saveBooleanParameter("IsLoggedIn", false);
		
	
		// Logout is sent off the main thread. getNetworkService() blocks until hs is bound.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message(MessageType.TYPE_QUIT, JsonTools.makeLogout(0L));
				getNetworkService().pushToImsServer(msg);
			}
		}).start();
		
		
		// Both services were started on the application context, so they keep running unless
		// stopped here.
		Intent service = new Intent(getApplicationContext(), HttpService.class);
		getApplicationContext().stopService(service);
		Intent service2 = new Intent(getApplicationContext(), GpsLocationService.class);
		getApplicationContext().stopService(service2);
		super.onDestroy();
	}


	/**
	 * _applyDeviceStart
	 * Login si sauvegarde des paramètres existante sur le device
	 */
	private void _applyDeviceStart() {
		/**
		 * Notification service Contruction
		 */
		MessageService.get_instance();

		// The login request and the 500 ms wait run here so the main thread is not blocked.
		Thread loginThread = new Thread(new Runnable() {
			@Override
			public void run() {

				Thread t = Thread.currentThread();
				t.setName("MainActivity" + t.getId());

				Intent _myLogin = new Intent(MainActivityImsMobile.this,LoginActivityImsMobile.class);

				//Check database password and user if exist for log
				String login = ImsSession.get_instance(MainActivityImsMobile.this)
						.getStringParameter("user_email");
				String passwd = ImsSession.get_instance(MainActivityImsMobile.this)
						.getStringParameter("user_password");

				// If user and password saved *keep alive*
				if(login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
						&& passwd != null && !"none".equals(passwd)) {
					hs.startRequestHandle();
					Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));
					Message message = hs.sendToImsServer(msgLogin);
					// A null reply goes to the dispatch branch. The login screen is started in
					// every branch.
					if(message != null && JsonTools.isFailedResponse(message.get_data())) {
						Log.i("coucou", "lol");
						// Non-fatal failures show socket_access_error, and TYPE_FATAL_ERROR_SYSTEM
						// shows login_failed.
						if(message.get_type() != MessageType.TYPE_FATAL_ERROR_SYSTEM) {
							_myBox = new ImsDialogBox(MainActivityImsMobile.this, 1, R.string.socket_access_error);
							_myBox.set_elementId(R.id.user_password);
							_myBox.showUp();
						} else {
							_myBox = new ImsDialogBox(MainActivityImsMobile.this, 1, R.string.login_failed);
							_myBox.set_elementId(R.id.user_password);
							_myBox.showUp();
						}
					} else {
						MessageService.dispatchEvent(new MessageEvent(this, message));
					}
					// These extras are added after a failed stored login too.
					_myLogin.putExtra("USER_RELOGIN", true);
					_myLogin.putExtra("KEEP_ALIVE", true);
					_myLogin.putExtra("USER_LOGIN", login);
					_myLogin.putExtra("USER_PASSWD", passwd);
				}

				// CLEAR_TOP with SINGLE_TOP reuses an existing login activity in the stack and
				// drops the activities above it.
				_myLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_myLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				Log.i(TAG, "Switch the login screen");
				//prevent from view blinking for millis
				try {
					synchronized(this) {
						wait(WAIT_TIME);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.i(TAG, "AND START lOGIN");
				startActivity(_myLogin);
			}
		});

		loginThread.start();
	}


	@Override
	protected void onPause() {
		// This pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!apiAvailability.isUserResolvableError(resultCode)) {
				android.util.Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
}
