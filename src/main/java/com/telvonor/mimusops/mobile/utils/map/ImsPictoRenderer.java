/*
 * Draws the map markers for sphere scans. Each visible single item gets a picto for its type, and
 * each group of two or more gets a round count badge tinted by the type its items share. The
 * constructor builds the badge generator and fills two static per-type caches that item rendering
 * reads. Badge descriptors are cached per color and count, so each one is drawn once. onRemove
 * empties that cache and leaves it null, after which cluster markers get no custom icon.
 */
package com.telvonor.mimusops.mobile.utils.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.models.ImsSphereScan;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.HashMap;

/**
 * Renderer for the google cluster marker.
 */
public class ImsPictoRenderer extends DefaultClusterRenderer<ImsSphereScan> {
    private String TAG = ImsToolKit.getTagClass(DefaultClusterRenderer.class);

    /**
     * Inner colored layer of the badge background, created by makeClusterBackground. It is
     * recolored just before each new badge is drawn, so every badge made by the shared generator
     * takes the current color.
     */
    private ShapeDrawable mColoredCircleBackground;

    /**
     * Static, so it is shared by every renderer and refilled on each construction. It maps each
     * sphere type that has a picto to its bitmap; TYPE_NONE and types without a drawable are
     * absent, so a lookup for them yields null.
     */
    private static HashMap<SphereType, Bitmap> mbitmapmap = new HashMap<>();
    /**
     * Static cache of map icon descriptors built from the same bitmaps. It supplies the icons for
     * visible items that are neither red nor yellow.
     */
    private static HashMap<SphereType, BitmapDescriptor> mbitmapDescriptorMap = new HashMap<>();
    private Context mContext;
    private IconGenerator mClusterIconGenerator;

    /**
     * Badge descriptors keyed by the resolved color int plus the cluster size; set to null in
     * onRemove.
     */
    private SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();
    private final IconGenerator mIconGenerator;
    private float mDensity;
    private final ImageView mImageView;
    private final int mDimension;

    public ImsPictoRenderer(Context context, GoogleMap map, ClusterManager<ImsSphereScan> clusterManager) {
        super(context, map, clusterManager);

        mContext = context;

        mIconGenerator = new IconGenerator(mContext);

        // Density must be set before makeSquareTextView and makeClusterBackground run, because
        // both scale padding and stroke by it. The background call also creates
        // mColoredCircleBackground, which onBeforeClusterRendered needs.
        mDensity = context.getResources().getDisplayMetrics().density;
        mClusterIconGenerator = new IconGenerator(context);
        mClusterIconGenerator.setContentView(makeSquareTextView(context));
        mClusterIconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
        mClusterIconGenerator.setBackground(makeClusterBackground());

        mImageView = new ImageView(context);
        // The picto view is a square of the picto_size dimension with no padding, used as the
        // content of the item icon generator.
        mDimension = (int) context.getResources().getDimension(R.dimen.picto_size);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = 0;
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);

        // Runs after mContext is set, because initBitmapMap skips every type when the context is
        // null.
        initBitmapMap();
    }

    private SquareTextView makeSquareTextView(Context context) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setId(R.id.text);
        // 12 dp in pixels; for example, a density of 2.0 gives 24 px on each side.
        int twelveDpi = (int) (12 * mDensity);
        squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        return squareTextView;
    }

    /**
     * Each exact size is its own bucket, so a badge shows the true count (7 items read "7") and
     * the icon cache keeps a separate entry for every size seen.
     */
    @Override
    protected int getBucket(Cluster<ImsSphereScan> cluster) {
        return cluster.getSize();
    }

    @Override
    protected String getClusterText(int bucket) {
        return "" + bucket;
    }

    /**
     * Picks the badge fill color. The first item's type is kept, and any later item of another
     * type turns it into TYPE_NONE, which stays because later real types differ from it. For
     * example, blue, blue gives the blue filter color; blue, blue, green gives light grey, and so
     * does an empty cluster.
     */
    protected int getColor(Cluster<ImsSphereScan> cluster) {
        SphereType last = SphereType.TYPE_NONE;
        int i = 0;
        for (ImsSphereScan ims : cluster.getItems()) {
            if (i==0) {
                last = ims.get_type();
                i++;
                continue;
            }
            if(ims.get_type() != last)
                last = SphereType.TYPE_NONE;
        }
        switch (last) {
            case TYPE_BLUE:
                return mContext.getResources().getColor(R.color.sphere_blue_filter_background);
            case TYPE_GREEN:
                return mContext.getResources().getColor(R.color.sphere_green_filter_background);
            case TYPE_PINK:
                return mContext.getResources().getColor(R.color.sphere_pink_filter_background);
            case TYPE_PURPLE:
                return mContext.getResources().getColor(R.color.sphere_purple_filter_background);
            case TYPE_RED:
                return mContext.getResources().getColor(R.color.sphere_red_filter_background);
            case TYPE_YELLOW:
                return mContext.getResources().getColor(R.color.sphere_yellow_filter_background);
            default:
                return mContext.getResources().getColor(R.color.light_grey);
        }
    }

    @Override
    protected void onBeforeClusterItemRendered(ImsSphereScan item, MarkerOptions markerOptions) {
        // Red and yellow items take the picto of their data type instead of the per-type cache, so
        // two red items with different data types can show different icons. The bitmap is scaled
        // to its own width and height.
        if (item.isVisible() && (item.get_type() == SphereType.TYPE_RED || item.get_type() == SphereType.TYPE_YELLOW)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(item.get_data_type().get_picto()).getCurrent();
            Bitmap image = bitmapDrawable.getBitmap();
            Bitmap imageResize = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(imageResize));
            mImageView.setImageBitmap(imageResize);
        }
        else if (item.isVisible()){
            mImageView.setImageBitmap(mbitmapmap.get(item.get_type()));
            markerOptions.icon(mbitmapDescriptorMap.get(item.get_type()));
        } else {
            mImageView.setImageBitmap(null);
            markerOptions.icon(null);
            // A null icon is the map's default pin, so a hidden item's marker is made invisible.
            markerOptions.visible(false);
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<ImsSphereScan> cluster) {
        // Only groups of two or more are drawn as a badge; a lone item is drawn with its own
        // picto.
        return cluster.getSize() > 1;
    }

    /**
     * Loads each sphere type's picto once and caches both the bitmap and its descriptor. A type
     * whose drawable resource is not found is skipped, and the loop moves on to the next type.
     */
    private void initBitmapMap() {
        for (SphereType t : SphereType.values()) {
            if (t==SphereType.TYPE_NONE || mContext == null)
                continue;
            try{
                BitmapDrawable bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(t.get_picto()).getCurrent();
                Bitmap image = bitmapDrawable.getBitmap();
                Bitmap imageResize = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
                mbitmapmap.put(t, imageResize);
                mbitmapDescriptorMap.put(t, BitmapDescriptorFactory.fromBitmap(imageResize));
            } catch (Resources.NotFoundException e) {
                // Types without a picto are skipped
            }
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<ImsSphereScan> cluster, MarkerOptions markerOptions) {
        // Looks up a descriptor for this color and count. On a miss it recolors the shared inner
        // circle, renders the count text through the badge generator and caches the result; a
        // cluster of 3 blue items, for instance, is keyed by the blue color int plus 3. When
        // mIcons is null after onRemove, no icon is set.
        final int bucket = getBucket(cluster);
        if (mIcons != null) {
            BitmapDescriptor descriptor = mIcons.get(getColor(cluster) + bucket);
            if (descriptor == null) {
                mColoredCircleBackground.getPaint().setColor(getColor(cluster));
                descriptor = BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(getClusterText(bucket)));
                mIcons.put(getColor(cluster) + bucket, descriptor);
            }
            markerOptions.icon(descriptor);
        }
    }

    /**
     * Builds the badge background from two ovals: a half-transparent white outline underneath and
     * the colored circle inset by 3 dp on every side, so a ring of outline shows around it. A
     * density of 2.0 gives a 6 px ring.
     */
    private LayerDrawable makeClusterBackground() {
        mColoredCircleBackground = new ShapeDrawable(new OvalShape());
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(0x80ffffff); // Transparent white.
        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
        int strokeWidth = (int) (mDensity * 3);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    /**
     * Runs the library's removal first, then drops the cached badges and clears the picto bitmap
     * from the image view. ImsClusterManager.destroy triggers this.
     */
    @Override
    public void onRemove() {
        Log.i(TAG+"debugMemoryLeak", "OnRemove _ ImsClusterRenderer");
        super.onRemove();
        mIcons.clear();
        mIcons = null;
        mImageView.setImageBitmap(null);
    }
}
