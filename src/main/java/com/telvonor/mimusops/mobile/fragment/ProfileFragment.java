/*
 * Shows a user profile and, for the signed-in user, lets them edit it: pseudo with age,
 * description, email, avatar and banner. onCreateView fills the fields from session values when
 * the key is the user's own. For any other key it sends a profile request whose reply reaches
 * onEvent, and onEvent refreshes the views through _updateProfileInput on the UI thread. A photo
 * edit runs through these steps: a tap checks permissions and opens the photo dialog,
 * onActivityResult handles the result and _showCrop asks whether to crop. Answering "Non" runs the
 * stored _pickedUpload, while "Oui" goes to _doCrop, whose output file onResume uploads. The
 * static avatarKey, bannerKey and AVATAR_EDITING carry the temporary file keys and the chosen
 * target between these callbacks.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.circularimageview.CircularImageView;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.mypost.MyPostItem;
import com.telvonor.mimusops.mobile.mypost.MyPostListAdapter;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.FileUtils;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.ProgressPublisher;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The lint suppression covers the constructors that take arguments. When the system rebuilds the
 * fragment through the empty constructor, onCreateView takes the activity from getActivity() and
 * restores the profile key from the saved state.
 */
@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment implements OnClickListener, MessageEventListener {

    /**
     * The photo dialog receives these request codes and onActivityResult switches on them. Code 0
     * edits the banner, code 1 edits the avatar, and code 2 is handled as a returned crop.
     */
    public static final int REQUEST_CODE_BANNIERE = 0;
    public static final int REQUEST_CODE_AVATAR = 1;
    public static final int REQUEST_CODE_CROP = 2;
    /**
     * Set to the instance whose view was last created in onCreateView. Because it is static, it
     * can be reached without holding the fragment.
     */
    public static Fragment currentFragment;
    /**
     * Key returned by ImsToolKit.showDialogPhoto for an avatar pick, naming a temporary file in
     * ImsToolKit.files. It is set back to null once that file is deleted or the pick is cancelled.
     */
    public static String avatarKey;
    /**
     * Same role as avatarKey for a banner pick. Both keys are static, so they outlive a single
     * fragment instance within the process.
     */
    public static String bannerKey;
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private static final String TAG = ImsToolKit.getTagClass(com.telvonor.mimusops.mobile.fragment.ProfileFragment.class);
    private String _pseudo;
    private String _age;
    private String _description;
    private String _email;
    /**
     * Passed with the avatar URL to ImsToolKit.updateAvatarRessource when the avatar view is
     * filled.
     */
    private int _sexe;
    private String _avatar_url;
    private String _banniere_url;
    private TextView _myPseudo;
    private TextView _myAge;
    private EditText _myDescription;
    private TextView _myEmail;
    private ImageView _myAvatar;
    private RelativeLayout fragment;
    private ImageFetcher mImageFetcher;
    private ImageFetcher mImageFetcherAvatar;
    private RelativeLayout _spinnerProfile;
    private ImageView _banniere;
    private ImageView _editDescriptionButton;
    private ShowcaseView showcaseView;
    private int counter = 0;
    private RelativeLayout _container;
    /**
     * Compared with the session's user_key in onCreateView. While it keeps the default -1, the
     * profile is fetched from the server unless the session key is also -1.
     */
    private long _userProfileKey = -1;
    private boolean _is_private = true;
    private TextView _confidentialityButton;
    private Thread profilRequestThread;
    private ProgressBar _imageLoaderBar;
    /**
     * Output file of the crop, created by _doCrop. On each resume, onResume uploads it if the file
     * exists, and onDestroy deletes it.
     */
    private File _file;
    /**
     * The upload of a picked photo, held back until the crop question is answered with "Non".
     */
    private Runnable _pickedUpload;
    private ScrollView mScrollViewProfile;
    private ImsActivity _myActivity;
    private ListView mListPost;
    private MyPostListAdapter mAdapter;
    private View myPostView;
    private int checkCameraPermission;
    private int checkStockagePermission;
    /**
     * True when the avatar is being edited, false for the banner. The edit buttons and
     * onActivityResult set it, and the crop branch and onResume read it to choose the target view
     * and the field name "avatar" or "banniere".
     */
    public static boolean AVATAR_EDITING;


    /**
     * The message types this fragment registers for in onCreateView and returns from
     * getMessageTypeToListen. Only the profile reply is listed.
     */
    private MessageType[] _myMessageTypeTable = new MessageType[]{
            MessageType.TYPE_GET_USER_PROFILE
    };
    private ArrayList<MyPostItem> mPostItems = null;

    public ProfileFragment() {

    }

    /**
     * Keeps the hosting activity and builds the post adapter from the current list and fetcher
     * fields. The profile key stays at -1.
     */
    public ProfileFragment(ImsActivity activity) {
        _myActivity = activity;
        Log.i(TAG, "Create the new instance");
        mAdapter = new MyPostListAdapter(_myActivity, mPostItems, mImageFetcher, mImageFetcherAvatar);
    }

    /**
     * The int key is widened to long and later compared with the session's user_key to decide
     * between the own profile and another user's.
     */
    public ProfileFragment(ImsActivity activity, int userKey) {
        _myActivity = activity;
        Log.i(TAG, "Create the new instance");
        this._userProfileKey = userKey;
        mAdapter = new MyPostListAdapter(_myActivity, mPostItems, mImageFetcher, mImageFetcherAvatar);
    }

    /**
     * Builds the view and both image fetchers, then chooses the profile source. Another user's key
     * sends a server request and hides every edit control. The own key reads the session and fills
     * the views at once. It ends by building the tutorial overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Create a new root view");
        // Covers creation through the empty constructor, where no activity was passed in.
        if (_myActivity == null) _myActivity = (ImsActivity) getActivity();
        // Restores the key stored by onSaveInstanceState, so a rebuilt fragment shows the same
        // profile.
        if (savedInstanceState != null) {
            _userProfileKey = savedInstanceState.getLong("user_key");
        }

        View _view = null;
        // The tablet and phone layouts must both define every id looked up below, or the casts and
        // calls that follow would fail.
        if (ImsToolKit.isTablet(getActivity().getApplicationContext())) {

            _view = inflater.inflate(R.layout.fragment_item_profile_layout_tablet, container, false);


            Log.i(TAG, " LOAD VIEW WITH TABLET LAYOUT");
        } else {
            _view = inflater.inflate(R.layout.fragment_item_profile_layout_mobile, container, false);

            Log.i(TAG, " LOAD VIEW WITH PHONE LAYOUT");

        }
        currentFragment = this;
        // Registers for the types in _myMessageTypeTable. onDestroyView removes this listener when
        // the view goes away.
        MessageService.addMessageListener(_myMessageTypeTable, this);
        ImsToolKit.overrideOnClickListener(this, _view);
        ImsToolKit.overrideFonts(getActivity().getApplicationContext(), _view);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(_myActivity, IMAGE_CACHE_DIR);

        // Both fetchers are added with these same parameters, so they share the cache settings,
        // including the 0.25 memory fraction.
        cacheParams.setMemCacheSizePercent(0.25f);
        // Banner fetcher bounded by the banner width and height resources. It shows
        // banniere_default while an image loads.
        mImageFetcher = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_width_banniere), _myActivity.getResources().getInteger(R.integer.max_heigth_banniere));
        mImageFetcher.setLoadingImage(R.drawable.banniere_default);
        mImageFetcher.addImageCache(_myActivity.getSupportFragmentManager(), cacheParams);

        // Avatar fetcher, given only the avatar height resource as its size.
        mImageFetcherAvatar = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_heigth_avatar));
        mImageFetcherAvatar.addImageCache(_myActivity.getSupportFragmentManager(), cacheParams);

        _myPseudo = (TextView) _view.findViewById(R.id.profile_name_age_label);
        _myDescription = (EditText) _view.findViewById(R.id.profile_description_label);
        _myEmail = (TextView) _view.findViewById(R.id.profile_email_label);
        _myAvatar = (ImageView) _view.findViewById(R.id.avatar_profile);
        _banniere = (ImageView) _view.findViewById(R.id.header_imageview);

        _editDescriptionButton = (ImageView) _view.findViewById(R.id.edit_description_button);
        // The tag records which drawable the description button shows. getDrawableId reads it in
        // onClick to switch between edit and validate mode, so it must be set before the first
        // tap.
        _editDescriptionButton.setTag(R.drawable.bouton_creer_ims);
        ProgressBar bar = (ProgressBar) _view.findViewById(R.id.spinner_profile);
        _spinnerProfile = (RelativeLayout) _view.findViewById(R.id.layout_spinner_profile);
        _confidentialityButton = (TextView) _view.findViewById(R.id.profile_choose_type);
        _imageLoaderBar = (ProgressBar) _view.findViewById(R.id.loading_image_profile);
        final CircularImageView _btnModifBanniere = (CircularImageView) _view.findViewById(R.id.btn_modif_banniere);
        final CircularImageView _btnModifAvatar = (CircularImageView) _view.findViewById(R.id.btn_modif_avatar);
        _btnModifAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the permission check, so that whichever path later handles the
                // photo knows the avatar is the target.
                AVATAR_EDITING = true;
                // Permission states are read at each tap, so a grant made since is seen.
                checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
                checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Storage missing uses request code 3 and camera missing uses code 4. When both
                // are missing, both are requested at once under code 3. The photo dialog opens
                // only in the last branch, where both are granted. The returned key names the
                // temporary file in ImsToolKit.files.
                if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for stockage");
                } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_CAMERA);
                    Log.i("permission", "ask for camera");
                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for both");
                } else {
                    // The key is kept so that onActivityResult can locate the camera file, and
                    // later code can delete it.
                    avatarKey = ImsToolKit.showDialogPhoto(ProfileFragment.this, _myActivity, REQUEST_CODE_AVATAR);
                    Log.i("permission", "all ok");
                }


            }
        });

        _btnModifBanniere.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Banner counterpart of the avatar button, with the same permission branches and
                // request codes.
                AVATAR_EDITING = false;
                checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
                checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for stockage");
                } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_CAMERA);
                    Log.i("permission", "ask for camera");
                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for both");
                } else {
                    // Kept so that onActivityResult and the later cleanup can find the banner's
                    // temporary file.
                    bannerKey = ImsToolKit.showDialogPhoto(ProfileFragment.this, _myActivity, REQUEST_CODE_BANNIERE);
                    Log.i("permission", "all ok");
                }
            }
        });
        // The font is loaded from the app's assets and applied to the description, and in bold to
        // the email.
        Typeface face = Typeface.createFromAsset(_myActivity.getAssets(), "fonts/Century-Gothic.ttf");
        _myDescription.setTypeface(face);
        _myEmail.setTypeface(face, Typeface.BOLD);
        long user_key = ImsSession.get_instance(_myActivity).getLongParameter("user_key");
        // Any key other than the signed-in user's means another user's profile. That case gets a
        // server request and a read-only view.
        if (_userProfileKey != user_key) {

            profilRequestThread = new Thread(
                    new Runnable() {
                        public void run() {
                            _pushProfileRequest();
                        }
                    }
            );
            // The request is pushed on its own thread, and join makes onCreateView wait until the
            // push returns. The profile data itself arrives later through onEvent.
            profilRequestThread.start();
            try {
                profilRequestThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // Editing is locked for someone else's profile. The description button is removed, the
            // images stop taking clicks, and the edit buttons are hidden but keep their space.
            _editDescriptionButton.setVisibility(View.GONE);
            _banniere.setClickable(false);
            _myAvatar.setClickable(false);
            _btnModifBanniere.setVisibility(View.INVISIBLE);
            _btnModifAvatar.setVisibility(View.INVISIBLE);


        } else {
            // The own profile is read entirely from the session, without a network round trip.
            _pseudo = ImsSession.get_instance(_myActivity).getStringParameter("user_pseudo");
            // Concatenating with "" turns the stored int into text. For example, a stored -1
            // becomes "-1", which _updateProfileInput treats as an unknown age.
            _age = "" + ImsSession.get_instance(_myActivity).getIntegerParameter("user_age");
            _email = ImsSession.get_instance(_myActivity).getStringParameter("user_email");
            _sexe = ImsSession.get_instance(_myActivity).getIntegerParameter("user_sexe");
            _avatar_url = ImsSession.get_instance(_myActivity).getStringParameter("user_avatar");
            _banniere_url = ImsSession.get_instance(_myActivity).getStringParameter("user_banniere");
            _is_private = ImsSession.get_instance(_myActivity).getBooleanParameter("user_isprivate");
            _description = ImsSession.get_instance(_myActivity).getStringParameter("user_description");
            _updateProfileInput();
        }
        ///Build the shoecse view
        showcaseView = new ShowcaseView.Builder(_myActivity)
                .withMaterialShowcase()
                .setStyle(R.style.IMS_ShowcaseView)
                .replaceEndButton(R.layout.view_button_left)
                .setOnClickListener(new OnClickListener() {


                    // Each tap on the tutorial button handles the current counter value, then
                    // increments it.
                    @Override
                    public void onClick(View v) {
                        // Tracing the taps: tap 1 (counter 0) highlights the avatar button, tap 2
                        // the banner button, and tap 3 the description button. Tap 4 (counter 3)
                        // matches no case, and tap 5 (counter 4) hides the overlay.
                        switch (counter) {
                            case 0:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.btn_modif_avatar)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_profil_second_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_profil_second_step_content));
                                // The pseudo label is made transparent while the avatar button is
                                // highlighted, and the next step restores it.
                                _myPseudo.setAlpha(0);


                                break;


                            case 1:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.btn_modif_banniere)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_profil_third_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_profil_third_step_content));
                                _myPseudo.setAlpha(1);
                                break;


                            case 2:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.edit_description_button)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_profil_fourth_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_profil_fourth_step_content));


                                break;


                            case 4:

                                showcaseView.hide();


                                break;

                        }
                        counter++;
                    }
                })
                .setContentTitle(_myActivity.getResources().getString(R.string.tuto_profil_first_step_title))
                .setContentText(_myActivity.getResources().getString(R.string.tuto_profil_first_step_content))
                .singleShot(40)
                .build();
        // Set after build() so the tutorial button shows the "next step" text. singleShot(40)
        // above lets the library show this tutorial only once for that id.
        showcaseView.setButtonText(_myActivity.getResources().getString(R.string.tuto_next_step));
        return _view;
    }

    /**
     * Picks up the crop written by _doCrop. When the app comes back from the crop screen, the
     * cropped file is decoded, shown, uploaded, and then deleted with the temporary pick files.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "OnResume");


        // _file is set only by _doCrop. The upload deletes the file afterwards, so later resumes
        // find exists() false and do nothing.
        if (_file != null) {
            // A separate File with the same path is captured, so the worker thread does not depend
            // on the field.
            final File temp_file = new File(_file.getPath());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (temp_file.exists()) {
                        try {

                            // No listener is ever attached to this publisher here, so the progress
                            // calls below have no visible effect.
                            ProgressPublisher myPublisher = new ProgressPublisher() {
                                ProgressListener _progressListener;

                                @Override
                                public void setProgressPublisher(ProgressListener pub) {
                                    _progressListener = pub;
                                    pub.initProgress(200);
                                }

                                @Override
                                public void setProgress(int progress) {
                                    if (_progressListener != null)
                                        _progressListener.showProgress(progress);
                                }

                                @Override
                                public void succed() {
                                    if (_progressListener != null)
                                        _progressListener.succeedLongTask();
                                }

                                @Override
                                public void failed() {
                                    if (_progressListener != null)
                                        _progressListener.failLongTask();
                                }
                            };
                            int targetW;
                            int targetH;
                            ImageView view_to_edit;
                            String message_id;


                            // AVATAR_EDITING picks both the view that shows the result and the
                            // profile field named in the update message.
                            if (AVATAR_EDITING) {
                                view_to_edit = _myAvatar;
                                message_id = "avatar";
                            } else {
                                view_to_edit = _banniere;
                                message_id = "banniere";
                            }
                            //Get the dimensions of the bitmap
                            myPublisher.setProgress(5);
                            // The banner's maximum size is used as the target here for both the
                            // avatar and the banner.
                            targetW = _myActivity.getResources().getInteger(R.integer.max_width_banniere);
                            targetH = _myActivity.getResources().getInteger(R.integer.max_heigth_banniere);

                            Bitmap bitmap;
                            ParcelFileDescriptor parcelFileDescriptor = null;
                            final Uri uri = Uri.fromFile(temp_file);
                            try {
                                // Opening the file through the content resolver may fail. The
                                // descriptor then stays null and the whole upload is skipped.
                                parcelFileDescriptor = _myActivity.getContentResolver().openFileDescriptor(uri, "r");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (parcelFileDescriptor != null) {
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                myPublisher.setProgress(10);

                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                bmOptions.inJustDecodeBounds = true;
                                // A bounds-only decode fills in the width, height and MIME type
                                // without allocating pixels.
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
                                int photoW = bmOptions.outWidth;
                                int photoH = bmOptions.outHeight;
                                String imageType = bmOptions.outMimeType;

                                // Rotation taken from the file's EXIF data, found through its
                                // filesystem path. The rotation is applied after decoding.
                                float degree = ImsToolKit.getBitmapRotation(FileUtils.getPath(_myActivity, uri));


                                //Determine how much to scale down the image

                                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                                // maxcoeff is the larger of the two size ratios and becomes the
                                // sample size. For example, a 4000×3000 photo with a 1000×500
                                // target gives ratios 4.0 and 6.0, so 6. BitmapFactory rounds a
                                // sample size down to a power of two, which makes it 4.
                                // scaleFactor is only logged.
                                double maxcoeff = Math.max(photoW / (1.f * targetW), photoH / (1.f * targetH));


                                Log.i(TAG, "mimeTz = " + imageType);
                                Log.i(TAG, "fd = " + fileDescriptor.valid());
                                Log.i(TAG, "scaleFactor = " + scaleFactor);
                                Log.i(TAG, "width  = " + photoW + " , " + targetW);
                                Log.i(TAG, "height = " + photoH + " , " + targetH);
                                Log.i(TAG, "max coef = " + maxcoeff + " ou " + (int) Math.round(maxcoeff));
                                Log.i(TAG, "degree = " + degree);
                                Matrix matrix = new Matrix();
                                // The matrix is used only when the angle is non-zero.
                                matrix.postRotate(degree);


                                //Decode the image file into a Bitmap sized tot fill the view
                                bmOptions.inJustDecodeBounds = false;
                                bmOptions.inSampleSize = (int) Math.round(maxcoeff);
                                // RGB_565 stores 2 bytes per pixel with no alpha, which lowers the
                                // memory needed for the full decode.
                                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                bmOptions.inPurgeable = true;


                                myPublisher.setProgress(20);


                                int countmax = 0;
                                bitmap = null;
                                // Up to 4 decode attempts while the descriptor stays valid. A
                                // garbage collection is requested after each attempt that returns
                                // null.
                                while (fileDescriptor.valid() && bitmap == null && countmax < 4) {
                                    Log.i(TAG, " test load " + countmax);

                                    bitmap = BitmapFactory.decodeStream(new FileInputStream(fileDescriptor), null, bmOptions);
                                    countmax++;
                                    if (bitmap == null) Runtime.getRuntime().gc();
                                }


                                if (degree != 0) {
                                    // createBitmap with the rotation matrix returns a rotated
                                    // copy, which replaces the decoded bitmap.
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                                }

                                // The preview is shown before the upload. setImage posts the
                                // change to the main thread, so this worker thread can call it.
                                setImage(bitmap, new ImageView[]{view_to_edit});
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // JPEG quality comes from the compression_default resource.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, _myActivity.getResources().getInteger(R.integer.compression_default), stream);

                                // The media message's data is the file URI with ".jpg" appended.
                                Message message = new Message(MessageType.TYPE_MEDIA, temp_file.toURI().toString() + ".jpg");

                                try {
                                    // Running out of memory while storing the payload sends a
                                    // fatal-error event, marks the publisher failed, and ends the
                                    // task before anything is sent.
                                    message.set_payload(stream);
                                } catch (java.lang.OutOfMemoryError e) {
                                    Runtime.getRuntime().gc();

                                    try {
                                        Log.i("OOM", "erreur ici");

                                        MessageService.dispatchEvent(new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM, JsonTools.makeResponseFailed(_myActivity.getResources().getString(R.string.unexpected_error)))));
                                        myPublisher.failed();
                                        return;
                                    } catch (NotFoundException e1) {
                                        e1.printStackTrace();
                                    } catch (FunctionalException e1) {
                                        e1.printStackTrace();
                                    }

                                }
                                myPublisher.setProgress(30);

                                Log.i("OOM", "IMAGE _ LENGTH :" + message.get_payload().size());
                                Log.i("OOM", "IMAGE _ NAME :" + message.get_data());
                                // The send waits for the server's reply. The reply's "media_key"
                                // is then attached to the profile field by the update pushed
                                // below.
                                Message messageR = _myActivity.getNetworkService().sendToImsServer(message, _myActivity, false, 100);

                                String key_value = JsonTools.getStringValue(messageR.get_data(), "media_key");
                                myPublisher.setProgress(100);
                                _myActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonMediaForkey(message_id, key_value)));


                                Log.i(TAG, " debug  image leak : onResume CALLED ...  ");
                                Log.i(TAG, " debug  image leak : We delete the file !!  ");
                                // The crop output is deleted after the upload. A later resume then
                                // finds no file and does not upload it again.
                                if (temp_file.delete())
                                    Log.i(TAG, " debug  image leak : the files has been deleted !!" + temp_file.getName());
                                else
                                    Log.i(TAG, " debug  image leak : fail delete the file " + temp_file.getName());

                                Log.i(TAG, " debug  image leak : prepare to clear list of file of ITK  ! " + ImsToolKit.files.size());
                                // Cleans up the original camera capture for either target. An
                                // entry leaves ImsToolKit.files only if its file was deleted, but
                                // the key is cleared either way.
                                if (bannerKey != null) {

                                    if (ImsToolKit.files.get(bannerKey).delete()) {
                                        Log.i(TAG, " debug  image leak : the banner has also been delete !");
                                        ImsToolKit.files.remove(bannerKey);
                                    }
                                    bannerKey = null;
                                }
                                if (avatarKey != null) {
                                    if (ImsToolKit.files.get(avatarKey).delete()) {
                                        Log.i(TAG, " debug  image leak : the avatar has also been delete !");
                                        ImsToolKit.files.remove(avatarKey);
                                    }
                                    avatarKey = null;
                                }


                            }
                        } catch (NotFoundException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }


                }
            }).start();

        }
    }

    public long get_userProfileKey() {
        return _userProfileKey;
    }

    /**
     * The key is read in onCreateView, so a change takes effect the next time the view is created.
     */
    public void set_userProfileKey(long _userProfileKey) {
        this._userProfileKey = _userProfileKey;
    }

    /**
     * Undoes the addMessageListener call in onCreateView, so no profile events reach a fragment
     * without a view.
     */
    @Override
    public void onDestroyView() {
        MessageService.removeHandler(this);
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        // Closes the tutorial and removes any leftover crop output file.
        showcaseView.hide();
        super.onDestroy();
        if (_file != null) {
            _file.delete();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView to restore the same profile after recreation.
        outState.putLong("user_key", _userProfileKey);
        super.onSaveInstanceState(outState);
    }


    @SuppressLint("NewApi")
    @Override
    public void onEvent(MessageEvent event) {
        String data = event.get_message().get_data();
        switch (event.get_message().get_type()) {
            case TYPE_GET_USER_PROFILE:
                if (JsonTools.getStringValue(data, "response") != null) {
                    ImsToolKit.showToast(_myActivity.getApplicationContext(), getString(R.string.profile_user_load_error));
                } else {
                    if (event.get_message().get_type() == MessageType.TYPE_GET_USER_PROFILE) {

                        ImsUser user = null;
                        try {
                            // If parsing fails, user stays null and the fields keep their earlier
                            // values. The views are still refreshed below.
                            user = JsonTools.getShortImsUser(data);
                        } catch (FunctionalException e) {
                            e.printStackTrace();
                        }
                        if (user != null) {
                            _pseudo = user.get_pseudo();
                            _age = user.get_age() + "";
                            _description = user.get_description();
                            Log.i("user description", _description);
                            _email = user.get_email();
                            _sexe = user.get_sexe();
                            _avatar_url = user.get_avatar_url();
                            _banniere_url = user.get_banniere_url();
                            Log.i(TAG, "user load : " + user.toString());
                        }
                        _updateProfileInput();
                        break;
                    }
                }
                break;
            // A parse failure is ignored and the list stays as it was. The list is refreshed only
            // on success.
            case TYPE_GET_SUB_POST:
                if (JsonTools.getStringValue(data, "response") == null) {

                    try {
                        mPostItems.addAll(JsonTools.getFriendPostItemFromJson(data));
                        _updatePostList();
                    } catch (FunctionalException e) {

                    }
                }
                break;

        }
    }

    /**
     * Pushes mPostItems into the adapter on the UI thread, but only when there is at least one
     * item.
     */
    private void _updatePostList() {
        try {
            _myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg" + t.getId() + "_updatePostList");
                    if (mPostItems.size() > 0) {

                        mAdapter.setmyPostRowItems(mPostItems);
                        mAdapter.notifyDataSetChanged();

                        Log.i(TAG, "event received");

                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_updatePostList - Failed by exception : ", e);

        }
    }


    /**
     * MessageService gets the same table that was passed to addMessageListener.
     */
    @Override
    public MessageType[] getMessageTypeToListen() {
        return _myMessageTypeTable;
    }

    /**
     * Handles taps on the avatar image, the banner image and the description button. The image
     * taps follow the same permission branches as the edit buttons.
     */
    @Override
    public void onClick(View v) {


        int id = v.getId();
        // Permission states are read at each tap, so a grant made since is seen.
        checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
        checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unlike the avatar edit button, this path leaves AVATAR_EDITING unchanged.
        // onActivityResult later sets it from the request code.
        if (id == R.id.avatar_profile) {

            if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ImsActivity.REQUEST_PROFILE_STORAGE);
                Log.i("permission", "ask for stockage");
            } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_CAMERA);
                Log.i("permission", "ask for camera");
            } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_STORAGE);
                Log.i("permission", "ask for both");
            } else {
                avatarKey = ImsToolKit.showDialogPhoto(ProfileFragment.this, _myActivity, REQUEST_CODE_AVATAR);
                Log.i("permission", "all ok");
            }


        } else if (id == R.id.header_imageview) {

            if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ImsActivity.REQUEST_PROFILE_STORAGE);
                Log.i("permission", "ask for stockage");
            } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_CAMERA);
                Log.i("permission", "ask for camera");
            } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ImsActivity.REQUEST_PROFILE_STORAGE);
                Log.i("permission", "ask for both");
            } else {
                bannerKey = ImsToolKit.showDialogPhoto(ProfileFragment.this, _myActivity, REQUEST_CODE_BANNIERE);
                Log.i("permission", "all ok");
            }


        } else if (id == R.id.edit_description_button) {
            InputMethodManager mgr = (InputMethodManager) _myActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // In edit mode, the field is enabled with the cursor at the end, the keyboard is
            // forced open, and the button, its background and its tag switch to the validate
            // drawable.
            if (getDrawableId(_editDescriptionButton) == R.drawable.bouton_creer_ims) {
                _myDescription.setEnabled(true);
                _myDescription.setSelection(_myDescription.getText().length());
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                _editDescriptionButton.setImageDrawable(getResources().getDrawable(R.drawable.bouton_valider));
                _editDescriptionButton.setBackgroundResource(R.drawable.bouton_valider);
                _editDescriptionButton.setTag(R.drawable.bouton_valider);
            } else {
                // Validating pushes the description text as a profile update, locks the field, and
                // puts the edit drawable back into the icon, background and tag.
                if (getDrawableId(_editDescriptionButton) == R.drawable.bouton_valider) {
                    //We ask te server to change user description
                    _myActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonDescriptionUpdate(_myDescription.getText().toString()))
                    );
                    _myDescription.setEnabled(false);
                    _editDescriptionButton.setBackgroundResource(R.drawable.bouton_creer_ims);
                    _editDescriptionButton.setImageDrawable(getResources().getDrawable(R.drawable.bouton_creer_ims));
                    _editDescriptionButton.setTag(R.drawable.bouton_creer_ims);
                }
            }

        }

    }

    /**
     * Needs an Integer tag, as set in onCreateView and onClick. A view without a tag would fail
     * when the null is unboxed.
     */
    private int getDrawableId(ImageView v) {
        return (Integer) v.getTag();
    }


    /**
     * The class tag doubles as this listener's name.
     */
    @Override
    public String getActivityName() {
        return TAG;
    }

    /**
     * The reply to this request is delivered as TYPE_GET_USER_PROFILE to onEvent.
     */
    private void _pushProfileRequest() {
        Message msgProfile = new Message(MessageType.TYPE_GET_USER_PROFILE,
                JsonTools.makeGetProfile(_userProfileKey));

        _myActivity.getNetworkService().pushToImsServer(msgProfile);
    }

    /**
     * Copies the profile fields into the views on the UI thread, so it can be called from
     * onEvent's thread. Any exception while posting is logged, not thrown.
     */
    private void _updateProfileInput() {

        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _myPseudo.setText(_pseudo);
                    _myPseudo.setTypeface(null, Typeface.BOLD);

                    // An age of "-1", or none when another user's profile failed to parse,
                    // counts as unknown, and only the pseudo is shown. Otherwise the label
                    // becomes pseudo + separator + age + " " + the year word.
                    if (_age != null && !_age.equals("-1")) {
                        // For example, a pseudo of X with age 25 becomes X, then the separator
                        // string, then "25 " and the year word.
                        _pseudo += getString(R.string.profile_field_separator) + _age + " " + getString(R.string.profile_age_year);
                        _myPseudo.setText(_pseudo);
                    }

                    // A description that is null, blank or the literal text "null" is shown as
                    // empty.
                    if (_description == null || _description.trim().isEmpty() || _description.equals("null")) {
                        _myDescription.setText("");
                    } else {
                        _myDescription.setText(_description);
                    }


                    // We assign the _myEmail
                    if (_email == null || !_email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                        // The label is hidden but keeps its space when the email is null or fails
                        // the pattern. The pattern needs a local part, "@", domain labels, and a
                        // final label of at least two letters.
                        _myEmail.setVisibility(View.INVISIBLE);
                    } else {
                        _myEmail.setText(_email);
                    }
                    // The loading spinner is removed once the fields are filled.
                    _spinnerProfile.setVisibility(View.GONE);
                    // Soft references are passed, so the loader does not hold the view or the
                    // activity strongly.
                    ImsToolKit.updateAvatarRessource(_avatar_url, new SoftReference<ImageView>(_myAvatar), _sexe, new SoftReference<Context>(_myActivity));
                    // The banner loads only for a non-empty URL whose last path segment is not
                    // "none". Otherwise its progress bar is hidden.
                    if (!ImsToolKit.isEmpty(_banniere_url) && !isNoneURL(_banniere_url)) {
                        Log.i(TAG, "banniere not null, upload the new in " + _banniere_url);
                        ImsToolKit.loadImage(_myActivity, mImageFetcher, _banniere, _banniere_url, new SimpleProgressListener(_imageLoaderBar));
                    } else {
                        Log.i(TAG, "this user has nno banner");
                        _imageLoaderBar.setVisibility(View.INVISIBLE);
                    }


                }
            });
        } catch (Exception e) {
            Log.e(TAG, " - Failed by ", e);


        }
    }

    /**
     * Splits the URL on "/" and checks whether the last piece equals "none". "a/b/none" and
     * "a/none/" both match, because split drops trailing empty pieces, but "a/none.jpg" does not.
     */
    private static boolean isNoneURL(String imageUrl) {
        String[] sTab = imageUrl.split("\\/");
        Log.i(TAG, " url ? " + sTab[sTab.length - 1] + "++++");
        return ("none".equals(sTab[sTab.length - 1]));
    }

    /**
     * Posts the bitmap to the main looper, so any thread may call this method. The same bitmap is
     * set on every view passed in.
     */
    public static void setImage(final Bitmap bm, final ImageView... views) {

        new Handler(Looper.getMainLooper()) {

        }.post(new Runnable() {

            @Override
            public void run() {
                Thread t = Thread.currentThread();
                t.setName("ProfileFragment" + t.getId() + "" + "setImageBitmap");
                for (ImageView view : views) {
                    view.setImageBitmap(bm);
                }

            }
        });
    }

    /**
     * Handles the photo dialog and crop results. A cancel removes the pending capture. A banner or
     * avatar pick finds the source and asks about cropping, and the upload waits for the answer. A
     * crop result saves the returned bitmap and schedules its upload.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // A cancel deletes only the temporary camera file for the same request code and clears its
        // key. A cancelled crop changes nothing here.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (avatarKey != null && requestCode == REQUEST_CODE_AVATAR && ImsToolKit.files.get(avatarKey) != null) {
                ImsToolKit.files.get(avatarKey).delete();
                avatarKey = null;
            }
            if (bannerKey != null && requestCode == REQUEST_CODE_BANNIERE && ImsToolKit.files.get(bannerKey) != null) {
                ImsToolKit.files.get(bannerKey).delete();
                bannerKey = null;
            }

            return;
        }

        final MessageType messageType = MessageType.TYPE_UPDATE_PROFILE;
        final int targetW;
        final int targetH;
        final ImageView view;
        final Resources res = getActivity().getResources();
        String message_id;
        int compression;
        Uri photoUriTemp = null;
        // Becomes true when the image came from the temporary camera file rather than from a URI
        // returned by the picker. Only such files are deleted after use.
        boolean isNotGallery = false;


        switch (requestCode) {

            case REQUEST_CODE_BANNIERE: {
                AVATAR_EDITING = false;
                view = _banniere;
                targetW = res.getInteger(R.integer.max_width_banniere);
                targetH = res.getInteger(R.integer.max_heigth_banniere);
                message_id = "banniere";
                compression = _myActivity.getResources().getInteger(R.integer.compression_default);
                // A returned data URI means a picked image. Without one, the camera file under
                // bannerKey is used.
                if (data != null && data.getData() != null) {
                    photoUriTemp = data.getData();
                    isNotGallery = false;
                } else {
                    if (bannerKey != null) {
                        photoUriTemp = Uri.fromFile(ImsToolKit.files.get(bannerKey));
                        isNotGallery = true;
                    }
                }
                // photoUriTemp stays set after the crop prompt is shown. The upload built after
                // the switch then waits for the answer to the prompt.
                if (photoUriTemp != null) {
                    _showCrop(photoUriTemp, requestCode, isNotGallery);
                }
                break;
            }
            case REQUEST_CODE_AVATAR: {
                AVATAR_EDITING = true;
                view = _myAvatar;
                // The avatar uses its own size resources and the compression_avatar quality,
                // unlike the banner.
                targetW = res.getInteger(R.integer.max_width_avatar);
                targetH = res.getInteger(R.integer.max_heigth_avatar);
                message_id = "avatar";
                compression = _myActivity.getResources().getInteger(R.integer.compression_avatar);
                if (data != null && data.getData() != null) {
                    photoUriTemp = data.getData();
                    isNotGallery = false;
                } else {
                    if (avatarKey != null) {
                        photoUriTemp = Uri.fromFile(ImsToolKit.files.get(avatarKey));
                        isNotGallery = true;
                    }
                }
                if (photoUriTemp != null) {

                    _showCrop(photoUriTemp, requestCode, isNotGallery);
                }
                break;

            }
            case REQUEST_CODE_CROP: {
                final Uri photoUri;
                // The name is "JPEG_", then the time to the second, then "_". Two crops within the
                // same second get the same file name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                Log.i(TAG, " debug  image leak : REQUEST_CODE_CROP CALLED !!  ");
                Log.i(TAG, " debug  image leak : this _file exist ? " + _file.exists());
                File file = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);
                Log.i(TAG, " debug  image leak : this temp _ cropreq_ file exist ? " + file.exists());
                // The cropped image is read from the "data" extra of the result as a bitmap.
                Bitmap thePic = data.getExtras().getParcelable("data");
                if (AVATAR_EDITING) {
                    view = _myAvatar;
                    targetW = res.getInteger(R.integer.max_width_avatar);
                    targetH = res.getInteger(R.integer.max_heigth_avatar);
                    message_id = "avatar";
                    // The avatar shows the crop at once. The banner branch below does not.
                    _myAvatar.setImageBitmap(thePic);
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(file);
                        // The crop is written as JPEG at quality 85 and registered with the media
                        // store. Any failure in these steps is silently ignored.
                        thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);

                        //API performing the insertion (imagefile == the new image; use imagefile.getAbsolutePath() for the path as String)
                        MediaStore.Images.Media.insertImage(_myActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                        out.flush();
                        out.close();
                    } catch (Exception e2) {


                    }

                    // With a data URI, the plain path of the saved file is used. Otherwise the
                    // file URI is used only while avatarKey exists, and without either nothing is
                    // uploaded.
                    if (data.getData() != null) {
                        photoUri = Uri.parse(file.getPath());
                        isNotGallery = false;
                    } else {
                        if (avatarKey != null) {
                            photoUri = Uri.fromFile(file);
                            isNotGallery = true;
                        } else {
                            photoUri = null;
                        }
                    }


                } else {
                    view = _banniere;
                    targetW = res.getInteger(R.integer.max_width_banniere);
                    targetH = res.getInteger(R.integer.max_heigth_banniere);
                    message_id = "banniere";
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(file);
                        thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);

                        //API performing the insertion (imagefile == the new image; use imagefile.getAbsolutePath() for the path as String)
                        MediaStore.Images.Media.insertImage(_myActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                        out.flush();
                        out.close();
                    } catch (Exception e2) {

                    }
                    // Same source choice as the avatar branch, keyed on bannerKey.
                    if (data.getData() != null) {
                        photoUri = Uri.parse(file.getPath());
                        isNotGallery = false;
                    } else {
                        if (bannerKey != null) {
                            photoUri = Uri.fromFile(file);
                            isNotGallery = true;
                        } else {
                            photoUri = null;
                        }
                    }
                }

                compression = _myActivity.getResources().getInteger(R.integer.compression_default);


                if (bannerKey != null && requestCode == REQUEST_CODE_BANNIERE && isNotGallery) {
                    new File(photoUri.getPath()).delete();
                    bannerKey = null;
                }
                if (avatarKey != null && requestCode == REQUEST_CODE_AVATAR && isNotGallery) {
                    new File(photoUri.getPath()).delete();
                    avatarKey = null;
                }

                // The upload below uses the saved crop file.
                photoUriTemp = photoUri;
                break;
            }
            // An unknown request code leaves no URI, so nothing is uploaded. The other values
            // exist only because every final local must be assigned on each path.
            default: {
                photoUriTemp = null;
                view = null;
                targetW = 0;
                targetH = 0;
                message_id = "";
                compression = _myActivity.getResources().getInteger(R.integer.compression_default);
            }

        }

        // Copied into a final local so the upload task can capture it.
        final Uri photoUri = photoUriTemp;
        if (photoUri != null) {

            final ProgressPublisher myPublisher = new ProgressPublisher() {
                ProgressListener _progressListener;

                @Override
                public void setProgressPublisher(ProgressListener pub) {
                    _progressListener = pub;
                    pub.initProgress(200);
                }

                @Override
                public void setProgress(int progress) {
                    if (_progressListener != null)
                        _progressListener.showProgress(progress);
                }

                @Override
                public void succed() {
                    if (_progressListener != null)
                        _progressListener.succeedLongTask();
                }

                @Override
                public void failed() {
                    if (_progressListener != null)
                        _progressListener.failLongTask();
                }
            };

            // The hosting activity must implement ProgressListener, or this cast throws. It sets
            // the progress range to 200.
            myPublisher.setProgressPublisher((ProgressListener) _myActivity);

            myPublisher.setProgress(5);

            // Builds the payload scaled to the target size, with the chosen compression and EXIF
            // rotation. It then shows a preview, uploads the image, and pushes the returned media
            // key into the profile field.
            final Runnable uploadTask = new Runnable() {
                @Override
                public void run() {
                    Log.i("passage", "je passe par ici");
                    Thread t = Thread.currentThread();
                    t.setName("ProfileFragment" + t.getId() + "" + "_uploadDATAToServer");
                    myPublisher.setProgress(10);
                    String pathForExif;

                    try {

                        // If no filesystem path can be found, an empty path is used for the
                        // rotation lookup instead of failing.
                        pathForExif = FileUtils.getPath(_myActivity, photoUri);
                        Log.i("exif", pathForExif);
                    } catch (java.lang.Error | java.lang.Exception e) {
                        pathForExif = "";
                    }
                    Message message = new Message(MessageType.TYPE_MEDIA, photoUri.toString());

                    try {
                        message.set_payload(ImsToolKit.getByteOfResource(photoUri.toString(), getActivity(), targetW,
                                targetH, compression, ImsToolKit.getBitmapRotation(pathForExif)));
                    } catch (java.lang.OutOfMemoryError e) {
                        Runtime.getRuntime().gc();

                        try {
                            Log.i("OOM", "erreur ici");

                            MessageService.dispatchEvent(new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM, JsonTools.makeResponseFailed(_myActivity.getResources().getString(R.string.unexpected_error)))));
                            myPublisher.failed();
                            return;
                        } catch (NotFoundException e1) {
                            e1.printStackTrace();
                        } catch (FunctionalException e1) {
                            e1.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An image that cannot be read leaves no payload, and nothing is sent.
                    if (message.get_payload() == null) {
                        myPublisher.failed();
                        return;
                    }


                    // The data is set to the URI with ".jpg" only after the payload exists, and
                    // the upload sends that name.
                    message.set_data(photoUri.toString() + ".jpg");
                    Log.i("photo", photoUri.toString() + ".jpg");

                    myPublisher.setProgress(30);
                    // The preview is decoded from the compressed payload bytes, so it shows what
                    // is actually uploaded.
                    setImage(BitmapFactory.decodeByteArray(message.get_payload().toByteArray(), 0, message.get_payload().toByteArray().length), new ImageView[]{view});
                    myPublisher.setProgress(100);


                    // Waits for the server's reply. Its "media_key" becomes the value for the
                    // avatar or banner field.
                    Message messageR = _myActivity.getNetworkService().sendToImsServer(message, _myActivity, false, 100);

                    String key_value = JsonTools.getStringValue(messageR.get_data(), "media_key");
                    _myActivity.getNetworkService().pushToImsServer(new Message(messageType, JsonTools.makeJsonMediaForkey(message_id, key_value)));


                }
            };

            // A picked photo is uploaded only if the crop prompt is answered "Non"; after "Oui"
            // onResume uploads the crop instead.
            if (requestCode != REQUEST_CODE_CROP) {
                // The task is kept for the "Non" button in _showCrop, and nothing runs yet.
                _pickedUpload = uploadTask;
                return;
            }
            // A returned crop is uploaded 250 ms later, on a new thread started from the main
            // looper.
            Handler h = new Handler(_myActivity.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("ProfileFragment" + t.getId() + "" + "_updateDataToServeur2");
                    new Thread(uploadTask).start();
                }
            }, 250);
        }

    }

    /**
     * Asks whether to crop before using the image. "Oui" starts the crop, and onResume uploads the
     * crop. "Non" uploads the image as it is, then deletes the camera capture (never a gallery
     * file) and clears its key.
     */
    @SuppressLint("NewApi")
    private void _showCrop(final Uri photoUriTemp, final int requestCodeTemp, final boolean isNotGallery) {

        // The dialog's texts are fixed French strings, not resources.
        AlertDialog.Builder ad = new AlertDialog.Builder(_myActivity);

        ad.setTitle("Modifier l'image");
        ad.setMessage("Voulez vous modifier l'image?");
        ad.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Cropping leaves _pickedUpload unused, and the upload of the crop happens in
                // onResume.
                _doCrop(photoUriTemp);
            }


        });
        ad.setNegativeButton("Non", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // The file is deleted only once the upload has read it.
                final Runnable upload = _pickedUpload;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The upload runs on its own thread because it blocks on the network. The
                        // deletion checks that follow run only after it ends.
                        upload.run();
                        if (bannerKey != null && requestCodeTemp == REQUEST_CODE_BANNIERE && isNotGallery) {
                            new File(photoUriTemp.getPath()).delete();
                            bannerKey = null;
                        }
                        if (avatarKey != null && requestCodeTemp == REQUEST_CODE_AVATAR && isNotGallery) {
                            new File(photoUriTemp.getPath()).delete();
                            avatarKey = null;
                        }
                    }
                }).start();
            }
        });
        ad.show();
    }

    /**
     * Sets _file to a new timestamped file on external storage and starts the Crop library from
     * the activity, writing into that file. onResume then uploads the result when the app returns.
     */
    private void _doCrop(Uri photoUri) {


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        _file = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);

        Log.i(TAG, " debug  image leak : create a new image for " + imageFileName);
        Log.i(TAG, " debug  image leak : this file exist ? " + _file.exists());
        // The crop is started from the activity, so its result goes to the activity's
        // onActivityResult.
        Crop.of(photoUri, Uri.fromFile(_file)).start(_myActivity);
    }


}
