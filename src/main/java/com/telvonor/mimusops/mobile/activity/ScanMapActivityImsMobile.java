/*
 * Runs the app's main screen: a content frame that swaps fragments chosen by the ITEM_ codes, a
 * four-icon bottom tab bar, a drawer list and a popup settings menu. Navigation goes through
 * displayView, which builds the fragment, records the code and its arguments on memoryStack unless
 * it is replaying, and replaces frame_container; the back key pops memoryStack and replays the
 * previous entry. onCreate, onNewIntent and onResume read intent extras for notifications and
 * image shares, and when needed log in on a worker thread with stored credentials before showing
 * the target view. Server messages reach onEvent through MessageService, and many steps post their
 * view changes back with runOnUiThread.
 */
package com.telvonor.mimusops.mobile.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.application.ImsGoogleTracker;
import com.telvonor.mimusops.mobile.customshadowedbackground.ShadowedRelativeLayout;
import com.telvonor.mimusops.mobile.enumerates.GoogleTrackerType;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.CrashAppException;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.filter.ButtyFoodFilterFragment;
import com.telvonor.mimusops.mobile.filter.EquipmentFilterFragment;
import com.telvonor.mimusops.mobile.filter.InstitutionFilterFragment;
import com.telvonor.mimusops.mobile.filter.ModeFilterFragment;
import com.telvonor.mimusops.mobile.filter.ServiceFilterFragment;
import com.telvonor.mimusops.mobile.fragment.ClusterItemDisplayerFragment;
import com.telvonor.mimusops.mobile.fragment.ConfidentialityFragment;
import com.telvonor.mimusops.mobile.fragment.FilterFragment;
import com.telvonor.mimusops.mobile.fragment.FullScreenImageFragment;
import com.telvonor.mimusops.mobile.fragment.MyPostFragment;
import com.telvonor.mimusops.mobile.fragment.NewProfileFragment;
import com.telvonor.mimusops.mobile.fragment.PostFragment;
import com.telvonor.mimusops.mobile.fragment.ScanMapFragment;
import com.telvonor.mimusops.mobile.fragment.SettingsFragment;
import com.telvonor.mimusops.mobile.fragment.SocialLinkListFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullCommercialFragment;
import com.telvonor.mimusops.mobile.fragment.SphereFullFragment;
import com.telvonor.mimusops.mobile.fragment.SphereShortFragment;
import com.telvonor.mimusops.mobile.fragment.TutoFragment;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.navigation.NavDrawerItem;
import com.telvonor.mimusops.mobile.navigation.NavDrawerListAdapter;
import com.telvonor.mimusops.mobile.navigation.NavSettingItem;
import com.telvonor.mimusops.mobile.navigation.NavSettingListAdapter;
import com.telvonor.mimusops.mobile.service.FireBaseUtils;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.service.NotificationService;
import com.telvonor.mimusops.mobile.tableviewcell.ImsViewDisplayer;
import com.telvonor.mimusops.mobile.utils.CryptoTools;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.MemoryStack;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.ServiceProvider;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;
import com.telvonor.mimusops.mobile.utils.map.ImsMapTools;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Serves as the MessageEventListener that MessageService calls with onEvent, the ProgressListener
 * that drives the file progress bar, and the ImsViewDisplayer whose displayView overloads and
 * getTab let fragments switch the main view.
 */
public class ScanMapActivityImsMobile extends ImsActivity implements MessageEventListener, ProgressListener, ImsViewDisplayer {

    /**
     * Used as the log tag and also returned by getActivityName.
     */
    private static final String TAG = ImsToolKit.getTagClass(ScanMapActivityImsMobile.class);

    public static final String REJECT_ACTION = "svjef e5r4v";
    public static final String ACCEPT_ACTION = "sd57vdfgv";
    //List displayer and adapters
    private LocalActivityManager mLocalActivityManager;
    /**
     * Gets a header view, the drawer adapter and SlideMenuClickListener in initActivity; the
     * header takes list position 0, so the first real item sits at position 1.
     */
    private ListView mDrawerList;
    private NavDrawerListAdapter drawerAdapter;
    private NavSettingListAdapter settingAdapter;
    /**
     * Anchored on mSettingToggle and inflated from R.menu.action_right_menu_bar; _displaySetting
     * reads its fifth menu item to find the share provider.
     */
    private PopupMenu mSettingList;
    private ShareActionProvider mShareActionProvider;
    private LinearLayout tab1, tab2, tab3, tab4;

    //Data handler for my menu
    private ArrayList<NavDrawerItem> navDrawerItems;
    private ArrayList<NavSettingItem> navSettingItems;
    private TypedArray navMenuIcons;
    /**
     * Indexed directly by an ITEM_ code when displayView sets the title, so the order of the label
     * array must follow the ITEM_ numbering.
     */
    private String[] navMenuTitles;
    private String[] settingMenuTitles;

    //Main Layout of the activity
    public static DrawerLayout mDrawerLayout;
    private ImageButton mDrawerToggle, mSettingToggle;
    private TextView mMenuTitle;
    /**
     * Static and public; its id is handed to ImsDialogBox when the logout confirmation is shown.
     */
    public static RelativeLayout mMenuBar;
    private final int ITEM_SETTINGS = 0;
    private final int ITEM_ABOUT = 1;
    private final int ITEM_CGU = 2;
    private final int ITEM_CONTACT = 3;
    private final int ITEM_EVALUATE = 4;
    private final int ITEM_SHARE = 5;
    private final int ITEM_LOGOUT = 6;
    //Loading bar
    private ProgressBar mLoading_bar, _spinner_loader;
    /**
     * Reused for each ACTION_VIEW intent that opens a web page from the menus.
     */
    private Intent _browser;
    //Fragment create an instance
    private Fragment _myFragmentVisible = null;
    /**
     * Set only by the short-sphere worker in onEvent and cleared to null on the UI thread by
     * either removeShortSphereFragment overload after its removal is committed.
     */
    private SphereShortFragment _myShortSphereFragment = null;
    //Thumbnails displayer actor
    private ImageFetcher mImageFetcherAvatar;
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private ImsMapTools _mapTool;
    /**
     * This field and the ones down to _media are filled by _extractData and passed in this order
     * to the SphereShortFragment constructor.
     */
    private int _sexe;
    private String _avatar_url;
    private String _pseudo;
    private SphereType _type;
    private String _date_create;
    private String _date_end;
    private int _open_state;
    private String _comment;
    private String _vue;
    private String _short_content;
    private String _media;
    /**
     * Shared by the short, full and commercial sphere views; written by _extractData, by
     * notification extras, by displayView arguments and by back-stack replays.
     */
    private long _sphere_key;
    /**
     * Registered with MessageService in onCreate and returned by getMessageTypeToListen; onEvent
     * has a case for each of these four types.
     */
    private MessageType[] _myMessageTypeTable = new MessageType[]{MessageType.TYPE_GET_SHORT_SPHERE,
        MessageType.TYPE_UPDATE_PROFILE,
        MessageType.TYPE_FATAL_ERROR_SYSTEM,
        MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM
    };
    /**
     * Sphere key waiting to be shown from a notification: 0 at start, a positive key while
     * pending, and -1 once displayView has built the commercial fragment from it.
     */
    private long _notify_sphere_key = 0;
    /**
     * -1 means not yet read; it is loaded from the session on demand and later overwritten by the
     * owner key in _extractData and by full-sphere back-stack replays.
     */
    private long _user_key = -1;
    /**
     * Starts from the session's IsLoggedIn flag in onCreate; when true, onPause skips handing the
     * connection to the background and onDestroy skips stopping request handling.
     */
    private boolean _isLogout = false;
    /**
     * Static two-press exit latch for the back key on the map: the first press sets it and shows a
     * toast, the second sends the task to the background and clears it.
     */
    public static boolean canPutInBackground = false;
    /**
     * Class of the fragment shown before the current one, recorded at the start of both
     * displayView overloads.
     */
    private Class<? extends Fragment> _lastFragment = null;
    private Boolean _liked = false;
    /**
     * Creation time in milliseconds plus a fixed offset; it is only logged when a short sphere
     * fragment commit fails.
     */
    private long _id = 0;
    Integer _like = 0;

    /**
     * Screen codes used as switch keys in _resolve, setTabBar and displayView, as the index into
     * navMenuTitles, as the value saved in the Bundle, and as drawer list positions, since
     * SlideMenuClickListener passes the raw list position.
     */
    public static final int ITEM_SCANNER = 1;
    public static final int ITEM_FILTER = 2;
    public static final int ITEM_PROFILE = 3;
    public static final int ITEM_MY_SPHERE = 4;
    public static final int ITEM_TUTORIEL = 5;
    public static final int ITEM_POST = 6;
    public static final int ITEM_FULL_SPHERE = 7;
    public static final int ITEM_FULL_SPHERE_COMMERCIAL = 8;
    public static final int ITEM_SETTINGS_FRAG = 9;
    public static final int ITEM_MODE_FILTER = 10;
    public static final int ITEM_SERVICE_FILTER = 11;
    public static final int ITEM_EQUIPMENT_FILTER = 12;
    public static final int ITEM_BUTTY_FOOD_FILTER = 13;
    public static final int ITEM_INSTITUTION_FILTER = 14;
    public static final int ITEM_CONFIDENTIALITY = 15;
    public static final int ITEM_FULLSCREEN = 16;
    public static final int ITEM_CLUSTER_DISPLAYER = 17;
    public static final int ITEM_SOCIAL_LIST = 18;
    public static final int REQUEST_CODE_NOTIF_TO_COMMENTS = 64;

    /**
     * Navigation history: each forward displayView pushes its code plus the arguments needed to
     * rebuild it, and onKeyDown pops the top and replays the one below with fromBackStack set.
     */
    private MemoryStack memoryStack = new MemoryStack();

    /**
     * The four tab icons; updateTabBar gives the selected one a black drawable and the others
     * white ones.
     */
    private ImageView mTabMap, mTabAccount, mTabMyPost, mTabFilter;
    private LinearLayout mTabBar;
    /**
     * Intent extra holding a sphere key to open with its comments; after reading it, onNewIntent
     * and onResume overwrite it with -1 so the positive test does not fire again.
     */
    public static final String NOTIFICATION_REDIRECT_COMMENTS = "qsdzevqsf";
    /**
     * Value of the "action" string extra, compared with equals, that leads to an automatic login
     * followed by the social list.
     */
    public static final String NOTIFICATION_REDIRECT_COMMUNITY = "sdqfskjfhsjqbh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Firebase must get the application context before FireBaseUtils.init runs, so these two
        // calls keep this order.
        super.onCreate(savedInstanceState);

        Firebase.setAndroidContext(getApplicationContext());

        FireBaseUtils.init();

        //For debug
        Log.i(TAG, "1");

        //Force the virtual keyboard not appear until it is summonned
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getWindow().getAttributes().windowAnimations = R.style.transition_fade_in_out;

        // LOLLIPOP is API 21, so the strictly greater test colours the status bar on API 22 and
        // later only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.dark_green_toolbar));
        }

        _id = System.currentTimeMillis() + 1_414;

        // Replaces the default handler for every thread in the process, not only this activity's
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashAppException(this));
        Log.i(TAG, "2");

        // Registered before the views exist, so an event can reach onEvent before initActivity has
        // finished looking up the views it uses.
        MessageService.addMessageListener(_myMessageTypeTable, this);

        // A new instance starts at -1, so this reads the key from the session on every onCreate.
        if (_user_key == -1) {
            _user_key = ImsSession.get_instance(this).getLongParameter("user_key");
        }
        //===================================================================================
        //Initialize my main view
        if (ImsToolKit.isTablet(getApplicationContext())) {
            setContentView(R.layout.activity_scan_map_activity_ims_tablet);
        } else {
            setContentView(R.layout.activity_scan_map_activity_ims_mobile);
        }

        // All four tab views must exist before updateTabBar runs, because it sets an image on each
        // of them without a null check.
        mTabMap = (ImageView) findViewById(R.id.tabbar_map);
        mTabAccount = (ImageView) findViewById(R.id.tabbar_account);
        mTabMyPost = (ImageView) findViewById(R.id.tabbar_mypost);
        mTabFilter = (ImageView) findViewById(R.id.tabbar_filter);

        // Highlights the map tab to match the scanner view that initActivity shows on a fresh
        // start.
        updateTabBar(mTabMap);

        // displayView already calls setTabBar, which picks the highlighted tab for the code; this
        // second call then forces the tab that was tapped.
        mTabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(ITEM_SCANNER);
                updateTabBar(mTabMap);
            }
        });
        mTabAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(ITEM_PROFILE);
                updateTabBar(mTabAccount);
            }
        });
        mTabMyPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(ITEM_SOCIAL_LIST);
                updateTabBar(mTabMyPost);

            }
        });
        mTabFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(ITEM_FILTER);
                updateTabBar(mTabFilter);
            }
        });

        mLocalActivityManager = new LocalActivityManager(this, false);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With the drawer locked closed and mDrawerToggle made invisible in initActivity, the
        // drawer only closes in code and offers no gesture to open it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // A pending key set on the login activity builds the commercial fragment with hs here; it
        // is only stored in _myFragmentVisible, and the _resolve call just maps it to
        // ITEM_FULL_SPHERE_COMMERCIAL without running a transaction.
        if (LoginActivityImsMobile.notificationSphereKey != 0) {
            _myFragmentVisible = new SphereFullCommercialFragment(this, LoginActivityImsMobile.notificationSphereKey, hs);
            Log.i("hasNotif", "je passe ici");
            _resolve(_myFragmentVisible);
        }

        // Applies the app font to every view under the drawer layout, which is the root that holds
        // the frame and the menus.
        ImsToolKit.overrideFonts(getApplicationContext(), findViewById(R.id.drawer_layout));
        //Init ImageFetcher object on memory
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        //Set the memory image cache internal size
        cacheParams.setMemCacheSizePercent(0.25f);
        //Get avatar and thumbnail approprate size
        mImageFetcherAvatar = new ImageFetcher(this, getResources().getInteger(R.integer.max_heigth_avatar));
        //Add the cache to memory
        mImageFetcherAvatar.addImageCache(getSupportFragmentManager(), cacheParams);
        //===================================================================================
        //Get the tooltools for the map
        _mapTool = new ImsMapTools(this);
        // The stored IsLoggedIn flag decides the starting value; onDestroy saves it as false, so a
        // recreated activity starts as logged out unless something set the flag in between.
        _isLogout = !ImsSession.get_instance(this).getBooleanParameter("IsLoggedIn");
        Log.i("NOTIFY TEST", " is logout ?" + _isLogout);

        // initActivity reads resources and looks up views off the UI thread and posts its view
        // changes back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initActivity(savedInstanceState);
            }
        }).start();

        //Install a cache that must help for downloading large file ;)
        try {
            // 10 * 1024 * 1024 gives 10,485,760 bytes for the response cache under the app cache
            // directory; onStop flushes it.
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.i(TAG, "cache debug : HTTP response cache installation failed:" + e);
        }
        // Subscribes to users only when the session says logged in.
        if (!_isLogout) {
            ImsToolKit.subToUsers(this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.i(TAG, "NOTY : new Intent");
        Log.i(TAG, "NOTY : " + intent.getStringExtra("action"));

        if (intent != null && intent.getLongExtra("NOTIFY_ON", 0) > 0) {

            Log.i(TAG, "20");
            // Consumed later by displayView(ITEM_FULL_SPHERE_COMMERCIAL), which builds the
            // fragment from this key when it is positive and then resets it to -1.
            _notify_sphere_key = intent.getLongExtra("NOTIFY_ON", 0);
            Log.i("NOTIFY", " keyyy :" + _notify_sphere_key);

            Log.i(TAG, "21");
            
            if (_notify_sphere_key > 0) {

                Log.i(TAG, "22");

                if (_user_key == -1) {
                    _user_key = ImsSession.get_instance(this).getLongParameter("user_key");
                }
                Log.i(TAG, "22");
                /*
                 * remove the possible notification if any AND notify : the user is on SphereFullComercial
                 */
                NotificationService.get_instance(this).removeNotificationForSphere(_notify_sphere_key);
                NotificationService.get_instance(this).stopNotifyUser();

                new Thread(new Runnable() {
                    @SuppressWarnings("UnusedAssignment")
                    @Override
                    public void run() {

                        Log.i(TAG, "23");

                        // If hs is null, it is bound through ServiceProvider, then this thread
                        // polls in 20 ms waits on the runnable's own monitor until the field
                        // becomes non-null. An interrupt during a wait kills the whole process.
                        if (hs == null) {
                            hs = ServiceProvider.bindAndGetService(HttpService.class, getApplicationContext());

                            while (hs == null) {
                                synchronized (this) {
                                    try {
                                        this.wait(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            }
                        }

                        Log.i(TAG, "24");

                        // Called on this worker thread rather than posted, so the fragment
                        // transaction in displayView is started off the UI thread.
                        displayView(ITEM_FULL_SPHERE_COMMERCIAL);

                    }
                }).start();
            }

        } else if (intent.getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0) > 0) {

            Log.i(TAG, "GCM : cela vient d'une onNewIntent  ");

            // Example: an extra of 42 sets _sphere_key to 42 and the extra to -1, so a later check
            // of this extra on the same intent sees no pending key.
            _sphere_key = intent.getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0);
            intent.putExtra(NOTIFICATION_REDIRECT_COMMENTS, -1);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With _sphere_key positive, displayView also pushes a TYPE_GET_FULL_SPHERE
                    // request for that key.
                    displayView(ITEM_FULL_SPHERE);
                }
            });

        } else if (NOTIFICATION_REDIRECT_COMMUNITY.equals(intent.getStringExtra("action"))) {

            Log.i(TAG, "NOTY :  GCM : cela vient d'une onNewIntent  ");

            // The stored password is decrypted unless it ends with "none", compared without case.
            String login = ImsSession.get_instance(this).getStringParameter("user_email");
            String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

            Log.i(TAG, "NOTY :  J'ai recu des info de tierce personne ( new intent )");
            if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                passwd = CryptoTools.getUnCryptedString(passwd);
            }

            // Built before the email test below, but sent only when the stored email matches the
            // pattern; otherwise this branch does nothing.
            final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

            if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Blocking round trip to the server on this worker thread; the reply's
                        // data is read as JSON.
                        Message msg = getNetworkService().sendToImsServer(msgLogin);
                        String data = msg.get_data();

                        // A reply without a "response" key counts as a successful login; "failed"
                        // and "internalerror" finish the activity, and any other value only falls
                        // through to the lines after.
                        String response = JsonTools.getStringValue(data, "response");

                        if (response == null) {
                            try {

                                // Parsing the user only feeds the log lines; any exception here is
                                // caught, logs an error and skips showing the social list.
                                ImsUser userIms = JsonTools.getImsUser(data);
                                if (userIms.get_disabledNotif() != null) {

                                    Log.i(TAG, "NOTY :  disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                } else {
                                    Log.i(TAG, " NOTY :  disabled notif null");
                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        displayView(ITEM_SOCIAL_LIST);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("erreur", "lol");
                            }
                        } else {

                            if (response.equals("failed")) {
                                Log.e(TAG, "Failed to start scan map activity");
                                finish();
                            } else if (response.equals("internalerror")) {
                                finish();
                            }
                        }

                        Log.i(TAG, "Switch the login screen");

                        // Reached after every outcome that does not throw, a successful login
                        // included, so _isLogout ends true once this worker finishes.
                        _isLogout = true;

                        doLoadingActionBar(false);
                    }
                }).start();
            }
        }

        //Gestion du partage
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {

            String login = ImsSession.get_instance(this).getStringParameter("user_email");
            String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

            Log.i(TAG, "J'ai recu des info de tierce personne ( new intent )");
            if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                passwd = CryptoTools.getUnCryptedString(passwd);
            }

            final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

            // The share is handled only when the stored email passes the same pattern used for
            // automatic login.
            if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                String action = intent.getAction();
                String type = intent.getType();

                Log.i(TAG, "FINNNNNNNNNNNNNNNNN du debug");

                if (Intent.ACTION_SEND.equals(action) && type != null) {

                    Log.i("image", "je passe");

                    // Only image MIME types are handled; text or other shares are ignored here.
                    if (type.startsWith("image/")) {

                        Log.i("image", "je passe la");

                        if (!"none".equals(ImsSession.get_instance(this).getStringParameter("user_email"))) {

                            Log.i("image", "je passe ici");

                            // Static, so the shared image URI outlives this instance;
                            // handleSendImage then opens the post screen with it.
                            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            handleSendImage(imageUri);
                        }
                    }
                }
            }
        }

        // The base class is called last, after all branches have started their work.
        super.onNewIntent(intent);
    }

    /**
     * Last image URI received through a share, written by onNewIntent and by onResume just before
     * handleSendImage.
     */
    public static Uri imageUri;

    /**
     * Posts to the UI thread because displayView(int, Object[]) commits with plain commit and sets
     * the title directly; a null URI opens nothing.
     */
    private void handleSendImage(final Uri uri) {

        Log.i(TAG, "HANDLE IMAGE !!!");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uri != null) {
                    Log.i("image", "OK");
                    // Builds PostFragment with the URI and pushes only the code, so a back-stack
                    // replay rebuilds the post screen without the image.
                    displayView(ITEM_POST, new Object[]{uri});
                }
            }
        });
    }

    /**
     * initActivity.
     */
    private void initActivity(Bundle savedInstanceState) {

        // Runs on the worker thread started in onCreate; only the text and visibility changes
        // below are posted to the UI thread.
        Log.i(TAG, "3");
        //===================================================================================
        //Initialize the ImsGoogleTracker that handle the google tracker instance for statistics
        if (!getResources().getBoolean(R.bool.is_devellopment)) {
            ((ImsGoogleTracker) getApplication()).getGoogleTracker(GoogleTrackerType.APP_TRACKER);
        }

        //===================================================================================
        //ProgressBarContainer
        mMenuBar = (RelativeLayout) findViewById(R.id.action_menu_bar_container);
        mLoading_bar = (ProgressBar) findViewById(R.id.file_progress_bar);
        _spinner_loader = (ProgressBar) findViewById(R.id.spinner_loader);
        Log.i(TAG, "4");
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Display the menu
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        Log.i(TAG, "5");
        //Title of the menu
        mMenuTitle = (TextView) findViewById(R.id.label_control_panel);
        runOnUiThread(new Runnable() {
            public void run() {
                mMenuTitle.setText(getString(R.string.app_name));
            }
        });
        Log.i(TAG, "6");
        //Header creation
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adding the header shifts every drawer item down one position, which is why
        // _initializeDrawerList fills the list from label index 1.
        View headerView = li.inflate(R.layout.drawer_header, null, false);
        mDrawerList.addHeaderView(headerView);

        // The empty listener still makes the title clickable, so taps on it are consumed and do
        // nothing.
        mMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int sex = ImsSession.get_instance(this).getIntegerParameter("user_sexe");

        Log.i(TAG, "7");
        // The avatar view and this activity are passed as SoftReferences, with the stored sex as
        // another argument.
        ImsToolKit.updateAvatarRessource(ImsSession.get_instance(this)
                .getStringParameter("user_avatar"), new SoftReference<>((ImageView) findViewById(R.id.avatar_drawer_list)), sex, new SoftReference<Context>(this));


        //===================================================================================
        //init the adapter and other stuff
        //Filling the items and adding them to the adapter
        _initializeDrawerList();
        _initializeSettingList();
        //===================================================================================
        Log.i(TAG, "8");
        //Create the toggle between open and close for nav menu actionbar content
        mDrawerToggle = (ImageButton) findViewById(R.id.icon_control_panel);
        runOnUiThread(new Runnable() {
            public void run() {
                mDrawerToggle.setVisibility(View.INVISIBLE);
            }
        });
        //===================================================================================
        Log.i(TAG, "9");
        //Create the toggle between open and close for setting menu actionbar content
        mSettingToggle = (ImageButton) findViewById(R.id.icon_settings_panel);
        // The popup and its click listener exist only after this point, so a tap on mSettingToggle
        // before then does nothing.
        mSettingList = new PopupMenu(this, mSettingToggle);
        mSettingList.setOnMenuItemClickListener(new SettingMenuClickListener());
        mSettingList.inflate(R.menu.action_right_menu_bar);
        mSettingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingList.show();
            }
        });
        //===================================================================================
        Log.i(TAG, "10");
        Log.i(TAG, " notif :" + savedInstanceState);

        // On a fresh start the scanner view is shown unless a positive NOTIFY_ON extra is present,
        // which onResume then handles.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            Log.i(TAG, " (on create) notif :" + intent.getBooleanExtra("notification", false));

            //Check to display notification if it is asked
            if (intent.getLongExtra("NOTIFY_ON", 0) <= 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        displayView(ITEM_SCANNER);
                    }
                });

            }

        } else {
            Log.i(TAG, " notif :" + savedInstanceState.getBoolean("notification"));
            int current_view_type = savedInstanceState.getInt("current_view");
            // On a restart this only rebuilds _myFragmentVisible from the saved code so class
            // checks see the right type; no transaction is run here.
            _myFragmentVisible = _resolve(current_view_type);

        }
        Log.i(TAG, "11");

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        Log.i(TAG, "12");

        // Hides the action-bar spinner once setup is done.
        doLoadingActionBar(false);

    }

    /**
     * Opens the commercial sphere for a notification key after an automatic login in onResume; a
     * key of 0 or less only stores the key and does nothing else.
     */
    private void displayNotif(final long ims_id) {

        _notify_sphere_key = ims_id;

        if (_notify_sphere_key > 0) {

            if (_user_key == -1) {
                _user_key = ImsSession.get_instance(this).getLongParameter("user_key");
            }
            /*
             * remove the possible notification if any AND notify : the user is on SphereFullComercial
             */
            NotificationService.get_instance(this).removeNotificationForSphere(_notify_sphere_key);
            NotificationService.get_instance(this).stopNotifyUser();

            // Same wait for hs as in onNewIntent: bind if null, poll every 20 ms, and kill the
            // process if interrupted.
            new Thread(new Runnable() {
                @SuppressWarnings("UnusedAssignment")
                @Override
                public void run() {

                    if (hs == null) {
                        hs = ServiceProvider.bindAndGetService(HttpService.class, getApplicationContext());

                        while (hs == null) {
                            synchronized (this) {
                                try {
                                    this.wait(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }
                        }
                    }

                    displayView(ITEM_FULL_SPHERE_COMMERCIAL);

                }
            }).start();
        }
    }

    /**
     * Maps an ITEM_ code to a new fragment instance for restoring state; any code without a case,
     * ITEM_SCANNER included, gives a ScanMapFragment. ITEM_FULL_SPHERE_COMMERCIAL is built with
     * key -1 and no hs, and ITEM_CLUSTER_DISPLAYER gets no items.
     */
    private Fragment _resolve(int item) {

        Fragment fragment;

        switch (item) {

            case ITEM_FILTER:
                fragment = new FilterFragment(this);
                break;

            case ITEM_PROFILE:
                fragment = new NewProfileFragment(this);
                break;

            case ITEM_MY_SPHERE:
                fragment = new MyPostFragment(this);
                break;

            case ITEM_POST:
                fragment = new PostFragment(this, _mapTool);
                break;

            //FILTER BACKSTACK
            case ITEM_MODE_FILTER:
                fragment = new ModeFilterFragment(this);
                break;
            case ITEM_SERVICE_FILTER:
                fragment = new ServiceFilterFragment(this);
                break;
            case ITEM_EQUIPMENT_FILTER:
                fragment = new EquipmentFilterFragment(this);
                break;
            case ITEM_BUTTY_FOOD_FILTER:
                fragment = new ButtyFoodFilterFragment(this);
                break;
            case ITEM_INSTITUTION_FILTER:
                fragment = new InstitutionFilterFragment(this);
                break;
            case ITEM_TUTORIEL:
                fragment = new TutoFragment(this);
                break;
            case ITEM_CONFIDENTIALITY:
                fragment = new ConfidentialityFragment(this);
                break;
            case ITEM_FULLSCREEN:
                fragment = new FullScreenImageFragment(this);
                break;
            case ITEM_CLUSTER_DISPLAYER:
                fragment = new ClusterItemDisplayerFragment(this);
                break;
            case ITEM_SOCIAL_LIST:
                fragment = new SocialLinkListFragment(this);
                break;
            case ITEM_FULL_SPHERE:
                fragment = new SphereFullFragment(this);
                break;

            case ITEM_FULL_SPHERE_COMMERCIAL:
                fragment = new SphereFullCommercialFragment(this, -1, null);
                break;

            case ITEM_SETTINGS_FRAG:
                fragment = new SettingsFragment(this);
                break;

            //Master of the whole
            case ITEM_SCANNER:
            default:
                fragment = new ScanMapFragment(this, _mapTool);
                break;
        }

        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Only the MyPostFragment view gets a menu; returning true still shows the empty menu for
        // every other view.
        if (_myFragmentVisible instanceof MyPostFragment) {
            inflater.inflate(R.menu.menu_mypost, menu);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();

        Log.i(TAG, "Do onResume - isLogout : " + _isLogout);
        Log.i(TAG, "-----------------------------------");
        Log.i(TAG, ImsSession.get_instance(this).toString());
        Log.i(TAG, "-----------------------------------");

        Log.i("NOTIFY TEST", " onResume : is logout ?" + _isLogout);

        Log.i(TAG, "NOTY : " + getIntent().getStringExtra("action"));

        //L'application est ouverte via GCM :
        //si l'utilisateur est logué, on le renvoie vers l'ims,
        //sinon on le connecte d'abord au serveur.
        if (getIntent() != null && getIntent().getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0) > 0) {

            Log.i(TAG, "GCM : onResume _ affichage de l'ims " + getIntent().getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0));

            if (ImsSession.get_instance(this).getBooleanParameter("IsLoggedIn")) {

                Log.i(TAG, "GCM : l'utilisateur est log   ");

                _sphere_key = getIntent().getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0);
                // Consuming the extra stops the next onResume on the same intent from reopening
                // the sphere.
                getIntent().putExtra(NOTIFICATION_REDIRECT_COMMENTS, -1);
                displayView(ITEM_FULL_SPHERE);

            } else {

                Log.i(TAG, "GCM : utilisateur n'est pas log  ");
                //En ouvrant l'ims, je connecte l'utilisateur au server en tache de fond
                String login = ImsSession.get_instance(this).getStringParameter("user_email");
                String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

                if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                    passwd = CryptoTools.getUnCryptedString(passwd);
                }

                final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

                if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Message msg = getNetworkService().sendToImsServer(msgLogin);
                            String data = msg.get_data();

                            String response = JsonTools.getStringValue(data, "response");

                            if (response == null) {
                                try {

                                    ImsUser userIms = JsonTools.getImsUser(data);
                                    if (userIms.get_disabledNotif() != null) {

                                        Log.i(TAG, "disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                    } else {
                                        Log.i(TAG, "disabled notif null");
                                    }

                                    // Runs on the worker thread, so displayView here commits its
                                    // transaction off the UI thread.
                                    _sphere_key = getIntent().getLongExtra(NOTIFICATION_REDIRECT_COMMENTS, 0);
                                    getIntent().putExtra(NOTIFICATION_REDIRECT_COMMENTS, -1);
                                    displayView(ITEM_FULL_SPHERE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.i("erreur", "lol");
                                }
                            } else {
                                if (response.equals("failed")) {
                                    Log.e(TAG, "Failed to start scan map activity");
                                    // On a refused login the stored IsLoggedIn flag is cleared
                                    // before the activity finishes.
                                    ImsSession.get_instance(ScanMapActivityImsMobile.this).saveBooleanParameter("IsLoggedIn", false);
                                    finish();
                                } else if (response.equals("internalerror")) {
                                    ImsSession.get_instance(ScanMapActivityImsMobile.this).saveBooleanParameter("IsLoggedIn", false);
                                    finish();
                                }
                            }

                            Log.i(TAG, "Switch the login screen");

                            _isLogout = true;

                            doLoadingActionBar(false);
                        }
                    }).start();
                }
            }
        } else if (NOTIFICATION_REDIRECT_COMMUNITY.equals(getIntent().getStringExtra("action"))) {

            Log.i(TAG, "NOTY :  GCM : cela vient d'une onNewIntent  ");

            String login = ImsSession.get_instance(this).getStringParameter("user_email");
            String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

            Log.i(TAG, "NOTY :  J'ai recu des info de tierce personne ( new intent )");
            if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                passwd = CryptoTools.getUnCryptedString(passwd);
            }

            final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

            if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = getNetworkService().sendToImsServer(msgLogin);
                        String data = msg.get_data();

                        String response = JsonTools.getStringValue(data, "response");

                        if (response == null) {
                            try {

                                ImsUser userIms = JsonTools.getImsUser(data);
                                if (userIms.get_disabledNotif() != null) {

                                    Log.i(TAG, "disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                } else {
                                    Log.i(TAG, "disabled notif null");
                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        displayView(ITEM_SOCIAL_LIST);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("erreur", "lol");
                            }
                        } else {

                            if (response.equals("failed")) {
                                Log.e(TAG, "Failed to start scan map activity");
                                finish();
                            } else if (response.equals("internalerror")) {
                                finish();
                            }
                        }

                        Log.i(TAG, "Switch the login screen");

                        _isLogout = true;

                        doLoadingActionBar(false);
                    }
                }).start();
            }
        } else if (getIntent() != null && getIntent().getLongExtra("NOTIFY_ON", 0) > 0 && _isLogout) {


            Log.i("NOTIFY TEST", "  BOUUM " + _isLogout);

            String login = ImsSession.get_instance(this).getStringParameter("user_email");
            String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

            if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                passwd = CryptoTools.getUnCryptedString(passwd);
            }

            final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

            if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = getNetworkService().sendToImsServer(msgLogin);
                        String data = msg.get_data();

                        String response = JsonTools.getStringValue(data, "response");

                        if (response == null) {
                            try {

                                ImsUser userIms = JsonTools.getImsUser(data);
                                if (userIms.get_disabledNotif() != null) {

                                    Log.i(TAG, "disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                } else {
                                    Log.i(TAG, "disabled notif null");
                                }


                                // displayNotif runs before the extra is set to -1, and both happen
                                // only after a successful login.
                                displayNotif(getIntent().getLongExtra("NOTIFY_ON", 0));
                                getIntent().putExtra("NOTIFY_ON", -1);


                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("erreur", "lol");
                            }
                        } else {
                            if (response.equals("failed")) {
                                Log.e(TAG, "Failed to start scan map activity");
                                ImsSession.get_instance(ScanMapActivityImsMobile.this).saveBooleanParameter("IsLoggedIn", false);
                                finish();
                            } else if (response.equals("internalerror")) {
                                ImsSession.get_instance(ScanMapActivityImsMobile.this).saveBooleanParameter("IsLoggedIn", false);
                                finish();
                            }
                        }

                        Log.i(TAG, "Switch the login screen");

                        _isLogout = true;

                        doLoadingActionBar(false);
                    }
                }).start();
            } else {

                // -1 marks a key already consumed; returning here also skips the service resume at
                // the end of onResume.
                if (getIntent().getLongExtra("NOTIFY_ON", 0) == -1) {
                    return;
                }

                Log.i(TAG, "notif (OnResume failed log auto):" + getIntent().getLongExtra("NOTIFY_ON", 0));

                // The login activity gets the notification flag, the pending key and KEEP_ALIVE,
                // and this activity finishes.
                Intent _myLogin = new Intent(this, LoginActivityImsMobile.class);
                _myLogin.putExtra("notification", true);
                _myLogin.putExtra("NOTIFY_ON", getIntent().getLongExtra("NOTIFY_ON", 0));
                _myLogin.putExtra("KEEP_ALIVE", true);
                startActivity(_myLogin);
                finish();
            }
        } else if (getIntent() != null && getIntent().getLongExtra("NOTIFY_ON", 0) > 0) {

            Log.i(TAG, "20");
            _notify_sphere_key = getIntent().getLongExtra("NOTIFY_ON", 0);
            Log.i("NOTIFY", " keyyy :" + _notify_sphere_key);

            Log.i(TAG, "21");
            // The extra is consumed before the work starts, so a quick second onResume on the same
            // intent does not open the sphere twice.
            getIntent().putExtra("NOTIFY_ON", -1);
            if (_notify_sphere_key > 0) {

                Log.i(TAG, "22");

                if (_user_key == -1) {
                    _user_key = ImsSession.get_instance(this).getLongParameter("user_key");
                }
                Log.i(TAG, "22");

                NotificationService.get_instance(this).removeNotificationForSphere(_notify_sphere_key);
                NotificationService.get_instance(this).stopNotifyUser();

                new Thread(new Runnable() {
                    @SuppressWarnings("UnusedAssignment")
                    @Override
                    public void run() {

                        Log.i(TAG, "23");

                        if (hs == null) {
                            hs = ServiceProvider.bindAndGetService(HttpService.class, getApplicationContext());

                            while (hs == null) {
                                synchronized (this) {
                                    try {
                                        this.wait(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            }
                        }

                        Log.i(TAG, "24");

                        displayView(ITEM_FULL_SPHERE_COMMERCIAL);

                    }
                }).start();
            }

        } else if (getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {

            String login = ImsSession.get_instance(this).getStringParameter("user_email");
            String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

            Log.i(TAG, "J'ai recu des info de tierce personne (OnReusme)");
            if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                passwd = CryptoTools.getUnCryptedString(passwd);
            }

            final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

            if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$") && _isLogout) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = getNetworkService().sendToImsServer(msgLogin);
                        // Asks the service for the user's position right after the login reply,
                        // before the reply is parsed.
                        getGpsService().getUserImsPosition();
                        String data = msg.get_data();

                        String response = JsonTools.getStringValue(data, "response");

                        if (response == null) {
                            try {

                                ImsUser userIms = JsonTools.getImsUser(data);

                                // A successful login clears the logged-out flag, so later pauses
                                // hand the connection to the background.
                                _isLogout = false;

                                if (userIms.get_disabledNotif() != null) {

                                    Log.i(TAG, "disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                } else {
                                    Log.i(TAG, "disabled notif null");
                                }

                                //traitement de l'intent :)
                                /*
                                 * partage
                                 */
                                Intent intent = getIntent();
                                String action = intent.getAction();
                                String type = intent.getType();

                                if (Intent.ACTION_SEND.equals(action) && type != null) {

                                    Log.i("image", "je passe");

                                    if (type.startsWith("image/")) {

                                        Log.i("image", "je passe la");

                                        if (!"none".equals(ImsSession.get_instance(ScanMapActivityImsMobile.this).getStringParameter("user_email"))) {

                                            Log.i("image", "je passe ici");

                                            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                                            handleSendImage(imageUri);

                                            // Changing the action to "none" stops later resumes
                                            // from handling the same share again.
                                            intent.setAction("none");
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("erreur", "lol");
                            }
                        } else {
                            if (response.equals("failed")) {
                                Log.e(TAG, "Failed to start scan map activity");
                                // returnToLogin only leaves for image shares; for other types it
                                // does nothing and the activity stays.
                                returnToLogin();
                            } else if (response.equals("internalerror")) {
                                Log.e(TAG, "Failed to start scan map activity");
                                returnToLogin();
                            }
                        }

                        Log.i(TAG, "Switch the login screen");
                        doLoadingActionBar(false);
                    }
                }).start();
            } else if (!_isLogout) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {


                        //traitement de l'intent :)
                        /*
                         * partage
                         */
                        Intent intent = getIntent();
                        String action = intent.getAction();
                        String type = intent.getType();

                        if (Intent.ACTION_SEND.equals(action) && type != null) {

                            Log.i("image", "je passe");

                            if (type.startsWith("image/")) {

                                Log.i("image", "je passe la");

                                if (!"none".equals(ImsSession.get_instance(ScanMapActivityImsMobile.this).getStringParameter("user_email"))) {

                                    Log.i("image", "je passe ici");

                                    Log.i("share", " on Resume is login :" + intent.getParcelableExtra(Intent.EXTRA_STREAM));

                                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                                    Log.i("share", " on Resume is login uri :" + imageUri);

                                    getGpsService();

                                    handleSendImage(imageUri);

                                    intent.setAction("none");
                                }
                            }
                        }

                    }
                }).start();
            } else {
                returnToLogin();
            }
        }

        Log.i(TAG, "25");

        // Undoes set_inPaused(true) from onPause; it runs on a worker because getGpsService is
        // called off the UI thread here.
        if (!_isLogout) {
            //Gives the internet connexion back to the service
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "25''");
                    getGpsService().set_inPaused(false);
                    Log.i(TAG, "26''");
                }
            }).start();
        }

        Log.i(TAG, "26");
    }

    /**
     * Forwards a pending image share to the login activity with the stream, a "share" flag, the
     * MIME type and KEEP_ALIVE, then finishes; for other intents it starts nothing.
     */
    private void returnToLogin() {

        Log.i(TAG, "return to login !!!!");

        Intent _myLogin = new Intent(this, LoginActivityImsMobile.class);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if (type.startsWith("image/")) {

                Log.i("share", " return to login :" + intent.getParcelableExtra(Intent.EXTRA_STREAM));
                _myLogin.putExtra(Intent.EXTRA_STREAM, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                _myLogin.putExtra("share", true);
                _myLogin.putExtra("type", intent.getType());
                _myLogin.putExtra("KEEP_ALIVE", true);

                startActivity(_myLogin);
                finish();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "on start");

        new Thread(new Runnable() {
            @Override
            public void run() {
                GoogleAnalytics.getInstance(ScanMapActivityImsMobile.this).reportActivityStart(ScanMapActivityImsMobile.this);
                Log.i(TAG, "Do onStart of GoogleAnalytics");
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // Flushing writes pending cache entries to disk while the activity is stopped; with no
        // cache installed it is skipped.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
        super.onStop();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the ITEM_ code of the current fragment, which initActivity reads back as
        // "current_view"; for example a SettingsFragment is saved as 9.
        outState.putInt("current_view", _resolve(_myFragmentVisible));
        super.onSaveInstanceState(outState);
    }

    /**
     * Inverse of _resolve(int), matching exact classes only, so subclasses and any class not
     * listed map to ITEM_SCANNER. Example: after _showFragmentIntoContainer the current fragment
     * is a SphereShortFragment, which is saved as 1. null also gives ITEM_SCANNER.
     */
    private int _resolve(Fragment fragment) {

        int type = ITEM_SCANNER;

        if (fragment == null || fragment.getClass().equals(ScanMapFragment.class)) {

            type = ITEM_SCANNER;

        } else if (fragment.getClass().equals(PostFragment.class)) {

            type = ITEM_POST;

        } else if (fragment.getClass().equals(FilterFragment.class)) {

            type = ITEM_FILTER;

        } else if (fragment.getClass().equals(NewProfileFragment.class)) {

            type = ITEM_PROFILE;

        } else if (fragment.getClass().equals(MyPostFragment.class)) {

            type = ITEM_MY_SPHERE;

        } else if (fragment.getClass().equals(ModeFilterFragment.class)) {

            type = ITEM_MODE_FILTER;

        } else if (fragment.getClass().equals(ServiceFilterFragment.class)) {

            type = ITEM_SERVICE_FILTER;

        } else if (fragment.getClass().equals(EquipmentFilterFragment.class)) {

            type = ITEM_EQUIPMENT_FILTER;

        } else if (fragment.getClass().equals(ButtyFoodFilterFragment.class)) {

            type = ITEM_BUTTY_FOOD_FILTER;

        } else if (fragment.getClass().equals(InstitutionFilterFragment.class)) {

            type = ITEM_INSTITUTION_FILTER;

        } else if (fragment.getClass().equals(TutoFragment.class)) {

            type = ITEM_TUTORIEL;

        } else if (fragment.getClass().equals(ConfidentialityFragment.class)) {

            type = ITEM_CONFIDENTIALITY;

        } else if (fragment.getClass().equals(FullScreenImageFragment.class)) {

            type = ITEM_FULLSCREEN;

        } else if (fragment.getClass().equals(ClusterItemDisplayerFragment.class)) {

            type = ITEM_CLUSTER_DISPLAYER;

        } else if (fragment.getClass().equals(SocialLinkListFragment.class)) {

            type = ITEM_SOCIAL_LIST;

        } else if (fragment.getClass().equals(SphereFullFragment.class)) {

            type = ITEM_FULL_SPHERE;

        } else if (fragment.getClass().equals(SphereFullCommercialFragment.class)) {

            type = ITEM_FULL_SPHERE_COMMERCIAL;

        } else if (fragment.getClass().equals(SettingsFragment.class)) {

            type = ITEM_SETTINGS_FRAG;
        }

        return type;

    }

    @Override
    protected void onPause() {

        mLocalActivityManager.dispatchPause(isFinishing());
        Log.i(TAG, "Do onPause - isLogout : " + _isLogout);

        // Hands the connection to background mode only when no ImsDialogBox is showing and the
        // user is logged in; the service calls run on a worker thread.
        if (!ImsDialogBox.isShowing() && !_isLogout) {
            //Now we give the control of the internet connexion to the Analyzer level in order to continue receiving response message from server
            //If there are still messages not read, we will handle later in another time
            /**
             * Set the internet mode to background mode Send / receive message from background mode. It add more capability to messaging between IMS user and improve the user notification experience
             */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getGpsService().set_inPaused(true);
                    NotificationService.get_instance(ScanMapActivityImsMobile.this).startNotifyUser();
                }
            }).start();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "Do onDestroy - isLogout : " + _isLogout);

        //Save state before exiting this awesome application
        ImsSession.get_instance(this).saveBooleanParameter("IsLoggedIn", false);
        if (!_isLogout) {
            // Request handling on hs is stopped only when not logged out, the same condition
            // onPause uses.
            hs.stopHandleHttpRequest();
        }

        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // Pairs with the addMessageListener call in onCreate so the bus no longer calls onEvent on
        // this instance.
        MessageService.removeHandler(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //===================================================================================
        //Provide the roles of the back pressed button on the device
        mDrawerLayout.closeDrawer(mDrawerList);
        super.onBackPressed();
    }

    /**
     * Sets tab bar visibility and the highlighted tab for a screen code: the full-screen image and
     * commercial sphere hide the bar with INVISIBLE, which keeps its space. Filter sub-screens
     * light the filter tab, and post and full sphere light the map tab. mTabBar is assigned by
     * updateTabBar, which onCreate calls before any setTabBar.
     */
    private void setTabBar(int item) {

        switch (item) {

            case ITEM_SCANNER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabMap);
                break;

            case ITEM_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;

            case ITEM_PROFILE:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabAccount);
                break;

            case ITEM_MY_SPHERE:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabMyPost);
                break;

            case ITEM_SOCIAL_LIST:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabMyPost);
                break;

            case ITEM_MODE_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;
            case ITEM_SERVICE_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;
            case ITEM_EQUIPMENT_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;
            case ITEM_BUTTY_FOOD_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;
            case ITEM_INSTITUTION_FILTER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabFilter);
                break;
            case ITEM_TUTORIEL:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(null);
                break;
            case ITEM_POST:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabMap);
                break;
            case ITEM_SETTINGS_FRAG:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(null);
                break;
            case ITEM_FULL_SPHERE:

                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(mTabMap);
                break;

            case ITEM_FULL_SPHERE_COMMERCIAL:
                mTabBar.setVisibility(View.INVISIBLE);
                updateTabBar(null);
                break;

            case ITEM_CONFIDENTIALITY:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(null);
                break;

            case ITEM_FULLSCREEN:
                mTabBar.setVisibility(View.INVISIBLE);
                updateTabBar(null);
                break;

            case ITEM_CLUSTER_DISPLAYER:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(null);
                break;

            default:
                mTabBar.setVisibility(View.VISIBLE);
                updateTabBar(null);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            //Close the drawer menu
            mDrawerLayout.closeDrawer(mDrawerList);
            /**
             * Trick to clean the stack From top to bottom
             */
            if (!removeShortSphereFragment()) {

                // When the pop empties the stack and the map is not showing, the scanner is
                // displayed as a forward view, which pushes a fresh entry.
                if (memoryStack.getSize() > 0) {

                    memoryStack.getLast().getType();
                    memoryStack.purgeLast();

                    if (memoryStack.getSize() > 0) {

                        // The stored type comes back as an Object, so it is cast to Integer and
                        // then unboxed to int.
                        displayView((int) (Integer) memoryStack.getLast().getType(), true);
                    } else if (!_myFragmentVisible.getClass().equals(ScanMapFragment.class)) {
                        displayView(ITEM_SCANNER);
                    }

                } else if (!canPutInBackground && (_myFragmentVisible.getClass().equals(ScanMapFragment.class))) {
                    //When we leave the application, we already have this fragment, we warn the user that he want to exit the apps
                    Toast.makeText(this, getResources().getString(R.string.label_before_quit_app), Toast.LENGTH_SHORT).show();
                    canPutInBackground = true;
                } else if (canPutInBackground && (_myFragmentVisible.getClass().equals(ScanMapFragment.class))) {
                    //Ask to the user again if he want real to quit the apps
                    //We send the app int background mode only
                    moveTaskToBack(true);
                    canPutInBackground = false;
                } else {
                    // On any non-map view the exit latch is reset, so the two presses must both
                    // happen on the map.
                    canPutInBackground = false;
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event) || ret;
        }
        return ret;
    }

    @Override
    public void setTitle(CharSequence title) {
        mMenuTitle.setText(title);
    }

    /**
     * true marks the user as logged out for onPause, onResume and onDestroy.
     */
    public void set_isLogout(boolean logged) {
        this._isLogout = logged;
    }

    /**
     * doLoadingActionBar.
     *
     * @param value a boolean.
     */
    public void doLoadingActionBar(final boolean value) {

        try {

            runOnUiThread(new Runnable() {
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName("ScanActivity_" + t.getId() + "_doLoadingActionBar");

                    LinearLayout _loading_spinner = (LinearLayout) findViewById(R.id.actionbar_spinner_container);
                    if (value) {
                        _loading_spinner.setVisibility(View.VISIBLE);
                    } else {
                        _loading_spinner.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "doLoadingActionBar() - Failed cause by exception :", e);
        }
    }

    /**
     * removeShortSphereFragment.
     *
     * @return True if the short sphere fragment was displayed, else false.
     */
    public boolean removeShortSphereFragment() {

        boolean shortFragmentVisible = _myShortSphereFragment != null && _myShortSphereFragment.isAdded();

        Log.i(TAG, "debug short fagment dismiss :  result = " + shortFragmentVisible);

        try {

            runOnUiThread(new Runnable() {
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName("ScanActivity_" + t.getId() + "_removeShort");

                    if (_myShortSphereFragment != null && _myShortSphereFragment.isAdded()) {

                        //Remove sphereShortFragment out of the scan map
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(_myShortSphereFragment).commit();
                        _myShortSphereFragment = null;
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "removeShortSphereFragment - Failed by exception : ", e);
        }

        return shortFragmentVisible;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        Log.i(TAG, "CLICK EVENT2");

        switch (item.getItemId()) {

            case R.id.action_item_share:

                return super.onOptionsItemSelected(item);

            case R.id.action_edit:

                // Toggles the profile description editor, with NewProfileFragment.EDITION_MODE
                // telling which way, and swaps the icon between a check mark and a pencil.
                if (_myFragmentVisible instanceof NewProfileFragment) {

                    if (!NewProfileFragment.EDITION_MODE) {

                        ((NewProfileFragment) _myFragmentVisible).editDescription(true);
                        item.setIcon(R.drawable.ic_check_white_24dp);
                    } else {

                        ((NewProfileFragment) _myFragmentVisible).editDescription(false);
                        item.setIcon(R.drawable.ic_mode_edit_white_24dp);
                    }
                }

                break;
            case R.id.action_evaluate:

                Log.i(TAG, "Switch to web browser on \"Evaluate page\"");
                _browser = new Intent(Intent.ACTION_VIEW);
                _browser.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.telvonor.mimusops.mobile"));
                startActivity(_browser);

                break;

            case R.id.action_logout_menu:

                Log.i(TAG, "Logout request on menu setting");

                final ImsDialogBox _myBox = new ImsDialogBox(this,
                        7,
                        R.string.logout_confirm);
                // The dialog gets the action bar container id and the popup's hash code; the
                // numeric type passed above is used as it stands.
                _myBox.set_elementsIds(new int[]{mMenuBar.getId(), mSettingList.hashCode()});
                //Display the dialog
                _myBox.showUp();

                break;

            case R.id.action_confidentiality:
                displayView(ITEM_CONFIDENTIALITY);
                break;

            case R.id.action_subscribe:

                if (_myFragmentVisible instanceof NewProfileFragment) {

                    // The item title decides the direction: matching R.string.action_sub sends a
                    // subscribe request, anything else unsubscribes.
                    if (item.getTitle().equals(getString(R.string.action_sub))) {
                        //sub
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // _myFragmentVisible is read again inside the worker, so it must
                                // still be the NewProfileFragment when the thread runs.
                                final Message message = new Message(MessageType.TYPE_ASK_SUB,
                                        JsonTools.makeJsonAskSub(((NewProfileFragment) _myFragmentVisible).get_userProfileKey()));
                                hs.pushToImsServer(message);
                            }
                        }).start();

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.i(TAG, "view Rainbows" + ((NewProfileFragment) _myFragmentVisible).getAnchor());

                                Snackbar.make(((NewProfileFragment) _myFragmentVisible).getAnchor(), R.string.action_sub_message, Snackbar.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        //unsub
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                final Message message = new Message(MessageType.TYPE_DELETE_SUB,
                                        JsonTools.makeJsonAskSub(((NewProfileFragment) _myFragmentVisible).get_userProfileKey()));
                                hs.pushToImsServer(message);

                                Log.i(TAG, "GCM : reqister the user to this notification list");
                                // Besides the server request, unsubscribing also drops the push
                                // topic for that user through RegistrationIntentService.
                                String topic = RegistrationIntentService.getTopicUser(((NewProfileFragment) _myFragmentVisible).get_userProfileKey());
                                RegistrationIntentService.unSubscribeTopics(ScanMapActivityImsMobile.this, topic, 10);
                            }
                        }).start();

                        ((NewProfileFragment) _myFragmentVisible).setisUserMyFriend(false);
                        invalidateOptionsMenu();
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * @param event a MessageEvent.
     */
    @Override
    public void onEvent(MessageEvent event) {

        Log.i(TAG, " new EVENT  catch in  SCAN MAP ACTIVITY of type ");
        Log.i(TAG, "  : " + event.get_message().get_type());
        switch (event.get_message().get_type()) {

            case TYPE_GET_SHORT_SPHERE:

                final String data = event.get_message().get_data();

                String response = JsonTools.getStringValue(data, "response");

                if (response == null) {

                    // The worker holds its own runnable's monitor and passes it as the semaphore:
                    // if a previous card is still set it wait()s, which releases the monitor so
                    // the posted removal can null the field and notifyAll before the new card is
                    // built.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            synchronized (this) {

                                // Removal is only posted here; _extractData runs meanwhile, and
                                // the wait below makes sure the old card is gone before the new
                                // one is created.
                                removeShortSphereFragment(this);

                                _extractData(data);

                                if (_myShortSphereFragment != null) {
                                    try {
                                        wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Built from the fields that _extractData just filled, with
                                // _user_key holding the owner key.
                                _myShortSphereFragment = new SphereShortFragment(ScanMapActivityImsMobile.this,
                                        _pseudo, _sexe, _avatar_url, _type, _date_create,
                                        _date_end, _open_state, _comment, _vue, _short_content, _user_key, _sphere_key, _liked, _media, _like);

                                _showFragmentIntoContainer(_myShortSphereFragment, R.id.scan_short_sphere_container);
                            }

                            doLoadingActionBar(false);
                        }
                    }).start();

                } //There is an error during our request
                else {
                    // A short-sphere reply that carries a "response" value counts as an error and
                    // only shows a toast.
                    ImsToolKit.showToast(getApplicationContext(), getString(R.string.scan_map_short_sphere_refresh_failed));
                }

                break;

            case TYPE_UNAUTHORIZED_ERROR_SYSTEM:

                ImsToolKit.showToast(getApplicationContext(), getString(R.string.disconnection_error));
                String login = ImsSession.get_instance(this).getStringParameter("user_email");
                String passwd = ImsSession.get_instance(this).getStringParameter("user_password");

                if (!StringUtils.endsWithIgnoreCase(passwd, "none")) {
                    passwd = CryptoTools.getUnCryptedString(passwd);
                }

                //Display the loading bar on the action bar
                doLoadingActionBar(true);

                final Message msgLogin = new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(login, passwd));

                if (login.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Message msg = getNetworkService().sendToImsServer(msgLogin);
                            String data = msg.get_data();

                            String response = JsonTools.getStringValue(data, "response");

                            if (response == null) {
                                try {

                                    ImsUser userIms = JsonTools.getImsUser(data);

                                    if (userIms.get_disabledNotif() != null) {

                                        Log.i(TAG, "disabled notif " + Arrays.toString(userIms.get_disabledNotif().toArray()));
                                    } else {
                                        Log.i(TAG, "disabled notif null");
                                    }

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Posted to the UI thread so the map is rebuilt after
                                            // a successful login.
                                            displayView(ITEM_SCANNER);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.i("erreur", "lol");
                                }
                            } else {
                                if (response.equals("failed")) {
                                    Log.e(TAG, "Failed to start scan map activity");

                                    finish();
                                } else if (response.equals("internalerror")) {

                                    finish();
                                }
                            }

                            Log.i(TAG, "Switch the login screen");

                            _isLogout = true;

                            doLoadingActionBar(false);
                        }
                    }).start();
                }
                break;

            case TYPE_FATAL_ERROR_SYSTEM:

                ImsToolKit.showToast(getApplicationContext(), getString(R.string.unexpected_error));
                Log.i("log", "lol");
                //Then reset the action bar part to be active again for user action
                doLoadingActionBar(false);
                break;

            case TYPE_UPDATE_PROFILE:

                // Only a "done" reply triggers a reload of the profile from the server on a worker
                // thread.
                if (JsonTools.isDoneResponse(event.get_message().get_data())) {

                    //Request the new fresh data
                    new Thread(new Runnable() {
                        @Override

                        public void run() {

                            Thread t = Thread.currentThread();
                            t.setName("ScanActivity_" + t.getId() + "_updateProfile");

                            Message m = getNetworkService().sendToImsServer(new Message(MessageType.TYPE_GET_USER_PROFILE, ""));

                            try {
                                ImsUser u = JsonTools.getImsUser(m.get_data());
                                // A FunctionalException while parsing the profile skips the
                                // update; the stack trace is printed.
                                updateProfileData(ScanMapActivityImsMobile.this, u);
                            } catch (FunctionalException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;

            //You can add here type you want to be notify to the event that are stored in the broadcast receiver
            default:
                break;
        }
    }

    /**
     * Stores the banner and avatar URLs only when present, but always overwrites description and
     * privacy, then posts an avatar refresh on the drawer header. A null user changes nothing.
     */
    private void updateProfileData(final Activity c, final ImsUser u) {

        if (u != null) {

            if (u.get_banniere_url() != null) {
                ImsSession.get_instance(c).saveStringParameter("user_banniere", u.get_banniere_url());
            }

            if (u.get_avatar_url() != null) {
                ImsSession.get_instance(c).saveStringParameter("user_avatar", u.get_avatar_url());
            }

            ImsSession.get_instance(c).saveStringParameter("user_description", u.get_description());
            ImsSession.get_instance(c).saveBooleanParameter("user_isprivate", u.isPrivate());

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ImsToolKit.updateAvatarRessource(u.get_avatar_url(), new SoftReference<>((ImageView) findViewById(R.id.avatar_drawer_list)), u.get_sexe(), new SoftReference<Context>(ScanMapActivityImsMobile.this));
                }
            });
        }
    }

    /**
     * Inherited method required to implement the interface. It indicates to the event bus (or other coordinator) with what type of message we are interested if we receive one of them to treat it
     * in the publication event/task/action method
     *
     * @return A huge array of MessageType
     */
    @Override
    public MessageType[] getMessageTypeToListen() {
        return _myMessageTypeTable;
    }

    /**
     * @return The name of the activity
     */
    @Override
    public String getActivityName() {
        return TAG;
    }

    /**
     * hideSettingMenu.
     */
    public void hideSettingMenu() {
    }

    /**
     * displayView.
     *
     * @param position a int.
     */
    @Override
    public void displayView(int position) {
        // Forward navigation: the new view is pushed on memoryStack.
        displayView(position, false);
    }

    @Override
    public void displayView(int position, boolean fromBackStack) {

        if (_myFragmentVisible != null) {
            _lastFragment = _myFragmentVisible.getClass();
        }

        removeShortSphereFragment();
        // update selected item and title, then close the drawer
        hideSettingMenu();
        //Empty the content frame to perform a clean fragment displaying
        _myFragmentVisible = null;
        //tabbar
        try {
            // Any Throwable from the tab bar is logged and ignored so navigation goes on.
            setTabBar(position);
        } catch (Throwable e) {
            Log.i(TAG, "tabbar error");
        }
        //==============================================================================
        // ==============================================================================
        switch (position) {

            case ITEM_FILTER:
                _myFragmentVisible = new FilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_PROFILE:
                // The stack stores the key of the profile being shown; on replay it is read back,
                // so a replay reopens the profile that was pushed, which may belong to another
                // user.
                if (!fromBackStack) {
                    NewProfileFragment _profileFragment = new NewProfileFragment(this);
                    _profileFragment.set_userProfileKey(ImsSession.get_instance(this).getLongParameter("user_key"));
                    _myFragmentVisible = _profileFragment;
                    memoryStack.put(position, ImsSession.get_instance(this).getLongParameter("user_key"));
                } else {
                    NewProfileFragment _profileFragment = new NewProfileFragment(this);
                    _profileFragment.set_userProfileKey((Long) memoryStack.getLast().getArgs().get(0));
                    _myFragmentVisible = _profileFragment;
                }
                break;
            case ITEM_TUTORIEL:
                _myFragmentVisible = new TutoFragment(this);
                if (!fromBackStack) {
                    memoryStack.put(position);
                }
                break;
            case ITEM_MY_SPHERE:

                // _sphere_key is reset to 0 and the request JSON is stored on the stack, so a
                // replay sends the same TYPE_MY_POST_SPHERE request again.
                if (!fromBackStack) {
                    _myFragmentVisible = new MyPostFragment(this);
                    _sphere_key = 0;

                    final Message msgMyPost = new Message(MessageType.TYPE_MY_POST_SPHERE, JsonTools.makeMyPostRequest(ImsSession.get_instance(this).getLongParameter("user_key")).toJSONString());
                    hs.pushToImsServer(msgMyPost);
                    memoryStack.put(position, JsonTools.makeMyPostRequest(ImsSession.get_instance(this).getLongParameter("user_key")).toJSONString());
                } else {
                    _myFragmentVisible = new MyPostFragment(this);
                    _sphere_key = 0;
                    final Message msgMyPost = new Message(MessageType.TYPE_MY_POST_SPHERE, (String) memoryStack.getLast().getArgs().get(0));
                    hs.pushToImsServer(msgMyPost);
                }
                break;
            //Display the fragment for creating the post
            case ITEM_POST:
                // The map tool is pushed but not read back; the replay uses the current field.
                if (!fromBackStack) {
                    _myFragmentVisible = new PostFragment(this, _mapTool);
                    memoryStack.put(position, _mapTool);
                } else {
                    _myFragmentVisible = new PostFragment(this, _mapTool);
                }

                break;
            //Display the map
            case ITEM_SCANNER:
                if (!fromBackStack) {
                    _myFragmentVisible = new ScanMapFragment(this, _mapTool);
                    memoryStack.put(position, _mapTool);
                } else {
                    // On replay the scanner gets the map tool stored with the entry instead of the
                    // field.
                    _myFragmentVisible = new ScanMapFragment(this, (ImsMapTools) memoryStack.getLast().getArgs().get(0));
                }
                break;
            case ITEM_FULL_SPHERE:

                // The sphere and user keys are pushed even when the key is 0 or less; the fetch
                // request is only sent for a positive key.
                if (!fromBackStack) {
                    _myFragmentVisible = new SphereFullFragment(this);

                    Log.i("sphere_key", String.valueOf(_sphere_key));
                    if (_sphere_key > 0) {

                        final Message msgFull = new Message(MessageType.TYPE_GET_FULL_SPHERE, JsonTools.makeSphereFull(_sphere_key).toJSONString());
                        hs.pushToImsServer(msgFull);
                    }
                    memoryStack.put(position, _sphere_key, _user_key);
                } else {
                    _sphere_key = (long) memoryStack.getLast().getArgs().get(0);
                    _user_key = (long) memoryStack.getLast().getArgs().get(1);
                    _myFragmentVisible = new SphereFullFragment(this);

                    Log.i("sphere_key", String.valueOf(_sphere_key));
                    if (_sphere_key > 0) {

                        final Message msgFull = new Message(MessageType.TYPE_GET_FULL_SPHERE, JsonTools.makeSphereFull(_sphere_key).toJSONString());
                        hs.pushToImsServer(msgFull);
                    }
                }
                break;

            case ITEM_FULL_SPHERE_COMMERCIAL:

                if (!fromBackStack) {
                    //On verifie si on doit notifier une sphere
                    if (_notify_sphere_key < 0) {
                        // Reached only when the notify key is negative, meaning already consumed;
                        // a notify key of exactly 0 skips this fallback.
                        if (_sphere_key > 0) {
                            _notify_sphere_key = _sphere_key;
                        }
                    }

                    Log.i(TAG, "init FULL COMMERCIAL  with " + _notify_sphere_key);

                    // A positive notify key wins over _sphere_key when the fragment is built.
                    // The stack stores all three values in the order notify, sphere, user, and
                    // the back-stack branch rebuilds from the stored notify key.
                    if (_notify_sphere_key <= 0) {
                        _myFragmentVisible = new SphereFullCommercialFragment(this, _sphere_key, hs);
                    } else {
                        _myFragmentVisible = new SphereFullCommercialFragment(this, _notify_sphere_key, hs);
                    }
                    // Example: notify -1 and sphere 57 give notify 57, the fragment is built with
                    // 57, and (57, 57, user) is stored. Notify 0 and sphere 57 build with 57 but
                    // store (0, 57, user).
                    memoryStack.put(position, _notify_sphere_key, _sphere_key, _user_key);
                    _notify_sphere_key = -1;
                } else {
                    // Entries pushed by displayView(int, Object[]) carry one argument, so get(1)
                    // throws there; the catch keeps the current _sphere_key and _user_key.
                    _notify_sphere_key = (long) memoryStack.getLast().getArgs().get(0);
                    try {
                        _sphere_key = (long) memoryStack.getLast().getArgs().get(1);
                        _user_key = (long) memoryStack.getLast().getArgs().get(2);
                    } catch (Throwable e) {

                    }
                    _myFragmentVisible = new SphereFullCommercialFragment(this, _notify_sphere_key, hs);
                    _notify_sphere_key = -1;
                }
                break;

            case ITEM_SETTINGS_FRAG:

                _myFragmentVisible = new SettingsFragment(this);

                if (!fromBackStack) {
                    memoryStack.put(position);
                }

                break;

            case ITEM_MODE_FILTER:
                _myFragmentVisible = new ModeFilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_SERVICE_FILTER:
                _myFragmentVisible = new ServiceFilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_EQUIPMENT_FILTER:
                _myFragmentVisible = new EquipmentFilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_BUTTY_FOOD_FILTER:
                _myFragmentVisible = new ButtyFoodFilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_INSTITUTION_FILTER:
                _myFragmentVisible = new InstitutionFilterFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_CONFIDENTIALITY:
                _myFragmentVisible = new ConfidentialityFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_FULLSCREEN:
                _myFragmentVisible = new FullScreenImageFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
            case ITEM_CLUSTER_DISPLAYER:
                // The cluster screen is only rebuilt on replay from the stored List; forward calls
                // must go through displayView(int, Object[]), since this branch leaves no
                // fragment.
                if (fromBackStack) {
                    Log.i(TAG, "call cluster displayer from BackStack");
                    Log.i(TAG, "args 0 = " + Arrays.toString(memoryStack.getLast().getArgs().toArray()));
                    Log.i(TAG, "args 1 = " + Arrays.toString(((List) memoryStack.getLast().getArgs().get(0)).toArray()));
                    Log.i(TAG, "call cluster displayer from BackStack");
                    _myFragmentVisible = new ClusterItemDisplayerFragment(this, ((List) memoryStack.getLast().getArgs().get(0)).toArray());
                }
                break;
            case ITEM_SOCIAL_LIST:
                _myFragmentVisible = new SocialLinkListFragment(this);
                if (!fromBackStack) memoryStack.put(position);
                break;
        }
        //If the fragment is instantiated, its running, but if it is hidden..
        if (_myFragmentVisible != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Log.i("lol", "lol");
            // commitAllowingStateLoss lets this run after the state is saved, for example from
            // worker threads after onPause, at the cost of losing the change if the activity is
            // recreated.
            ft.replace(R.id.frame_container, _myFragmentVisible).commitAllowingStateLoss();
            Log.i("lol", "lol");
            // The drawer list has a header at position 0, so an ITEM_ code matches the list
            // position of its item; for example ITEM_SCANNER = 1 checks the first real item.
            if (position != ITEM_FULL_SPHERE && position != ITEM_FULL_SPHERE_COMMERCIAL) {
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
            }
            runOnUiThread(new Runnable() {
                public void run() {

                    // The social list gets its own title; other codes take the label at their
                    // index and close the drawer only when the code is within the label array.
                    if (position == ITEM_SOCIAL_LIST) {
                        mMenuTitle.setText(R.string.title_sub_frag);
                    } else {
                        if (position < navMenuTitles.length) {
                            mMenuTitle.setText(navMenuTitles[position]);
                            mDrawerLayout.closeDrawer(mDrawerList);
                        }
                    }
                }
            });
        } else {
            Log.i(TAG, "Remove the navigation bar");
        }
    }

    @Override
    public void displayView(int position, Object[] args) {

        if (_myFragmentVisible != null) {
            _lastFragment = _myFragmentVisible.getClass();
        }

        if ((position == ITEM_PROFILE || position == ITEM_FULLSCREEN || position == ITEM_POST || position == ITEM_FULL_SPHERE)) {
            boolean failed = args == null || args.length < 0 || args[0] == null;

            if (failed) {
                // No fallback view is displayed
            }
        }

        removeShortSphereFragment();
        // update selected item and title, then close the drawer
        hideSettingMenu();
        //Empty the content frame to perform a clean fragment displaying
        _myFragmentVisible = null;
        //Set back the tabNavigation bar.
        setTabBar(position);
        //==============================================================================
        // ==============================================================================
        switch (position) {
            case ITEM_PROFILE:
                // The boxed Long in the array is unboxed by the cast and pushed, so a replay
                // reopens this user's profile.
                long user_key = (long) args[0];
                NewProfileFragment _profileFragment = new NewProfileFragment(this);
                _profileFragment.set_userProfileKey(user_key);
                _myFragmentVisible = _profileFragment;
                memoryStack.put(position, user_key);
                break;

            //Display the fragment for creating the post
            case ITEM_POST:
                _myFragmentVisible = new PostFragment(this, (Uri) args[0], true);
                // Only the code is pushed; the replay builds PostFragment without the shared
                // image.
                memoryStack.put(position);
                break;

            case ITEM_FULL_SPHERE:

                _sphere_key = (long) args[0];

                _myFragmentVisible = new SphereFullFragment(this);

                if (_sphere_key > 0) {

                    final Message msgFull = new Message(MessageType.TYPE_GET_FULL_SPHERE, JsonTools.makeSphereFull(_sphere_key).toJSONString());
                    hs.pushToImsServer(msgFull);
                    // The entry is pushed only for a positive key; a key of 0 or less shows the
                    // fragment without a history entry.
                    memoryStack.put(position, _sphere_key, _user_key);
                }
                break;

            case ITEM_FULL_SPHERE_COMMERCIAL:
                _myFragmentVisible = new SphereFullCommercialFragment(this, (long) args[0], hs);
                // Stores only the notify key; the replay branch reads it as args[0] and keeps its
                // current sphere and user keys.
                memoryStack.put(position, (long) args[0]);
                break;

            case ITEM_FULLSCREEN:
                _myFragmentVisible = new FullScreenImageFragment(this, (String) args[0]);
                // The image URL is not stored, so a replay builds FullScreenImageFragment with no
                // image.
                memoryStack.put(position);
                break;

            case ITEM_CLUSTER_DISPLAYER:
                _myFragmentVisible = new ClusterItemDisplayerFragment(this, args);
                Log.i(TAG, "save clusterdisplayer with args " + Arrays.asList(args));
                // Arrays.asList keeps the array as a List, which the replay turns back into an
                // array for the fragment.
                memoryStack.put(position, Arrays.asList(args));
                break;
            default:
                break;
        }
        //If the fragment is instantiated, its running, but if it is hidden..
        if (_myFragmentVisible != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Plain commit throws IllegalStateException once the state is saved, and the title is
            // set directly, so this overload must run on the UI thread before onSaveInstanceState.
            ft.replace(R.id.frame_container, _myFragmentVisible).commit();
            if (navMenuTitles != null && position < navMenuTitles.length) {
                mMenuTitle.setText(navMenuTitles[position]);
            }
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            Log.i(TAG, "Remove the navigation bar");
        }
    }

    /**
     * Posts an add of the fragment to a container on the UI thread; an already added fragment is
     * removed and added again in the same transaction. If the commit throws, a new transaction
     * adds it with state loss allowed and a TYPE_FATAL_ERROR_SYSTEM event is sent, which onEvent
     * answers with a toast. The fragment becomes _myFragmentVisible in both cases.
     */
    private void _showFragmentIntoContainer(final Fragment fragment, final int container) {
        try {

            runOnUiThread(new Runnable() {
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName("ScanActivity_" + t.getId() + "_showFragIntoContainer");

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if (fragment.isAdded()) {
                        ft.remove(fragment);
                    }
                    try {
                        ft.add(container, fragment).commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "failed to commit fragement", e);
                        Log.e(TAG, "ScanActivity Id = " + _id);
                        // The refused transaction counts as committed, so a new one is used.
                        fm.beginTransaction().add(container, fragment).commitAllowingStateLoss();
                        // The event source is the runnable, and an empty data string is enough
                        // since onEvent only reads the type for this case.
                        MessageEvent message = new MessageEvent(this, new Message(MessageType.TYPE_FATAL_ERROR_SYSTEM, ""));
                        MessageService.dispatchEvent(message);
                    }

                    _myFragmentVisible = fragment;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showFragmentIntoContainer - Failed by exception : ", e);
        }
    }

    /**
     * _displaySetting.
     *
     * @param menuItemId a int.
     */
    private void _displaySetting(int menuItemId) {

        // A menu item id here, not an ITEM_ value.
        switch (menuItemId) {

            case R.id.action_item_about:

                Log.i(TAG, "Switch to web browser on \"About page\"");
                _browser = new Intent(Intent.ACTION_VIEW);
                _browser.setData(Uri.parse(getString(R.string.ims_about_page)));
                startActivity(_browser);

                break;

            case R.id.action_item_mention_legal:

                Log.i(TAG, "Switch to web browser on \"CGU page\"");
                _browser = new Intent(Intent.ACTION_VIEW);
                _browser.setData(Uri.parse(getString(R.string.ims_cgu_page)));
                startActivity(_browser);

                break;

            case R.id.action_item_contact:

                Log.i(TAG, "Switch to web browser on \"Contact page\"");
                _browser = new Intent(Intent.ACTION_VIEW);
                _browser.setData(Uri.parse(getString(R.string.ims_contact_page)));
                startActivity(_browser);

                break;

            case R.id.action_item_evaluate:

                Log.i(TAG, "Switch to web browser on \"Evaluate page\"");
                _browser = new Intent(Intent.ACTION_VIEW);
                _browser.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.telvonor.mimusops.mobile"));
                startActivity(_browser);

                break;

            case R.id.action_item_share:

                Log.i(TAG, "Switch to \"SHARE\"");

                // Access the Share Item defined in menu XML
                mShareActionProvider = (ShareActionProvider) mSettingList.getMenu().getItem(4).getActionProvider();
                Log.i(TAG, "SHAREProvider = " + mShareActionProvider);

                String shareText = getString(R.string.share_text);

                // Get the native share dialog intent
                Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setText(shareText)
                        .getIntent();

                mShareActionProvider.setShareIntent(shareIntent);

                //We have to hide the setting list if setting list is visible
                mSettingList.dismiss();

                break;

            case R.id.action_item_logout:

                Log.i(TAG, "Logout request on menu setting");

                // The logged-out flag is set before the confirmation dialog is shown.
                _isLogout = true;

                final ImsDialogBox _myBox = new ImsDialogBox(this,
                        7,
                        R.string.logout_confirm);
                _myBox.set_elementsIds(new int[]{mMenuBar.getId(), mSettingList.hashCode()});
                //Display the dialog
                _myBox.showUp();

                break;

            default:
                break;
        }
    }

    /**
     * _initializeDrawerList.
     */
    private void _initializeDrawerList() {
        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.navigation_drawer_items_label_array);
        // nav drawer icons from resources
        navMenuIcons = getResources().obtainTypedArray(R.array.navigation_drawer_items_icon_array);
        navDrawerItems = Lists.newArrayList();

        //Filling the menu list
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        navMenuIcons.recycle();
        // setting the nav drawer list adapter
        drawerAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        // The adapter is built on the init worker but attached on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                mDrawerList.setAdapter(drawerAdapter);
            }
        });
    }

    /**
     * _initializeSettingList.
     */
    private void _initializeSettingList() {
        // load slide menu items
        settingMenuTitles = getResources().getStringArray(R.array.setting_items_label_array);
        // Builds settingAdapter from the first five setting labels, so
        // R.array.setting_items_label_array must hold at least five.
        navSettingItems = Lists.newArrayList();
        //Filling the menu list
        navSettingItems.add(new NavSettingItem(settingMenuTitles[0]));
        navSettingItems.add(new NavSettingItem(settingMenuTitles[1]));
        navSettingItems.add(new NavSettingItem(settingMenuTitles[2]));
        navSettingItems.add(new NavSettingItem(settingMenuTitles[3]));
        navSettingItems.add(new NavSettingItem(settingMenuTitles[4]));

        // setting the nav drawer list adapter
        settingAdapter = new NavSettingListAdapter(getApplicationContext(), navSettingItems);
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * _extractData.
     *
     * @param data a String.
     */
    private void _extractData(String data) {

        /*
         * Extract the data shown by the short sphere view,
         * and the media url if there is any
         */
        Log.i(TAG, "  DATA   TO EXTRACT SHORT IMS : ");
        // Cleared first so a sphere without media does not keep the URL of the previous one.
        _media = null;
        Log.i(TAG, data);

        JSONObject sphere = JsonTools.getJsonObjectFromRacineTag(data, "sphere");
        if (sphere != null) {
            _sphere_key = Long.parseLong(String.valueOf(sphere.get("pk")));
            _type = SphereType.resolveType(Integer.parseInt(String.valueOf(sphere.get("type"))));
            _date_create = String.valueOf(sphere.get("date_create"));
            _date_end = String.valueOf(sphere.get("date_end"));
            _open_state = Integer.parseInt(String.valueOf(sphere.get("open_state")));
            _comment = String.valueOf(sphere.get("comment"));
            _like = Integer.valueOf(String.valueOf(sphere.get("like")));
            _vue = String.valueOf(sphere.get("vue"));
            _liked = Boolean.valueOf(String.valueOf(sphere.get("liked")));
        }

        JSONObject sphereData = JsonTools.getJsonObjectFromRacineTag(data, "sphere_data");
        if (sphereData != null) {
            // short_content is only replaced when present, so a reply without it keeps the
            // previous text, while avatar_url below is always overwritten, possibly with null.
            if (sphereData.get("short_content") != null) {
                _short_content = (String) sphereData.get("short_content");
            }

            _avatar_url = (String) sphereData.get("avatar_url");

            // RED and YELLOW spheres show the "marque" value from sphere_data; every other type
            // uses the "pseudo" value found in the whole reply.
            if (_type != SphereType.TYPE_RED && _type != SphereType.TYPE_YELLOW) {
                _pseudo = JsonTools.getStringValue(data, "pseudo");
            } else {
                _pseudo = (String) sphereData.get("marque");
            }

            _sexe = JsonTools.getIntegerValue(data, "sexe");
        }

        try {

            if (sphere != null) {
                // Example: an owner of 12 gives 12L; a missing owner gives "null", whose
                // NumberFormatException is caught, leaving _user_key unchanged.
                _user_key = Long.valueOf("" + sphere.get("owner"));
            }

            if (sphereData != null) {
                JSONObject mediaJson = (JSONObject) sphereData.get("media");
                if (mediaJson != null) {
                    _media = String.valueOf(mediaJson.get("url"));
                }
            }

        } catch (NumberFormatException pe) {
            //Do nothing
        }

        Log.i(TAG, "Extract all value DONE");
    }

    /**
     * showProgress.
     *
     * @param progression a int.
     */
    @Override
    public void showProgress(final int progression) {
        // Posted so workers can report progress; the value is read against the maximum set in
        // initProgress.
        runOnUiThread(new Runnable() {
            public void run() {
                Thread t = Thread.currentThread();
                t.setName("ScanActivity_" + t.getId() + "_showProgress");

                mLoading_bar.setProgress(progression);
            }
        });
    }

    /**
     * failLongTask.
     */
    @Override
    public void failLongTask() {

        // Hides the bar; succeedLongTask does the same, so both ends look alike on screen.
        runOnUiThread(new Runnable() {
            public void run() {

                Thread t = Thread.currentThread();
                t.setName("ScanActivity_" + t.getId() + "_failLongTask");

                mLoading_bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * succeedLongTask.
     */
    @Override
    public void succeedLongTask() {

        runOnUiThread(new Runnable() {
            public void run() {

                Thread t = Thread.currentThread();
                t.setName("ScanActivity_" + t.getId() + "_succeedLongTask");

                mLoading_bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * initProgress.
     *
     * @param maxProgress a int.
     */
    @Override
    public void initProgress(final int maxProgress) {

        // Shows the bar and sets its maximum; showProgress then moves it from 0 toward that value.
        runOnUiThread(new Runnable() {
            public void run() {

                Thread t = Thread.currentThread();
                t.setName("ScanActivity_" + t.getId() + "_initProg");

                mLoading_bar.setVisibility(View.VISIBLE);
                mLoading_bar.setMax(maxProgress);
            }
        });
    }

    /**
     * Variant used by the short-sphere worker: it removes the card with state loss allowed and
     * then notifies the semaphore on every run, even when nothing was removed, so a worker in
     * wait() is woken. The returned flag is read before the posted removal runs.
     */
    private boolean removeShortSphereFragment(final Object semaphore) {
        boolean shortFragmentVisible = _myShortSphereFragment != null && _myShortSphereFragment.isAdded();
        try {

            runOnUiThread(new Runnable() {
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName("ScanActivity_" + t.getId() + "_removeShort");

                    if (_myShortSphereFragment != null && _myShortSphereFragment.isAdded()) {

                        //Remove sphereShortFragment out of the scan map
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // A short sphere response can come after the state is saved, where a
                        // plain commit() throws, as in _showFragmentIntoContainer.
                        ft.remove(_myShortSphereFragment).commitAllowingStateLoss();
                        _myShortSphereFragment = null;
                    }

                    try {
                        // Taking the semaphore's monitor before notifyAll is required by
                        // Object.notifyAll; the waiting worker released that monitor by calling
                        // wait().
                        synchronized (semaphore) {
                            semaphore.notifyAll();
                        }
                    } catch (IllegalMonitorStateException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "removeShortSphereFragment - Failed by exception : ", e);
        }

        return shortFragmentVisible;
    }

    /**
     * True for the five filter sub-screen classes; isInstance also accepts their subclasses and
     * returns false for null.
     */
    private boolean isFilterFragment(Object f) {

        return (ButtyFoodFilterFragment.class.isInstance(f) || EquipmentFilterFragment.class.isInstance(f)
                || InstitutionFilterFragment.class.isInstance(f) || ModeFilterFragment.class.isInstance(f) || ServiceFilterFragment.class.isInstance(f));
    }

    /**
     * updateTabBar.
     */
    private void updateTabBar(ImageView chosenOne) {

        mTabBar = (LinearLayout) findViewById(R.id.tabbar);
        Log.i("posY", "" + mTabBar.getY());

        if (chosenOne == mTabMap) {
            mTabMap.setImageResource(R.drawable.ic_location_on_black_24dp);
            mTabAccount.setImageResource(R.drawable.ic_person_white_24dp);
            mTabMyPost.setImageResource(R.drawable.ic_community_white_24dp);
            mTabFilter.setImageResource(R.drawable.ic_notifications_none_white_24dp);
        } else if (chosenOne == mTabAccount) {
            mTabMap.setImageResource(R.drawable.ic_location_on_white_24dp);
            mTabAccount.setImageResource(R.drawable.ic_person_black_24dp);
            mTabMyPost.setImageResource(R.drawable.ic_community_white_24dp);
            mTabFilter.setImageResource(R.drawable.ic_notifications_none_white_24dp);
        } else if (chosenOne == mTabMyPost) {
            mTabMap.setImageResource(R.drawable.ic_location_on_white_24dp);
            mTabAccount.setImageResource(R.drawable.ic_person_white_24dp);
            mTabMyPost.setImageResource(R.drawable.ic_community_black_24dp);
            mTabFilter.setImageResource(R.drawable.ic_notifications_none_white_24dp);
        } else if (chosenOne == mTabFilter) {
            mTabMap.setImageResource(R.drawable.ic_location_on_white_24dp);
            mTabAccount.setImageResource(R.drawable.ic_person_white_24dp);
            mTabMyPost.setImageResource(R.drawable.ic_community_white_24dp);
            mTabFilter.setImageResource(R.drawable.ic_notifications_none_black_24dp);
        } else if (chosenOne == null) {
            mTabMap.setImageResource(R.drawable.ic_location_on_white_24dp);
            mTabAccount.setImageResource(R.drawable.ic_person_white_24dp);
            mTabMyPost.setImageResource(R.drawable.ic_community_white_24dp);
            mTabFilter.setImageResource(R.drawable.ic_notifications_none_white_24dp);
        }
    }

    @Override
    public View getTab() {
        return findViewById(R.id.tabbar);
    }

    /**
     * Passes the raw list position as an ITEM_ code; the header at position 0 gives code 0, which
     * has no case in displayView and shows nothing.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {

        /**
         *
         * @param parent a AdapterView
         * @param view a View
         * @param position a int
         * @param id a long
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayView(position);
        }
    }

    /**
     * Forwards the item id to _displaySetting; returning false reports the click as not consumed.
     */
    private class SettingMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * @param item a MenuItem
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            Log.i(TAG, "CLICK EVENT");

            _displaySetting(item.getItemId());

            return false;
        }
    }

    public ImsMapTools getMapTools() {
        return _mapTool;
    }

    /**
     * The action bar container is cast here to ShadowedRelativeLayout and to RelativeLayout in
     * initActivity, so the layout must declare it with that class.
     */
    public void enabledActionBarShadow(boolean on) {

        ShadowedRelativeLayout container = (ShadowedRelativeLayout) findViewById(R.id.action_menu_bar_container);
        container.enabledShadow(on);
    }
}
