/*
 * Overrides factory selection so that a ClusterDisplayerAdapter context also gets a factory.
 */
package com.telvonor.mimusops.mobile.tableviewcell;

import com.telvonor.mimusops.mobile.clusterdisplayer.ClusterDisplayerAdapter;
import com.telvonor.mimusops.mobile.enumerates.SphereType;

// Chooses the cell factory, with a dedicated choice when the context is a ClusterDisplayerAdapter
public class FactoryCellContext extends AbstractFactoryCellContext {



    @Override
    public AbstractFactoryCell getFactory(Object context, AbstractCellData data) {
        AbstractFactoryCell factory;

        // This is an exact class match, so a subclass of the adapter falls through to the parent.
        // The parent returns null for any non-null context. Unlike the parent, this branch does
        // not check data for null.
        if (context != null && ClusterDisplayerAdapter.class.equals(context.getClass())) {


            if ((data.getSphereType() == SphereType.TYPE_RED) || (data.getSphereType() == SphereType.TYPE_YELLOW)) {
                factory = new FactoryCellGreatAd();
            } else if (data.getMedia() != null && !data.getMedia().trim().isEmpty()) {
                factory = new FactoryCellWithImage();
            } else {
                factory = new FactoryCellWithoutImage();
            }

        } else {
            factory = super.getFactory(context, data);
        }

        return factory;
    }
}
