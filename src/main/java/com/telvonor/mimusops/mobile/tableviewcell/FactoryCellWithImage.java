package com.telvonor.mimusops.mobile.tableviewcell;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.lang.ref.SoftReference;

// View Factory to provide a IMS view with an image;
public class FactoryCellWithImage extends AbstractFactoryCell {


    private final static String TAG = ImsToolKit.getTagClass(FactoryCellWithImage.class);

    public FactoryCellWithImage() {

    }

    /**
     * Accepts only views tagged "image" by initUiInterface below.
     */
    @Override
    protected boolean canRecycle(View vm, AbstractCellData data) {
        // on peut recycler uniquement le layout ims avec image
        return (vm != null) && ("image".equals(vm.getTag()));


    }

    @Override
    protected View initUiInterface(final ImsActivity activity, final AbstractCellData data) {

        View resultat;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        resultat = inflater.inflate(R.layout.new_list_item_mypost, null);
        resultat.setTag("image");


        return resultat;
    }

    @Override
    protected void setDataInterface(final View vm, final ImsActivity activity, final AbstractCellData data, final ImsViewDisplayer displayer) {
        LinearLayout borderLayout = (LinearLayout) vm.findViewById(R.id.border_layout);
        ImageView avatarUser = (ImageView) vm.findViewById(R.id.my_post_avatar_user);
        ImageView colorPastille = (ImageView) vm.findViewById(R.id.color_short_ims);
        final ProgressBar progressBar = (ProgressBar) vm.findViewById(R.id.spinner_item_mypost);
        View separator = vm.findViewById(R.id.my_post_row_separator);

        final ImageView sablier = (ImageView) vm.findViewById(R.id.imageView1);

        final ImageView media = (ImageView) vm.findViewById(R.id.scan_short_sphere_commercial_image);
        TextView username = (TextView) vm.findViewById(R.id.label_username_post);
        TextView not_read_comment = (TextView) vm.findViewById(R.id.not_read_comment);
        RelativeLayout layout = (RelativeLayout) vm.findViewById(R.id.round_not_read_comment);
        FrameLayout layout_image_and_information = (FrameLayout) vm.findViewById(R.id.layout_image_and_information);

        username.setText(data.getPseudo());


        LinearLayout layoutNotRead = (LinearLayout) vm.findViewById(R.id.layout_not_read_comment);

        int comment_not_read = data.getCommentNotRead();

        // Zero hides the unread block, any other count shows it. The separator is hidden only in
        // the non-zero branch, so with no unread comments it keeps its current visibility.
        if (comment_not_read == 0) {
            layoutNotRead.setVisibility(View.GONE);
        } else {
            layoutNotRead.setVisibility(View.VISIBLE);
            // Singular or plural label depending on the number of unread comments
            if (comment_not_read > 1) {
                not_read_comment.setText(String.valueOf(comment_not_read) + " "
                        + activity.getResources().getString(R.string.not_read_comment_label_plur));
            } else {
                not_read_comment.setText(String.valueOf(comment_not_read) + " "
                        + activity.getResources().getString(R.string.not_read_comment_label_sing));
            }

            if (isWithoutSeparator()) {
                if (separator != null) separator.setVisibility(View.INVISIBLE);
            }
        }

        Log.i(TAG, "debug comentability : " + data.toString());

        // Only 1 hides the time labels; other values show them, as a recycled view may have them
        // hidden from an earlier row. The catch covers lookups that return null in this layout.
        if (data.isCommentable() == 1) {
            try {
                vm.findViewById(R.id.short_label_time).setVisibility(View.INVISIBLE);
                vm.findViewById(R.id.mypost_nb_time).setVisibility(View.INVISIBLE);

            } catch (Throwable t) {
                Log.e(TAG, "debug comentability : ", t);
            }
        } else {
            vm.findViewById(R.id.short_label_time).setVisibility(View.VISIBLE);
            vm.findViewById(R.id.mypost_nb_time).setVisibility(View.VISIBLE);
        }

        borderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayer.displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE, new Long[]{data.getSphereKey()});
            }
        });

        // This branch drops any listener that a recycled view kept from an earlier binding.
        if (data.isLikable()) {

            sablier.setImageResource(R.drawable.bouton_sablier16);
            sablier.setOnClickListener(null);


        } else {

            // On click, plays the hourglass animation. Once it has played, it shows the time left
            // for the like count plus one and pushes a like message for the sphere.
            sablier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView) v).setImageResource(R.drawable.anim_rotation_hourglass);
                    final AnimationDrawable anim = (AnimationDrawable) ((ImageView) v).getDrawable();
                    anim.start();
                    anim.setOneShot(true);
                    // Assumes every frame lasts as long as frame 0. For example, 10 frames of 100
                    // ms gives 1000 ms.
                    int duration = anim.getDuration(0) * anim.getNumberOfFrames();
                    // The rest runs after the animation, so the UI thread stays free to draw it.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Adds one to the like count to account for the like being sent below.
                            long time = ImsToolKit.getTimeToUpdate(data.getNumberLike() + 1);
                            ((TextView) vm.findViewById(R.id.label_heure_restant)).setText(ImsToolKit.formatDurationLeft(
                                    time, activity));
                            activity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_ADD_LIKE,
                                    JsonTools.makeLikeJson(data.getSphereKey())));
                        }
                    }, duration);
                }
            });

        }

        setColorIms(data, colorPastille);

        avatarUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayer.displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[]{data.getUserKey()});

            }
        });

        Log.i(TAG, "debug view cluster : nbview :" + data.getNumberView() + ", nbcomment :" + data.getNumberComment() + ", nbread :" + data.getNumberRead());

        ((TextView) vm.findViewById(R.id.my_post_sphere_text_input)).setAutoLinkMask(Linkify.WEB_URLS);


        // A null or blank description hides the content block. The other branch shows it and sets
        // the text.
        if (data.getDescription() == null || data.getDescription().trim().length() == 0) {
            vm.findViewById(R.id.layout_my_post_content).setVisibility(View.GONE);
        } else {
            vm.findViewById(R.id.layout_my_post_content).setVisibility(View.VISIBLE);
            ((TextView) vm.findViewById(R.id.my_post_sphere_text_input)).setText(data.getDescription());
        }

        // Singular or plural label depending on the number of views
        if (data.getNumberView() > 1) {
            ((TextView) vm.findViewById(R.id.short_view_short_commercial_label)).setText(
                    String.valueOf(data.getNumberView()) + " "
                            + activity.getResources().getString(R.string.view_short_ims_label_plur));
        } else {
            ((TextView) vm.findViewById(R.id.short_view_short_commercial_label)).setText(String.valueOf(data
                    .getNumberView())
                    + " "
                    + activity.getResources().getString(R.string.view_short_ims_label_sing));
        }

        ((TextView) vm.findViewById(R.id.label_heure_restant)).setText(ImsToolKit.formatDurationLeft(Long.valueOf(data.getDateEnd()) * 1000, activity));
        int sexe = data.getSex();

        // Soft references let the avatar update go ahead without keeping the view or the activity
        // strongly reachable.
        ImsToolKit.updateAvatarRessource(ImsToolKit.formatUrl(data.getIcon()), new SoftReference<>(avatarUser), sexe, new SoftReference<Context>(activity));

        // As with views, a count of 0 or 1 takes the singular label.
        if (data.getNumberComment() > 1) {
            ((TextView) vm.findViewById(R.id.mypost_nb_time)).setText(
                    String.valueOf(data.getNumberComment()
                            + " " + activity.getString(R.string.comment_short_ims_label_plur)));
        } else {
            ((TextView) vm.findViewById(R.id.mypost_nb_time)).setText(
                    String.valueOf(data.getNumberComment()
                            + " " + activity.getString(R.string.comment_short_ims_label_sing)));
        }


        // getMedia must be non-null by this point, because the check below calls equals on it.
        if (media.getTag() == null) {
            Log.i(TAG, "loaded ims user :" + data.getMedia() + " in " + media + " (NO TAG) ");
        } else {
            Log.i(TAG, "loaded ims user :" + data.getMedia() + " in " + media.getTag() + " ( " + media + ")");
        }

        // Loads full cluster media only when the last image's URL is different than the requested one.
        if (media != null && !data.getMedia().equals(media.getTag())) {
            // Cancels any pending load on this ImageView.
            ImageFetcher.cancelWork(media);
            // Gets rid of the wheel progress bar.
            activity.runOnUiThread(new Runnable() {
                // On the UI thread this runs at once. From any other thread it runs later, after
                // the tag below has been set.
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Puts the ims image.
                    ImsToolKit.loadImage(activity, mImageFetcher, media, data.getMedia());
                }
            });
            // Updates the new shown file.
            media.setTag(data.getMedia());
        }

        // Gets the display's metrics.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();
        display.getRectSize(rect);
        float density = activity.getResources().getDisplayMetrics().density;
        // Resizes the image and information layout;
        ViewGroup.LayoutParams params = layout_image_and_information.getLayoutParams();
        // The block is as tall as the display width minus 16 dp. For example, 1080 px at density 3
        // gives 1080 − 48 = 1032 px.
        params.height = rect.width() - (int) (16 * density);
        layout_image_and_information.setLayoutParams(params);

    }

}
