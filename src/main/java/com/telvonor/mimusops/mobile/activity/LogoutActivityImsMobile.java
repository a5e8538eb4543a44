package com.telvonor.mimusops.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * This activity will stop the background process and return to the {@link LoginActivityImsMobile}
 */
public class LogoutActivityImsMobile extends ImsActivity implements View.OnClickListener, MessageEventListener
{
	private static final String TAG = ImsToolKit.getTagClass(LogoutActivityImsMobile.class);

	private MessageType [] _myMessageTypeTable = { MessageType.TYPE_QUIT }; 

	/**
	 * Registration happens in the constructor, before onCreate. It is removed again in onStop and
	 * onDestroy, and a restart after onStop adds it back.
	 */
	public LogoutActivityImsMobile()
	{
		Log.i(TAG, "Create the new instance");

		// initialize the message receiver
		MessageService.addMessageListener(_myMessageTypeTable, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(this));

		// set the default view
		if(ImsToolKit.isTablet(getApplicationContext()))
		{
			setContentView(R.layout.activity_logout_ims_layout_tablet);
		}
		else
		{
			setContentView(R.layout.activity_logout_ims_layout_mobile);
		}

		ImsToolKit.overrideOnClickListener(this, findViewById(R.id.fade_in_out_frame));
		ImsToolKit.overrideFonts(getApplicationContext(), findViewById(R.id.fade_in_out_frame));
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		MessageService.addMessageListener(_myMessageTypeTable, this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		MessageService.removeHandler(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		MessageService.removeHandler(this);
		Log.i(TAG, "Destroy logout");
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Any new intent simply closes this screen.
		finish();
	}

	/**
	 * Back is ignored here and also swallowed in onKeyDown, so the screen stays until logout
	 * completes.
	 */
	@Override
	public void onBackPressed() 
	{

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Prevent premature onDestroy of the activity
		if(keyCode == KeyEvent.KEYCODE_BACK) 
			return true;	
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) 
	{

	}

	@Override
	public void onEvent(MessageEvent e) 
	{
		String response = JsonTools.getStringValue(e.get_message().get_data(), "response");
		// StringUtils returns false for a null response, so a message without "response" is
		// ignored. The match is a case-insensitive suffix.
		if(StringUtils.endsWithIgnoreCase(response, "done"))
		{
			try 
			{
				// clear the saved session
				ImsSession.get_instance(this).logoutUser(this);

				// Run stop process 		    		
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Stop the GPS process				
						LogoutActivityImsMobile.this.getGpsService().stopTrackingUserLocation();
						// Stop the HTTP process
						LogoutActivityImsMobile.this.getNetworkService().stopHandleHttpRequest();
						// Stop the receiver of messages
						MessageService.get_instance().stopMessageHandle();

						// Switch to the login activity screen with a specific flag which lead to stop trying to stop service the second time
						Intent _myLogin = new Intent(LogoutActivityImsMobile.this, LoginActivityImsMobile.class);
						_myLogin.putExtra("KEEP_ALIVE", true);
						// CLEAR_TOP with SINGLE_TOP reuses an existing login instance through
						// onNewIntent and clears the activities above it.
						_myLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						_myLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						LogoutActivityImsMobile.this.startActivity(_myLogin);
						Log.i(TAG, "Switch the login screen");
						LogoutActivityImsMobile.this.finish();
					}
				}).start();
			} 
			catch (Exception e1)
			{
				// Only covers logoutUser and starting the thread. Failures inside the thread are
				// not caught here.
				Log.e(TAG, "Failed to start scan map activity : ", e1);
			}
		}
	}

	@Override
	public MessageType[] getMessageTypeToListen() 
	{
		return _myMessageTypeTable;
	}

	@Override
	public String getActivityName() 
	{
		return TAG;
	}
}
