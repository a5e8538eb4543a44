/*
 * Holds the Activity given to its constructor and nothing else.
 */
package com.telvonor.mimusops.mobile.utils;

import android.app.Activity;

public class RequestPermissions {

	private Activity _myActivity = null;

	public RequestPermissions(Activity myActivity) {
		_myActivity = myActivity;
	}

}
