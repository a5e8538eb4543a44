package com.telvonor.mimusops.mobile.utils.caching;

import android.os.Build;

/**
 * Platform checks for the image loading code.
 */
public class Utils {

	/**
	 * @return true on KitKat (API 19) and later
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
