/*
 * Shows one sphere in full: a header row built from the sphere's data, followed by its comments
 * ordered by creation date, plus an input footer for posting new ones. Server replies arrive
 * through onEvent. A full-sphere reply fills the fields, puts the FirstItem header at index 0 of
 * _myBubbleList, starts listening on the sphere's Firebase topic and asks for the first page of
 * comments. Comment pages and Firebase child events insert rows by timestamp, skipping keys
 * already listed. Firebase also carries a list of users who are typing, and _typingKey tracks this
 * user's own typing marker across text changes, pause, stop and view destruction.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.forum.FirstItem;
import com.telvonor.mimusops.mobile.forum.FullSphereRowItem;
import com.telvonor.mimusops.mobile.forum.MyRecyclerForumAdapter;
import com.telvonor.mimusops.mobile.forum.SphereResponse;
import com.telvonor.mimusops.mobile.gcm.ImsGcmListenerService;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.ImsComment;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.FireBaseUtils;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.Emoji;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Display the full sphere content. A header contains the sphere information
 * (type, description, date, etc..). A list gives all comments and responses
 * given to this sphere. Fee to add a new comment/response.
 */
public class SphereFullFragment extends Fragment implements View.OnClickListener,
        MessageEventListener, ChildEventListener, TextWatcher {

    /**
     * Used as the log tag and also returned by getActivityName to the message service.
     */
    private static final String TAG = ImsToolKit
            .getTagClass(SphereFullFragment.class);
    /**
     * Directory name handed to ImageCacheParams for the image caches created in onCreateView.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Backing list of _myListAdapter. Once the full sphere arrives, index 0 is the FirstItem
     * header and the rest are SphereResponse rows placed by getPositionByTimeStamp. Every
     * insertion is posted through runOnUiThread before the adapter is notified.
     */
    private ArrayList<FullSphereRowItem> _myBubbleList;
    private LinearLayoutManager mLayoutManager;
    private FullSphereRowItem _first_comment;
    private RecyclerView _comment_list;
    private ImageView _button_sablier;
    private MyRecyclerForumAdapter _myListAdapter;
    /**
     * Paging window for comment requests. The first request uses limit 9 and offset 0. Each scroll
     * to the last row sets offset to the old limit and adds 10 to the limit, so the next two
     * requests are (19, 9) and then (29, 19).
     */
    private int _limit = 9;
    private int _offset = 0;
    /**
     * One pattern serves both for formatting new rows' dates and for parsing them back in
     * getPositionByTimeStamp. Any date string that does not match it makes that method append at
     * the end instead.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat _myDF = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss Z");
    private RelativeLayout _footer_layout;
    /**
     * Message types this fragment receives. They are registered in onCreateView and also reported
     * through getMessageTypeToListen.
     */
    private MessageType[] _myMessageTypeTable = { MessageType.TYPE_COMMENTAIRE,
            MessageType.TYPE_GET_COMMENT, MessageType.TYPE_GET_FULL_SPHERE };
    /**
     * Raw input text as typed, before emoji cheat codes are converted. It is set by the
     * two-argument constructor and again on each send, and is returned by getCurrentText.
     */
    private String _basic_comment = "";

    private RelativeLayout _mainLayout;
    private EditText _comment_text_input;
    /**
     * Fetcher for post media, capped at the max_heigth_image_post height. The avatar fetcher below
     * uses max_heigth_avatar, and both share the same cache parameters.
     */
    private ImageFetcher mImageFetcher;
    private ImageFetcher mImageFetcherAvatar;
    private View _view = null;
    /**
     * Set by _extractData from the sphere's "pk". It is saved in onSaveInstanceState and feeds
     * every topic name used for Firebase, typing markers and GCM.
     */
    private long _sphere_key;
    private String _pseudo_owner;
    private String _avatar_url;
    private int _sexe;
    /**
     * String copies of the sphere fields, filled by _extractData and passed unchanged into the
     * FirstItem header.
     */
    private String _date_create, _nbComment, _nbView, _full_content, _media_url,
            _mime, _date_end;

    /**
     * Parsed from "liked". It picks the hourglass image, and while it is true a click on the
     * hourglass does nothing.
     */
    private boolean _liked;

    private long _owner_key, _user_key;
    /**
     * Like count from the server. The hourglass click computes the new update time from _like + 1
     * without storing the incremented value.
     */
    private Integer _like = 0;

    /**
     * Raw open_state from the server. The header receives true when it equals 1, and the input
     * footer is shown only when it equals 0; any other value collapses the footer to zero height.
     */
    private int _open_state;
    private SphereType _sphere_type;
    /**
     * Remaining time handed to the header. It is _date_end read as seconds and multiplied by 1000,
     * so "1500" becomes "1500000"; if the value is not a number, it becomes "0".
     */
    private String _time_left;
    private String _comment_text;
    private SphereType _type_ims;

    /**
     * Host activity, set by the constructors or rebound from getActivity in onCreateView. Several
     * calls cast it to ScanMapActivityImsMobile to drive the action bar spinner.
     */
    private ImsActivity _myActivity;

    /**
     * Failure panel shown when a sphere load fails; it stays null until onCreateView has run.
     */
    private View errorView;

    /**
     * No-arg constructor the framework uses when it re-creates the fragment. _myActivity then
     * stays null until onCreateView rebinds it.
     */
    public SphereFullFragment() {

    }

    public SphereFullFragment(ImsActivity activity) {
        _myActivity = activity;
        Log.i(TAG, "Create a new instance");
    }

    /**
     * Keeps the given text as _basic_comment so getCurrentText can report it before anything is
     * sent.
     */
    public SphereFullFragment(ImsActivity activity, String _current_text) {
        Log.i(TAG, "Create a new instance");
        _myActivity = activity;
        _basic_comment = _current_text;
    }

    public String getCurrentText() {
        return _basic_comment;
    }

    /*
     * take the comment list ID (long) return the position in the list
     */
    int getPositionComments(long id) {
        // Linear scan over the rows. Only SphereResponse items are matched, so the FirstItem
        // header is never found even if its id is equal. The -1 result is the "not yet shown" test
        // used before every insertion.
        for (FullSphereRowItem i : _myBubbleList) {
            if (i instanceof SphereResponse && i.get_id() == id) {
                return _myBubbleList.indexOf(i);
            }
        }

        return -1;
    }

    /**
     * Returns the insertion index after every leading row whose date is not later than dateString,
     * so equal timestamps keep arrival order. With rows at 10:00, 10:05 and 10:10, a new 10:05
     * counts two rows, stops at 10:10 and is inserted at index 2. The header at index 0 is
     * compared like any other row.
     */
    int getPositionByTimeStamp(String dateString) {
        int result = 0;
        long timeStamp;
        try {
            timeStamp = _myDF.parse(dateString).getTime();

            for (FullSphereRowItem i : _myBubbleList) {
                if (_myDF.parse(i.get_date_create()).getTime() > timeStamp) {
                    break;
                }

                result++;
            }
        } catch (Throwable e) {
            // A parse failure in the new date or in any row's date discards the partial count, and
            // the row is appended at the end.
            result = _myBubbleList.size();
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "CREATE VIEW COMMENT : " + getId());

        if (_myActivity == null) {// when the phone started from a deep
            // sleep....
            _myActivity = (ImsActivity) getActivity();
            Log.i(TAG, " rebind activity : " + _myActivity);
        }

        if (savedInstanceState != null) {
            try {
                // Restore path: the saved key is the only state kept, so the whole sphere is
                // fetched again from the server.
                final long sphere_key = savedInstanceState
                        .getLong("sphere_key");

                // The request is sent from a background thread because it may have to wait for the
                // activity's network service to exist.
                new Thread(new Runnable() {// this is executed in a thread

                    @Override
                    public void run() {// the connexion will be launched in
                                       // background

                        Message request = new Message(
                                MessageType.TYPE_GET_FULL_SPHERE,
                                JsonTools.makeSphereFull(sphere_key)
                                        .toJSONString());// to request the server

                        // Polls every 10 ms until the service is available. wait must be called
                        // while holding the monitor of the object it waits on, hence the
                        // synchronized block on the Runnable itself.
                        while (_myActivity.getNetworkService() == null) {// wait
                                                                         // until
                                                                         // the
                                                                         // network
                                                                         // service
                                                                         // is
                                                                         // ready
                            synchronized (this) {
                                try {
                                    wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        _myActivity.getNetworkService()
                                .pushToImsServer(request);// push text request
                    }
                }, "restore_view").start();

            } catch (Exception e) {
                // Only exceptions raised while reading the bundle or starting the thread reach
                // this handler; failures inside run() do not.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        _doLoading(false);// stop the spin
                        ImsToolKit.showToast(_myActivity.getApplicationContext(), _myActivity.getString(R.string.scan_map_short_sphere_refresh_failed));

                        Log.i(TAG, " DEBUG_SPIN : 2");
                        if (errorView != null) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_forum_layout, container,
                false);

        _myActivity.showActionBar();// show the action bar
        errorView = _view.findViewById(R.id.scan_full_sphere_loading_failed);
        ImsToolKit.overrideOnClickListener(this, _view);

        // The current user's key, compared with comment owners and sent with new comments.
        _user_key = ImsSession.get_instance(_myActivity).getLongParameter(
                ImsSession.USER_KEY);

        // activate the loading screen
        _view.findViewById(R.id.scan_full_sphere_loading)
                .setVisibility(View.VISIBLE);
        _view.findViewById(R.id.scan_full_sphere_content)
                .setVisibility(View.GONE);

        _comment_text_input = (EditText) _view
                .findViewById(R.id.scan_comment_text_input);

        // Each edit goes to afterTextChanged, which publishes or withdraws this user's typing
        // marker.
        _comment_text_input.addTextChangedListener(this);

        _footer_layout = (RelativeLayout) _view
                .findViewById(R.id.scan_comment_footer_frame);

        _button_sablier = (ImageView) _view.findViewById(R.id.bouton_sablier);

        _mainLayout = (RelativeLayout) _view
                .findViewById(R.id.scan_full_sphere_content);

        // One set of cache parameters, sized to a quarter of the memory class, is shared by both
        // image fetchers.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                _myActivity, IMAGE_CACHE_DIR);

        // Set memory cache to 25% of mem class
        cacheParams.setMemCacheSizePercent(0.25f);

        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously
        mImageFetcher = new ImageFetcher(
                _myActivity,
                _myActivity.getResources()
                        .getInteger(R.integer.max_heigth_image_post));
        mImageFetcher.addImageCache(_myActivity.getSupportFragmentManager(),
                cacheParams);

        mImageFetcherAvatar = new ImageFetcher(_myActivity, _myActivity
                .getResources().getInteger(R.integer.max_heigth_avatar));
        mImageFetcherAvatar.addImageCache(
                _myActivity.getSupportFragmentManager(), cacheParams);

        // A fresh empty list is created on every view creation, so the header and comments are
        // rebuilt from the replies that follow.
        _myBubbleList = Lists.newArrayList();

        _myListAdapter = new MyRecyclerForumAdapter(_myBubbleList, _myActivity);

        _comment_list = (RecyclerView) _view
                .findViewById(R.id.scan_comment_list_frame);
        _comment_list.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new NpaLinearLayoutManager(this.getContext());
        _comment_list.setLayoutManager(mLayoutManager);

        _comment_list.setAdapter(_myListAdapter);

        // The check runs on every scroll state change. Each change that ends with the last row
        // visible advances the paging window once more and sends another request.
        _comment_list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                    int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                runOnUiThread(new Runnable() {

                    public void run() {

                                        // load the next page when the last item is visible
                                        if (mLayoutManager.findLastVisibleItemPosition() == _myListAdapter
                                                .getItemCount() - 1) {


                                            // Example: from limit 9 and offset 0, this sets offset
                                            // 9 and limit 19 before the request is sent.
                                            _offset = _limit;
                                            _limit = _limit + 10;
                                            try {
                                                _pushGetCommentRequest(_limit,
                                                        _offset);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            Log.i(TAG,
                                                    "je passe après le notify");
                                        } else {
                                            Log.i(TAG,
                                                    "je passe après le 2eme  notify");
                                        }
                    }
                });

            }
        });

        // Paired with MessageService.removeHandler in onDestroyView. Without that call, events
        // would keep reaching a destroyed view.
        MessageService.addMessageListener(_myMessageTypeTable, this);

        Log.i(TAG, "FINISH ON CREATE VIEW COMMENT VIEW");

        return _view;
    }

    @Override
    public void onDestroyView() {
        // Teardown mirrors setup: message handler, then the Firebase listener on the same topic,
        // then any typing marker still published.
        MessageService.removeHandler(this);
        FireBaseUtils.removeChildEventListener(this, RegistrationIntentService.getTopicName(_sphere_key));

        if (_typingKey != null)
            FireBaseUtils.removeTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity, _typingKey);
        super.onDestroyView();

    }

    /**
     * Depends on _myActivity being set; it is used for posting from the network and Firebase
     * callbacks.
     */
    protected void runOnUiThread(Runnable action) {
        _myActivity.runOnUiThread(action);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the sphere key is kept. onCreateView reads it back and re-requests the full sphere.
        outState.putLong("sphere_key", _sphere_key); // save the sphere_key to
        // restore information
        // after deconnexion

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        InputMethodManager inputMethodManager = (InputMethodManager) _myActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Clicks on TextView instances, which include EditText, leave the keyboard open; any other
        // view hides it through the focused window's token.
        if (!(v instanceof TextView)) { // make the special case of the hide
            // keyboard for our application
            inputMethodManager.hideSoftInputFromWindow(_myActivity
                    .getCurrentFocus().getWindowToken(), 0);
        }

        if (id == R.id.scan_comment_send_button) {

            // Without an input field, a dialog is shown and nothing is sent.
            if (_comment_text_input == null) {
                ImsDialogBox _myBox = new ImsDialogBox(_myActivity,
                        ImsDialogBox.COMMENT_OUT_OF_RANGE,
                        R.string.comment_out_of_range);

                _myBox.showUp();
                return;
            }

            // The raw text is kept for getCurrentText. _comment_text holds the emoji-converted
            // form, which is both sent and later shown as the local row when the server confirms.
            _basic_comment = _comment_text_input.getText().toString();

            _comment_text = Emoji
                    .stringByReplacingEmojiFromCheatCodesToUnicode(_basic_comment);

            // Empty text sends nothing; _showSendButton(true) also clears the field.
            if (_comment_text.length() > 0) {
                // activate the loading spin
                ((ScanMapActivityImsMobile) _myActivity).doLoadingActionBar(true);
                // send comment request
                Message msgComment = new Message(
                        MessageType.TYPE_COMMENTAIRE,
                        JsonTools.makeSphereAddComment(_user_key, _sphere_key,
                                _comment_text).toJSONString());

                // The reply arrives as TYPE_COMMENTAIRE in onEvent, which adds the row and
                // restores the send button.
                _myActivity.getNetworkService().pushToImsServer(msgComment);

               // Sending ends typing, so the marker is withdrawn here. Nulling the key stops a
               // second removal when the field is cleared later.
               if(_typingKey!=null){
                    FireBaseUtils.removeTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity, _typingKey);
                   _typingKey=null;
               }

                // Hidden until the TYPE_COMMENTAIRE reply; this blocks a second send while one is
                // pending.
                _showSendButton(false); // hide the send button until get the next
                // response

            } else {
                _showSendButton(true); // reset the button receive

            }

            return;
        } else if (id == R.id.bouton_sablier) {
            // Plays the hourglass animation once and sends the like only when the animation has
            // finished.
            if (!_liked) {
                ((ImageView) v)
                        .setImageResource(R.drawable.anim_rotation_hourglass);

                final AnimationDrawable hour = (AnimationDrawable) ((ImageView) v)
                        .getDrawable();

                hour.start();

                // One-shot makes the animation stop on its last frame instead of looping.
                hour.setOneShot(true);

                // Assumes every frame lasts as long as the first; for example, 12 frames of 50 ms
                // give a 600 ms delay.
                int duration = hour.getDuration(0) * hour.getNumberOfFrames();

                // The rest runs once the animation has played, leaving the UI thread free
                // meanwhile.
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the UI thread after the delay, since postDelayed on a View runs
                        // its Runnable there.
                        _myActivity.getNetworkService().pushToImsServer(
                                new Message(MessageType.TYPE_ADD_LIKE, JsonTools
                                        .makeLikeJson(_sphere_key)));

                        // Counts the new like: a stored count of 4 asks for the update time at 5.
                        final long time = ImsToolKit.getTimeToUpdate((_like + 1));

                        try {

                            // Index 0 must already hold the FirstItem header, which is true once
                            // the full sphere has been shown.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i(TAG, "_nbComment  " + _nbComment);
                                    Log.i(TAG, "_like  " + _like);
                                    Log.i(TAG, "_nbComment  " + _nbComment);
                                    Log.i(TAG, "_nbComment  " + _nbComment);
                                    Log.i(TAG, "_nbComment  " + _nbComment);
                                    ((FirstItem) _myBubbleList.get(0)).set_time_left(String
                                            .valueOf(time));

                                    _myListAdapter.notifyItemChanged(0);

                                }

                            });
                        } catch (Throwable t) {

                            Log.i(TAG, "crash time !!", t);
                        }
                    }
                }, duration);

            }
            return;
        }

    }

    /**
     * Dispatches by message type. The "response" field is absent when the payload is data (GET
     * types), and it reports the outcome for TYPE_COMMENTAIRE. A null payload shows the failure
     * state.
     */
    @Override
    public void onEvent(MessageEvent event) {

        String data = event.get_message().get_data();

        if (data != null) {
            String response = JsonTools.getStringValue(data, "response");

            switch (event.get_message().get_type()) {

            case TYPE_COMMENTAIRE:

                // StringUtils.endsWithIgnoreCase returns false for null, so a missing response
                // counts as a failure.
                if (StringUtils.endsWithIgnoreCase(response, "done")) {

                    final String pseudo_user = ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_PSEUDO);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Uses _myDF so getPositionByTimeStamp can parse this row's date
                            // later.
                            String dateFormatted = _myDF.format(Calendar.getInstance().getTime());

                            // No server key is available here, so the row id is the hash of
                            // pseudo, date and text.
                            _myBubbleList.add(new SphereResponse(_user_key,
                                    pseudo_user,
                                    ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_AVATAR),
                                    ImsSession.get_instance(_myActivity).getIntegerParameter(ImsSession.USER_SEXE),
                                    _comment_text, dateFormatted,
                                    (pseudo_user + dateFormatted + _comment_text).hashCode()));

                            // The new comment is the newest, so it goes at the end rather than
                            // through getPositionByTimeStamp.
                            _myListAdapter.notifyItemInserted(_myBubbleList.size() - 1);

                            // Handler() binds to the looper of the UI thread it is created on. The
                            // scroll to the new last row runs 150 ms after the insert.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    mLayoutManager.smoothScrollToPosition(_comment_list, null, _myBubbleList.size() - 1);

                                }
                            }, 150);

                        }
                    });

                    // Subscribes this device to the sphere's GCM topic from a background thread
                    // once the user has commented.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Log.i(TAG, "GCM : reqister the user to this notification list");
                            String topic = RegistrationIntentService.getTopicName(_sphere_key);
                            RegistrationIntentService.subscribeTopics(_myActivity, topic, 10);
                        }
                    }).start();

                } else {
                    ImsToolKit.showToast(_myActivity.getApplicationContext(), _myActivity.getString(R.string.post_build_comment_failed));
                }

                // Runs on success and on failure. Clearing the input here also triggers
                // afterTextChanged, which removes any typing marker.
                _showSendButton(true); // show the send button for sending another
                // comment
                ((ScanMapActivityImsMobile) _myActivity)
                        .doLoadingActionBar(false); // stop the spin loading of the
                // action bar

                break;

            // A null response means the data holds a page of comments.
            case TYPE_GET_COMMENT:

                if (response == null) {

                    try {

                        // Looked up again through the activity rather than _view before the page
                        // is processed.
                        _comment_text_input = (EditText) _myActivity.findViewById(R.id.scan_comment_text_input);

                        ArrayList<ImsComment> commentList = JsonTools.getImsCommentFromJson(data); // resolve
                        // Json
                        // data to
                        // ImsComment
                        // items

                        Log.i(TAG, "Get " + commentList.size() + " elements");

                        // r counts the current user's own comments and c all others. Both are
                        // incremented even when the row is already shown, so they feed only the
                        // log line.
                        int r = 0;
                        int c = 0;

                        for (final ImsComment element : commentList) {

                            // Both branches build the same SphereResponse; they differ only in
                            // which counter they bump.
                            if (_user_key == element.get_ownerKey()) {// the case
                                // of
                                // responses
                                if (getPositionComments(element.get_commentKey()) == -1) {

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The server date is re-formatted with _myDF. The
                                            // position is computed when the Runnable runs, against
                                            // the list as it stands on the UI thread at that
                                            // moment.
                                            String dateFormatted = _myDF.format(element.get_date_create());

                                            int position = getPositionByTimeStamp(dateFormatted);

                                            _myBubbleList.add(position,
                                                    new SphereResponse(element.get_ownerKey(), element.get_pseudo(), element
                                                            .get_avatar_url(), element.get_sexe(), element
                                                            .get_contenu(), dateFormatted, element.get_commentKey()));
                                            _myListAdapter.notifyItemInserted(position);
                                        }
                                    });

                                }

                                r++;
                            } else {// the case of comments

                                if (getPositionComments(element.get_commentKey()) == -1) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            String dateFormatted = _myDF.format(element.get_date_create());

                                            int position = getPositionByTimeStamp(dateFormatted);

                                            _myBubbleList.add(position,
                                                    new SphereResponse(element.get_ownerKey(), element.get_pseudo(), element
                                                            .get_avatar_url(), element.get_sexe(), element.get_contenu(), dateFormatted,
                                                            element.get_commentKey()));
                                            _myListAdapter.notifyItemInserted(position);
                                        }
                                    });

                                }

                                c++;
                            }

                        }

                        Log.i(TAG, "Add " + r + " responses and " + c
                                + " comments");

                    } catch (Exception e) {
                        // Any failure in parsing or in the loop shows a toast. Rows already posted
                        // to the UI thread still get inserted.
                        ImsToolKit.showToast(_myActivity.getApplicationContext(), _myActivity.getString(R.string.post_build_refresh_failed));
                    }

                    // The loading panel is hidden whether or not the page parsed.
                    _doLoading(false);

                }

                ((ScanMapActivityImsMobile) _myActivity).doLoadingActionBar(false); // stop
                // the
                // spin
                // loading
                // of
                // the
                // action
                // bar
                break;
            case TYPE_GET_FULL_SPHERE:

                if (response == null) {

                    // Everything below reads the fields this fills. A parse error inside it
                    // propagates out of onEvent.
                    _extractData(data);// extract resolve object info and put it into
                    // the sphere format object.

                    if (_sphere_type == SphereType.TYPE_RED
                            && _sphere_type == SphereType.TYPE_YELLOW) {

                    } else {

                    // _date_end is read as seconds and turned into a millisecond string; a missing
                    // or non-numeric value falls back to "0".
                    try {
                        _time_left= String.valueOf(Long.parseLong(_date_end)*1000);
                    }catch (Throwable e){
                        _time_left="0";
                    }
                        Log.i(TAG, "date debug : " + _date_end);

                    // The header row, passed every extracted field; the last argument is true only
                    // when open_state is 1.
                    _first_comment = new FirstItem(_sphere_key, _owner_key,
                            _pseudo_owner, _avatar_url, _sexe,
                            _full_content, _date_create, _nbComment,
                            _nbView, _time_left, _media_url,
                            _mime, _liked, _type_ims,
                            (_open_state == 1));// create the first
                    // item like a big
                    // comment

                        if (ImsSession.get_instance(_myActivity).getLongParameter(ImsSession.USER_KEY) == _user_key) {
                            // The liked state chooses which of the two hourglass drawables is
                            // shown.
                            if (_liked) {
                                _myActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        _button_sablier.setImageResource(R.drawable.bouton_sablier16);
                                    }
                                });
                                Log.i("liked", "oui");

                            } else {
                                _myActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        _button_sablier.setImageResource(R.drawable.bouton_sablier1);
                                    }
                                });
                                Log.i("liked", "non");
                            }
                        }
                    Log.i(TAG, "TYPE GET FULL SPHERE RECEIVE BY " + getId());

                    // Covers a reply that arrives when no list exists yet: the list and adapter
                    // are created and attached to the view again.
                    if (_myBubbleList == null) {// in case of rebuild from the
                        // very beginning
                        _myBubbleList = Lists.newArrayList();

                        if (_myListAdapter == null) {
                            _myListAdapter = new MyRecyclerForumAdapter(
                                    _myBubbleList, _myActivity);
                        }

                        if (_comment_list == null) {
                            _comment_list = (RecyclerView) _view
                                    .findViewById(R.id.scan_comment_list_frame);
                        }
                        _myActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _comment_list.setAdapter(_myListAdapter);
                                _myListAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                    Log.i(TAG, " cache debug : before add");

                    // The header is inserted at index 0 on the UI thread, ahead of any comment
                    // rows already present.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _myBubbleList.add(0, _first_comment);

                            _myListAdapter.notifyDataSetChanged();
                        }
                    });

                    // Starts Firebase child events for this sphere's topic, which carry new
                    // comments and typing lists; onDestroyView removes the listener from the same
                    // topic.
                    FireBaseUtils.addChildEventListener(this, RegistrationIntentService.getTopicName(_sphere_key));

                    // Static id read by the GCM listener service. onPause and onStop set it to -1,
                    // and onResume sets it back to this sphere.
                    ImsGcmListenerService.ban_id = _sphere_key;

                    Log.i(TAG, " cache debug :affter add");

                    // Requests comments using the current paging window, which is 9 and 0 unless
                    // scrolling has already advanced it.
                    _pushGetCommentRequest(_limit, _offset);

                    Log.i(TAG, " cache debug :after notifyDataSetChanged");

                    _showFooterInput();
                    }

                    _doLoading(false);

                } else {

                   // A non-null response on a full-sphere request is treated as a failure.
                   ImsToolKit.showToast(_myActivity.getApplicationContext(), _myActivity.getString(R.string.scan_map_short_sphere_refresh_failed));
                    Log.i(TAG, " DEBUG_SPIN : 1");

                    if (errorView != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Both the loading and content panels are hidden so only the error
                                // panel remains.
                                _view
                                        .findViewById(R.id.scan_full_sphere_loading)
                                        .setVisibility(View.INVISIBLE);
                                _view
                                        .findViewById(R.id.scan_full_sphere_content)
                                        .setVisibility(View.INVISIBLE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    ((ScanMapActivityImsMobile) _myActivity).doLoadingActionBar(false); // stop
                    // the
                    // spin
                    // loading
                    // of
                    // the
                    // action
                    // bar
                }

                break;
            }
        } else {

            // A message without data is handled like a failed sphere load, whatever its type.
            ImsToolKit.showToast(_myActivity.getApplicationContext(),_myActivity.getString(R.string.scan_map_short_sphere_refresh_failed));
            Log.i(TAG, " DEBUG_SPIN : 3");

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }

            ((ScanMapActivityImsMobile) _myActivity).doLoadingActionBar(false); // stop
            // the
            // spin
            // loading
            // of
            // the
            // action
            // bar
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

    /**
     * Each of these UI helpers renames the thread it runs on, which is the UI thread, after itself
     * and the thread id.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void _showFooterInput() {
        try {
            _myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName(new StringBuilder().append("SphereFullFrg")
                            .append(t.getId()).append("_showFooterInput")
                            .toString());

                    // A closed sphere keeps the footer in the layout but at zero height, rather
                    // than setting it to GONE.
                    if (_open_state == 0) {
                        _footer_layout.setVisibility(View.VISIBLE);
                    } else {
                        // collapse the footer when the sphere is closed
                        ViewGroup.LayoutParams params = _footer_layout
                                .getLayoutParams();
                        params.height = 0;
                        _footer_layout.setLayoutParams(params);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_showFooterInput() - Failed to read data : ", e);
        }

    }

    private void _showSendButton(final boolean on) {
        try {
            _myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName(new StringBuilder().append("SphereFullFrg")
                            .append(t.getId()).append("_showSendButton")
                            .toString());

                    // Clearing the text fires afterTextChanged, so any typing marker is withdrawn
                    // too.
                    if (on) {
                        _myActivity.findViewById(R.id.scan_comment_send_button)
                                .setVisibility(View.VISIBLE); // show the send
                        // button again
                        _comment_text_input.setText("");
                    } else {
                        _myActivity.findViewById(R.id.scan_comment_send_button)
                                .setVisibility(View.GONE); // hide the send
                        // button
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_showSendButton() - Failed to read data : ", e);
        }
    }

    /**
     * Needs _sphere_key and _owner_key from _extractData and a ready network service. The reply
     * comes back as TYPE_GET_COMMENT.
     */
    private void _pushGetCommentRequest(int limit, int offset) {
        Message msgComment = new Message(
                MessageType.TYPE_GET_COMMENT,
                JsonTools.makeSphereGetComment(_sphere_key, _owner_key,
                        limit, offset).toJSONString());

        _myActivity.getNetworkService().pushToImsServer(msgComment);
        ((ScanMapActivityImsMobile) _myActivity).doLoadingActionBar(true); // activate
        // the
        // spin
        // loading
        // of
        // the
        // action
        // bar
    }

    // switch between the loading screen and the full sphere content
    private void _doLoading(final boolean isShow) {

        try {
            _myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Thread t = Thread.currentThread();
                    t.setName(new StringBuilder().append("SphereFullFrg")
                            .append(t.getId()).append("_doLoading").toString());

                    // Views are looked up through the activity. If either panel is not found,
                    // nothing changes.
                    if (_myActivity
                            .findViewById(R.id.scan_full_sphere_loading) != null
                            && _myActivity
                                    .findViewById(R.id.scan_full_sphere_content) != null) {
                        if (isShow) {
                            _myActivity
                                    .findViewById(R.id.scan_full_sphere_loading)
                                    .setVisibility(View.VISIBLE);

                            _myActivity
                                    .findViewById(R.id.scan_full_sphere_content)
                                    .setVisibility(View.GONE);
                        } else {
                            _myActivity
                                    .findViewById(R.id.scan_full_sphere_loading)
                                    .setVisibility(View.GONE);

                            _myActivity
                                    .findViewById(R.id.scan_full_sphere_content)
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_udpateListBubble() - Failed to read data : ", e);
        }
    }

    // extract info from JSON data FULL SPHERE
    private void _extractData(String data) {

        // Numeric fields are read through String.valueOf before parsing, so JSON numbers and
        // numeric strings both work. A missing key becomes "null" and throws
        // NumberFormatException.
        _pseudo_owner = JsonTools.getStringValue(data, "pseudo");

        _sexe = JsonTools.getIntegerValue(data, "sexe");

        JSONObject sphere = JsonTools.getJsonObjectFromRacineTag(data, "sphere");

        _sphere_key = Long.parseLong(String.valueOf(sphere.get("pk")));

        _sphere_type = SphereType.resolveType(Integer.parseInt(String
                .valueOf(sphere.get("type"))));
        _owner_key = Long.parseLong(String.valueOf(sphere.get("owner")));
        _date_create = String.valueOf(sphere.get("date_create"));
        _open_state = Integer
                .parseInt(String.valueOf(sphere.get("open_state")));
        _nbComment = String.valueOf(sphere.get("comment"));
        _like = Integer.valueOf(String.valueOf(sphere.get("like")));
        _nbView = String.valueOf(sphere.get("vue"));
        _date_end = String.valueOf(sphere.get("date_end"));
        // Boolean.valueOf is true only for "true" in any case, so a missing "liked" reads as
        // false.
        _liked = Boolean.valueOf(String.valueOf(sphere.get("liked")));
        // Resolves the same "type" value as _sphere_type above.
        _type_ims = SphereType.resolveType(Integer.valueOf(String.valueOf(sphere
                .get("type"))));
        Log.i("type", _type_ims.toString());
        Log.i("liked", String.valueOf(sphere.get("liked")));
        JSONObject sphereData = JsonTools.getJsonObjectFromRacineTag(data,
                "sphere_data");

        // When full_content is absent, the previous value is kept, which is null for a new
        // fragment.
        if (sphereData.get("full_content") != null) {
            _full_content = (String) sphereData.get("full_content");
        }

        _avatar_url = (String) sphereData.get("avatar_url");

        // Media is optional; without it, _media_url and _mime keep their previous values.
        JSONObject mediaJson = (JSONObject) sphereData.get("media");
        if (mediaJson != null) {
            _media_url = String.valueOf(mediaJson.get("url"));
            _mime = String.valueOf(mediaJson.get("mime"));
        }

        Log.i(TAG, "Extract all value DONE");
    }

    @Override
    public void onResume() {

        super.onResume();
        ImsGcmListenerService.ban_id=_sphere_key;
        // onPause withdraws the marker, so it is published again here if the field still holds
        // text.
        if(_comment_text_input.getText().length()>0&&_typingKey==null){
            _typingKey=FireBaseUtils.addTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity);
        }
    }

    /**
     * Clears the open sphere id and withdraws the typing marker. onStop does the same, and _typingKey
     * being null prevents a second removal.
     */
    @Override
    public void onPause() {
        ImsGcmListenerService.ban_id=-1;
        if(_typingKey!=null){
            FireBaseUtils.removeTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity, _typingKey);
            _typingKey=null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        ImsGcmListenerService.ban_id=-1;
        if(_typingKey!=null){
            FireBaseUtils.removeTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity, _typingKey);
            _typingKey=null;
        }
        super.onStop();
    }

    /**
     * Bean with one array field whose name matches the "_typingList" child read from Firebase
     * snapshots.
     */
    private static class TypingList {

        private String[] _typingList;

        TypingList() {

        }

        public String[] get_typingList() {
            return _typingList;
        }

        public void set_typingList(String[] _typingList) {
            this._typingList = _typingList;
        }
    }

    /**
     * LinearLayoutManager for the comment list that differs only in how onLayoutChildren handles
     * that exception.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {

        public NpaLinearLayoutManager(Context context, AttributeSet attrs,
                int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

        }

        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        /**
         * Swallows the IndexOutOfBoundsException the RecyclerView may raise
         * while laying out its children.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler,
                RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }
    }

    /**
     * Non-null exactly while this user's typing marker is published. It holds the key returned by
     * addTypingEvent, which must be passed back to removeTypingEvent.
     */
    private String _typingKey = null;

    /**
     * Each child is first read as a SphereResponse. If that throws, the snapshot is handled as the
     * typing list instead.
     */
    @Override
    public void onChildAdded(final DataSnapshot dataSnapshot, String s) {

        try {

            final SphereResponse newComment = dataSnapshot.getValue(SphereResponse.class);

            Log.i(TAG, " Firebase : " + newComment.getType());

            Log.i(TAG, " Firebase : " + newComment.get_pseudo());

            Log.i(TAG, " Firebase : " + newComment.get_avatar_url());

            Log.i(TAG, " Firebase : " + newComment.get_owner());

            Log.i(TAG, " Firebase : " + newComment.get_content());

            Log.i(TAG, " Firebase : " + newComment.get_sexe());

            Log.i(TAG, " Firebase : " + newComment.get_date_create());

            // Skips rows already shown and the current user's own comments, which TYPE_COMMENTAIRE
            // already added locally.
            if (getPositionComments(newComment.get_id()) == -1
                    && newComment.get_owner() != ImsSession.get_instance(_myActivity).getLongParameter(ImsSession.USER_KEY)) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The date must match _myDF; otherwise the comment is appended at the end.
                        int position = getPositionByTimeStamp(newComment.get_date_create());
                        _myBubbleList.add(position, newComment);
                        _myListAdapter.notifyItemInserted(position);

                        // Example: after the insert makes 21 rows, the list scrolls only if the
                        // last visible index is 18 or more.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // follow the new comment only when the list is near its end
                                if (mLayoutManager.findLastVisibleItemPosition() > _myBubbleList.size() - 4)
                                    mLayoutManager.smoothScrollToPosition(_comment_list, null, _myBubbleList.size() - 1);

                            }
                        }, 150);
                    }
                });

            }
        } catch (Throwable e) {
            // not a comment: the snapshot holds the typing list
            try {

                // The iterator is captured here and consumed later on the UI thread.
                Iterator<DataSnapshot> typingList = dataSnapshot.child("_typingList").getChildren().iterator();
                Log.i(TAG, " Firebase bis : " + dataSnapshot.getChildrenCount());
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String s = "";
                        // Lists at most three users other than the current one, one per line; the
                        // first line has no leading newline.
                        int max = 3;

                        while (typingList.hasNext() && max > 0) {
                            String username = String.valueOf(typingList.next().getValue());

                            if (!username.equals(ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_PSEUDO))) {
                                if (max == 3) s += getResources().getString(R.string.is_typing_message, username);
                                else s += "\n" + getResources().getString(R.string.is_typing_message, username);
                                max--;
                            }
                        }
                        ((TextView) _view.findViewById(R.id.typing_list)).setText(s);
                        Log.i(TAG, "firebase :" + s);
                        // This path can only show the typing view; onChildChanged also hides it
                        // when the list is empty.
                        if (s.trim().length() > 0) _view.findViewById(R.id.typing_list).setVisibility(View.VISIBLE);
                    }
                });
            } catch (Throwable e1) {
                Log.i(TAG, "bouum firebase", e1);
            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i(TAG, " firebase ::: YESSSsdsdSSsdfsS");
        // Publishes the typing marker on the first character and removes it once the field is
        // empty again. Because _typingKey is non-null only while a marker is out, each add is paired with
        // exactly one remove. Clearing the field in code, as _showSendButton(true) does, also
        // lands here and removes the marker.
        if (_comment_text_input.getText().length() > 0&&_typingKey==null) {
            _typingKey = FireBaseUtils.addTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity);
        } else if (_comment_text_input.getText().length() == 0 && _typingKey != null) {
            FireBaseUtils.removeTypingEvent(RegistrationIntentService.getTopicName(_sphere_key), _myActivity, _typingKey);
            _typingKey = null;
        }
    }

    /**
     * Rebuilds the typing text from scratch from the changed snapshot, using the same three-name
     * limit as onChildAdded.
     */
    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        Log.i(TAG, "Firebase data change : " + dataSnapshot.getValue());
        try {

            final Iterator<DataSnapshot> typingList = dataSnapshot.child("_typingList").getChildren().iterator();
            Log.i(TAG, " Firebase bis : " + dataSnapshot.getChildrenCount());
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String s = "";
                    int max = 3;

                    while (typingList.hasNext() && max > 0) {
                        String username = String.valueOf(typingList.next().getValue());

                        if (!username.equals(ImsSession.get_instance(_myActivity).getStringParameter(ImsSession.USER_PSEUDO))) {
                            if (max == 3) s += getResources().getString(R.string.is_typing_message, username);
                            else s += "\n" + getResources().getString(R.string.is_typing_message, username);
                            max--;
                        }

                    }
                    ((TextView) _view.findViewById(R.id.typing_list)).setText(s);
                    Log.i(TAG, "firebase :" + s);
                    // Unlike onChildAdded, an empty list hides the view here.
                    if (s.trim().length() > 0) _view.findViewById(R.id.typing_list).setVisibility(View.VISIBLE);
                    else _view.findViewById(R.id.typing_list).setVisibility(View.GONE);
                }
            });
        } catch (Throwable e1) {
            Log.i(TAG, "bouum firebase", e1);
        }

    }

    /**
     * Removes from the shown typing text the line of each user named in the removed snapshot.
     */
    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        Log.i(TAG, "Firebase data removed : " + dataSnapshot.getValue());

        final Iterator<DataSnapshot> i = dataSnapshot.child("_typingList").getChildren().iterator();
        String text = ((TextView) _view.findViewById(R.id.typing_list)).getText().toString();
        // Nothing is shown, so there is nothing to remove; the view is simply hidden.
        if (text.trim().length() == 0) {
            _view.findViewById(R.id.typing_list).setVisibility(View.GONE);
        } else {

            List<String> textTab = new ArrayList<>();
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
            // remove.
            textTab.addAll(Arrays.asList(text.split("\\n")));
            // drop the line of each user who stopped typing
            while (i.hasNext()) {
                String userNameDelete = String.valueOf(i.next().getValue());
                Log.i(TAG, "Firebase data name  removed : " + userNameDelete);
                int j = 0;
                // Finds the first line containing the name. For example, with "A typing" and "B
                // typing" shown and B removed, one line remains; a name found on no line removes
                // nothing.
                while (j < textTab.size() && !textTab.get(j).contains(userNameDelete)) {
                    j++;
                }
                if (j < textTab.size())
                    textTab.remove(j);
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // When no lines remain, the view is cleared and hidden; otherwise the
                    // remaining lines are joined back with newlines.
                    if (textTab.size() == 0) {
                        ((TextView) _view.findViewById(R.id.typing_list)).setText("");
                        _view.findViewById(R.id.typing_list).setVisibility(View.GONE);
                    } else {
                        ((TextView) _view.findViewById(R.id.typing_list)).setText(StringUtils.join(textTab.toArray(), "\n"));
                        _view.findViewById(R.id.typing_list).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        // Moves only get logged; row order is never changed here.
        Log.i(TAG, "Firebase data moved : " + dataSnapshot.getValue());
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {

    }
}
