package com.telvonor.mimusops.mobile.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telvonor.mimusops.mobile.service.ImsBinder;

import java.util.HashMap;
import java.util.Map;

public class ServiceProvider {
	/**
	 * Shared by every call. The class-level synchronized lets only one bind wait on it at a time.
	 */
	static Object result = null;
	/**
	 * The one binding kept per service class, on the application context. Callers hold the
	 * service they get, so it stays bound; a later call for the same class replaces the binding.
	 */
	private static final Map<Class<?>, ServiceConnection> connections = new HashMap<Class<?>, ServiceConnection>();
	/**
	 * Binds to the service, then blocks the calling thread and polls every 10 ms until
	 * onServiceConnected sets result. There is no timeout.
	 */
	public static synchronized <A extends Service> A bindAndGetService(Class<A> serviceClass, Context c){
		result = null;

		ServiceConnection mConnection = new ServiceConnection() {
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName className, IBinder binder) {
				result = ((ImsBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName className) {
				Log.i("ServiceProvider","disconection service");
				result = null;
			}
		};
		c = c.getApplicationContext();
		Intent intent = new Intent(c, serviceClass);
		c.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Poll until the service connection delivers the bound service
		Object lock = new Object();
		while(result == null) {
			try {
				synchronized(lock) {
					lock.wait(10);
				}
			} catch (InterruptedException e) {
				// An interrupt is only printed, and polling continues.
				e.printStackTrace();
			}
		}
		// The earlier binding is released only now, so the service is never left unbound between
		// the two and callers keep the same instance.
		ServiceConnection previous = connections.put(serviceClass, mConnection);
		if (previous != null) {
			c.unbindService(previous);
		}
		return (A) result;
	}

	public static void clean() {
		result = null;
	}
}
