/*
 * Lists cluster items for a set of ids given at construction or restored from the fragment
 * arguments in onAttach. Each onCreateView registers with MessageService, builds two image
 * fetchers and the adapter, and sends the first page of ids from a background thread. Replies come
 * back through onEvent, which appends unseen items on the UI thread, refreshes the adapter and
 * hides the loading frame. When a scroll settles with the last row visible, the next page starts
 * at the current row count. The listener is removed in onDestroyView and again in onDestroy.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.clusterdisplayer.ClusterDisplayerAdapter;
import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageCache;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows cluster items page by page. Ids from the constructor are sent to the IMS server in groups
 * of PAGE_SIZE, and each TYPE_GET_SHORT_SPHERE_LIST reply is appended to the list.
 */
public class ClusterItemDisplayerFragment extends Fragment implements MessageEventListener{
    
    private static final String TAG = ImsToolKit.getTagClass(ClusterItemDisplayerFragment.class);
    private static final int PAGE_SIZE = 10;
    /**
     * Built over _myListItem, so rows added to that list show after notifyDataSetChanged.
     */
    private ClusterDisplayerAdapter _myAdapter;

    private ListView _ims_list;

    private LinearLayout _loading_frame;

    /**
     * Rows in display order; _myListItemIndex holds their sphere keys in step, and is used only to
     * drop items already shown.
     */
    private ArrayList<ItemCluster> _myListItem;
    private ArrayList<Long> _myListItemIndex;

    private ImsActivity _myActivity;

    /**
     * Used both to register with MessageService and as the answer of getMessageTypeToListen.
     */
    private MessageType[] _myMessageTypeTable = { MessageType.TYPE_GET_SHORT_SPHERE_LIST };
    private ImageFetcher mImageFetcher;
    private ImageFetcher mImageFetcherAvatar;
    private TextView labelControl;
    /**
     * Starts empty, so size() is 0 when no ids were given and no id is read.
     */
    private List<Object> _ids = new ArrayList<Object>();
    
    private static final String IMAGE_CACHE_DIR = "thumbs";
    
    /**
     * Needed when the system re-creates the fragment; the ids then come from the arguments in
     * onAttach.
     */
    public ClusterItemDisplayerFragment(){
    }
    public ClusterItemDisplayerFragment(ImsActivity activity){
        this._myActivity  = activity;
    }
    public ClusterItemDisplayerFragment(ImsActivity activity, Object[] ids){
        this._myActivity  = activity;
        // Arrays.asList gives a fixed-size list backed by the given array.
        this._ids=Arrays.asList(ids);
        // Kept in the arguments too, so a fragment the system re-creates shows the same ids.
        Bundle args = new Bundle();
        args.putSerializable("ids", ids);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ImsActivity; any other host throws ClassCastException here.
        _myActivity = (ImsActivity) context;
        // A fragment made with the activity-only constructor has no arguments and keeps its empty
        // id list.
        if (getArguments() != null)
            _ids = Arrays.asList((Object[]) getArguments().getSerializable("ids"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on every view creation and removed in onDestroyView, so each view holds one
        // registration.
        MessageService.addMessageListener(_myMessageTypeTable, this);
        Log.i(TAG, " OnCreateView "+ TAG);
        // Both lists are new for each view, so a rebuilt view starts empty and asks for the first
        // page again.
        _myListItem = Lists.newArrayList();
        _myListItemIndex = new ArrayList<Long>();
        Log.i(TAG, "caching initialisation ...");
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(_myActivity, IMAGE_CACHE_DIR);
        // Set memory cache to 25% of app memory
        cacheParams.setMemCacheSizePercent(0.25f); 
        // One fetcher for post images and one for avatars, each capped at a height from resources;
        // both share the thumbs cache parameters with a quarter of app memory.
        mImageFetcher = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_heigth_image_post));
        mImageFetcherAvatar = new ImageFetcher(_myActivity, _myActivity.getResources().getInteger(R.integer.max_heigth_avatar));
        mImageFetcher.addImageCache(_myActivity.getSupportFragmentManager(), cacheParams);
        mImageFetcherAvatar.addImageCache(_myActivity.getSupportFragmentManager(), cacheParams);
        _myAdapter = new ClusterDisplayerAdapter(_myActivity, _myListItem, mImageFetcher,mImageFetcherAvatar);
        
        Log.i(TAG, " debug list size : prepare to push requst ims with table ("+ _ids.size()+")" + _ids);   
        Log.i(TAG, " -> "+Arrays.toString(_ids.toArray()));
        
        if(_myActivity == null)
            _myActivity = (ImsActivity) this.getActivity();

        View _view = inflater.inflate(R.layout.cluster_item_displayer, null);

        this._ims_list = (ListView) _view.findViewById(R.id.cluster_sphere_list_view);
        this._ims_list.setAdapter(this._myAdapter);
        
        // The array always has PAGE_SIZE slots. With 4 ids, slots 4 to 9 stay null and are sent as
        // they are. This first push runs on a new thread, off the UI thread.
        final Long[] ids= new Long[PAGE_SIZE]; 
        for(int i=0; (i<PAGE_SIZE&&i<_ids.size()); i++)
            ids[i] = (Long)_ids.get(i);
        (new Thread(new Runnable(){public void run(){ _pushGetClusterItemRequest(ids);}})).start();

        this._loading_frame = (LinearLayout) _view.findViewById(R.id.my_post_loading_frame);

        labelControl =  (TextView) _myActivity.findViewById(R.id.label_control_panel);
        labelControl.setText("IMS");

        _myActivity.showActionBar();
        
        this._ims_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image work pauses while flinging and resumes on any other scroll state, idle or
                // touch scroll.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    mImageFetcher.setPauseWork(true);
                else {
                    mImageFetcher.setPauseWork(false);
                    _myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only when the final row is on screen does a new page get requested.
                            if(_ims_list.getLastVisiblePosition() == _myAdapter.getCount()-1){                            
                                final int nbItem=_myAdapter.getCount(); 
                                final Long[] ids= new Long[PAGE_SIZE]; 
                                int j=0;
                                Log.i(TAG, "debug list size : nb TT elmnt to display"+ _ids.size()); 
                                Log.i(TAG, "debug list size : nb elmnt already displayd"+nbItem); 
                                // With 25 ids and 10 rows, indexes 10 to 19 fill slots 0 to 9; at
                                // 20 rows, 20 to 24 fill slots 0 to 4 and the rest stay null. At
                                // 25 rows the loop adds nothing and an all-null array is sent. The
                                // start index assumes one row per id already sent.
                                for(int i=nbItem ;  i<nbItem+PAGE_SIZE&& i<_ids.size(); i++){
                                    Log.i(TAG, "debug list size : put the elmnt number "+i+"in displaylist");                                      
                                    Log.i(TAG, "debug list size : value "+_ids.get(i));                                  
                                    ids[j]=(Long) _ids.get(i);
                                    j++;
                                }
                                // Unlike the first page, this request is sent from the UI thread.
                                _pushGetClusterItemRequest(ids); 
                                
                                _myAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   

            }
        });
        return _view;
    }

    /**
     * Wraps the ids in a TYPE_GET_SHORT_SPHERE_LIST message; the reply arrives later through
     * onEvent.
     */
    private void _pushGetClusterItemRequest(Object[] ids){
        Message message = new Message(MessageType.TYPE_GET_SHORT_SPHERE_LIST, JsonTools.makeListShortImsRequest(ids).toJSONString());
        _myActivity.getNetworkService().pushToImsServer(message);

    }
    @Override
    public void onEvent(MessageEvent event) {
        final String data = event.get_message().get_data();
        switch (event.get_message().get_type()) {
        case TYPE_GET_SHORT_SPHERE_LIST:
            // treat error if exist :
            if(JsonTools.getStringValue(data, "response") == null){
                try {
                    final ArrayList<ItemCluster> listItem = JsonTools.getClusterItemsList(data);
                    // The rows are added on the UI thread, where the adapter reads _myListItem: a
                    // list whose adapter grows off that thread throws at its next layout.
                    _myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(ItemCluster i: listItem ){
                                // Duplicates are matched by sphere key, so an item already shown
                                // is skipped even when a page is asked for again.
                                if(!(_myListItemIndex.contains(i.getSphereKey()))){

                                    _myListItem.add(i);
                                    _myListItemIndex.add(i.getSphereKey());
                                }
                            }
                        }
                    });
                    Log.i(TAG, "clusterfrag CALL : new size of elements in cluster "+ _myListItem.size());
                    // Its runnable is queued after the one that adds rows, so the adapter is
                    // refreshed once the new items are in the list.
                    _updatePostList();
                    _doLoadingAnimation(false);
                } catch (FunctionalException e) {
                    _doLoadingAnimation(false);
                }
            }
            else{
                _doLoadingAnimation(false);
            }
            break;
        }
    }

    private void _updatePostList() {
        try{
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    // Renames the thread running this, the UI thread, after this method.
                    t.setName("_MyPostFrg"+t.getId()+"_updatePostList");
                    // With no rows the empty view and the adapter are left as they are.
                    if(_myListItem.size()>0){
                        // Looked up in the activity, where it may not exist, hence the null check.
                        View emptyView = _myActivity.findViewById(R.id.my_post_sphere_list_empty);
                        if(emptyView != null)
                            emptyView.setVisibility(View.GONE);
                        _myAdapter.setmyPostRowItems(_myListItem) ;
                        _myAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        catch(Exception e){
            Log.e(TAG, "_updatePostList - Failed by exception : ", e);
        }
    }

    private void _doLoadingAnimation(final boolean isShow) {
        try{
            _myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    t.setName("_MyPostFrg"+t.getId()+"_doLoadingAnimation");
                    // true shows the loading frame in place of the list; false does the reverse.
                    if(isShow){
                        _loading_frame.setVisibility(View.VISIBLE);
                        _ims_list.setVisibility(View.GONE);
                    }
                    else{
                        _loading_frame.setVisibility(View.GONE);
                        _ims_list.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        catch(Exception ex){
            Log.e(TAG, "_doLoadingAnimation() - Failed cause by : ", ex);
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
    public void onDestroy() {
        // Removed here as well as in onDestroyView, so the listener is dropped however the
        // fragment ends.
        MessageService.removeHandler(this);
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        MessageService.removeHandler(this);
        super.onDestroyView();
    }
}
