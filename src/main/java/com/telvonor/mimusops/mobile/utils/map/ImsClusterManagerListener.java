/*
 * Handles clicks on the scan map's clusters and single markers for the activity. A cluster click
 * gathers the sphere keys of its items and asks the activity to show them in its cluster view. A
 * click on a visible single scan switches on the loading indicator and sends a short-content
 * request for that sphere to the server. Info-window clicks do nothing, and both click handlers
 * return false, so the click is not marked as handled.
 */
package com.telvonor.mimusops.mobile.utils.map;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.ImsSphereScan;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.JsonTools;

import java.util.ArrayList;

public class ImsClusterManagerListener
    implements ClusterManager.OnClusterClickListener<ImsSphereScan>,
                ClusterManager.OnClusterInfoWindowClickListener<ImsSphereScan>,
                ClusterManager.OnClusterItemClickListener<ImsSphereScan>,
                ClusterManager.OnClusterItemInfoWindowClickListener<ImsSphereScan> {


    private ScanMapActivityImsMobile mContext;

    public ImsClusterManagerListener(ScanMapActivityImsMobile context) {
        mContext = context;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<ImsSphereScan> cluster) { }

    @Override
    public void onClusterItemInfoWindowClick(ImsSphereScan scan) {}

    @Override
    public boolean onClusterClick(Cluster<ImsSphereScan> cluster) {
        ArrayList<Long> ids = new ArrayList<>();
        for (ImsSphereScan ims : cluster.getItems())
            ids.add(ims.get_sphereKey());

        mContext.displayView(ScanMapActivityImsMobile.ITEM_CLUSTER_DISPLAYER, ids.toArray());

        return false;
    }

    @Override
    public boolean onClusterItemClick(ImsSphereScan scan) {
        // Hidden scans are ignored, so no request is sent for a marker the renderer made
        // invisible.
        if (scan.isVisible())
            _pushRequestForShortContent(scan);

        return false;
    }

    /**
     * The user key is read from the session parameters, and the message body is JSON built from
     * that key and the sphere key.
     */
    private void _pushRequestForShortContent(ImsSphereScan sphere) {
        mContext.doLoadingActionBar(true);
        long user_key = ImsSession.get_instance(mContext).getLongParameter(ImsSession.USER_KEY);
        Message msgShort = new Message(MessageType.TYPE_GET_SHORT_SPHERE, JsonTools.makeSphereShort(sphere.get_sphereKey(), user_key).toJSONString());
        mContext.getNetworkService().pushToImsServer(msgShort);
    }
}
