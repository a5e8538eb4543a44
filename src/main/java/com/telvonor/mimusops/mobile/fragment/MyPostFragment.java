package com.telvonor.mimusops.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.mypost.MyPostItem;
import com.telvonor.mimusops.mobile.mypost.MyPostListAdapter;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;
import com.telvonor.mimusops.mobile.utils.caching.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is made to manage My Posted Item,
 * it lists what the user has posted and allows removing a post.
 * The creation of this fragment need that the network service and the
 * Msg service is working properly
 */
public class MyPostFragment extends Fragment implements MessageEventListener {

    private static final String IMAGE_CACHE_DIR = "thumbs";
    private static final String TAG = ImsToolKit.getTagClass(MyPostFragment.class);

    public MyPostFragment() {}

    /**
     * Define all message type to listen
     */
    private MessageType[] _myMessageTypeTable = {MessageType.TYPE_MY_POST_SPHERE, MessageType.TYPE_REMOVE_SPHERE};
    /**
     * Adapter use to manage list view
     */
    private MyPostListAdapter _myPostAdapter = null;
    /**
     * List view content reference
     */
    private ArrayList<MyPostItem> _myPostListItems = null;
    /**
     * List view reference
     */
    private ListView _my_post_list;
    private LinearLayout _loading_frame = null;
    private ImsActivity _myActivity;
    private ImageFetcher mImageFetcher;
	private ImageFetcher mImageFetcherAvatar;
    private Toolbar myToolbar;

    /**
     * This constructor only keeps the activity. It sends no request to the server.
     */
    public MyPostFragment(ImsActivity activity) {
        _myActivity = activity;
        Log.i(TAG, "Create the new instance");
    }

    /**
     * Sets up the list, the adapter and the two image fetchers that onCreateView and the
     * lifecycle methods use, also for a fragment the system re-creates through the no-argument
     * constructor.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ImsActivity activity = (ImsActivity) context;
        _myPostListItems = Lists.newArrayList();
        final int postImageHeight = activity.getResources().getInteger(R.integer.max_heigth_image_post);
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory     
        
        mImageFetcher = new ImageFetcher(activity, postImageHeight);
        mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
          
        final int avatarImageHeight = activity.getResources().getInteger(R.integer.max_heigth_avatar);
        mImageFetcherAvatar = new ImageFetcher(activity, avatarImageHeight);
        // The avatar fetcher reuses the same cacheParams, and with them the same "thumbs"
        // directory and memory share.
        mImageFetcherAvatar.addImageCache(activity.getSupportFragmentManager(), cacheParams);
    
        // The adapter is given this same list object, so addAll and remove on _myPostListItems
        // change what it shows after notifyDataSetChanged.
        _myPostAdapter = new MyPostListAdapter(activity, _myPostListItems, mImageFetcher,mImageFetcherAvatar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Without an activity given at construction, take the host one
         * and request the posted items from the server
         */
        if (_myActivity == null) {
            // The server request is sent only on this path, and off the UI thread. The user key is
            // read from the session.
            _myActivity = (ImsActivity) getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Prepare the json object
                    Message msgMyPost = new Message(MessageType.TYPE_MY_POST_SPHERE,
                            JsonTools.makeMyPostRequest(ImsSession.get_instance(_myActivity)
                                    .getLongParameter("user_key")).toJSONString());
                    _myActivity.getNetworkService().pushToImsServer(msgMyPost);
                }
            }).start();
        }
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View _view;
        // Both layouts must contain the loading frame, list and toolbar ids looked up below.
        if (ImsToolKit.isTablet(getActivity().getApplicationContext())) {
            _view = inflater.inflate(R.layout.fragment_item_my_post_sphere_layout_tablet,
                    container, false);
        } else {
            _view = inflater.inflate(R.layout.fragment_item_my_post_sphere_layout_mobile,
                    container, false);
        }
        _myActivity.showActionBar();

        /**
         * Register the the activity to incoming message related to
         * the current activity
         */
        MessageService.addMessageListener(_myMessageTypeTable, this);
        Log.i(TAG, "My Post Fragment : " + this);
        /**
         * This part is use to manage loading screen
         */
        _loading_frame = (LinearLayout) _view.findViewById(R.id.my_post_loading_frame);
        // These views must be set before _doLoadingAnimation and before any reply is handled,
        // since both use them.
        _my_post_list = (ListView) _view.findViewById(R.id.my_post_sphere_list_view);
        myToolbar =  (Toolbar) _view.findViewById(R.id.main_toolbar);
        
        // Show loading view by default
        _doLoadingAnimation(true);

        // Set the space for the header entry
        _my_post_list.addHeaderView(View.inflate(_myActivity, R.layout.empty_header, null));
        // The header is added before setAdapter because ListView on older platforms rejects
        // headers added after the adapter.
        _my_post_list.setAdapter(_myPostAdapter);
        _myPostAdapter.notifyDataSetChanged();

        _my_post_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before KitKat pause image loading on fling to help with performance
                    if (!Utils.hasKitKat()) {
                        // Work is paused only on a fling before KitKat, and any other scroll state
                        // resumes it. The avatar fetcher is never paused.
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }
        });

        return _view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the early exit set in onPause so image loading starts again.
        mImageFetcher.setExitTasksEarly(false);
	}
    
    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // Unpauses first so waiting tasks are not stuck, then makes running tasks stop early and
        // writes the cache out.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

	@Override
    public void onDestroyView(){
        /**
         * Unregister all the form to listen
         */
        MessageService.removeHandler(this);
        // Unregisters before the views go away, so no later reply touches them. Only the post
        // image cache is closed here.
        mImageFetcher.closeCache();
        super.onDestroyView();
    }

    /**
     * Called when an event occurred
     *
     * @param event
     */
    @Override
    public void onEvent(MessageEvent event) {
        Log.i(TAG, "event  YOOOOOOOOOOOOOOOOO");
        String data = event.get_message().get_data();
        String response = "";
        // The removed key is read from the session value "remove_sphere_key", not from the reply,
        // so it must be stored before the remove request is sent.
        switch (event.get_message().get_type()) {
            case TYPE_REMOVE_SPHERE:
                // The response ends with "done" once the sphere has been deleted
                response = JsonTools.getStringValue(data, "response");
                if (StringUtils.endsWithIgnoreCase(response, "done")) {
                    // We can safely remove sphere main and children from the list
                    long sphere_key = ImsSession.get_instance(_myActivity).getLongParameter("remove_sphere_key");
                    _removeSphereById(sphere_key);
                    Log.i(TAG, "Successfuly remove sphere ID : " + sphere_key);
                } else
                    ImsToolKit.showToast(_myActivity.getApplicationContext(), _myActivity.getString(R.string.my_post_sphere_delete_failed));
                break;
            case TYPE_MY_POST_SPHERE:
                // populate the list View by calling Adapter
                // Refresh the content
                response = JsonTools.getStringValue(data, "response");
                // A "response" field in the list reply marks an error. A successful reply carries
                // no such field.
                if (response != null) {
                    // that mean something wrong happen, and json return an error
                    _doLoadingAnimation(false);
                    _doEmptyList(true);
                } else {
                    try {
                        // Items are appended rather than replaced, so each reply adds to what is
                        // already listed. The list is the adapter's, so it changes on the UI
                        // thread, before _updatePostList's runnable.
                        final ArrayList<ItemCluster> posts = JsonTools.getMyPostItemFromJson(data);
                        _myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _myPostListItems.addAll(posts);
                            }
                        });
                        Log.i(TAG, "Get " + posts.size() + " spheres");
                        // update our list now
                        _updatePostList();
                        _doLoadingAnimation(false);
                    } catch (FunctionalException e) {
                        /**
                         * FE become because the list of post is empty
                         * So we just have to empty list view
                         */
                        _doLoadingAnimation(false);
                        _doEmptyList(true);
                    }

                }
                break;
            default:
                break;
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
     * Posted to the UI thread because replies arrive on other threads.
     */
    private void _doLoadingAnimation(final boolean isShow) {
        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg" + t.getId() + "_doLoadingAnimation");
                    if (isShow) {
                        _loading_frame.setVisibility(View.VISIBLE);
                        _my_post_list.setVisibility(View.GONE);
                    } else {
                        _loading_frame.setVisibility(View.GONE);
                        _my_post_list.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_doLoadingAnimation() - Failed cause by : ", e);
        }
    }

    private void _doEmptyList(final boolean isShow) {
        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set thread name
                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg" + t.getId() + "_doEmptyList");

                    // The empty view is looked up on the activity and may be absent, hence the
                    // null checks.
                    View temp = _myActivity.findViewById(R.id.my_post_sphere_list_empty);
                    if (isShow) {
                        if (temp != null)
                            temp.setVisibility(View.VISIBLE);
                    } else {
                        if (temp != null)
                            temp.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_doLoadingAnimation() - Failed cause by : ", e);
        }
    }

    /**
     * This functio is called to update all view
     */
    private void _updatePostList() {
        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set thread name
                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg" + t.getId() + "_updatePostList");
                    /**
                     * We have the ressource, now we juste populating the activity
                     */
                    if (_myPostListItems.size() > 0) {
                        View viewTemp = _myActivity.findViewById(R.id.my_post_sphere_list_empty);
                        if (viewTemp != null) {
                            viewTemp.setVisibility(View.GONE);
                        }
                        _myPostAdapter.setmyPostRowItems(_myPostListItems);
                        _myPostAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "_updatePostList - Failed by exception : ", e);
        }
    }

    private void _removeSphereById(final long sphere_key) {
        try {
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set thread name
                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg" + t.getId() + "_removeSphereById");
                    // Removes whatever item the adapter returns for that key.
                    _myPostListItems.remove(_myPostAdapter.getPostItemById(sphere_key));
                    _myPostAdapter.notifyDataSetChanged();
                    // if post items is empty
                    if (_myPostListItems.isEmpty())
                        _doEmptyList(true);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showUp - Failed cause by exception :", e);
        }
    }
}
