package com.telvonor.mimusops.mobile.socialList;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Adapt user items to build a list with a primary and a secondary section, each with a header
 */
public class MyUserAdapter extends RecyclerView.Adapter<MyUserAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Keys passed to View.setTag(int, Object) must be resource ids, so TAG_POPMENU and
     * TAG_USER_ITEM reuse existing string ids purely as unique keys.
     */
    private static final String TAG = "MyUserAdapter";

    /**
     * Stored as the untagged tag of the row's secondary_action view and compared with equals() in
     * the menu listener to tell which section a row belongs to.
     */
    final public static String TAG_PRIMARY_ITEM = "sdfsuydgfld f456";
    final public static String TAG_SECONDARY_ITEM = "ign6fg9df f456";
    final public static int TAG_POPMENU = R.string.accept;
    final public static int TAG_USER_ITEM = R.string.account_user_birthday_day_hint;

    /**
     * Row layout: position 0 is a header, then the userRows items, then, if both lists are
     * non-empty, a second header and the secUserRow items. With 2 primary and 3 secondary users: 0
     * header, 1-2 primary, 3 header, 4-6 secondary.
     */
    private ArrayList<ImsUser> userRows;
    private ArrayList<ImsUser> secUserRow;

    /**
     * View types: section header or user item
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private int headerTitle1;
    private int headerTitle2;

    private int primaryMenu = R.menu.action_item_community_simple;
    private int secondaryMenu = R.menu.action_item_community_simple;

    private ImsActivity activity;
    private Fragment frag;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View viewUser;

        public ViewHolder(View v) {
            super(v);
            viewUser = v;
        }
    }

    /**
     *  Provide a suitable constructor (depends on the kind of dataset)
     */
    public MyUserAdapter(ArrayList<ImsUser> myDataset, ImsActivity activity) {
        // The list is kept by reference, so callers can change it and then call the notify
        // methods.
        userRows = myDataset;
        secUserRow = new ArrayList<ImsUser>();
        this.activity = activity;
    }

    /**
     * The rows' menus answer only with this constructor: onBindViewHolder sets f, which must also
     * implement PopupMenu.OnMenuItemClickListener, as their listener.
     */
    public MyUserAdapter(ArrayList<ImsUser> myDataset, ArrayList<ImsUser> myDataset2, ImsActivity activity, Fragment f) {
        userRows = myDataset;
        secUserRow = myDataset2;
        frag = f;
        this.activity = activity;
    }

    public void addItem(final ImsUser item) {
        userRows.add(item);
        // After add() the new item has index size()-1, which is row size() because of the header
        // at row 0. The first item also brings that header.
        if (userRows.size() == 1) {
            notifyItemRangeInserted(0, 2);
        } else {
            notifyItemInserted(userRows.size());
        }
    }

    public void setPrimaryTitle(int titleId) {
        headerTitle1 = titleId;
    }

    public void setSecondaryTitle(int titleId) {
        headerTitle2 = titleId;
    }

    public void setPrimaryMenu(int menuId) {
        primaryMenu = menuId;
    }

    public void setSecondaryMenu(int menuId) {
        secondaryMenu = menuId;
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ViewHolder vh;
        if (viewType == TYPE_ITEM) {
            Log.i(TAG, "inflate item ");
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_cell, parent, false);
            vh = new ViewHolder(v);
        } else {
            Log.i(TAG, "inflate header ");
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_header, parent, false);
            vh = new ViewHolder(v);
        }
        return vh;
    }

    /**
     * ClickListeners
     */
    public void onClick(View v) {
        if (v instanceof ImageView) {
            // A row click is resolved through the user stored on its secondary_action view, and
            // the activity must be a ScanMapActivityImsMobile or the cast throws.
            v.showContextMenu();
        } else {
            ImsUser u = (ImsUser) v.findViewById(R.id.secondary_action).getTag(TAG_USER_ITEM);
            ((ScanMapActivityImsMobile) activity).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Object[]{u.get_userKey()});
        }
    }

    /** Return the view type of the item at position for the purposes of view recycling. */
    @Override
    public int getItemViewType(int position) {
        return (isPositionHeader(position)) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        // && binds tighter than ||, so row 0 is always a header and row size()+1 is one only when
        // both sections have users.
        return position == 0 || position == (userRows.size() + 1) && (userRows.size() > 0 && secUserRow.size() > 0);
    }

    /**
     * Replace the contents of a view(invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (position == 0 && userRows.size() > 0) {
            // Row 0 holds the primary header when there are primary users. It hides its divider
            // because nothing sits above it.
            holder.viewUser.findViewById(R.id.header_divider).setVisibility(View.GONE);
            Log.i(TAG, "1:inflate header at position" + position);
            ((TextView) holder.viewUser.findViewById(R.id.header_title)).setText(headerTitle1);
        } else if (isPositionHeader(position) && position == 0) {
            holder.viewUser.findViewById(R.id.header_divider).setVisibility(View.GONE);
            Log.i(TAG, "2:inflate header at position " + position);
            ((TextView) holder.viewUser.findViewById(R.id.header_title)).setText(headerTitle2);
        } else if (isPositionHeader(position)) {
            // The secondary header in the middle of the list keeps its divider to separate it from
            // the primary rows.
            Log.i(TAG, "3:inflate header at position" + position);
            ((TextView) holder.viewUser.findViewById(R.id.header_title)).setText(headerTitle2);
        } else {
            Log.i(TAG, "inflate item at position" + position);
            ImsUser userData = processUserAtPosition(position);
            initItem(holder, userData);
            holder.viewUser.setOnClickListener(this);
            final View mSettingToggle = holder.viewUser.findViewById(R.id.secondary_action);
            mSettingToggle.setClickable(true);
            // The activity-only constructor leaves frag null, and with it the menu's listener.
            final PopupMenu mSettingList = new PopupMenu(activity, mSettingToggle);
            mSettingList.setOnMenuItemClickListener(((PopupMenu.OnMenuItemClickListener) frag));
            if (isPrimaryList(position)) {
                mSettingList.inflate(primaryMenu);
                mSettingToggle.setTag(TAG_PRIMARY_ITEM);
                mSettingToggle.setTag(TAG_USER_ITEM, processUserAtPosition(position));
                mSettingToggle.setTag(TAG_POPMENU, mSettingList);
                // Each menu item carries the toggle view as its action view so the fragment's
                // onMenuItemClick can read the row's section and user tags back from it.
                for (int i = 0; i < mSettingList.getMenu().size(); i++)
                    mSettingList.getMenu().getItem(i).setActionView(mSettingToggle);
            } else {
                mSettingList.inflate(secondaryMenu);
                mSettingToggle.setTag(TAG_SECONDARY_ITEM);
                mSettingToggle.setTag(TAG_USER_ITEM, processUserAtPosition(position));
                for (int i = 0; i < mSettingList.getMenu().size(); i++)
                    mSettingList.getMenu().getItem(i).setActionView(mSettingToggle);
            }
            mSettingToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingList.show();
                }
            });
        }
    }

    boolean isPrimaryList(int position) {
        // Row n (1-based after the header) is primary while n-1 is below the primary count, e.g.
        // rows 1 and 2 for 2 primary users.
        return (userRows.size() > 0 && (position - 1 < userRows.size()));
    }

    private ImsUser processUserAtPosition(int position) {
        ImsUser user;
        try {
            if (userRows.size() > 0) {
                // Primary users are shifted by one for the header. Secondary users are shifted by
                // two headers plus the primary count, so row 4 with 2 primary users gives
                // secondary index 0.
                if (position - 1 < userRows.size()) {
                    user = userRows.get(position - 1);
                } else {
                    Log.i(TAG, " compute = " + (position - 2 - userRows.size()));
                    user = secUserRow.get(position - 2 - userRows.size());
                }
            } else {
                user = secUserRow.get(position - 1);
            }
        } catch (Throwable t) {
            Log.e(TAG, "ERROR IN GET ITEM ON USER LIST", t);
            user = null;
        }
        return user;
    }

    void initItem(ViewHolder holder, final ImsUser item) {
        final ImageView avatarUser = (ImageView) holder.viewUser.findViewById(R.id.avatar_user);
        final TextView username = (TextView) holder.viewUser.findViewById(R.id.pseudo_user);
        final int sexe = item.get_sexe();
        final String name = item.get_pseudo();
        // Called from onBindViewHolder on the UI thread, where runOnUiThread runs the block at
        // once. The avatar and context are passed as soft references.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                username.setText(name);
                ImsToolKit.updateAvatarRessource(item.get_avatar_url(), new SoftReference<ImageView>(avatarUser), sexe,
                        new SoftReference<Context>(activity));
            }
        });
    }

    /**
     * Return the number of rows: one header per non-empty section plus all users (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        // Headers are only counted for non-empty sections, e.g. 2 primary and 3 secondary users
        // give 2 + 2 + 3 = 7 rows, and two empty lists give 0.
        int headerCount = 0;
        if ( userRows.size() > 0 )
            headerCount += 1;
        if ( secUserRow.size() > 0 )
            headerCount += 1;
        return headerCount + userRows.size() + secUserRow.size();
    }

    /**
     * Set the view height to the display width
     *
     * @param view
     */
    private void displaySquared(ViewGroup view) {
        // The height is set to the full display width so the view is square across the screen.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();
        display.getRectSize(rect);
        Log.i(TAG, "_debugView_" + rect.width());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = rect.width();
        view.setLayoutParams(params);
    }

    public int processPositionPrimary(ImsUser imsUser) {
        // indexOf uses ImsUser.equals. The +1 skips the header at row 0, and -1 means not found.
        int position = userRows.indexOf(imsUser);
        return (-1 != position) ? (position + 1) : -1;
    }

    public int processPositionSecondary(ImsUser imsUser) {
        int position = secUserRow.indexOf(imsUser);
        // With primary users, rows before the secondary item are the header, the primary items and
        // the second header. With 2 primary users, index 0 maps to row 4. Without primary users,
        // the secondary header is at row 0 and index 0 maps to row 1.
        return (userRows.size() > 0) ? ((-1 != position) ? (position + 2 + userRows.size()) : -1)
                : ((-1 != position) ? (position + 1) : -1);
    }
}
