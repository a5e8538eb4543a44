package com.telvonor.mimusops.mobile.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telvonor.mimusops.mobile.service.GpsLocationService;
import com.telvonor.mimusops.mobile.service.HttpService;

/**
 * Base of every activity of the app: gives access to the services the activity is bound to.
 * ImsActivity binds both services; an activity that binds no GPS service and has no tab bar keeps
 * the null answers below.
 */
public abstract class ImsActivityInterface extends AppCompatActivity {

	/**
	 * @return the bound HttpService
	 */
	public abstract HttpService getNetworkService();

	/**
	 * @return the bound GpsLocationService, null when the activity binds none
	 */
	public GpsLocationService getGpsService() {
		return null;
	}

	/**
	 * @return the tab bar of the activity, null when it has none
	 */
	public View getTab() {
		return null;
	}
}
