/*
 * Map-ready callback that also signals the end of a map update, reports whether a service given by
 * an int code is available, and supplies a fragment manager.
 */
package com.telvonor.mimusops.mobile.utils.map;

import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.OnMapReadyCallback;

public interface OnMapFinishEventCallBack extends OnMapReadyCallback {
    void onMapFinishUpdate();

    boolean isAvailable(int service);

    FragmentManager getFragmentManagerCustom();
}
