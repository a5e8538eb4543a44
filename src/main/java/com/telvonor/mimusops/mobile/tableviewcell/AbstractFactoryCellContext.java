/*
 * Picks a new concrete cell factory for one row from its sphere type and media.
 */
package com.telvonor.mimusops.mobile.tableviewcell;

import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

// class abstract for Factory of factory Cell
// This class must be extend in order to choose the concrete Factory
public abstract class AbstractFactoryCellContext {
    private static final String TAG = ImsToolKit.getTagClass(AbstractFactoryCellContext.class);


    /**
     * A factory is returned only when toDisplay is null and data is not; otherwise the result is
     * null. Red or yellow spheres win over media, so a yellow sphere with an image still gets the
     * ad cell. Otherwise non-blank media picks the image cell, and null or whitespace-only media
     * picks the plain cell.
     */
    public AbstractFactoryCell getFactory(Object toDisplay, AbstractCellData data) {
        AbstractFactoryCell factory = null;
        if (toDisplay == null && data != null) {

            if ((data.getSphereType() == SphereType.TYPE_RED) || (data.getSphereType() == SphereType.TYPE_YELLOW)) {
                Log.i(TAG, "cell pro create");
                factory = new FactoryCellGreatAd();
            } else if (data.getMedia() != null && !data.getMedia().trim().isEmpty()) {
                Log.i(TAG, "cell with image create");
                factory = new FactoryCellWithImage();
            } else {
                Log.i(TAG, "cell without image create");
                factory = new FactoryCellWithoutImage();
            }

        }
        return factory;

    }


}
