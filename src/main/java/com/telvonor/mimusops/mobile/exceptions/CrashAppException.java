/*
 * Acts as an uncaught-exception handler bound to one activity. On a crash it logs the activity's
 * class name, the thread id and the throwable, then terminates the whole process. A nested helper
 * turns a string into Base64 text of its AES/CBC ciphertext under a static key.
 */
package com.telvonor.mimusops.mobile.exceptions;

import android.app.Activity;
import android.util.Base64;

import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CrashAppException implements Thread.UncaughtExceptionHandler {

	private static final String TAG = ImsToolKit.getTagClass(CrashAppException.class);

	// --------------------------------------------
	// Attributes
	// --------------------------------------------
	private Activity _myActivity = null;
	
	// --------------------------------------------
	// Constructor
	// --------------------------------------------
	/**
	 * Create a new Uncaught Exception Handler for the target activity.
	 * 
	 * @param activity
	 *            : the target activity reported when a crash occurs
	 */
	public CrashAppException(Activity activity) {
		_myActivity = activity;
		Log.i(TAG, "Create a new instance");
	}

	/**
	 * Logs before terminating, so the report is written while the process still exists. It never
	 * returns normally, so nothing after this handler runs for the crashing thread.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG,
				"Crash Application at activity :\"" + _myActivity.getLocalClassName() + "\" on thread ID:" + thread.getId(), e);
		
		// Kills the current process by its own pid. System.exit(1) follows as a second termination
		// path.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	static private class CryptTools {
		@SuppressWarnings("unused")
		private static final int IV_LENGTH = 20;

		@SuppressWarnings("unused")
		private static SecretKey publicKey = null;

		/**
		 * Encodes the string as UTF-8 and encrypts it with AES/CBC/PKCS5Padding under publicKey.
		 * It returns the ciphertext as Base64 with the DEFAULT flags. Any JCE failure propagates
		 * as one of the declared checked exceptions.
		 */
		public static String encrypt(String str) throws NoSuchPaddingException, NoSuchAlgorithmException,
				UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
				InvalidAlgorithmParameterException, InvalidKeyException {
			Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(iv);

			ecipher.init(Cipher.ENCRYPT_MODE, publicKey);

			byte[] utf8 = str.getBytes("UTF8");

			byte[] enc = ecipher.doFinal(utf8);

			return Base64.encodeToString(enc, Base64.DEFAULT);
		}

	}
}
