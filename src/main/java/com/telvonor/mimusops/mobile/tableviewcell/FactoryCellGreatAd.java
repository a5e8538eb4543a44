/*
 * Builds and fills the ad row used for red and yellow spheres. initUiInterface inflates the
 * commercial layout and tags it "pro", and canRecycle accepts only views with that tag.
 * setDataInterface binds the ad image, view count, color dot and click handler. The image view's
 * tag holds the media URL last requested, so rebinding a recycled row to the same ad skips
 * reloading it.
 */
package com.telvonor.mimusops.mobile.tableviewcell;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

// View Factory to provide Great Ad View
public class FactoryCellGreatAd extends AbstractFactoryCell {
    private final static String TAG = ImsToolKit.getTagClass(FactoryCellGreatAd.class);

    /**
     * Views inflated by the other factories carry a different tag, so they fail this test. The
     * base class then inflates a fresh layout instead of binding ad data into views that lack
     * these ids.
     */
    @Override
    protected boolean canRecycle(View vm, AbstractCellData data) {
        // on peut recycler uniquement le layout pro
        return (vm != null) && ("pro".equals(vm.getTag()));


    }

    @Override
    protected View initUiInterface(ImsActivity activity, AbstractCellData data) {
        View resultat;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // With a null parent, the layout root's XML layout parameters are not applied at inflation
        // time.
        resultat = inflater.inflate(R.layout.new_item_short_commercial, null);
        resultat.setTag("pro");


        return resultat;
    }

    @Override
    protected void setDataInterface(View vm, final ImsActivity activity,
                                    final AbstractCellData data, final ImsViewDisplayer displayer) {

        ViewGroup commercial_layout = (ViewGroup) vm.findViewById(R.id.fragment_item_short_commercial);
        ImageView colorPastilleCom = (ImageView) vm.findViewById(R.id.fragment_item_short_commercial_pastille);


        ProgressBar barCommercial = (ProgressBar) vm.findViewById(R.id.spinner_image_commercial);

        TextView nbView = (TextView) vm.findViewById(R.id.short_view_short_commercial_label);

        // Chargement des medias


        final ImageView adImage = (ImageView) vm.findViewById(R.id.scan_short_sphere_commercial_image);
        View separator = vm.findViewById(R.id.my_post_row_separator);

        // Loads the ad image only when its URL differs from the one already shown
        if (!ImsToolKit.isEmpty(data.getMedia()) && !data.getMedia().equals(adImage.getTag())) {
            // Cancels any pending fetch into this view, so an earlier load from a recycled row
            // cannot land after the new one. The white placeholder hides the previous ad while the
            // listener is given the spinner.
            ImageFetcher.cancelWork(adImage);
            adImage.setImageResource(R.color.white_background);
            SimpleProgressListener pl = new SimpleProgressListener(barCommercial);
            ImsToolKit.loadImage(activity, mImageFetcher, adImage, data.getMedia(), pl);
        } else if (ImsToolKit.isEmpty(data.getMedia())) {
            adImage.setImageResource(R.color.white_background);
            barCommercial.setVisibility(View.INVISIBLE);

        }


        // The tag holds the URL now shown, which is the value compared against above.
        if (adImage.getTag() == null) {
            Log.i(TAG, "loaded ads :" + data.getMedia() + " in " + adImage + " (NO TAG) ");
        } else {
            Log.i(TAG, "loaded ads :" + data.getMedia() + " in " + adImage.getTag() + " ( " + adImage + ")");
        }
        // Set even when the media is empty, so a later row with a real URL compares unequal and
        // triggers a load.
        adImage.setTag(data.getMedia());

        // Replaces any listener left from an earlier binding of a recycled row, so the click opens
        // the current sphere's full commercial view.
        commercial_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayer.displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE_COMMERCIAL, new Long[]{data.getSphereKey()});
            }
        });

        // Singular or plural label depending on the number of views
        if (data.getNumberView() > 1) {
            nbView.setText(String.valueOf(data.getNumberView()) + " "
                    + activity.getResources().getString(R.string.view_short_ims_label_plur));
        } else {
            // Reached for 0 and 1, so a zero count also uses the singular label.
            nbView.setText(String.valueOf(data.getNumberView()) + " "
                    + activity.getResources().getString(R.string.view_short_ims_label_sing));

        }

        setColorIms(data, colorPastilleCom);
        commercial_layout.setVisibility(View.VISIBLE);
        FrameLayout layout_image_and_information = (FrameLayout) vm.findViewById(R.id.layout_image_and_information_pro);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();
        display.getRectSize(rect);
        ViewGroup.LayoutParams params = layout_image_and_information.getLayoutParams();
        // Height equals the display width in pixels. For example, a 1080-pixel-wide display gives
        // a 1080-pixel-tall block, making the image area square across the screen.
        params.height = rect.width();
        layout_image_and_information.setLayoutParams(params);
    }
}
