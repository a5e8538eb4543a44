// Stand-in for Google Play services' InstanceID. Real tokens come from the Play services app on a
// device, which no registry serves. Here one instance per process gives this install one token:
// a random one made on the first call and kept in the app's SharedPreferences file
// "gms.instanceid", the same one thereafter.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

	private static final String PREFERENCES = "gms.instanceid";
	private static final String KEY_TOKEN = "token";

	private static InstanceID sInstance;

	private final Context mContext;

	private InstanceID(Context context) {
		mContext = context;
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstanceID(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			token = hex.toString();
			preferences.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
