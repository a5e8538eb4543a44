/*
 * Shows pending subscription requests and current subscriptions as the two sections of a
 * MyUserAdapter list, and keeps them in step with the server. onCreateView builds the list,
 * registers for TYPE_GET_SUB messages and sends the request from a background thread. onEvent
 * merges the reply into mPending and mSubscribes, which the adapter holds as its own lists, then
 * notifies the adapter of the inserted rows. A row's menu calls onMenuItemClick, which asks the
 * server to delete that subscription and removes the row. Each list change comes before its
 * adapter notification, because the adapter computes rows from the lists' current sizes.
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
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.MessageService;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscribeFragment extends Fragment implements MessageEventListener, PopupMenu.OnMenuItemClickListener {

    final static String TAG = "SubscribeFragment";

    /**
     * The only message type this fragment registers for and handles in onEvent.
     */
    private MessageType[] mMessageTypeTable = {MessageType.TYPE_GET_SUB};
    /**
     * Secondary section of the adapter; mPending is the primary one.
     */
    ArrayList mSubscribes;
    ArrayList mPending;
    View view;
    RecyclerView mListView;
    MyUserAdapter mUserAdapter;
    ImsActivity mActivity;

    public SubscribeFragment() {
        // Before the fragment is attached, getActivity() has no activity to return, so mActivity
        // is set again in onAttach.
        mActivity = (ImsActivity) getActivity();
        mSubscribes = Lists.newArrayList();
        mPending = Lists.newArrayList();
    }

    public SubscribeFragment(ImsActivity activity) {
        Log.i(TAG, "Yay Create the new instance");
        mActivity = activity;
        mSubscribes = Lists.newArrayList();
        mPending = Lists.newArrayList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host of this fragment must be an ImsActivity, or this cast throws.
        mActivity = (ImsActivity) context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.i(TAG, "item " + item);
        Log.i(TAG, "actionview  " + item.getActionView());
        // The action view is the row's menu toggle; the adapter tagged it with the row's user and
        // with a section marker string.
        final ImsUser u = (ImsUser) item.getActionView().getTag(MyUserAdapter.TAG_USER_ITEM);
        // The section marker decides which list the user leaves and how its row is computed. Every
        // menu item is handled the same way, since the item itself is not inspected beyond its
        // action view.
        if (MyUserAdapter.TAG_PRIMARY_ITEM.equals(item.getActionView().getTag())) {
            Message message = new Message(MessageType.TYPE_DELETE_SUB, JsonTools.makeJsonDeleteFollowers(u.get_userKey()));
            mActivity.getNetworkService().pushToImsServer(message);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The position is computed before the user is removed, while the index still
                    // matches the adapter's rows.
                    int position = mUserAdapter.processPositionPrimary(u);
                    // A size of 1 means this is the last pending user, so its header at position -
                    // 1 goes too. With one pending user at index 0, position is 1 and rows 0 and 1
                    // are removed.
                    if (mPending.size() == 1) {
                        mPending.remove(u);
                        mUserAdapter.notifyItemRangeRemoved(position - 1, 2);
                    } else {
                        mPending.remove(u);
                        mUserAdapter.notifyItemRemoved(position);
                    }
                }
            });
        } else if (MyUserAdapter.TAG_SECONDARY_ITEM.equals(item.getActionView().getTag())) {
            Message message = new Message(MessageType.TYPE_DELETE_SUB, JsonTools.makeJsonDeleteFollowers(u.get_userKey()));
            // Unsubscribing from the user's topic runs on its own thread, separate from the server
            // request and the UI update.
            new Thread(new Runnable() {
                public void run() {
                    String topic = RegistrationIntentService.getTopicUser(u.get_userKey());
                    RegistrationIntentService.unSubscribeTopics(mActivity, topic, 3);
                }
            }).start();
            mActivity.getNetworkService().pushToImsServer(message);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int position = mUserAdapter.processPositionSecondary(u);
                    // Removing the last subscription also removes its header. With two pending
                    // users and the subscription at index 0, position is 0 + 2 + 2 = 4, so rows 3
                    // and 4 go.
                    if (mSubscribes.size() == 1) {
                        mSubscribes.remove(u);
                        mUserAdapter.notifyItemRangeRemoved(position - 1, 2);
                    } else {
                        mSubscribes.remove(u);
                        mUserAdapter.notifyItemRemoved(position);
                    }
                }
            });

        }
        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "Yay on create = ");
        // The layout also holds the loading view and the error view that onEvent shows or hides.
        view = inflater.inflate(com.telvonor.mimusops.mobile.R.layout.simple_listview, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.listView);
        mListView.setHasFixedSize(true);
        Log.i(TAG, "Yay RecyclerView = " + mListView);
        // The adapter gets these list instances, not copies, and this fragment as the listener for
        // its row menus.
        mUserAdapter = new MyUserAdapter(mPending, mSubscribes, mActivity, this);
        mUserAdapter.setPrimaryTitle(com.telvonor.mimusops.mobile.R.string.sub_pending);
        mUserAdapter.setSecondaryTitle(com.telvonor.mimusops.mobile.R.string.sub_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mListView.setLayoutManager(mLayoutManager);
        mListView.setAdapter(mUserAdapter);
        // Registering before the request thread starts lets the TYPE_GET_SUB reply reach onEvent.
        MessageService.addMessageListener(mMessageTypeTable, this);
        try {
            // Request the subscription lists in background
            Thread request = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Send the request once the network service is available
                    Message request = new Message(MessageType.TYPE_GET_SUB, JsonTools.makeJsonGetSub());
                    // Polls every 10 ms until the activity has a network service; wait() needs the
                    // Runnable's monitor, hence the synchronized block. An interrupt is only
                    // printed and the loop goes on.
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
            }, "restore_view");
            request.start();
        } catch (Exception e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImsToolKit.showToast(mActivity.getApplicationContext(),
                                         mActivity.getString(R.string.scan_map_short_sphere_refresh_failed));
                    Log.i(TAG, " Yay DEBUG_SPIN : 2");
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters from MessageService so no further replies are handled.
        MessageService.removeHandler(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(MessageEvent event) {
        // The payload is read here and parsed later on the UI thread.
        final String data = event.get_message().get_data();
        Log.i(TAG, "Yay event");
        switch (event.get_message().get_type()) {
            case TYPE_GET_SUB:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ImsUser> subscribes = JsonTools.getSubscribesFromJson(data);
                        ArrayList<ImsUser> pendingSubscribes = JsonTools.getPendingSubscribesFromJson(data);
                        Log.i(TAG, "Yay list size: " + subscribes.size() );
                        view.findViewById(R.id.loading_layout_simple_list).setVisibility(View.INVISIBLE);
                        // Either list being non-empty shows the list; the empty view appears only
                        // when both come back empty.
                        if (subscribes.size() > 0 || pendingSubscribes.size() > 0) {
                            try {
                                SubscribeFragment.this.view.findViewById(R.id.simple_list_error_view).setVisibility(View.INVISIBLE);
                            } catch (Throwable t) {
                                Log.e(TAG, "Yay" + t.toString());
                            }
                            // add pending
                            for (ImsUser u : pendingSubscribes) {
                                Log.i(TAG, "Yay" + u.toString());
                                // Users whose key is already in the list are skipped, so a
                                // repeated reply adds no duplicate rows.
                                if (getUserSubPendingById(u.get_userKey()) == null) {
                                    mPending.add(u);
                                    // The list is updated before notifying so the inserted row is
                                    // computed from the new list contents. The first pending user
                                    // also brings the header, the row before it.
                                    if (mPending.size() == 1) {
                                        // For the first pending user processPositionPrimary
                                        // returns 1, so rows 0 and 1 (header and user) are
                                        // inserted.
                                        mUserAdapter.notifyItemRangeInserted(mUserAdapter.processPositionPrimary(u) - 1, 2);
                                    } else {
                                        mUserAdapter.notifyItemInserted(mUserAdapter.processPositionPrimary(u));
                                    }
                                }
                            }
                            // add all user
                            for (ImsUser u : subscribes) {
                                Log.i(TAG, "Yay" + u.toString());
                                if (getUserSubById(u.get_userKey()) == null) {
                                    mSubscribes.add(u);
                                    // The secondary row depends on the current pending count, so
                                    // pending users are added first. The first one also brings
                                    // its header.
                                    if (mSubscribes.size() == 1) {
                                        // With two pending users, the first subscription sits at 0
                                        // + 2 + 2 = 4, so rows 3 and 4 (its header and the user)
                                        // are inserted.
                                        mUserAdapter.notifyItemRangeInserted(mUserAdapter.processPositionSecondary(u) - 1, 2);
                                    } else {
                                        mUserAdapter.notifyItemInserted(mUserAdapter.processPositionSecondary(u));
                                    }
                                }
                            }
                            Log.i(TAG, "Yay YES, i am greater: " + mSubscribes.size() + ",  " + mUserAdapter.getItemCount());
                        } else {
                            try {
                                Log.e(TAG, "Yay im empty");
                                // Rows already in the list stay; they are hidden, not cleared.
                                SubscribeFragment.this.view.findViewById(R.id.listView).setVisibility(View.INVISIBLE);
                                SubscribeFragment.this.view.findViewById(R.id.simple_list_error_view).setVisibility(View.VISIBLE);
                                ((TextView) SubscribeFragment.this.view.findViewById(R.id.simple_list_primary_title)).
                                        setText(getString(R.string.noSubscribe));
                                ((TextView) SubscribeFragment.this.view.findViewById(R.id.simple_list_second_title)).
                                        setText(getString(R.string.noSubscribe_sec));
                            } catch (Throwable t) {
                                Log.e(TAG, "Yay " + t.toString());
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public MessageType[] getMessageTypeToListen() {
        // Gives MessageService the same array used when registering.
        return mMessageTypeTable;
    }

    public String getActivityName() {
        return null;
    }

    /**
     * Linear search of mSubscribes by key. Null entries are skipped, the first match is returned,
     * and null means not found.
     */
    public ImsUser getUserSubById(long user_key) {
        Iterator<ImsUser> ite = mSubscribes.iterator();
        ImsUser user;
        while (ite.hasNext()) {
            user = ite.next();
            if (user != null && user.get_userKey() == user_key) {
                return user;
            }
        }
        return null;
    }

    /**
     * Same search as getUserSubById, over the pending list.
     */
    public ImsUser getUserSubPendingById(long user_key) {
        Iterator<ImsUser> ite = mPending.iterator();
        ImsUser user;
        while (ite.hasNext()) {
            user = ite.next();
            if (user != null && user.get_userKey() == user_key) {
                return user;
            }
        }
        return null;
    }
}
