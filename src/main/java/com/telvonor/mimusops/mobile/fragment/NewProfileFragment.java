/*
 * Shows a user profile: the signed-in user's, filled from session values, or another user's,
 * fetched from the server and made read-only. The user's posts are listed under a header row in a
 * RecyclerView. Network requests go out on worker threads. Replies come back through onEvent,
 * which stores them in fields and hands UI work to the UI thread through _updateProfileInput and
 * _addPost. Avatar and banner changes follow a fixed order: onClick checks permissions and opens
 * the photo dialog, then onActivityResult offers a crop in _showCrop. "Non" runs the stored
 * mPickedUpload; "Oui" runs the crop into mFile, which onResume uploads. The static fields
 * AVATAR_EDITING, avatarKey and bannerKey carry this state between those steps.
 */
package com.telvonor.mimusops.mobile.fragment;

import static android.app.Activity.RESULT_CANCELED;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.circularimageview.CircularImageView;
import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.mypost.MyAdapter;
import com.telvonor.mimusops.mobile.mypost.MyPostItem;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.FileUtils;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.ProgressPublisher;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click handler for the avatar and banner, as the listener for server messages, and as
 * the app bar scroll listener. onCreateView registers the message listener and the offset
 * listener, and onDestroy removes both.
 */
public class NewProfileFragment extends Fragment implements View.OnClickListener, MessageEventListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * The request codes tell onActivityResult which image a result belongs to. The two photo codes
     * are handed to ImsToolKit.showDialogPhotov4 from onClick.
     */
    public static final int REQUEST_CODE_BANNIERE = 0;
    public static final int REQUEST_CODE_AVATAR = 1;
    /**
     * Compared in onActivityResult. That branch takes the bitmap from the result's "data" extra.
     */
    public static final int REQUEST_CODE_CROP = 2;
    /**
     * Keys into ImsToolKit.files for the photo file of the current avatar or banner pick, as
     * returned by showDialogPhotov4. They are static, so every instance shares them. They are
     * cleared once the matching file has been deleted, either after upload or on cancel.
     */
    public static String bannerKey, avatarKey;


    /**
     * Chooses which view and which "avatar"/"banniere" id onActivityResult and onResume use for a
     * crop result. It is static because the crop result comes back after the fragment has left the
     * screen.
     */
    public static boolean AVATAR_EDITING;
    /**
     * The tag is derived from ProfileFragment.class, not from this class.
     */
    private static final String TAG = ImsToolKit.getTagClass(ProfileFragment.class);
    /**
     * Set by editDescription: true while the description is being typed, false once it has been
     * sent.
     */
    public static boolean EDITION_MODE = false;
    /**
     * Holds the most recently created instance, assigned in onCreateView.
     */
    public static Fragment currentFragment;
    public CircularImageView mAvatarProfile;
    public ImageView mBanniereProfile;
    public EditText mDescription;
    /**
     * Compared with the session's "user_key" in onCreateView, _updateProfileInput and
     * onCreateOptionsMenu to tell the user's own profile from someone else's. It stays at -1 until
     * a constructor or set_userProfileKey sets it.
     */
    public long mUserProfileKey = -1;
    private CoordinatorLayout mCoordinator;
    private Toolbar myToolbar;
    /**
     * Hold PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. They are refreshed at the start
     * of every onClick.
     */
    private int checkStockagePermission, checkCameraPermission;
    private ProgressBar mImageLoaderBar;
    private TextView mPseudoAge;
    private String mPseudoString;
    private String mAgeString;
    private String mEmailString;
    private TextView mEmail;
    private TextView mNbFollowers;
    private long mNbFollowerLong;
    private RecyclerView mPostListView;
    private AppBarLayout mAppBarLayout;
    private boolean canStop = false;
    private String mDescriptionString;
    /**
     * These are the types registered with MessageService in onCreateView; onEvent handles exactly
     * these four.
     */
    private MessageType[] _myMessageTypeTable = new MessageType[]{MessageType.TYPE_GET_USER_PROFILE,
            MessageType.TYPE_MY_POST_SPHERE,
            MessageType.TYPE_REMOVE_SPHERE,
            MessageType.TYPE_GET_SUB_POST,

    };
    private int mSexe;
    private String mAvatarUrl;
    private String mBanniereUrl;
    /**
     * The crop output file. _doCrop sets it, onResume uploads it while it exists, and onDestroy
     * deletes it if it is still there.
     */
    private File mFile;
    /**
     * The upload of a picked photo, held back until the crop question is answered with "Non".
     */
    private Runnable mPickedUpload;
    /**
     * Parsed from the "is_my_friend" field of the profile reply. onCreateOptionsMenu reads it to
     * show the unsubscribe state.
     */
    private boolean isUserMyFriend = false;
    private ImsActivity mActivity;
    private Thread profilRequestThread;
    private MyAdapter mAdapter;
    /**
     * Backing list of the adapter. The header view sits at adapter position 0, so the post at list
     * index i is at adapter position i + 1.
     */
    private ArrayList<ItemCluster> mPostItems = null;
    private CollapsingToolbarLayout mCollapsingToolbar;

    private Rect scrollBounds = new Rect();
    /**
     * True while the small toolbar avatar is the one shown. handleAvatarVisibility flips it only
     * when the scroll crosses the threshold.
     */
    private boolean isAvatarVisible = false;
    private boolean letsblock = true;
    private CircularImageView mAvatar;

    final SwipeDismissBehavior<CardView> swipe = new SwipeDismissBehavior<>();

    /**
     * Counts every TYPE_MY_POST_SPHERE reply received, including error replies.
     */
    int myPostReplyCount = 0;
    private View mSeparator;
    private RelativeLayout mDescriptionLayout;
    private RelativeLayout mEmailLayout;
    private boolean isUserPrivate;
    /**
     * Last profile parsed in onEvent. The UI-thread runnable reads the toolbar title from it.
     */
    private ImsUser userTmp;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;


    /**
     * Needed when the system re-creates the fragment. The activity is then taken in
     * onCreateView, and the profile key comes back from onSaveInstanceState.
     */
    public NewProfileFragment() {
    }

    /**
     * Opens the profile of userKey. The int is widened to the long key field.
     */
    public NewProfileFragment(ImsActivity activity, int userKey) {
        mActivity = activity;
        this.mUserProfileKey = userKey;
    }

    /**
     * Leaves mUserProfileKey at -1. Unless set_userProfileKey is called before the view is
     * created, onCreateView takes the other-user path, except when the session key is also -1.
     */
    public NewProfileFragment(ImsActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a system re-creation the no-argument constructor leaves mActivity null, so the
        // hosting activity is taken here. The cast requires it to be an ImsActivity.
        if (mActivity == null) {
            mActivity = (ImsActivity) getActivity();
        }
        // Restores the key written by onSaveInstanceState. It replaces any key passed to a
        // constructor.
        if (savedInstanceState != null) {
            this.mUserProfileKey = savedInstanceState.getLong("user_key");
        }
        View view = inflater.inflate(R.layout.new_profile, container, false);
        currentFragment = this;

        ImsToolKit.overrideOnClickListener(this, view);

        mPostListView = (RecyclerView) view.findViewById(R.id.nested_listview_profile);
        mPostListView.setHasFixedSize(true);

        // Uses the layout manager defined below, which turns off predictive animations and catches
        // index errors during layout.
        RecyclerView.LayoutManager mLayoutManager = new NpaLinearLayoutManager(getContext());
        mPostListView.setLayoutManager(mLayoutManager);

        mPostItems = new ArrayList<>();

        // The adapter shares mPostItems, so every change to the list must be followed by a notify
        // call on the UI thread.
        mAdapter = new MyAdapter(mPostItems, mActivity);

        View vheader = View.inflate(getContext(), R.layout.header_profile, null);
        mPostListView.setAdapter(mAdapter);
        // The header holds the pseudo, email, follower count and description. It is inserted at
        // position 0, which is why every post position below is offset by one.
        mAdapter.addHeaderView(vheader);
        mAdapter.notifyItemInserted(0);

        mCollapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.main_collapsing);
        mAvatar = (CircularImageView) view.findViewById(R.id.avatar_profile_toolbar);
        myToolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        mImageLoaderBar = (ProgressBar) view.findViewById(R.id.image_loader_bar);
        mCoordinator = (CoordinatorLayout) view.findViewById(R.id.coordinator_profile);
        mSeparator = vheader.findViewById(R.id.separator_profile);

        // The collapsing toolbar becomes the action bar, so onCreateOptionsMenu inflates into it.
        mActivity.setSupportActionBar(myToolbar);
        mPseudoAge = (TextView) vheader.findViewById(R.id.pseudo_age);
        mEmail = (TextView) vheader.findViewById(R.id.email_profile);
        mNbFollowers = (TextView) vheader.findViewById(R.id.nb_follower);
        mEmailLayout = (RelativeLayout) vheader.findViewById(R.id.email_layout);
        mDescription = (EditText) vheader.findViewById(R.id.description_profile);
        mDescriptionLayout = (RelativeLayout) vheader.findViewById(R.id.description_layout);
        mAvatarProfile = (CircularImageView) view.findViewById(R.id.avatar_profile);
        mBanniereProfile = (ImageView) view.findViewById(R.id.banniere_profile);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        this.setHasOptionsMenu(true);
        long userKey = ImsSession.get_instance(mActivity).getLongParameter("user_key");
        // Any key other than the signed-in user's key leads to the read-only profile of another
        // user.
        if (mUserProfileKey != userKey) {
            // The profile request is pushed from a worker thread, and join blocks the UI thread
            // until _pushProfileRequest returns. The profile data itself arrives later in onEvent
            // as TYPE_GET_USER_PROFILE.
            profilRequestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _pushProfileRequest();
                }
            });
            profilRequestThread.start();
            try {
                profilRequestThread.join();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            // Another user's profile cannot be edited. The description loses focusability, and
            // clicks on the avatar and banner are turned off.
            mDescription.setFocusable(false);
            mDescription.setFocusableInTouchMode(false);
            mAvatarProfile.setClickable(false);
            mBanniereProfile.setClickable(false);
            // Copied into a final local so the worker thread sees the key as it was when the
            // request was built.
            final long profileKey = mUserProfileKey;
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Log.i(TAG, "debug PROFILE Runnable ");
                    // Asks for that user's posts. The reply comes back as TYPE_GET_SUB_POST.
                    Message msgMyPost = new Message(MessageType.TYPE_GET_SUB_POST, JsonTools.makeFriendPostRequest(profileKey).toJSONString());
                    mActivity.getNetworkService().pushToImsServer(msgMyPost);

                }

            }).start();
        } else {
            // On the user's own profile, the user's own posts are requested. The reply comes back
            // as TYPE_MY_POST_SPHERE.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Message msgMyPost = new Message(MessageType.TYPE_MY_POST_SPHERE, JsonTools.makeMyPostRequest(ImsSession.get_instance(mActivity).getLongParameter("user_key")).toJSONString());
                    mActivity.getNetworkService().pushToImsServer(msgMyPost);

                }

            }).start();
            // The user's own profile needs no server round trip. Every field is read from the
            // session, and the header is filled at once.
            mPseudoString = ImsSession.get_instance(mActivity).getStringParameter("user_pseudo");
            // An int age of 25 becomes "25". _updateProfileInput treats the text "-1" as no age.
            mAgeString = "" + ImsSession.get_instance(mActivity).getIntegerParameter("user_age");
            mEmailString = ImsSession.get_instance(mActivity).getStringParameter("user_email");
            mDescriptionString = ImsSession.get_instance(mActivity).getStringParameter("user_description");
            isUserPrivate = ImsSession.get_instance(mActivity).getBooleanParameter("user_isprivate");
            mSexe = ImsSession.get_instance(mActivity).getIntegerParameter("user_sexe");
            mAvatarUrl = ImsSession.get_instance(mActivity).getStringParameter("user_avatar");
            mBanniereUrl = ImsSession.get_instance(mActivity).getStringParameter("user_banniere");


            mCollapsingToolbar.setTitle(mPseudoString);
            _updateProfileInput();
            View presentationCard = vheader.findViewById(R.id.presentation_card_profile);
            // Tapping the presentation card while the description has focus saves it. The new text
            // is pushed as TYPE_UPDATE_PROFILE, the keyboard is hidden and a snackbar confirms the
            // save.
            presentationCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (mDescription.hasFocus()) {

                        mActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonDescriptionUpdate(mDescription.getText().toString())));
                        mgr.hideSoftInputFromWindow(mDescription.getWindowToken(), 0);
                        Snackbar.make(mDescription, mActivity.getResources().getString(R.string.description_updated), Snackbar.LENGTH_SHORT).show();
                        // Removing focusability drops the focus from the field. The delayed
                        // runnable restores it after 500 ms so the field can be edited again.
                        mDescription.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDescription.setFocusable(true);
                            }
                        }, 500);

                    }

                }
            });
        }

        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.main_appbar);
        // onOffsetChanged drives the avatar scaling and the swap to the toolbar avatar as the app
        // bar collapses.
        mAppBarLayout.addOnOffsetChangedListener(this);
        // A zero duration hides the toolbar avatar at once, so only the large avatar shows while
        // the bar is expanded.
        startAlphaAnimation(mAvatar, 0, View.INVISIBLE);
        mActivity.hideActionBar();
        // The listener is registered for _myMessageTypeTable directly; getMessageTypeToListen
        // returns an empty array.
        MessageService.addMessageListener(_myMessageTypeTable, this);
        return view;
    }


    @Override
    public void onDestroy() {
        // The message listener is removed before the adapter is torn down, so no later reply
        // reaches the destroyed adapter.
        MessageService.removeHandler(this);
        mPostListView.removeAllViews();
        mPostListView.setAdapter(null);
        mAdapter.destroy();
        mAppBarLayout.removeOnOffsetChangedListener(this);
        super.onDestroy();
        // Removes a crop output that onResume did not consume.
        if (mFile != null) {
            mFile.delete();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView, so a re-created fragment opens the same profile.
        outState.putLong("user_key", mUserProfileKey);
        super.onSaveInstanceState(outState);
    }


    /**
     * Scans the list in order and returns the first post with that sphere key, or null if there is
     * none. The match is cast to MyPostItem, so the list is expected to hold that type. It is used
     * both to skip duplicates and to find the post to remove.
     */
    public MyPostItem getPostItemById(long sphere_key) {
        for (ItemCluster item : mPostItems) {
            if (item != null && item.get_sphere_key() == sphere_key) return (MyPostItem) item;
        }
        return null;
    }


    /**
     * Adds the post on the UI thread, where the list's adapter reads mPostItems: an adapter told of
     * a change from the event thread while the list lays out throws, and the throwing listener is
     * unregistered. The check is made there again so that a repeated reply adds no second row.
     */
    private void _addPost(final ItemCluster post) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getPostItemById(post.get_sphere_key()) == null) {
                    mPostItems.add(post);
                    // Adds one to the index for the header row. For example, the first post, at
                    // index 0, is announced at position 1.
                    mAdapter.notifyItemInserted(mPostItems.indexOf(post) + 1);
                }
            }
        });
    }

    @Override
    public void onEvent(MessageEvent event) {
        final String data = event.get_message().get_data();

        switch (event.get_message().get_type()) {

            // Posts of another user, asked for in onCreateView.
            case TYPE_GET_SUB_POST:

                Log.i(TAG, "debug PROFILE OTHER USER  ");
                if (JsonTools.getStringValue(data, "response") == null) {

                    ArrayList<ItemCluster> temp;
                    try {
                        Log.i(TAG, "debug PROFILE  temp size() prequel");
                        temp = JsonTools.getFriendPostItemFromJson(data);
                        Log.i(TAG, "debug PROFILE  temp size() " + temp.size());
                        // Only the first post is checked. If it belongs to a different user, the
                        // reply is meant for another profile and the whole batch is dropped.
                        if (temp.size() > 0 && temp.get(0).get_user_key() != mUserProfileKey) {
                            break;
                        }
                        for (ItemCluster post : temp) {

                            if (getPostItemById(post.get_sphere_key()) == null) {
                                // Each post is added only if it belongs to the profile shown. The
                                // pseudo and avatar URL are copied from the fields that the
                                // profile reply filled.
                                if (post.get_user_key() == mUserProfileKey) {
                                    post.set_avatar_url(mAvatarUrl);
                                    post.set_pseudo(mPseudoString);
                                    _addPost(post);
                                }
                            }
                        }
                        // Leaves the switch from inside the try. A parse failure is logged by the
                        // catch and then reaches the break after it.
                        break;
                    } catch (Throwable e) {
                        Log.e(TAG, "debug PROFILE ", e);
                    }
                }
                break;
            // The user's own posts, asked for in onCreateView.
            case TYPE_MY_POST_SPHERE:
                myPostReplyCount++;
                if (JsonTools.getStringValue(data, "response") == null) {
                    try {

                        // The lock makes concurrent replies of this type parse and filter one at a
                        // time. The actual adds run later on the UI thread inside _addPost, which
                        // checks for duplicates again.
                        synchronized (mPostItems) {
                            ArrayList<ItemCluster> temp = JsonTools.getMyPostItemFromJson(data);
                            if (temp.size() > 0 && temp.get(0).get_user_key() != mUserProfileKey) {
                                // A break inside the synchronized block releases the lock and
                                // leaves the switch.
                                break;
                            }
                            for (ItemCluster post : temp) {

                                if (getPostItemById(post.get_sphere_key()) == null) {

                                    _addPost(post);
                                }
                            }
                        }
                    } catch (FunctionalException e) {
                    }
                    break;
                }
                break;

            // A reply ending in "done", in any case, confirms the deletion. The key of the removed
            // post is read from the session's "remove_sphere_key".
            case TYPE_REMOVE_SPHERE:
                if (StringUtils.endsWithIgnoreCase(JsonTools.getStringValue(data, "response"), "done")) {
                    final long sphere_key = ImsSession.get_instance(mActivity).getLongParameter("remove_sphere_key");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int position = mPostItems.indexOf(getPostItemById(sphere_key));
                            mPostItems.remove(position);
                            // Adds one to the list index for the header row.
                            mAdapter.notifyItemRemoved(position + 1);
                        }
                    });
                } else {
                    Snackbar.make(mCollapsingToolbar, mActivity.getString(R.string.my_post_sphere_delete_failed), Snackbar.LENGTH_SHORT).show();
                }
                break;
            // Reply to _pushProfileRequest. Every profile field is copied into this fragment, then
            // _updateProfileInput redraws the header.
            case TYPE_GET_USER_PROFILE:
                if (JsonTools.getStringValue(data, "response") == null &&
                        event.get_message().get_type() == MessageType.TYPE_GET_USER_PROFILE) {
                    ImsUser user = null;
                    try {
                        user = JsonTools.getShortImsUser(data);
                    } catch (FunctionalException e) {
                        e.printStackTrace();
                    }
                    // If parsing fails, user stays null. The fields keep their values, and
                    // _updateProfileInput still runs with them.
                    if (user != null) {
                        userTmp = user;
                        mPseudoString = user.get_pseudo();
                        mAgeString = "" + user.get_age();
                        mEmailString = user.get_email();
                        mDescriptionString = user.get_description();
                        mSexe = user.get_sexe();
                        mAvatarUrl = user.get_avatar_url();
                        mBanniereUrl = user.get_banniere_url();
                        mNbFollowerLong = user.get_nb_followers();
                        isUserPrivate = user.isPrivate();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCollapsingToolbar.setTitle(userTmp.get_pseudo());
                            }
                        });
                        // Boolean.valueOf is true only for "true", in any case. A missing field
                        // gives null and therefore false. The options menu reads this value when
                        // _updateProfileInput invalidates it.
                        isUserMyFriend = Boolean.valueOf(JsonTools.getStringValue(data, "is_my_friend"));
                    }
                    _updateProfileInput();
                } else {
                    ImsToolKit.showToast(mActivity.getApplicationContext(), getString(R.string.profile_user_load_error));
                }
                break;
            default:

                break;
        }


    }

    /**
     * Returns an empty array. The types this fragment handles are passed explicitly to
     * MessageService.addMessageListener in onCreateView.
     */
    @Override
    public MessageType[] getMessageTypeToListen() {
        return new MessageType[0];
    }

    @Override
    public String getActivityName() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Permission states are read at each tap, so a grant made since the view was created is
        // seen.
        checkCameraPermission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA);
        checkStockagePermission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (v.getId()) {
            // There are four permission states. Missing storage only asks for storage, and missing
            // camera only asks for the camera. Missing both asks for both under the storage
            // request code. With both granted, the photo dialog opens.
            case R.id.avatar_profile:
                // Read by ImsActivity once the camera permission is granted.
                AVATAR_EDITING = true;
                if (checkStockagePermission == PackageManager.PERMISSION_DENIED &&
                        checkCameraPermission == PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for stockage");

                } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED &&
                        checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA},
                            ImsActivity.REQUEST_PROFILE_CAMERA);
                    Log.i("permission", "ask for camera");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED &&
                        checkCameraPermission == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for both");
                } else {
                    // The returned key names the photo file in ImsToolKit.files. It is kept so the
                    // file can be deleted after upload or on cancel.
                    avatarKey = ImsToolKit.showDialogPhotov4(this, mActivity, REQUEST_CODE_AVATAR);
                    Log.i("permission", "all ok");
                }
                break;
            // The same four permission states as the avatar, but for the banner image.
            case R.id.banniere_profile:
                // False sends a later crop result to the banner view under the id "banniere".
                AVATAR_EDITING = false;
                if (checkStockagePermission == PackageManager.PERMISSION_DENIED &&
                        checkCameraPermission == PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for stockage");

                } else if (checkStockagePermission == PackageManager.PERMISSION_GRANTED &&
                        checkCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA},
                            ImsActivity.REQUEST_PROFILE_CAMERA);
                    Log.i("permission", "ask for camera");

                } else if (checkStockagePermission == PackageManager.PERMISSION_DENIED &&
                        checkCameraPermission == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            ImsActivity.REQUEST_PROFILE_STORAGE);
                    Log.i("permission", "ask for both");
                } else {
                    // Stores the banner photo key, used later to delete that file.
                    bannerKey = ImsToolKit.showDialogPhotov4(this, mActivity, REQUEST_CODE_BANNIERE);
                    Log.i("permission", "all ok");
                }
                break;

        }

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxscroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxscroll;

        handleAvatarVisibility(percentage);
        float reducePercentage = 1f - percentage;
        if (reducePercentage > MIN_RESIZE_AVATAR_PERCENTAGE) {
            mAvatarProfile.setScaleX(reducePercentage);
            mAvatarProfile.setScaleY(reducePercentage);
        } else {
            mAvatarProfile.setScaleX(MIN_RESIZE_AVATAR_PERCENTAGE);
            mAvatarProfile.setScaleY(MIN_RESIZE_AVATAR_PERCENTAGE);
        }
    }

    /**
     * At 90 % collapse, the large avatar fades out and the toolbar avatar fades in.
     */
    private static final float PERCENTAGE_TO_SHOW_AVATAR_AT_TOOLBAR = 0.9f;
    /**
     * Lower bound for the large avatar's scale, so it never shrinks below 35 %.
     */
    private static final float MIN_RESIZE_AVATAR_PERCENTAGE = .35f;

    /**
     * The two avatars swap with 200 ms fades only when the fraction crosses the threshold. The
     * isAvatarVisible check stops every offset callback from restarting the animations.
     */
    private void handleAvatarVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_AVATAR_AT_TOOLBAR) {
            if (!isAvatarVisible) {
                startAlphaAnimation(mAvatar, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                isAvatarVisible = true;
                startAlphaAnimation(mAvatarProfile, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
            }
        } else {
            if (isAvatarVisible) {
                startAlphaAnimation(mAvatar, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                startAlphaAnimation(mAvatarProfile, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                isAvatarVisible = false;
            }
        }
    }


    /**
     * Fades from 0 to 1 for VISIBLE and from 1 to 0 for any other value. fillAfter keeps the final
     * alpha. The view's visibility property is never changed, so a faded-out view stays in the
     * layout.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    /**
     * Request user informations
     */
    private void _pushProfileRequest() {
        // The reply comes back to onEvent as TYPE_GET_USER_PROFILE.
        Message msgProfile = new Message(MessageType.TYPE_GET_USER_PROFILE, JsonTools.makeGetProfile(this.mUserProfileKey));
        mActivity.getNetworkService().pushToImsServer(msgProfile);

    }

    public long get_userProfileKey() {
        return this.mUserProfileKey;
    }


    /**
     * Must be called before onCreateView to take effect, because the own-profile check and the
     * requests happen there.
     */
    public void set_userProfileKey(long _userProfileKey) {
        this.mUserProfileKey = _userProfileKey;
    }


    /**
     * Is the given image URL leading to default ims profile banniere ?
     */
    private static boolean isNoneURL(String imageUrl) {
        // Splits on "/" and compares the last segment with "none". For example, "a/b/none" gives
        // true. "a/none/" also gives true, because split drops trailing empty strings. A null URL
        // throws, so callers test for emptiness first.
        String[] sTab = imageUrl.split("\\/");
        return "none".equals(sTab[sTab.length - 1]);
    }


    /**
     * Pushes the fields filled by onCreateView or onEvent into the header and images on the UI
     * thread. The surrounding catch covers only the posting of the runnable, not failures inside
     * run.
     */
    private void _updateProfileInput() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mPseudoAge.setTypeface(null, Typeface.BOLD);
                    // canStop lets the "pseudo, age year" form be applied only once. Later
                    // refreshes, the age "-1", and no age (another user's profile that failed
                    // to parse) show the pseudo alone.
                    if (mAgeString != null && !mAgeString.equals("-1") && !canStop) {
                        String tempString = mPseudoString + mActivity.getString(R.string.profile_field_separator) + mAgeString + " " + mActivity.getString(R.string.profile_age_year);
                        mPseudoAge.setText(tempString);
                        canStop = true;
                    } else {
                        mPseudoAge.setText(mPseudoString);
                    }

                    // The email row is shown only for an address that matches the pattern. Any
                    // other value, or null, makes the email layout invisible.
                    if (mEmailString != null && mEmailString.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                        Log.i(TAG, mEmailString + " le else");
                        mEmail.setVisibility(View.VISIBLE);
                        mEmail.setText(mEmailString);
                    } else {
                        mEmailLayout.setVisibility(View.INVISIBLE);


                    }


                    // The text "null", an empty string and whitespace all leave the description
                    // empty.
                    if (mDescriptionString != null && !mDescriptionString.trim().isEmpty() && !mDescriptionString.equals("null")) {
                        mDescription.setText(mDescriptionString);
                    } else {
                        mDescription.setText("");
                    }
                    Log.i("avatar_url", mAvatarUrl);
                    // The large avatar and the toolbar avatar are loaded from the same URL and sex
                    // value, so they always show the same picture.
                    ImsToolKit.updateAvatarRessource(mAvatarUrl, new SoftReference<ImageView>(mAvatarProfile), mSexe, new SoftReference<Context>(getContext()));
                    if (mAvatar == null) {
                        Snackbar.make(mCollapsingToolbar, "is null", Snackbar.LENGTH_SHORT).show();
                    }
                    ImsToolKit.updateAvatarRessource(mAvatarUrl, new SoftReference<ImageView>(mAvatar), mSexe, new SoftReference<Context>(getContext()));

                    // The banner is loaded only for a non-empty URL whose last segment is not
                    // "none". Otherwise the loading spinner is hidden and the layout's banner
                    // stays.
                    if (!ImsToolKit.isEmpty(mBanniereUrl) && !isNoneURL(mBanniereUrl)) {
                        ImsToolKit.loadImage(mActivity, null, mBanniereProfile, mBanniereUrl, new SimpleProgressListener(mImageLoaderBar));
                    } else {
                        mImageLoaderBar.setVisibility(View.INVISIBLE);
                    }


                    // The user's own count comes from the session's "nb_follower" with a fixed "
                    // followers" suffix. Another user's count uses the plural string above 1, so 0
                    // and 1 both take the singular string.
                    if (mUserProfileKey == ImsSession.get_instance(mActivity).getLongParameter("user_key")) {
                        mNbFollowers.setText(String.valueOf(ImsSession.get_instance(mActivity).getLongParameter("nb_follower") + " followers"));
                    } else {

                        if (mNbFollowerLong > 1) {
                            mNbFollowers.setText(mNbFollowerLong + " " + getResources().getString(R.string.follower));
                        } else {
                            mNbFollowers.setText(mNbFollowerLong + " " + getResources().getString(R.string.follower_sing));

                        }


                    }

                    // The user's own profile always shows the email, the description and the
                    // separator. Another user with a valid email shows the email, and shows the
                    // description only when it is non-blank. Without a valid email, the email is
                    // hidden, and a blank description is hidden too.
                    if ((mEmailString != null && mEmailString.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) || mUserProfileKey == ImsSession.get_instance(mActivity).getLongParameter("user_key")) {


                        if (mUserProfileKey == ImsSession.get_instance(mActivity).getLongParameter("user_key")) {


                            mEmailLayout.setVisibility(View.VISIBLE);
                            mDescriptionLayout.setVisibility(View.VISIBLE);
                            mSeparator.setVisibility(View.VISIBLE);

                        } else {

                            Log.i(TAG, "ims_dans le else");
                            mEmailLayout.setVisibility(View.VISIBLE);

                            if (mDescriptionString != null && mDescriptionString.trim().length() != 0) {
                                mDescriptionLayout.setVisibility(View.VISIBLE);
                                mSeparator.setVisibility(View.VISIBLE);
                            } else {
                                mDescriptionLayout.setVisibility(View.GONE);
                                mSeparator.setVisibility(View.GONE);
                            }

                        }


                    } else {

                        mEmailLayout.setVisibility(View.GONE);
                        if (mDescriptionString == null || mDescriptionString.trim().length() == 0) {
                            mDescriptionLayout.setVisibility(View.GONE);
                            mSeparator.setVisibility(View.GONE);

                        }
                        Log.i(TAG, "ims_ pas dans le else");
                    }


                    // Re-runs onCreateOptionsMenu, so a friend state that arrived in the profile
                    // reply updates the subscribe item.
                    mActivity.invalidateOptionsMenu();

                }

            });
        } catch (Exception e) {
        }
    }

    /**
     * Asks whether to crop the picked photo. "Oui" starts the crop, and onResume uploads the crop.
     * "Non" keeps the photo and uploads it, then for a camera photo of the matching request code
     * deletes its temporary file and sets the key to null.
     */
    private void _showCrop(final Uri photoUri, final int requestCodeTemp, final boolean isNotGallery) {
        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
        // The dialog's title and message are fixed strings, not resources.
        ad.setTitle("Modifier l'image");

        ad.setMessage("Voulez vous modifier l'image?");

        ad.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // _doCrop sets mFile. The crop result is then uploaded by onResume, not here.
                _doCrop(photoUri);

            }
        });

        ad.setNegativeButton("Non", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file is deleted only once the upload has read it.
                final Runnable upload = mPickedUpload;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        upload.run();

                        // Only a camera photo, flagged by isNotGallery, is deleted. A photo picked
                        // from the gallery stays on the device.
                        if (bannerKey != null && requestCodeTemp == REQUEST_CODE_BANNIERE && isNotGallery) {
                            new File(photoUri.getPath()).delete();
                            bannerKey = null;

                        }

                        if (avatarKey != null && requestCodeTemp == REQUEST_CODE_AVATAR && isNotGallery) {
                            new File(photoUri.getPath()).delete();
                            avatarKey = null;
                        }
                    }
                }).start();
            }
        });


        ad.show();

    }

    private void _doCrop(Uri photoUri) {

        // The file name follows the pattern "JPEG_" + yyyyMMdd_HHmmss + "_", with no extension, in
        // the external storage root.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        mFile = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);
        Log.i(TAG, " debug  image leak : create a new image for " + imageFileName);
        Log.i(TAG, " debug  image leak : this file exist ? " + mFile.exists());
        // The crop library starts from the activity. When this fragment resumes with mFile set,
        // onResume uploads the file if it exists.
        Crop.of(photoUri, Uri.fromFile(mFile)).start(mActivity);

    }

    /**
     * Posts the bitmap to the main looper, so worker threads can call it.
     */
    public static void setImage(final Bitmap bm, final ImageView view) {
        new Handler(Looper.getMainLooper()) {
        }.post(new Runnable() {
            @Override
            public void run() {

                Thread t = Thread.currentThread();
                t.setName("ProfileFragment" + t.getId() + "setImageBitmap");

                view.setImageBitmap(bm);
            }
        });


    }

    @SuppressWarnings("unused")
    private int getDrawableId(ImageView v) {
        return ((Integer) v.getTag()).intValue();
    }

    /**
     * While mFile is set, every resume checks for the crop output. If it exists, the image is
     * decoded, shown and uploaded on a worker thread, and the file is then deleted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFile != null) {
            // The final copy lets the worker thread use the path even if mFile changes later.
            final File temp_file = new File(mFile.getPath());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (temp_file.exists()) {
                        try {
                            ProgressPublisher myPublisher = new ProgressPublisher() {
                                ProgressListener _progressListener;

                                @Override
                                public void setProgressPublisher(ProgressListener pub) {
                                    this._progressListener = pub;
                                    pub.initProgress(200);
                                }

                                @Override
                                public void setProgress(int progress) {
                                    if (_progressListener != null) {
                                        _progressListener.showProgress(progress);
                                    }

                                }

                                @Override
                                public void succed() {
                                    if (_progressListener != null) {
                                        _progressListener.succeedLongTask();
                                    }
                                }

                                @Override
                                public void failed() {
                                    if (_progressListener != null) {
                                        _progressListener.failLongTask();
                                    }
                                }
                            };

                            ImageView view_to_edit;
                            String message_id;
                            // AVATAR_EDITING, set in onClick and onActivityResult, decides the
                            // target view and the profile field that the media key is linked to.
                            if (AVATAR_EDITING) {
                                view_to_edit = mAvatarProfile;
                                message_id = "avatar";
                            } else {
                                view_to_edit = mBanniereProfile;
                                message_id = "banniere";
                            }

                            myPublisher.setProgress(5);
                            // Both the avatar and the banner use the banner size limits here.
                            int targetW = mActivity.getResources().getInteger(R.integer.max_width_banniere);
                            int targetH = mActivity.getResources().getInteger(R.integer.max_heigth_banniere);
                            Uri uri = Uri.fromFile(temp_file);

                            ParcelFileDescriptor parcelFileDescriptor = null;
                            try {
                                parcelFileDescriptor = mActivity.getContentResolver().
                                        openFileDescriptor(uri, "r");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (parcelFileDescriptor != null) {
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();


                                myPublisher.setProgress(10);
                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                // A bounds-only decode reads the width, height and type without
                                // allocating pixels.
                                bmOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);

                                int photoW = bmOptions.outWidth;
                                int photoH = bmOptions.outHeight;
                                String outMimeType = bmOptions.outMimeType;

                                float degree = ImsToolKit.getBitmapRotation(FileUtils.getPath(mActivity, uri));

                                Math.min(photoW / targetW, photoH / targetH);
                                // The largest ratio of photo to limit sets the sample size. For
                                // example, a 4000x3000 photo with limits of 1000x1000 gives max(4,
                                // 3) = 4, and the image decodes at 1000x750. Android may round
                                // other sizes down to a power of two.
                                double maxcoeff = Math.max(photoW / (1.0f * targetW), photoH / (1.0f * targetH));
                                Matrix matrix = new Matrix();
                                matrix.postRotate(degree);


                                bmOptions.inJustDecodeBounds = false;
                                bmOptions.inSampleSize = (int) Math.round(maxcoeff);
                                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the
                                // memory of the decoded image.
                                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                bmOptions.inPurgeable = true;
                                myPublisher.setProgress(20);
                                Bitmap bitmap = null;
                                int countmax = 0;
                                // Decoding is tried at most four times. A garbage collection runs
                                // after each null result to free memory before the next attempt.
                                while (fileDescriptor.valid() && bitmap == null && countmax < 4) {
                                    bitmap = BitmapFactory.decodeStream(new FileInputStream(
                                            fileDescriptor), null, bmOptions);
                                    countmax++;
                                    if (bitmap == null)
                                        Runtime.getRuntime().gc();

                                }
                                // Turns the bitmap by the angle read from the image's EXIF data,
                                // so it shows upright.
                                if (degree != 0) {
                                    //BITMAP ROTATE MAGIC
                                    assert bitmap != null;
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                                }
                                ProfileFragment.setImage(bitmap, view_to_edit);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                assert bitmap != null;
                                bitmap.compress(Bitmap.CompressFormat.JPEG, mActivity.getResources().getInteger(R.integer.compression_default), stream);

                                // The media name is the file URI with ".jpg" appended.
                                Message message = new Message(MessageType.TYPE_MEDIA, temp_file.toURI().toString() + ".jpg");
                                try {
                                    message.set_payload(stream);
                                } catch (java.lang.OutOfMemoryError e) {

                                    Runtime.getRuntime().gc();
                                    try {
                                        Log.i("OOM", "erreur ici");
                                        MessageService.dispatchEvent(new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM,
                                                JsonTools.makeResponseFailed(mActivity.getResources().getString(R.string.unexpected_error)))));
                                        myPublisher.failed();
                                        return;
                                    } catch (Resources.NotFoundException | FunctionalException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                myPublisher.setProgress(30);
                                Log.i("OOM", "IMAGE _ LENGTH :" + message.get_payload().size());
                                Log.i("OOM", "IMAGE _ NAME :" + message.get_data());
                                // sendToImsServer returns the server's reply. Its "media_key" is
                                // then linked to the "avatar" or "banniere" field by a
                                // TYPE_UPDATE_PROFILE message.
                                Message messageR = mActivity.getNetworkService().sendToImsServer(message, mActivity, false, 100);
                                String key_value = JsonTools.getStringValue(messageR.get_data(), "media_key");
                                myPublisher.setProgress(100);
                                mActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonMediaForkey(message_id, key_value)));
                                // The crop output is deleted once uploaded, so a later resume
                                // finds no file and does not upload it again.
                                temp_file.delete();

                                //delete picked pictures from storage
                                if (bannerKey != null) {
                                    if (ImsToolKit.files.get(bannerKey).delete()) {
                                        ImsToolKit.files.remove(bannerKey);
                                    }
                                    bannerKey = null;
                                }

                                if (avatarKey != null) {
                                    if (ImsToolKit.files.get(avatarKey).delete()) {
                                        ImsToolKit.files.remove(avatarKey);
                                    }
                                    avatarKey = null;
                                }

                            }

                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, only the camera file of the matching request is deleted. The key is cleared
        // only when ImsToolKit.files still holds an entry for it.
        if (resultCode == RESULT_CANCELED) {
            if (avatarKey != null && requestCode == REQUEST_CODE_AVATAR) {
                if (ImsToolKit.files.get(avatarKey) != null) {
                    ImsToolKit.files.get(avatarKey).delete();
                    avatarKey = null;
                }
            }
            if (bannerKey != null && requestCode == REQUEST_CODE_BANNIERE) {
                if (ImsToolKit.files.get(bannerKey) != null) {
                    ImsToolKit.files.get(bannerKey).delete();
                    bannerKey = null;
                }
            }

        } else {
            // Every path below ends by linking the uploaded media to the profile through this
            // message type.
            final MessageType messageType = MessageType.TYPE_UPDATE_PROFILE;
            Resources res = this.getActivity().getResources();
            ImageView view = null;
            int compression, maxHeigth, maxWidth;
            String message_id = "";
            Uri photoUri = null;
            compression = mActivity.getResources().getInteger(R.integer.compression_default); //default compression
            String timeStamp, imageFileName;
            File file;
            boolean isNotGallery = false;
            Bitmap thePic;
            FileOutputStream out;
            switch (requestCode) {
                // A crop result: the bitmap from the "data" extra is shown and written as a JPEG
                // at quality 85 to a new timestamped file. The file is also added to the device's
                // media store.
                case REQUEST_CODE_CROP:
                    timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    imageFileName = "JPEG_" + timeStamp + "_";
                    Log.i(TAG, " debug  image leak : REQUEST_CODE_CROP CALLED !!  ");

                    Log.i(TAG, " debug  image leak : this _file exist ? " + mFile.exists());

                    file = new File(Environment.getExternalStorageDirectory().toString(), imageFileName);
                    Log.i(TAG, " debug  image leak : this temp _ cropreq_ file exist ? " + file.exists());

                    thePic = data.getExtras().getParcelable("data");
                    isNotGallery = false;
                    if (AVATAR_EDITING) {
                        view = mAvatarProfile;
                        maxHeigth = res.getInteger(R.integer.max_heigth_avatar);
                        maxWidth = res.getInteger(R.integer.max_width_avatar);
                        message_id = "avatar";

                        mAvatarProfile.setImageBitmap(thePic);
                        mAvatar.setImageBitmap(thePic);
                        try {
                            out = new FileOutputStream(file);
                            assert thePic != null;
                            thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                            out.flush();
                            out.close();
                        } catch (Exception e) {
                        }
                        // A result carrying a data URI uses the new file's path. Without one, the
                        // file is used only while avatarKey is set, and it is marked as a camera
                        // photo.
                        if (data.getData() != null) {
                            photoUri = Uri.parse(file.getPath());

                        } else {
                            if (avatarKey != null) {
                                photoUri = Uri.fromFile(file);
                                isNotGallery = true;
                            }

                        }

                    } else {
                        // The banner branch sets no preview here. The upload runnable shows the
                        // banner through setImage.
                        view = mBanniereProfile;
                        maxHeigth = res.getInteger(R.integer.max_heigth_banniere);
                        maxWidth = res.getInteger(R.integer.max_width_banniere);
                        message_id = "banniere";
                        try {
                            out = new FileOutputStream(file);
                            assert thePic != null;
                            thePic.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                        }

                        if (data.getData() != null) {
                            photoUri = Uri.parse(file.getPath());
                        } else {
                            if (bannerKey != null) {
                                photoUri = Uri.fromFile(file);
                                isNotGallery = true;
                            }

                        }

                    }
                    compression = mActivity.getResources().getInteger(R.integer.compression_default);
                    //delete banner image from storage
                    if (bannerKey != null && requestCode == REQUEST_CODE_BANNIERE && isNotGallery) {
                        new File(photoUri.getPath()).delete();
                        bannerKey = null;

                    }
                    //delete avatar picture from storage
                    if (avatarKey != null && requestCode == REQUEST_CODE_AVATAR && isNotGallery) {
                        new File(photoUri.getPath()).delete();
                        avatarKey = null;
                    }
                    break;

                // A gallery pick returns its URI in the intent. A camera shot returns none, and
                // its file is taken from ImsToolKit.files under avatarKey and marked as a camera
                // photo.
                case REQUEST_CODE_AVATAR:

                    AVATAR_EDITING = true;
                    view = mAvatarProfile;
                    maxHeigth = res.getInteger(R.integer.max_heigth_avatar);
                    maxWidth = res.getInteger(R.integer.max_width_avatar);
                    message_id = "avatar";
                    // The avatar uses its own compression setting; the banner and crop paths use
                    // the default.
                    compression = mActivity.getResources().getInteger(R.integer.compression_avatar);
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    } else {
                        if (avatarKey != null) {
                            photoUri = Uri.fromFile(ImsToolKit.files.get(avatarKey));
                            isNotGallery = true;
                        }

                    }


                    if (photoUri != null) {
                        // The crop prompt is shown, and the upload below waits for its answer.
                        _showCrop(photoUri, requestCode, isNotGallery);
                    }

                    break;
                // Same as the avatar branch, but the banner limits, compression and bannerKey are
                // used.
                case REQUEST_CODE_BANNIERE:
                    AVATAR_EDITING = false;
                    view = mBanniereProfile;
                    maxHeigth = res.getInteger(R.integer.max_heigth_banniere);
                    maxWidth = res.getInteger(R.integer.max_width_banniere);
                    message_id = "banniere";
                    compression = mActivity.getResources().getInteger(R.integer.compression_default);
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    } else {
                        if (bannerKey != null) {
                            photoUri = Uri.fromFile(ImsToolKit.files.get(bannerKey));
                            isNotGallery = true;
                        }

                    }


                    if (photoUri != null) {
                        _showCrop(photoUri, requestCode, isNotGallery);
                    }


                    break;
                default:
                    // For an unknown request code, photoUri stays null, so nothing below runs.
                    maxHeigth = 0;
                    maxWidth = 0;
                    break;
            }

            if (photoUri != null) {
                final ProgressPublisher myPublisher = new ProgressPublisher() {
                    ProgressListener _progressListener;

                    @Override
                    public void setProgressPublisher(ProgressListener pub) {
                        this._progressListener = pub;
                        pub.initProgress(200);
                    }

                    @Override
                    public void setProgress(int progress) {
                        if (_progressListener != null) {
                            _progressListener.showProgress(progress);
                        }
                    }

                    @Override
                    public void succed() {
                        if (_progressListener != null) {
                            _progressListener.succeedLongTask();
                        }
                    }

                    @Override
                    public void failed() {
                        if (_progressListener != null) {
                            _progressListener.failLongTask();
                        }
                    }
                };
                // The cast requires the hosting activity to implement ProgressListener.
                // initProgress(200) is called on it at once.
                myPublisher.setProgressPublisher((ProgressListener) mActivity);
                myPublisher.setProgress(5);

                // Final copies let the upload runnable run later, after this call has returned.
                final int targetWidth = maxWidth;
                final int targetHeight = maxHeigth;
                final int targetCompression = compression;
                final ImageView targetView = view;
                final String messageId = message_id;

                final Uri uploadUri = photoUri;
                final Runnable uploadRunnable = new Runnable() {
                    @Override
                    public void run() {

                        Log.i("passage", "je passe par ici");
                        Thread t = Thread.currentThread();
                        t.setName("ProfileFragment" + t.getId() + "_uploadDATAToServer");

                        myPublisher.setProgress(10);
                        String pathForExif;
                        // The file path is needed to read the EXIF rotation. If it cannot be
                        // resolved, an empty path is used instead.
                        try {
                            pathForExif = FileUtils.getPath(mActivity, uploadUri);
                            Log.i("exif", pathForExif);
                        } catch (Error | Exception e) {
                            pathForExif = "";
                        }

                        Message message = new Message(MessageType.TYPE_MEDIA, uploadUri.toString());
                        try {
                            // The payload comes from ImsToolKit.getByteOfResource, using the
                            // target size, the compression and the EXIF rotation. An
                            // OutOfMemoryError dispatches a TYPE_FATAL_ERROR_SYSTEM event and
                            // stops the upload.
                            message.set_payload(ImsToolKit.getByteOfResource(uploadUri.toString(), getActivity(), targetWidth, targetHeight, targetCompression, ImsToolKit.getBitmapRotation(pathForExif)));
                        } catch (java.lang.OutOfMemoryError e) {

                            Runtime.getRuntime().gc();
                            try {
                                Log.i("OOM", "erreur ici");
                                MessageService.dispatchEvent(new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM,
                                        JsonTools.makeResponseFailed(mActivity.getResources().getString(R.string.unexpected_error)))));
                                myPublisher.failed();
                                return;
                            } catch (Resources.NotFoundException e1) {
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

                        // Sets the media name: the source URI with ".jpg" appended.
                        message.set_data(uploadUri.toString() + ".jpg");
                        Log.i("photo", uploadUri.toString() + ".jpg");
                        myPublisher.setProgress(30);
                        // The preview is decoded from the same compressed bytes that are uploaded,
                        // so the shown image matches the uploaded one. An avatar is also copied to
                        // the toolbar avatar.
                        setImage(BitmapFactory.decodeByteArray(message.get_payload().toByteArray(), 0, message.get_payload().toByteArray().length), targetView);
                        if (targetView.equals(mAvatarProfile)) {
                            setImage(BitmapFactory.decodeByteArray(message.get_payload().toByteArray(), 0, message.get_payload().toByteArray().length), mAvatar);
                        }
                        myPublisher.setProgress(100);

                        // Waits for the upload reply. Its "media_key" is then linked to the
                        // "avatar" or "banniere" field.
                        Message messageR = mActivity.getNetworkService().sendToImsServer(message, mActivity, false, 100);
                        String key_value = JsonTools.getStringValue(messageR.get_data(), "media_key");
                        mActivity.getNetworkService().pushToImsServer(new Message(messageType, JsonTools.makeJsonMediaForkey(messageId, key_value)));


                    }
                };
                // A picked photo is uploaded only if the crop prompt is answered "Non"; after "Oui"
                // onResume uploads the crop instead.
                if (requestCode != REQUEST_CODE_CROP) {
                    mPickedUpload = uploadRunnable;
                    return;
                }
                // A crop result is uploaded after a 250 ms delay on the main looper, which then
                // starts a new worker thread.
                Handler h = new Handler(mActivity.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread t = Thread.currentThread();
                        t.setName("ProfileFragment" + t.getId() + "_updateDataToServeur2");
                        new Thread(uploadRunnable).start();
                    }
                }, 250);
            }

        }
    }

    /**
     * true forces the keyboard open with the cursor after the last character. false hides the
     * keyboard, pushes the description as TYPE_UPDATE_PROFILE and shows a confirmation snackbar.
     */
    public void editDescription(boolean isEditionEnabled) {
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the view has not been created yet, the description field is looked up in the activity
        // instead.
        if (mDescription == null) {
            mDescription = (EditText) mActivity.findViewById(R.id.description_profile);
        }
        if (isEditionEnabled) {
            EDITION_MODE = true;
            mDescription.setSelection(mDescription.getText().length());
            inputMethodManager.toggleSoftInputFromWindow(mDescription.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } else {
            EDITION_MODE = false;

            inputMethodManager.hideSoftInputFromWindow(mDescription.getWindowToken(), 0);
            mActivity.getNetworkService().pushToImsServer(new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonDescriptionUpdate(mDescription.getText().toString())));
            Snackbar.make(mDescription, mActivity.getResources().getString(R.string.description_updated), Snackbar.LENGTH_SHORT).show();
        }
    }

    public boolean isUserMyFriend() {
        return isUserMyFriend;
    }

    public void setisUserMyFriend(boolean b) {
        this.isUserMyFriend = b;
    }


    /**
     * Returns the fragment's root view, or null before onCreateView or after the view is
     * destroyed.
     */
    public View getAnchor() {

        return getView();
    }

    /**
     * Runs again after every invalidateOptionsMenu. The user's own profile gets the main menu.
     * Another user's profile gets the other menu, whose subscribe item shows the favorite icon and
     * unsubscribe title when that user is a friend.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mUserProfileKey == ImsSession.get_instance(mActivity).getLongParameter("user_key")) {
            inflater.inflate(R.menu.menu, menu);
        } else {

            inflater.inflate(R.menu.menu_not_my_profile, menu);
            if (isUserMyFriend()) {
                menu.findItem(R.id.action_subscribe).setIcon(R.drawable.ic_action_favorite_white_24dp);
                menu.findItem(R.id.action_subscribe).setTitle(R.string.action_unsub);

            }
        }
    }

    /**
     * Layout manager without predictive animations that swallows RecyclerView inconsistency errors.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {

        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException during layout is logged and swallowed. That layout pass
            // ends early, and the next layout redraws the list.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }
    }

}
