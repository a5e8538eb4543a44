/*
 * Runs the screen where a user writes and posts a sphere message. The user picks one of three
 * colours, toggles the lock button, types text and can attach a square-cropped photo. Sending
 * builds three JSON objects (sphere, text data, position), waits briefly for GPS, and then either
 * uploads the photo first on a worker thread (sendMedia) or opens the confirmation dialog
 * directly. The server's TYPE_SPHERE reply comes back through onEvent, which resets the form. The
 * photo path shares state across methods: the static mediaKey for the camera's temporary file,
 * _file for the crop output, and photoUri for the image that will be uploaded. A step-by-step
 * tutorial overlay walks through the controls the first time the screen is shown.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.media.MediaManager;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.showcaseview.CustomShowcaseView;
import com.telvonor.mimusops.mobile.utils.Emoji;
import com.telvonor.mimusops.mobile.utils.FileUtils;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.map.ImsMapTools;
import com.telvonor.mimusops.mobile.utils.map.OnMapFinishEventCallBack;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Serves as the click listener for the layout, the listener for TYPE_SPHERE message events, the
 * ready callback for the post map and the tutorial overlay's event listener; the map-finish and
 * showcase callbacks are empty.
 */
public class PostFragment extends Fragment implements View.OnClickListener, MessageEventListener, OnMapReadyCallback, OnShowcaseEventListener, OnMapFinishEventCallBack {

    private static final String TAG = ImsToolKit.getTagClass(PostFragment.class);

    /**
     * Also used as the request code when a single missing permission is asked for in onClick, and
     * as a case in onActivityResult.
     */
    private static final int REQUEST_CODE_CROP = 1;
    /**
     * Passed to showDialogPhotov4 as the photo chooser's request code; when that request is
     * cancelled, onActivityResult deletes the temporary file registered under mediaKey.
     */
    public static final int REQUEST_CODE_ADD_IMG = 0;
    private static final int REQUEST_STORAGE = 3;
    /**
     * Index of the current tutorial step; the overlay's click handler reads it and then increments
     * it, so each tap moves one step further.
     */
    private int counter = 0;
    private ImageButton _green_choice;
    private ImageButton _blue_choice;
    private ImageButton _pink_choice;
    private TextView labelControl;
    private ImageView _send_button;
    private ImageView _lock_button;
    private EditText _sphere_text;
    private String _sphere_text_value;
    private TextView _banner_text;
    /**
     * SphereType code of the selected colour; it is written into the sphere JSON and passed to
     * changePostPicto to redraw the marker on the map.
     */
    private int _myColorChoice = 0;
    /**
     * Flipped by _setLockState, which onCreateView calls once, so a freshly built view starts at 0
     * with the "on" icon; it is the last argument of makeSphereJson.
     */
    private int _isLock = 1;
    /**
     * Scope and life range are never changed in this class, so every sphere posted from here
     * carries these fixed values.
     */
    private int _scope_range = 1;
    private int _life_range = 0;
    private long _user_key = 0L;
    private int _user_profile = 0;
    private String _user_pseudo = "";
    private ImsMapTools _myImsMapTool = null;
    /**
     * The message types this fragment subscribes to in onCreateView and reports from
     * getMessageTypeToListen; only sphere replies reach onEvent.
     */
    private MessageType[] _myMessageTypeTable = {MessageType.TYPE_SPHERE,};
    private String _basic_text = "";
    private Emoji _my_emoji = new Emoji();
    private ImsDialogBox _myBox;
    private View _view;
    /**
     * Static pointer to the most recent instance whose view was built, set in onCreateView.
     */
    public static Fragment currentFragment;
    /**
     * Together with waitBeforeCheckGPS, this gives the GPS wait in sendPostMessage: 1000 / 100 =
     * 10, so the loop runs i = 0..10 for up to 11 checks, with about 100 ms between them.
     */
    private int fullTimeToWaitGps = 1000;
    private int waitBeforeCheckGPS = 100;
    /**
     * The image to attach. A non-null value sends the post down the media path in sendPostMessage.
     * It is set by the share constructor, onActivityResult, onResume and setImageToPost.
     */
    private Uri photoUri = null;
    private Uri outputUri = null;
    private ImsActivity _myActivity;
    /**
     * Static key into ImsToolKit.files for the temporary file that the photo chooser registers; it
     * is reset to null once that file has been handled.
     */
    public static String mediaKey;
    private RelativeLayout _layout_post_image;
    private ImageView _image_post;
    private Bitmap thePic;
    private JSONObject spherePositionJson;
    private JSONObject sphereDataJson;
    private JSONObject sphereJson;

    private String _mediaUrl;
    private ProgressDialog dialog;
    /**
     * Output file of the current crop. _doCrop deletes and replaces it, onResume decodes it for
     * the preview, and it is deleted after an upload and in onDestroy.
     */
    private File _file;
    private boolean isShared;
    private int checkCameraPermission;
    private int checkStockagePermission;
    private MediaManager _myMediaManager;

    /**
     * tutoriel initiating
     */

    private ShowcaseView showcaseView;

    /**
     * Sets green as the default colour and creates the MediaManager, which only this constructor
     * does; the activity and map tool it receives are used as they are in onCreateView.
     */
    public PostFragment(ImsActivity activity, ImsMapTools mapTool) {
        super();
        _myActivity = activity;
        _myImsMapTool = mapTool;
        Log.i(TAG, "Create the new instance");
        _myColorChoice = SphereType.TYPE_GREEN.get_code();
        Log.i(TAG, "Initialize color filter choice at :" + SphereType.resolveType(_myColorChoice));
        _myMediaManager = new MediaManager(_myActivity);
    }

    /**
     * Used when an image is shared from another app: because photoUri is non-null, onCreateView
     * starts the crop at once. The map tool is built later in onCreateView.
     */
    public PostFragment(ImsActivity activity, Uri photoUri , boolean isShared ){
        super();
        _myActivity = activity;
        this.photoUri = photoUri;
        this.isShared = isShared;
        Log.i("image", "constructeur share");
    }

    /**
     * A public no-argument constructor is what Android uses to recreate a fragment; here the
     * activity and map tool are filled in by onCreateView.
     */
    public PostFragment() {
        super();

    }

    /**
     * Inflates the tablet or phone layout, subscribes to sphere messages, looks up the views,
     * builds the post map, selects green and sets up the tutorial. The steps run in a set order:
     * every view a helper touches must be found before that helper is called.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, "Create a new root view");
        _view = null;
        // When the no-argument or share constructor was used, the activity is taken from the host,
        // which is cast to ImsActivity.
        if(_myActivity == null){
            _myActivity = (ImsActivity) getActivity();
        }

        // A new map tool is created when none was passed in, or after onDestroyView cleared it, so
        // a rebuilt view always gets a map tool.
        if (_myImsMapTool == null) {
            _myImsMapTool = new ImsMapTools(_myActivity);
        }

        /*
              inflate on tablet or mobile layout
             */
        if (ImsToolKit.isTablet(getActivity().getApplicationContext())) {
            _view = inflater.inflate(R.layout.fragment_item_post_layout, container, false);
        } else {
            _view = inflater.inflate(R.layout.fragment_item_post_layout_mobile, container, false);
        }

        currentFragment = this;
        // A first snapshot of the permission states; onClick reads them again on every image tap.
        checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
        checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Paired with MessageService.removeHandler in onDestroyView, so replies stop reaching this
        // fragment once its view is gone.
        MessageService.addMessageListener(_myMessageTypeTable, this);
        ImsToolKit.overrideOnClickListener(this, _view);
        ImsToolKit.overrideFonts(getActivity().getApplicationContext(), _view);

        // All three pickers must be found before _enableItem runs below, because it sets the icons
        // of the buttons that were not tapped.
        _green_choice = (ImageButton) _view.findViewById(R.id.post_color_picker_green);
        _blue_choice = (ImageButton) _view.findViewById(R.id.post_color_picker_blue);
        _pink_choice = (ImageButton) _view.findViewById(R.id.post_color_picker_pink);
        _layout_post_image = (RelativeLayout) _view.findViewById(R.id.layout_post_image);
        _image_post = (ImageView) _view.findViewById(R.id.image_post);



        // The colour label lives in the activity's layout, not in this fragment's view; it starts
        // with the green text to match the default selection.
        labelControl = (TextView) _myActivity.findViewById(R.id.label_control_panel);
        labelControl.setText(R.string.scan_map_sphere_type_green_label);

        /*
           Progress dialog for upload progress
         */

        dialog = new ProgressDialog(_myActivity);
        // The dialog is built once here and reused by sendMedia for every upload.
        dialog.setMessage(_myActivity.getResources().getString(R.string.uploading_image));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

          /*
          * auto start cropping when the image was shared from another app
          * */

        _myActivity.showActionBar();
        if (photoUri != null) {

            Log.i("image", photoUri.getPath());
            Log.i("image", photoUri.toString());

            if( photoUri != null){
                Log.i("passage", String.valueOf(photoUri));
                // A shared image goes straight to the square crop; the cropped file is decoded
                // into the preview in onResume.
                _doCrop(photoUri);

                Log.i("passage", "je passe par ici final message");
                Handler handler = new Handler(_myActivity.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread t = Thread.currentThread();
                        t.setName(ProfileFragment.class.getSimpleName() + t.getId() + "_updateDataToServeur2");
                    }
                },250);




            }
        }

        /*
        Retriving session parameters
         */
        _user_key = ImsSession.get_instance(_myActivity).getLongParameter(ImsSession.USER_KEY);
        // The user key and profile are later written into the sphere and position JSON, and the
        // pseudo is passed to the post map.
        _user_profile = ImsSession.get_instance(_myActivity).getIntegerParameter(ImsSession.USER_PROFILE);
        _user_pseudo = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_PSEUDO);

        _lock_button = (ImageView) _view.findViewById(R.id.post_build_sphere_lock_button);
        // Flips _isLock from its initial 1 to 0 and shows the "on" icon; _lock_button must already
        // be set at this point.
        _setLockState();

        _send_button = (ImageView) _view.findViewById(R.id.post_build_sphere_send_button);
        // Passes this fragment as the map-ready callback, which is handled by onMapReady.
        _myImsMapTool.generatePostGoogleMap(ImsMapTools.POST_MAP, _user_pseudo, SphereType.resolveType(0), this);

        _sphere_text = (EditText) _view.findViewById(R.id.post_build_sphere_text_input);
        Typeface t = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Century-Gothic.ttf");
        _sphere_text.setTypeface(t);

        // Shows the green icon as selected and the blue and pink icons as off.
        _enableItem(_green_choice, R.id.post_color_picker_green);
        _changeColorItem();

        FrameLayout _myFrame = (FrameLayout) _view.findViewById(R.id.post_map_ui_frame);
        // The map frame is made clickable so that taps on it reach onClick, which hides the soft
        // keyboard.
        _myFrame.setClickable(true);
        _myFrame.setOnClickListener(this);

        // Any image uri left in the activity's static field is cleared each time this view is
        // built.
        if(ScanMapActivityImsMobile.imageUri != null){
            ScanMapActivityImsMobile.imageUri = null;
        }
        _sphere_text.setHint(R.string.post_ims_green);


        /*
        *  intitialize tuto
         */


        showcaseView = new CustomShowcaseView.Builder(_myActivity).withMaterialShowcase()
                .setStyle(R.style.IMS_ShowcaseView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap on the tutorial's button moves the highlight in turn to the
                        // blue picker, the pink picker, the image area, the lock button and the
                        // send button, and then hides the overlay; once counter passes 5, taps
                        // match no case.
                        switch(counter){
                            case 0:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.post_color_picker_blue)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_second_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_post_second_step_content));
                                break;
                            case 1:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.post_color_picker_pink)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_third_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_post_third_step_content));
                                break;
                            case 2:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.layout_post_image)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_fourth_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_post_fourth_step_content));
                                break;
                            case 3:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.post_build_sphere_lock_button)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_fifth_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_post_fifth_step_content));
                                break;
                            case 4:
                                showcaseView.setShowcase(new ViewTarget(_myActivity.findViewById(R.id.post_build_sphere_send_button)), true);
                                showcaseView.setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_sixth_step_title));
                                showcaseView.setContentText(_myActivity.getResources().getString(R.string.tuto_post_sixth_step_content));
                                break;
                            case 5:
                                showcaseView.hide();
                                break;
                        }
                        counter++;
                    }
                })
                .setTarget(new ViewTarget(_view.findViewById(R.id.post_color_picker_green))).singleShot(41L)
                .setContentTitle(_myActivity.getResources().getString(R.string.tuto_post_first_step_title))
                .setContentText(_myActivity.getResources().getString(R.string.tuto_post_first_step_content))
                .build();
        // The builder starts on the green picker. Its singleShot id makes the library show this
        // tutorial only once for that id.
        showcaseView.setButtonText(_myActivity.getResources().getString(R.string.tuto_next_step));
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Margins are in dp converted to pixels: at density 2.0 the side margin is 12 × 2 = 24 px
        // and the bottom margin is (12 + 33) × 2 = 90 px.
        int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
        int marginbot = Float.valueOf(getResources().getDisplayMetrics().density * (12 + 33)).intValue();
        lps.setMargins(margin, margin, margin, marginbot);
        showcaseView.setButtonPosition(lps);

        return _view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes first, so no sphere reply can reach views that are about to be destroyed.
        MessageService.removeHandler(this);
        Log.i(TAG + "debugMemoryLeak", "onDestroy _ " + this.getClass().getSimpleName());
        /*
          tuto destroy for change fragment
         */

        showcaseView.hide();
        // Tears down the map and sets the tool to null; onCreateView then builds a new one if the
        // view is created again.
        if (_myImsMapTool != null) {
            MessageService.removeHandler(_myImsMapTool);
            _myImsMapTool.clearMap();
            Log.i(TAG + "debugMemoryLeak", "destroy all !!");
            _myImsMapTool.removeGoogleMap();
            _myImsMapTool = null;
        }
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) _myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        int id = v.getId();
        // Dispatches on the id of the view that was tapped; ids not listed here are ignored.
        switch (id) {
            case R.id.post_map_ui_frame:
                // The keyboard is hidden only when some view has focus, since getCurrentFocus can
                // return null.
                if (_myActivity.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(_myActivity.getCurrentFocus().getWindowToken(), 0);
                }
                break;
            case R.id.post_color_picker_green:
                // Each colour choice goes through the same steps: store the code, switch the
                // picker icons, redraw the map marker, then update the panel label and the text
                // hint.
                _myColorChoice = SphereType.TYPE_GREEN.get_code();
                _enableItem((ImageButton) v, id);
                _changeColorItem();
                _myImsMapTool.changePostPicto(_myColorChoice);
                labelControl.setText(R.string.scan_map_sphere_type_green_label);
                _sphere_text.setHint(R.string.post_ims_green);
                break;
            case R.id.post_color_picker_blue:

                _myColorChoice = SphereType.TYPE_BLUE.get_code();
                _enableItem((ImageButton) v, id);
                _changeColorItem();
                _myImsMapTool.changePostPicto(_myColorChoice);
                labelControl.setText(R.string.scan_map_sphere_type_blue_label);
                _sphere_text.setHint(R.string.post_ims_blue);
                break;
            case R.id.post_color_picker_pink:
                _myColorChoice = SphereType.TYPE_PINK.get_code();
                _enableItem((ImageButton) v, id);
                _changeColorItem();
                _myImsMapTool.changePostPicto(_myColorChoice);
                labelControl.setText(R.string.scan_map_sphere_type_pink_label);
                _sphere_text.setHint(R.string.post_ims_pink);
                break;
            case R.id.post_build_sphere_lock_button:
                _setLockState();
                break;
            case R.id.post_build_sphere_send_button:
                // The send button stays hidden until onEvent, or the empty-post branch of
                // sendPostMessage, makes it visible again, so it cannot be tapped twice during one
                // send.
                _send_button.setVisibility(View.INVISIBLE);
                sendPostMessage();
                break;
            case R.id.layout_post_image:
                // The photo dialog opens only when neither permission is denied. A single missing
                // permission is requested with REQUEST_CODE_CROP as its request code, and both
                // together with request code 2. The permission fields are read again at each tap,
                // so a grant given since the view was created is seen.
                checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
                checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CROP);
                    Log.i("permission" , "ask for camera");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_CROP);
                    Log.i("permission" , "ask for stockage");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
                    Log.i("permission" , "ask for both");

                } else {
                    mediaKey = ImsToolKit.showDialogPhotov4(this, _myActivity, REQUEST_CODE_ADD_IMG);
                    Log.i("permission" , "all ok");

                }
                break;
            // Tapping the preview image runs the same permission check and photo chooser as
            // tapping the image area.
            case R.id.image_post:
                checkCameraPermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.CAMERA);
                checkStockagePermission = ContextCompat.checkSelfPermission(_myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (checkStockagePermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CROP);
                    Log.i("permission" , "ask for camera");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_CROP);
                    Log.i("permission" , "ask for stockage");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED && checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(_myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
                    Log.i("permission" , "ask for both");

                } else {
                    mediaKey = ImsToolKit.showDialogPhotov4(this, _myActivity, REQUEST_CODE_ADD_IMG);
                    Log.i("permission" , "all ok");

                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the photo chooser's result and the crop result; on a cancel, only the chooser's
        // temporary file is cleaned up.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("onactivityresult", "je passe dedans la photo");
        if (resultCode == Activity.RESULT_CANCELED) {
            if (mediaKey != null && requestCode == REQUEST_CODE_ADD_IMG) {
                // mediaKey is set back to null only when a file is registered under it; otherwise
                // the key stays set.
                if (ImsToolKit.files.get(mediaKey) != null) {
                    ImsToolKit.files.get(mediaKey).delete();
                    mediaKey = null;
                }

            }

        } else {
            Log.i("onactivityresult", "je passe dedans la photo");
            boolean isNotGallery = false;
            switch (requestCode) {
                // Builds a timestamp-named file in the external storage root and fills it from the
                // bitmap held in the result's "data" extra.
                case REQUEST_CODE_CROP:
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";
                    _file = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);

                    // The preview shows the bitmap at its received size, before it is scaled.
                    Bundle extras = data.getExtras();

                    Bitmap thePic = extras.getParcelable("data");
                    Log.i("picture w", String.valueOf(thePic.getWidth()));
                    Log.i("picture h", String.valueOf(thePic.getHeight()));
                    _image_post.setImageBitmap(thePic);

                    // The bitmap is scaled to exactly 1024 × 1024 without filtering, whatever its
                    // aspect ratio.
                    thePic = Bitmap.createScaledBitmap(thePic, 1024, 1024, false);
                    Log.i("picture w", String.valueOf(thePic.getWidth()));
                    Log.i("picture h", String.valueOf(thePic.getHeight()));
                    FileOutputStream out = null;
                    // The bitmap is written as JPEG at quality 100 and also added to the media
                    // store; any exception here is ignored, which can leave the file empty or
                    // partly written.
                    try {
                        out = new FileOutputStream(_file);
                        thePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        MediaStore.Images.Media.insertImage(_myActivity.getContentResolver(), _file.getAbsolutePath(), _file.getName(), _file.getName());
                        out.flush();
                        out.close();

                    } catch (Exception e) {

                    }

                    if (data != null && data.getData() != null) {
                        photoUri = Uri.parse(_file.getPath());
                        isNotGallery = false;
                    } else if (mediaKey != null) {
                        photoUri = Uri.fromFile(_file);
                        isNotGallery = true;
                    } else {
                        photoUri = null;
                    }

                    if (mediaKey != null && requestCode == REQUEST_CODE_ADD_IMG && isNotGallery) {
                        File f = new File(photoUri.getPath());
                        f.delete();
                        mediaKey = null;
                    }
                    break;


                // A gallery pick returns its uri in the intent; a camera shot has none, so the
                // file registered under mediaKey is used instead.
                case REQUEST_CODE_ADD_IMG:


                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    } else if (mediaKey != null) {
                        photoUri = Uri.fromFile(ImsToolKit.files.get(mediaKey));
                    } else {
                        photoUri = null;
                    }
                    if (photoUri != null) {
                        Log.i("uri photo", photoUri.toString());
                    }
                    if (photoUri != null) {
                        // The chosen image is sent to the square crop; the cropped file is picked
                        // up in onResume.
                        _doCrop(photoUri);
                    }


                    break;

                // Any other request code clears the image to attach.
                default:
                    photoUri = null;
                    break;

            }
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Uses this fragment's own map tool, or falls back to the shared instance when the own
        // tool has been cleared; if both are null, the ready map is not used.
        if (_myImsMapTool != null) {
            _myImsMapTool.applyOnMapReadyWithoutCluster(googleMap);
        } else {
            _myImsMapTool = ImsMapTools.getInstance();
            if (_myImsMapTool != null) {
                _myImsMapTool.applyOnMapReadyWithoutCluster(googleMap);
            }
        }
    }

    @Override
    public void onMapFinishUpdate() {
        // DO NOTHING
    }

    @Override
    public void onEvent(MessageEvent event) {
        // The reply's JSON data is read twice: "response" decides success here, and "id" gives the
        // new sphere's key on the worker thread.
        final String data = event.get_message().get_data();
        String message = JsonTools.getStringValue(data, "response");
        // The check is a case-insensitive suffix test, so a response such as "Done" counts as a
        // success.
        if (StringUtils.endsWithIgnoreCase(message, "done")) {
            ImsToolKit.showToast(getActivity().getApplicationContext(), getString(R.string.post_build_sphere_send_success));
            // The topic subscription runs on its own thread; a sphere id of 0 or below means no
            // subscription is made.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "GCM : reqister the user to this notification list");
                    long sphere_key = JsonTools.getLongValue(data, "id");
                    if (sphere_key > 0L) {
                        String topic = RegistrationIntentService.getTopicName(sphere_key);
                        RegistrationIntentService.subscribeTopics(_myActivity, topic, 10);
                    }
                }
            }).start();

            // Visible views are changed only on the UI thread: the send button is shown again, the
            // text is cleared, and the activity switches to the scanner item, which assumes the
            // host is a ScanMapActivityImsMobile.
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("PostFrg" + t.getId() + "onEvent");
                    /*
                     Reactive the button to send a new sphere by the user
                     */
                    _send_button.setVisibility(View.VISIBLE);
                    _sphere_text.setText("");


                    // hack ui thread for changing fragment
                    ((ScanMapActivityImsMobile) _myActivity).displayView(ScanMapActivityImsMobile.ITEM_SCANNER);

                }
            });
        } else {
            // On failure an error dialog is shown, and the form is reset as well, including
            // clearing the typed text.
            _myBox = new ImsDialogBox(_myActivity, ImsDialogBox.POST_SPHERE_FAILED, R.string.post_build_sphere_send_error);
            _myBox.showUp();
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("PostFrg" + t.getId() + "visibility_state_ui");
                    /*
                     Reactive the button to send a new sphere by the user
                     */
                    _send_button.setVisibility(View.VISIBLE);
                    _sphere_text.setText("");
                }
            });
        }
    }

    @Override
    public MessageType[] getMessageTypeToListen() {
        return _myMessageTypeTable;
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public boolean isAvailable(int idView) {
        // True only while the fragment is added, is neither being removed nor detached, has an
        // inflated view, and that view contains the requested id.
        return !this.isRemoving() && this.isAdded() && !this.isDetached() && this._view != null && this._view.findViewById(idView) != null;
    }

    @Override
    public FragmentManager getFragmentManagerCustom() {
        // Returns the child fragment manager rather than the one that hosts this fragment.
        return this.getChildFragmentManager();
    }

    private void _scaleDownButton(final ImageButton button) {
        button.animate().setDuration(200).scaleX(1).scaleY(1);
        button.setEnabled(true);
    }

    private void _enableItem(final ImageButton button, final int id) {
        // Uses the "on" icon for the tapped picker and the "off" icons for the other two; an
        // unknown id leaves all icons as they are.
        switch (id) {
            case R.id.post_color_picker_green:

                button.setImageResource(R.drawable.icone_vert_on);
                _blue_choice.setImageResource(R.drawable.icone_bleu_off);
                _pink_choice.setImageResource(R.drawable.icone_rose_off);
                break;
            case R.id.post_color_picker_blue:

                button.setImageResource(R.drawable.icone_bleu_on);
                _pink_choice.setImageResource(R.drawable.icone_rose_off);
                _green_choice.setImageResource(R.drawable.icone_vert_off);
                break;
            case R.id.post_color_picker_pink:

                button.setImageResource(R.drawable.icone_rose_on);
                _blue_choice.setImageResource(R.drawable.icone_bleu_off);
                _green_choice.setImageResource(R.drawable.icone_vert_off);
                break;
            default:
                break;
        }
    }

    private void _changeColorItem() {
        try {
            final int color_go, color_blue, color_pink;
            color_go = getResources().getColor(R.color.sphere_green_filter_background);
            color_blue = getResources().getColor(R.color.sphere_blue_filter_background);
            color_pink = getResources().getColor(R.color.sphere_pink_filter_background);

            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("PostFrg" + t.getId() + "_changeColorItem");
                    switch (SphereType.resolveType(_myColorChoice)) {
                        case TYPE_BLUE:
                            break;
                        case TYPE_PINK:
                            break;
                        case TYPE_GREEN:
                            break;
                        default:
                            break;
                    }

                }
            });


        } catch (Exception e) {
            Log.e(TAG, "_setLockState - Failed by exception : ", e);
        }

    }

    private void _setLockState() {
        try {
            // Each call flips the lock state and its icon. runOnUiThread runs the block at once
            // when it is called from the UI thread, so the flip in onCreateView is done before
            // that method returns.
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("PostFrg" + t.getId() + "_setLockState");
                    if (_isLock == 0) {
                        _isLock = 1;
                        _lock_button.setImageResource(R.drawable.bouton_commentaire_off);
                    } else {
                        _isLock = 0;
                        _lock_button.setImageResource(R.drawable.bouton_commentaire_on);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_setLockState - Failed by exception : ", e);
        }
    }

    private void _doCrop(Uri uri) {

        // The previous crop output is deleted before a new name is made, so each fragment keeps at
        // most one crop file.
        File f = _file;
        if (f != null) {
            f.delete();
        }


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "JPEG_" plus a timestamp precise to the second, with no extension, placed in
        // the external storage root.
        String imageFileName = "JPEG_" + timeStamp + "_";
        try {
           _file = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);

        } catch (Exception e) {
            Log.i("COOOOL", "file not saved");
        }


        // The crop is started through the activity, forced to a square, and writes its result to
        // _file.
        Crop.of(uri, Uri.fromFile(_file)).asSquare().start(_myActivity);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "OnResume");
        // When a crop file exists, it is decoded on a worker thread into the preview, and photoUri
        // is pointed at it.
        if (_file != null) {
            final File temp_file = new File(_file.getPath());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(temp_file != null){
                        try {
                            // The preview view's width is used for both target sides; before
                            // layout it is 0, so 200 × 200 is used instead, which also avoids
                            // dividing by zero below.
                            int targetW = _image_post.getWidth();
                            int targetH = _image_post.getWidth();
                            if (targetW == 0) {
                                targetW = 200;
                                targetH = 200;
                            }
                            // Get the dimensions of the bitmap

                            Uri uri = Uri.fromFile(temp_file);
                            // From here on photoUri names the cropped file, which is what
                            // sendMedia uploads, or nothing when no such file is left (a
                            // cancelled crop, or one a post has already uploaded and deleted).
                            photoUri = temp_file.exists() ? uri : null;

                            ParcelFileDescriptor parcelFileDescriptor = null;
                            try {
                                parcelFileDescriptor = _myActivity.getContentResolver().openFileDescriptor(uri, "r");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (parcelFileDescriptor != null) {

                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                bmOptions.inJustDecodeBounds = true;
                                // The first decode only reads the bounds and MIME type, without
                                // allocating pixels.
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);
                                int photoW = bmOptions.outWidth;
                                int photoH = bmOptions.outHeight;
                                String imageType = bmOptions.outMimeType;
                                // The rotation angle is read from the EXIF data at the file path
                                // that FileUtils resolves from the uri.
                                float degree = ImsToolKit.getBitmapRotation(FileUtils.getPath(_myActivity, uri));
                                // Determine how much to scale down the image
                                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                                // maxcoeff is the larger of the two size ratios. For example, a
                                // 1024 × 1024 crop with a 200 px target gives 5.12, which is
                                // rounded to 5 for inSampleSize.
                                double maxcoeff = Math.max(photoW / (1.f * targetW), photoH / (1.f * targetH));

                                Log.i(TAG, "mimeTz = " + imageType);
                                Log.i(TAG, "fd = " + fileDescriptor.valid());
                                Log.i(TAG, "scaleFactor = " + scaleFactor);
                                Log.i(TAG, "width  = " + photoW + " , " + targetW);
                                Log.i(TAG, "height = " + photoH + " , " + targetH);
                                Log.i(TAG, "max coef = " + maxcoeff + " ou " + (int) Math.round(maxcoeff));
                                Log.i(TAG, "degree = " + degree);


                                Matrix matrix = new Matrix();
                                matrix.postRotate(degree);
                                // Decode the image file into a Bitmap sized to fill the view
                                bmOptions.inJustDecodeBounds = false;
                                // Android decoders round inSampleSize down to a power of two, so a
                                // value of 5 decodes at one quarter of the width and height.
                                bmOptions.inSampleSize = (int) Math.round(maxcoeff);
                                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the
                                // memory of the preview bitmap.
                                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                bmOptions.inPurgeable = true;
                                Bitmap bitmap = null;
                                int countmax = 0;
                                // Up to four decode attempts are made, with a garbage collection
                                // request after each one that fails, and the loop stops early if
                                // the descriptor becomes invalid.
                                while (fileDescriptor.valid() && bitmap == null && countmax < 4) {
                                    Log.i(TAG, " test load " + countmax);
                                    bitmap = BitmapFactory.decodeStream(new FileInputStream(fileDescriptor), null, bmOptions);
                                    countmax++;
                                    if (bitmap == null) {
                                        Runtime.getRuntime().gc();
                                    }
                                }
                                // Rotation makes a second full copy of the bitmap, so it is only
                                // done when the EXIF angle is non-zero and a bitmap was decoded.
                                if (degree != 0 && bitmap != null) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                                }

                                // ProfileFragment.setImage is passed the bitmap even when every
                                // decode attempt failed and it is still null.
                                ProfileFragment.setImage(bitmap, _image_post);


                                Log.i(TAG, " debug  image leak : prepare to clear list of file of ITK  ! " + ImsToolKit.files.size() );
                                // After the preview is built, the chooser's temporary file is
                                // deleted and its entry removed, and mediaKey is cleared whether
                                // or not the delete succeeded.
                                if (mediaKey != null) {
                                    if (ImsToolKit.files.get(mediaKey) != null  && ImsToolKit.files.get(mediaKey).delete()) {
                                        Log.i(TAG, " debug  image leak : the banner has also been delete !" );
                                        ImsToolKit.files.remove(mediaKey);

                                    }
                                    mediaKey = null;
                                }

                            }


                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }



                }
            }).start();
        }

    }


    /**
     * Sets the image to attach from outside this class; null only logs and leaves no image
     * attached.
     */
    public void setImageToPost(Uri uri) {
        photoUri = uri;
        if (photoUri == null) {
            Log.i(TAG, "echec du chargement du media à poster");
        }
    }


    /**
     * Uploads photoUri on a worker thread and then opens the confirmation dialog with the media
     * key from the server; it does nothing when there is no image.
     */
    public void sendMedia(
            final JSONObject sphereJson,
            final JSONObject sphereDataJson,
            final JSONObject spherePositionJson
    ) {

        if (photoUri != null) {
            // The maximum height, width and compression level for the upload are read from integer
            // resources.
            final int h = getResources().getInteger(R.integer.max_heigth_image_post);
            final int w = getResources().getInteger(R.integer.max_width_image_post);
            final int compression = getResources().getInteger(R.integer.compression_media);

            // The progress values 5, 10, 30 and 99 are fixed steps; they do not follow the bytes
            // actually sent.
            dialog.setProgress(5);
            dialog.show();

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    Log.i("passage", "je passe par ici avec uri : " + photoUri.toString());
                    Thread t = Thread.currentThread();
                    t.setName(ProfileFragment.class.getSimpleName() + t.getId() + "_uploadDATAToServer");

                    dialog.setProgress(10); //handle progress from zero to 99
                    Message message;
                    String pathForExif = "";
                    try {
                        // Any error while resolving the file path leaves an empty path, which is
                        // then used for the EXIF rotation lookup.
                        pathForExif = FileUtils.getPath(_myActivity, photoUri);
                        Log.i("exif", pathForExif);
                    } catch (Error e) {
                        pathForExif = "";
                    } catch (Exception e) {
                        pathForExif = "";
                    }
                    message = new Message(MessageType.TYPE_MEDIA, photoUri.toString());
                    try {
                        Log.i("taille height", String.valueOf(h));
                        Log.i("taille width", String.valueOf(w));
                        // The payload holds the image bytes, resized to at most w × h, compressed
                        // and rotated by the EXIF angle.
                        message.set_payload(ImsToolKit.getByteOfResource(photoUri.toString(), getActivity(), w, h, compression, ImsToolKit.getBitmapRotation(pathForExif), true));
                        File fileTest = new File(photoUri.getPath());
                        // The source file is deleted once its bytes are in the payload, so a later
                        // onResume finds no file and sets photoUri to null.
                        fileTest.delete();

                    } catch (OutOfMemoryError e) {
                        // When memory runs out, a fatal-error event is dispatched, the progress
                        // dialog is closed and the upload stops, with no confirmation dialog.
                        Runtime.getRuntime().gc();
                        try {
                            Log.i("OOM", "erreur ici");
                            MessageService.dispatchEvent(new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM, JsonTools.makeResponseFailed(_myActivity.getResources().getString(R.string.unexpected_error)))));
                            dialog.dismiss();
                            return;

                        } catch (Resources.NotFoundException e2) {
                            e2.printStackTrace();
                        } catch (FunctionalException e2) {
                            e2.printStackTrace();
                        }

                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    // The message data is the image uri with ".jpg" appended.
                    message.set_data(photoUri.toString() + ".jpg");
                    Log.i("photo", photoUri.toString() + ".jpg");

                    dialog.setProgress(30); //handle progress from zero to 99

                    dialog.setProgress(99); //handle progress from zero to 99
                    // The send runs on this worker thread, and its reply's "media_key" value links
                    // the uploaded media to the sphere in the confirmation dialog.
                    Message messageR = _myActivity.getNetworkService().sendToImsServer(message, _myActivity, false, 100);
                    String key_value = JsonTools.getStringValue(messageR.get_data(), "media_key");
                    dialog.dismiss();
                    _myBox = new ImsDialogBox(_myActivity, ImsDialogBox.CONFIRM_SEND_SPHERE, R.string.post_build_sphere_send_confirm_alert);
                    _myBox.set_elementId(R.id.post_build_sphere_send_button);
                    _myBox.prepareSpherePost(sphereJson, sphereDataJson, spherePositionJson, key_value);
                    _myBox.showUp();
                    // The crop output is deleted once the dialog has been shown.
                    _file.delete();
                }
            };

            // The upload thread is started from the main looper after a 250 ms delay.
            Handler handler = new Handler(_myActivity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName(ProfileFragment.class.getSimpleName() + t.getId() + "_updateDataToServeur2");
                    new Thread(r).start();

                }
            }, 250);

        }

    }

    @Override
    public void onDestroy() {
        // Deletes the crop output file, if one is still set, when the fragment is destroyed.
        super.onDestroy();
        if (_file != null) {
            _file.delete();
        }

    }


    /**
     * Collects the text, colour, lock state and position, then either starts the media upload or
     * shows the confirmation dialog directly.
     */
    private void sendPostMessage() {

        _basic_text = _sphere_text.getText().toString();
        // Emoji cheat codes in the typed text are replaced with their Unicode characters before
        // the text is checked or sent.
        _sphere_text_value = _my_emoji.stringByReplacingEmojiFromCheatCodesToUnicode(_basic_text);

        // With text that is empty after trimming and no image, nothing is sent and the send button
        // that onClick hid is shown again.
        if(_sphere_text_value.trim().length() <= 0 && photoUri == null){

            _send_button.setVisibility(View.VISIBLE);

        }
        else {

            // Sphere json
            sphereJson = JsonTools.makeSphereJson(_user_key, _myColorChoice, _scope_range, _life_range, _isLock);

            // Sphere data json

            sphereDataJson = JsonTools.makeSphereDataJson(_sphere_text_value);
            // Polls the activity's GPS service until it appears, waiting waitBeforeCheckGPS ms
            // between checks; this pauses the calling thread, which here is the click handler's
            // thread.
            for (int i = 0; i <= fullTimeToWaitGps / waitBeforeCheckGPS; i++) {
                if (_myActivity.getGpsServiceNonBlocking() == null) {
                    Log.i(TAG, "waiting gps...");
                } else {
                    break;
                }

                // Object.wait may only be called while holding this object's monitor, hence the
                // synchronized block.
                synchronized (this) {
                    try {
                        this.wait(waitBeforeCheckGPS);
                    } catch (InterruptedException e) {
                        Log.i("test", "erreur gps");
                        e.printStackTrace();
                    }
                }

            }

            Location myLocation;
            // When GPS is still missing, the last latitude and longitude stored in the session are
            // used instead.
            if (_myActivity.getGpsServiceNonBlocking() == null) {
                Log.i(TAG, "there are problem with GPS?");
                double last_latitude = ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LAT);
                double last_longitude = ImsSession.get_instance(_myActivity).getDoubleParameter(ImsSession.CURRENT_USER_LONG);

                myLocation = new Location("custom");
                myLocation.setLatitude(last_latitude);
                myLocation.setLongitude(last_longitude);

                // The fallback location is stamped with the current time.
                Calendar cal = new GregorianCalendar(TimeZone.getDefault());
                myLocation.setTime(cal.getTime().getTime());
            } else {
                myLocation = _myActivity.getGpsService().getUserImsPosition();
            }

            // The position JSON combines the location with the user key and profile.
            spherePositionJson = JsonTools.makeSpherePosition(myLocation, _user_key, _user_profile);

            // Release keyboard focus
            InputMethodManager imm = (InputMethodManager) _myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before any dialog opens.
            imm.hideSoftInputFromWindow(_sphere_text.getWindowToken(), 0);

            // With an image, the confirmation comes only after the upload, inside sendMedia.
            if (photoUri != null && sphereJson != null && sphereDataJson != null && spherePositionJson != null) {
                Log.i("monsieur", "je passe ici et j'ai un média");
                Log.i("monsieur", sphereJson.toJSONString() + "@@@@" + sphereDataJson.toJSONString() + "#####" + spherePositionJson.toJSONString());
                sendMedia(sphereJson, sphereDataJson, spherePositionJson);
            } else if (sphereJson != null && sphereDataJson != null && spherePositionJson != null) {

                Log.i("monsieur", "je passe ici et j'ai âs de médiaaaaaa!!!!!!!!!!!!!!!!");

                Log.i("monsieur", sphereJson.toJSONString() + "@@@@" + sphereDataJson.toJSONString() + "#####" + spherePositionJson.toJSONString());
                // Without an image, the confirmation dialog is prepared without a media key.
                _myBox = new ImsDialogBox(_myActivity, ImsDialogBox.CONFIRM_SEND_SPHERE, R.string.post_build_sphere_send_confirm_alert);
                _myBox.set_elementId(R.id.post_build_sphere_send_button);
                _myBox.prepareSpherePost(sphereJson, sphereDataJson, spherePositionJson);
                _myBox.showUp();


            }

        }

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }
}
