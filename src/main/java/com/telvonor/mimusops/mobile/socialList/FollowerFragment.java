/*
 * Lists the user's pending followers and accepted followers in one RecyclerView, as two sections
 * each led by a title row, and lets the user reject, accept or delete them. onCreateView builds
 * the adapter from mPending and mFollower, registers for TYPE_GET_FOLLOWERS replies and sends the
 * request from a background thread once the activity's network service exists. onEvent merges each
 * reply into the two lists on the UI thread. onMenuItemClick sends the matching server message and
 * edits the lists. Each edit pairs a list change with row notifications whose positions come from
 * processPositionPrimary or processPositionSecondary.
 */
package com.telvonor.mimusops.mobile.socialList;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class FollowerFragment extends Fragment implements MessageEventListener, PopupMenu.OnMenuItemClickListener {


    RecyclerView mListView;
    ImsActivity mActivity;
    MyUserAdapter mUserAdapter;
    /**
     * mPending is the primary section, with the pending title and menu; mFollower is the secondary
     * section.
     */
    ArrayList mFollower;
    ArrayList mPending;
    static final String TAG = "FollowerFragment";
    /**
     * Root view from onCreateView; onEvent uses it to toggle the loading, list and empty-state
     * views.
     */
    View view;
    private MessageType[] mMessageTypeTable = {MessageType.TYPE_GET_FOLLOWERS};

    /**
     * getActivity() returns null until the fragment is attached, so mActivity is null after this
     * constructor until onAttach sets it.
     */
    public FollowerFragment() {
        this.mActivity = (ImsActivity) getActivity();
        this.mFollower = Lists.newArrayList();
        this.mPending = Lists.newArrayList();
    }
    /**
     * Unlike the no-argument constructor, this makes mActivity usable at once; onAttach still
     * replaces it with the attaching context.
     */
    public FollowerFragment(ImsActivity activity) {
        Log.i(TAG, "Create the new instance");
        this.mActivity = activity;
        this.mFollower = Lists.newArrayList();
        this.mPending = Lists.newArrayList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an ImsActivity; mActivity is used for network access
        // and for posting to the UI thread throughout.
        this.mActivity = (ImsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.simple_listview, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.listView);
        mListView.setHasFixedSize(true);
        mUserAdapter = new MyUserAdapter(mPending, mFollower, mActivity, this);
        mUserAdapter.setPrimaryTitle(R.string.follower_pending);
        mUserAdapter.setSecondaryTitle(R.string.follower_list);
        // Only the primary section gets a menu here; a row moved into the followers section gets
        // its menu in MyLayoutManager.onItemsMoved.
        mUserAdapter.setPrimaryMenu(R.menu.action_item_community_follower_pending);
        RecyclerView.LayoutManager mLayoutManager = new MyLayoutManager(getContext());
        mListView.setLayoutManager(mLayoutManager);
        mListView.setAdapter(mUserAdapter);

        // Registered before the request is sent, so a reply cannot arrive before the listener
        // exists; onDestroy removes it again.
        MessageService.addMessageListener(mMessageTypeTable, this);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message request = new Message(MessageType.TYPE_GET_FOLLOWERS, JsonTools.makeJsonGetFollowers());
                    // The network service may not exist yet. The loop waits in 10 ms steps on the
                    // runnable's own monitor, which nothing notifies, so it is a plain poll with
                    // no time limit.
                    while (mActivity.getNetworkService() == null) {
                        synchronized (this) {
                            try {
                                wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mActivity.getNetworkService().pushToImsServer(request);
                }
            }, "restore_view").start();
        } catch (Exception e1) {
            // Runs only if creating or starting the thread throws; errors inside the thread are
            // not caught here.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ImsToolKit.showToast(mActivity
                                    .getApplicationContext(),
                            mActivity
                                    .getString(R.string.scan_map_short_sphere_refresh_failed));
                    Log.i(TAG, " DEBUG_SPIN : 2");
                }

            });
        }
       
        return view;
    }

    @Override
    public void onEvent(MessageEvent event) {
            final String data = event.get_message().get_data();
            Log.i(TAG, "Yay TYPE_GET_FOLLOWERS");
            // Only follower lists are handled. The reply is parsed on the UI thread, so the list
            // edits and adapter notifications all happen on one thread.
            switch (event.get_message().get_type()) {
                case TYPE_GET_FOLLOWERS:

                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ArrayList<ImsUser> followers = JsonTools.getFollowersFromJson(data);
                            ArrayList<ImsUser> pendingFollowers = JsonTools.getPendingFollowersFromJson(data);
                            Log.i(TAG, "Yay list size: " + followers.size());
                            // The loading view is hidden on every reply, empty or not.
                            view.findViewById(R.id.loading_layout_simple_list).setVisibility(View.INVISIBLE);
                            // Both lists in this reply are empty: the list is hidden and the
                            // empty-state view shows the no-follower texts.
                            if (followers.size() <= 0 && pendingFollowers.size()<= 0) {
                                try {
                                    Log.e(TAG, "Yay im empty");
                                    view.findViewById(R.id.listView).setVisibility(View.INVISIBLE);
                                    view.findViewById(R.id.simple_list_error_view).setVisibility(View.VISIBLE);
                                    ((TextView) view.findViewById(R.id.simple_list_primary_title)).setText(getString(R.string.noFollower));
                                    ((TextView) view.findViewById(R.id.simple_list_second_title)).setText(getString(R.string.noFollower_sec));
                                } catch (Throwable t ){
                                    Log.e(TAG, "Yay "+ t.toString());
                                }
                            } else {
                                try {
                                    view.findViewById(R.id.simple_list_error_view).setVisibility(View.INVISIBLE);
                                } catch (Throwable t ){
                                    Log.e(TAG, "Yay"+ t.toString());
                                }
                                for (ImsUser u : pendingFollowers) {
                                    Log.i(TAG, "Yay" + u.toString());
                                    // Users already present by user key are skipped, so a repeated
                                    // reply adds only new entries. Each insert is notified at the
                                    // position computed after the add; the first user of a section
                                    // also brings its header, the row before it.
                                    if (getUserFollowerPendingById(u.get_userKey()) == null) {
                                        mPending.add(u);
                                        if (mPending.size() == 1) {
                                            // For example, if processPositionPrimary returns 1 for
                                            // the first pending user, rows 0 and 1 are reported as
                                            // inserted.
                                            mUserAdapter.notifyItemRangeInserted(mUserAdapter.processPositionPrimary(u) - 1, 2);
                                        } else {
                                            mUserAdapter.notifyItemInserted(mUserAdapter.processPositionPrimary(u));
                                        }
                                    }
                                }
                                // Same pattern for the secondary section, run after all pending
                                // users are in place.
                                for (ImsUser u : followers) {
                                    Log.i(TAG, "Yay"+ u.toString());
                                    if (getUserFollowerById(u.get_userKey()) == null) {
                                        mFollower.add(u);
                                        if (mFollower.size() == 1) {
                                            mUserAdapter.notifyItemRangeInserted(mUserAdapter.processPositionSecondary(u) - 1, 2);
                                        } else {
                                            mUserAdapter.notifyItemInserted(mUserAdapter.processPositionSecondary(u));
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onCreateView.
        MessageService.removeHandler(this);
        super.onDestroy();
    }

    @Override
    public MessageType[] getMessageTypeToListen() {
        return mMessageTypeTable;
    }

    @Override
    public String getActivityName() {
        return null;
    }


    /**
     * Linear scan by user key that skips null entries; it returns null when no user matches, which
     * onEvent reads as "not yet listed".
     */
    public ImsUser getUserFollowerById(long user_key) {
        ImsUser user;

        for (Iterator<ImsUser> ite = mFollower.iterator(); ite.hasNext(); ) {
            user = ite.next();
            if (user != null && user.get_userKey() == user_key)
                return user;
        }
        return null;
    }

    /**
     * Same lookup over the pending section.
     */
    public ImsUser getUserFollowerPendingById(long user_key) {
        ImsUser user;

        for (Iterator<ImsUser> ite = mPending.iterator(); ite.hasNext(); ) {
            user = ite.next();
            if (user != null && user.get_userKey() == user_key)
                return user;
        }
        return null;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        Log.i(TAG, "item " + item);
        Log.i(TAG, "actionview  " + item.getActionView());
        // The user is read from a keyed tag on the menu item's action view, which is linked to the
        // row's menu toggle.
        final ImsUser u = (ImsUser) item.getActionView().getTag(MyUserAdapter.TAG_USER_ITEM);
        switch (item.getItemId()) {
            case R.id.action_item_reject: {
                // The request is sent first and the rows are updated at once on the UI thread,
                // without waiting for a server reply.
                Message message = new Message(MessageType.TYPE_DELETE_FOLLOWERS, JsonTools.makeJsonDeleteFollowers(u.get_userKey()));
                mActivity.getNetworkService().pushToImsServer(message);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The position is read before removal, while u is still in mPending. When
                        // u is the last pending user, its header goes with it: rows position-1 and
                        // position are removed together.
                        int position = mUserAdapter.processPositionPrimary(u);
                        if (mPending.size() == 1) {
                            mPending.remove(u);
                            mUserAdapter.notifyItemRangeRemoved(position - 1, 2);
                        } else {
                            mPending.remove(u);
                            mUserAdapter.notifyItemRemoved(position);
                        }
                    }
                });
                break;
            }
            case R.id.action_item_delete: {
                Message message = new Message(MessageType.TYPE_DELETE_FOLLOWERS, JsonTools.makeJsonDeleteFollowers(u.get_userKey()));
                mActivity.getNetworkService().pushToImsServer(message);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same as reject, for the followers section.
                        int position = mUserAdapter.processPositionSecondary(u);
                        if (mFollower.size() == 1) {
                            mFollower.remove(u);
                            mUserAdapter.notifyItemRangeRemoved(position - 1, 2);
                        } else {
                            mFollower.remove(u);
                            mUserAdapter.notifyItemRemoved(position);
                        }
                    }
                });
                break;
            }
            case R.id.action_item_accept:
                // Accepting uses the accept message type with the payload from the deletion
                // helper, which takes only the user key.
                Message message = new Message(MessageType.TYPE_ACCEPT_FOLLOWERS, JsonTools.makeJsonDeleteFollowers(u.get_userKey()));
                mActivity.getNetworkService().pushToImsServer(message);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // u's current row in the pending section, read before u leaves mPending.
                        int position = mUserAdapter.processPositionPrimary(u);
                        int size = mFollower.size();
                        mPending.remove(u);
                        // When the last pending user is accepted, row 0 is also reported removed
                        // before the move, which brings u's row up by one.
                        if (mPending.size() == 0) {
                            mUserAdapter.notifyItemRemoved(0);
                            position--;
                        }
                        mFollower.add(u);
                        // Read after the add, so it is u's row within the followers section.
                        int position2 = mUserAdapter.processPositionSecondary(u);
                        // The first follower brings the secondary header: it is reported inserted
                        // at the end, and u's row then moves behind it.
                        if (mFollower.size() == 1) {
                            mUserAdapter.notifyItemInserted(position2);
                        }
                        // A single move notification carries the row across sections, so its view
                        // is kept and MyLayoutManager.onItemsMoved swaps its menu.
                        mUserAdapter.notifyItemMoved(position, position2);
                    }
                });
                break;
            default:
                break;
        }
        // Reports the click as not consumed.
        return false;
    }

    /**
     * Linear layout manager that rewires a row's popup menu after it moves; in this fragment only
     * the accept action issues a move.
     */
    private class MyLayoutManager extends LinearLayoutManager
    {

        public MyLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
            super.onItemsMoved(recyclerView, from, to, itemCount);
            // The moved row's view, found by its new position (the holders are already moved).
            View child = findViewByPosition(to);
            Log.i(TAG, "onItemsMoved " + from + ", " + to);
            Log.i(TAG, "onItemsMoved " + child);
            Log.i(TAG, "onItemsMoved " + String.valueOf(child.findViewById(R.id.secondary_action)));
            // The row's PopupMenu is stored as a keyed tag on its toggle view.
            View mSettingToggle = child.findViewById(R.id.secondary_action);
            PopupMenu mSettingList = (PopupMenu) mSettingToggle.getTag(MyUserAdapter.TAG_POPMENU);
            Log.i(TAG, "onItemsMoved " + mSettingToggle.getTag(MyUserAdapter.TAG_USER_ITEM));
            // The pending-section menu is replaced by action_item_community_simple, and this
            // fragment keeps receiving its clicks.
            mSettingList.getMenu().clear();
            mSettingList.setOnMenuItemClickListener(FollowerFragment.this);
            mSettingList.inflate(R.menu.action_item_community_simple);
            // setTag with one argument sets the view's default tag and leaves the keyed
            // TAG_USER_ITEM and TAG_POPMENU tags in place.
            mSettingToggle.setTag(MyUserAdapter.TAG_PRIMARY_ITEM);
            // Each new item's action view is pointed at the toggle so that onMenuItemClick can
            // read the user tag from it.
            for (int i = 0; i < mSettingList.getMenu().size(); i++) {
                mSettingList.getMenu().getItem(i).setActionView(mSettingToggle);
            }
        }
    }
}
