package com.telvonor.mimusops.mobile.tableviewcell;

import android.view.View;
import android.widget.ImageView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

// Base class for some View Factories for List of Object
// To use it for some x y z object view, you must write a factory to create the good view
// and linked data associated
// then when you need to set it data, call setViewForData with the good model (vm)
public abstract class AbstractFactoryCell {
    //flag binary encoding
    public static final byte FLAG_WITHOUT_SEPARATOR = 1;
    private static final String TAG = ImsToolKit.getTagClass(AbstractFactoryCell.class);

    /**
     * Bit set of FLAG_ values. Bits are only ever ORed in and never cleared, so a flag stays set
     * for every later call on this factory instance.
     */
    protected byte currentFlags = 0;
    /**
     * Static, so it is shared by every factory. It must be set through the setters below before
     * binding, because subclasses pass it on to image loading.
     */
    protected static ImageFetcher mImageFetcher = null;
    protected static ImageFetcher mImageFetcherAvatar = null;

    /**
     * Reuses vm only when canRecycle accepts it, otherwise inflates a new view. Data is always
     * bound afterwards. Callers must use the returned view, since it may not be vm.
     */
    public View setViewForData(View vm, ImsActivity activity, AbstractCellData data, ImsViewDisplayer displayer) {
        View currentView = vm;
        if (vm == null) {
            currentView = initUiInterface(activity, data);
        } else {
            if (!canRecycle(vm, data))
            // cant recycle create a new one!
            {
                currentView = initUiInterface(activity, data);
            }
        }
        Log.i(TAG, " data to be display : " + data);
        setDataInterface(currentView, activity, data, displayer);
        return currentView;
    }


    /**
     * Same as the overload above, but first merges the options into currentFlags. Those bits then
     * also apply to later calls that pass no options.
     */
    public View setViewForData(View vm, ImsActivity activity, AbstractCellData data, ImsViewDisplayer displayer, Options opt) {
        addFlag(opt.getOptions());
        View currentView = vm;
        if (vm == null) {
            currentView = initUiInterface(activity, data);
        } else {
            if (!canRecycle(vm, data))
            // cant recycle create a new one!
            {
                currentView = initUiInterface(activity, data);
            }
        }
        Log.i(TAG, " data to be display : " + data);
        setDataInterface(currentView, activity, data, displayer);
        return currentView;
    }


    /**
     * Sphere types not listed here leave the current image in place. On a recycled view, that is
     * the icon from an earlier row.
     */
    protected void setColorIms(AbstractCellData data, ImageView colorPastille) {

        switch (data.getSphereType()) {
            case TYPE_BLUE:
                colorPastille.setImageResource(R.drawable.icone_bleu_on);
                break;
            case TYPE_YELLOW: {
                colorPastille.setImageResource(R.drawable.icone_jaune_on);
                break;
            }

            case TYPE_RED: {
                colorPastille.setImageResource(R.drawable.icone_rouge_on);
                break;
            }

            case TYPE_PINK:
                colorPastille.setImageResource(R.drawable.icone_rose_on);
                break;
            case TYPE_GREEN:
                colorPastille.setImageResource(R.drawable.icone_vert_on);
                break;
            default:
                break;
        }

    }

    protected abstract View initUiInterface(ImsActivity a, AbstractCellData data);

    protected abstract void setDataInterface(View vm, ImsActivity activity, AbstractCellData data, ImsViewDisplayer displayer);

    /**
     * Must accept only views built by this factory's initUiInterface, because setDataInterface
     * looks up children by the ids of that layout.
     */
    protected abstract boolean canRecycle(View vm, AbstractCellData data);

    public static void setImageFetcher(ImageFetcher mImageFetcher) {
        AbstractFactoryCell.mImageFetcher = mImageFetcher;
    }

    public static void setImageFetcherIcon(ImageFetcher mImageFetcher) {
        AbstractFactoryCell.mImageFetcherAvatar = mImageFetcher;
    }

    protected void addFlag(byte flag) {

        currentFlags |= flag;
    }

    /**
     * True when bit 1 is set. For example, flag 3 gives 3 & 1 = 1, so the result is true.
     */
    protected boolean isWithoutSeparator() {
        return ((currentFlags & FLAG_WITHOUT_SEPARATOR) != 0);
    }

    public static class Options {


        private byte optionFlag = 0;

        public Options() {

        }

        /**
         * Returns this so calls can be chained. Adding the same flag twice changes nothing.
         */
        public Options addOptions(byte flag) {

            this.optionFlag |= flag;
            return this;
        }

        public byte getOptions() {
            return this.optionFlag;
        }
    }
}
