// Stand-in for Google Play services' SupportMapFragment. The real maps code runs inside the Play
// services app on a device, which no registry serves. Here it is a support-library Fragment with
// one GoogleMap; its view is a plain View that draws nothing and hands each tap (ACTION_UP of a
// touch it receives) to the map, see GoogleMap. getMapAsync calls each callback back with the
// map on the main looper once the fragment's view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();
	private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new MapSurface(inflater.getContext(), mMap);
		mMap.mView = view;
		postCallbacks();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		mCallbacks.add(callback);
		if (getView() != null) {
			postCallbacks();
		}
	}

	private void postCallbacks() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mCallbacks);
				mCallbacks.clear();
				for (OnMapReadyCallback callback : callbacks) {
					callback.onMapReady(mMap);
				}
			}
		});
	}

	/** The map's view: draws nothing, hands taps to the map. */
	private static final class MapSurface extends View {

		private final GoogleMap mMap;

		MapSurface(Context context, GoogleMap map) {
			super(context);
			mMap = map;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
				mMap.onTap(event.getX(), event.getY(), longPress);
			}
			return true;
		}
	}
}
