package com.telvonor.mimusops.mobile.utils.map;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.telvonor.mimusops.mobile.models.ImsSphereScan;

import java.util.Set;

/**
 * Distance-based clustering of the spheres, as NonHierarchicalDistanceBasedAlgorithm does, over
 * the visible spheres only: a sphere whose isVisible() is false (hidden by the colour filter) is
 * kept but left out of the clusters.
 */
public class ImsAlgoClustering extends NonHierarchicalDistanceBasedAlgorithm<ImsSphereScan> {

	@Override
	public Set<? extends Cluster<ImsSphereScan>> getClusters(double zoom) {
		// Visibility can change after an item was added, so the visible items are picked anew on
		// each call.
		NonHierarchicalDistanceBasedAlgorithm<ImsSphereScan> visible = new NonHierarchicalDistanceBasedAlgorithm<ImsSphereScan>();
		for (ImsSphereScan item : getItems()) {
			if (item.isVisible()) {
				visible.addItem(item);
			}
		}
		return visible.getClusters(zoom);
	}
}
