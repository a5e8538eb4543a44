/*
 * Runs the login screen: a pager of three fragments (login at 0, account creation at 1, first
 * profile at 2) whose swiping is turned off, so pages change only through setCurrentItem. onCreate
 * registers for TYPE_LOGIN messages, binds HttpService on a background thread and starts GCM
 * registration when Play Services are usable. Server replies reach onEvent. A reply without a
 * "response" string is read as the user, which opens a session and starts
 * ScanMapActivityImsMobile, while "failed" or "internalerror" restores the buttons and shows a
 * dialog. The static pager and key fields hold the values of the most recently created instance.
 */
package com.telvonor.mimusops.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.fragment.CreateAccountFragment;
import com.telvonor.mimusops.mobile.fragment.FirstProfileFragment;
import com.telvonor.mimusops.mobile.fragment.LoginFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.CustomViewPager;
import com.telvonor.mimusops.mobile.utils.DepthPageTransformer;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

/**
 * This activity display all the login/create account widget 
 * Start the background process of the app 
 * At the end , the activity will start <br>
 * @see ScanMapActivityImsMobile 
 * @see ImsActivity
 * @see MessageEvent
 * @see {@link HttpService}
 * @see MessageService
 */
@SuppressLint("ClickableViewAccessibility")
public class LoginActivityImsMobile extends ImsActivityInterface implements View.OnClickListener, MessageEventListener
{	
	private static final String TAG = ImsToolKit.getTagClass(LoginActivityImsMobile.class);
	
	private ProgressBar bar;
	private HttpService hs;
	private ImsDialogBox _myBox;
	/**
	 * Set to true only once ScanMapActivityImsMobile has been started; onDestroy reads it to
	 * decide whether HTTP handling is stopped.
	 */
	private boolean _isValidLogin = false;
	/**
	 * Creation time in milliseconds plus 1414; here it only appears in the onCreate log line.
	 */
	private long _id = 0;
	/**
	 * Message types passed to MessageService in onCreate; getMessageTypeToListen does not return
	 * this table.
	 */
	private MessageType [] _myMessageTypeTable = { MessageType.TYPE_LOGIN };
	
	/**
	 * Static, so it refers to the pager of the last instance whose onCreate ran; onNewIntent and
	 * onBackPressed move it.
	 */
	public static CustomViewPager mPager;
	/**
	 * Must match the positions getItem handles: 0, 1 and 2.
	 */
	private static final int NUM_PAGE = 3;
	private PagerAdapter mPagerAdapter;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Loaded from the "notif" preferences only when hasNotif is true; otherwise it keeps its
	 * earlier value, which starts at 0.
	 */
	public static long notificationSphereKey = 0;
	
	// id to handle the result of the updating profile
	public final static int REQUEST_FIRST_PROFILE = 0x0;
	// id to handle the result of the request read storage
	public final static int REQUEST_READ_STORAGE = 0x1;
	
	public static boolean isCheckedCamera = false, isCheckedStorage = false;
   
	public static String avatarKey,bannerKey;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// For example, a creation time of 1000 gives an _id of 2414.
		_id = System.currentTimeMillis()+1414L;
		Log.i(TAG, "OnCreate ..."+_id);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().getAttributes().windowAnimations = R.style.transition_fade_in_out;
		// Replaces the default handler for every thread in the process, not only this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(this));
		
		// set the default view
		if(ImsToolKit.isTablet(getApplicationContext()))
		{
			setContentView(R.layout.activity_login_activity_ims_tablet);
		}
		else
		{
			setContentView(R.layout.activity_login_activity_ims_mobile);
		}
		
		// A relogin's stored credentials are in place before a login response can arrive, as
		// LoginFragment only copies them once its view is built.
		if (getIntent().getBooleanExtra("USER_RELOGIN", false)) {
			LoginFragment._email_value = getIntent().getStringExtra("USER_LOGIN");
			LoginFragment._password_value = getIntent().getStringExtra("USER_PASSWD");
		}
		// listen for the login responses
		MessageService.addMessageListener(_myMessageTypeTable, this);
		
		// read notification preferences
		SharedPreferences settings = getSharedPreferences("notif", 0);
	    // Mode 0 is Context.MODE_PRIVATE, and a missing "hasNotif" entry reads as false.
	    boolean hasNotif = settings.getBoolean("hasNotif", false);
	    if(hasNotif)
	    	notificationSphereKey = settings.getLong("key", 0);
	    Log.i("hasNotif", String.valueOf(hasNotif));
	    
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (CustomViewPager) findViewById(R.id.pager_login);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter); 
		mPager.setPageTransformer(true, new DepthPageTransformer());
		
		final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator_login);
		indicator.setViewPager(mPager);
		// With paging off, a swipe cannot reach the account or profile pages; only code calling
		// setCurrentItem can.
		mPager.setEnabledPaging(false);
		
		// bind the http service
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				hs = ServiceProvider.bindAndGetService(HttpService.class, LoginActivityImsMobile.this.getApplicationContext());
			}
		}).start();
		
		// Returns false when Play Services are missing. In that case GCM registration is skipped,
		// and the activity may already be finishing.
		if(checkPlayServices())
		{
			Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
            Log.i(TAG, "go start goo!!");
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        // Only REQUEST_FIRST_PROFILE is handled. An empty grantResults array or a denial does
        // nothing.
        switch (requestCode) 
        {
            case REQUEST_FIRST_PROFILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	//if request for avatar
                	if(FirstProfileFragment.AVATAR_EDITING)
                	{
                		Log.i("permission", "request profile avatar");
				    	// The last argument picks the target: 1 for the avatar here, 0 for the
				    	// banner below. The returned key is stored back on FirstProfileFragment.
				    	FirstProfileFragment.avatarKey = ImsToolKit.showDialogPhotov4(FirstProfileFragment.mCurrentFragment,LoginActivityImsMobile.this, 1);
                	}
                	//if request for banner
                	else{
                		Log.i("permission", "request profile banniere");
				    	FirstProfileFragment.bannerKey = ImsToolKit.showDialogPhotov4(FirstProfileFragment.mCurrentFragment,LoginActivityImsMobile.this, 0);
                	}
                } 
                break;
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// A new intent sends the pager back to the login page at position 0.
		mPager.setCurrentItem(0);
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.i(TAG, "Destroy login");
		// After a successful login the HTTP handling is left running for the next screen. hs is
		// null while the binding thread has not assigned it yet.
		if(!_isValidLogin && hs != null)
		{
			hs.stopHandleHttpRequest();
		}
		super.onDestroy();
	}
	
	@Override
	public HttpService getNetworkService() 
	{
		// Simulate a synchronisation
		while(hs == null)
		{
			synchronized(this)
			{
				try {wait(15);} catch (InterruptedException e1) {e1.printStackTrace();}
			}
		}
		return hs;
	}
	
	@Override
	public void onClick(View v) 
	{
		
	}
	
	@Override
	public void onEvent(MessageEvent e) 
	{
		// receive response from the server
		String data = e.get_message().get_data();
		String response = JsonTools.getStringValue(data, "response");
		// A null "response" means the data holds the user object instead of a status.
		if(response == null)
		{
			try 
			{
				ImsUser userIms = JsonTools.getImsUser(data);
				String pseudo = userIms.get_pseudo();
				// For example, the pseudo "bob" shows as "BOB " followed by the welcome string.
				ImsToolKit.showToastLong(this, pseudo.toUpperCase()+" "+getString(R.string.user_welcome_message));
				
				//disable notif of user
				if(userIms.get_disabledNotif() != null)
					Log.i(TAG, "disabled notif "+Arrays.toString(userIms.get_disabledNotif().toArray()));
				else Log.i(TAG, "disabled notif null");
				
				// register the session
				ImsSession.get_instance(this).createLoginSession(userIms, LoginFragment._email_value, LoginFragment._password_value, userIms.get_disabledNotif());
				// switch to scan map screen
				Intent _myScan = new Intent(this, ScanMapActivityImsMobile.class);
				/**
				 * from share
				 */
				if(getIntent().getBooleanExtra("share", false))
				{
					Log.i("share", " login view "+getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
					_myScan.setAction(Intent.ACTION_SEND);
					_myScan.setType(getIntent().getStringExtra("type"));
					_myScan.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
				}
				/**
				 * from notification view
				 */
				else if(getIntent().getBooleanExtra("notification", false))
				{
					// For a notification, NOTIFY_ON is forwarded (0 when absent), "notification"
					// is reset to false and KEEP_ALIVE is set.
					_myScan.putExtra("notification", false);
					_myScan.putExtra("NOTIFY_ON", getIntent().getLongExtra("NOTIFY_ON", 0));
					_myScan.putExtra("KEEP_ALIVE", true);
				}
				startActivity(_myScan);
				// Clearing the intent means a later login event no longer sees the share or
				// notification extras and does not forward them again.
				setIntent(new Intent());
				Log.i(TAG, "Switch the scan map screen");
				// This is set only after startActivity returns. If anything above throws, it stays
				// false and onDestroy stops HTTP handling.
				_isValidLogin = true;
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
				Log.i("erreur", "lol");
			}
		}
		// if the credential no valid
		else if(response.equals("failed"))
		{
			Log.e(TAG, "Failed to start scan map activity");
			_removeLoadingAnimation();
			_myBox = new ImsDialogBox(this, 1, R.string.login_failed);
			_myBox.showUp();
		}
		// if the internal error 
		else if(response.equals("internalerror"))
		{
			_removeLoadingAnimation();
			_myBox = new ImsDialogBox(this, R.string.internal_error);
			_myBox.showInfo();
		}
	}
	
	/**
	 * Remove the loading animation and show the buttons again
	 */
	private void _removeLoadingAnimation()
	{
		try 
		{
			// The view changes are posted to the UI thread, so this method can be called from any
			// thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Thread t = Thread.currentThread();
					t.setName("LoginActivity_"+t.getId()+"_removeLoadingAnim");
					
					// Both spinners are hidden and both buttons shown, whichever page started the
					// request.
					LoginActivityImsMobile.this.findViewById(R.id.login_request_loading).setVisibility(View.GONE);
					LoginActivityImsMobile.this.findViewById(R.id.account_request_loading).setVisibility(View.GONE);
					
					LoginActivityImsMobile.this.findViewById(R.id.login_validate_button).setVisibility(View.VISIBLE);
					LoginActivityImsMobile.this.findViewById(R.id.account_show_button).setVisibility(View.VISIBLE);
				}
			});
		} 
		catch (Exception e) 
		{
			Log.e(TAG , "_addLoadingAnimation - Failed by exception : ",e);
		}
	}
	
	@Override
	public MessageType[] getMessageTypeToListen() 
	{
		// Returns null; this activity registers through _myMessageTypeTable in onCreate instead.
		return null;
	}

	@Override
	public String getActivityName() 
	{
		return null;
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back only moves from the account page to the login page. Because super is not called,
		// back never closes this activity.
		if(mPager.getCurrentItem() == 1)
			mPager.setCurrentItem(0); 		
	}
	
	private boolean checkPlayServices() 
	{
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    // Returns true only on SUCCESS. A resolvable error shows the Play Services dialog with
	    // request code 9000, and any other error finishes the activity.
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (apiAvailability.isUserResolvableError(resultCode)) 
	        {
	            apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } 
	        else 
	        {
	            android.util.Log.i(TAG, "This device is not supported.");
	            // finish() does not end onCreate, which goes on after this method returns false.
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter 
	{
		
		public ScreenSlidePagerAdapter(FragmentManager fm) 
		{
			super(fm);

		}

		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment ;
			// Given getCount of 3, the default branch is not reached by the pager.
			switch(position){
			case 1:
				fragment = new CreateAccountFragment();
				break;
			case 2:
				fragment = new FirstProfileFragment();
				break;
			case 0:
			    fragment = new LoginFragment();
				break;
			default: 
			    fragment = new LoginFragment();
				break;
			}
			
			return fragment;
					}

		@Override
		public int getCount() 
		{
			return NUM_PAGE;
		}
	}
}
