/*
 * Cluster manager that remembers the renderer given to it through setRenderer, so destroy can
 * later tell that renderer to release its resources and then drop it.
 */
package com.telvonor.mimusops.mobile.utils.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

/**
 * Cluster Manager regarding specific event for Ims Cluster.
 */
public class ImsClusterManager<T extends ClusterItem> extends ClusterManager<T> {
    private static final String TAG = ImsToolKit.getTagClass(ImsClusterManager.class);
    /**
     * Set by setRenderer and cleared by destroy; stays null if no renderer was ever set.
     */
    private ClusterRenderer mClusterRenderer = null;

    public ImsClusterManager(Context context, GoogleMap map) {
        super(context, map);
    }

    @Override
    public void setRenderer(ClusterRenderer view) {
        super.setRenderer(view);
        mClusterRenderer = view;
    }

    /**
     * Calls onRemove on the renderer at most once and then forgets it, so a second call, or a call
     * before any setRenderer, only logs.
     */
    public void destroy() {
        Log.i(TAG + "debugMemoryLeak", "Destroy _ " + TAG);
        if (mClusterRenderer != null) {
            mClusterRenderer.onRemove();
            mClusterRenderer = null;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        super.onCameraChange(cameraPosition);
    }
}
